// Intro subtitles, with shaders/tex.vert: the letters over a translucent dark band.
precision mediump float;

uniform sampler2D u_TextureUnit;

varying vec2 vTexCoord;

void main() {
    vec4 glyph = texture2D(u_TextureUnit, vTexCoord);
    gl_FragColor = vec4(glyph.rgb, 0.45 + 0.55 * glyph.a);
}
