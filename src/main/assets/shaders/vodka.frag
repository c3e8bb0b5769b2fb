precision mediump float;

uniform sampler2D u_TextureUnit;

varying vec2 v_TextureCoordinates;
varying vec3 v_Light;
varying vec2 v_Patch;
varying float v_Alpha;

void main()
{
    // fract keeps the scroll independent of the texture's wrap mode.
    vec4 texel = texture2D(u_TextureUnit, fract(v_TextureCoordinates));
    // 1 in the middle of the patch (at the hull), 0 at its border.
    vec2 c = abs(v_Patch - vec2(0.5)) * 2.0;
    float nearHull = 1.0 - max(c.x, c.y);
    vec3 foam = vec3(0.85, 0.90, 0.95) * clamp(nearHull, 0.0, 1.0) * 0.25;
    gl_FragColor = vec4(texel.rgb * v_Light + foam, v_Alpha);
}
