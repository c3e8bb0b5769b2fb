precision mediump float;

uniform sampler2D u_TextureUnit;

varying vec2 v_TextureCoordinates;
varying vec3 v_Light;

void main()
{
    vec4 texel = texture2D(u_TextureUnit, v_TextureCoordinates);
    gl_FragColor = vec4(texel.rgb * v_Light, 1.0);
}
