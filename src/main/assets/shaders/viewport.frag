precision mediump float;

uniform sampler2D u_TextureUnit;
uniform vec4 uTint;

varying vec2 vTexCoord;

void main() {
    gl_FragColor = texture2D(u_TextureUnit, vTexCoord) * uTint;
}
