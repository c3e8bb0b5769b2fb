precision mediump float;

// Power-up box (pairs with lod.vert). The type texture (repair / triple / tandem) is bound to
// unit 0 by PowerUpBox. A rim glow brightens the box edges; as the box spins the glow swells and
// fades face by face, so the pick-up pulses. Drawn in the transparent pass, hence alpha < 1.
uniform sampler2D u_TextureUnit;

varying vec2 v_TextureCoordinates;
varying vec3 v_Light;
varying float v_Rim;

void main()
{
    vec4 texel = texture2D(u_TextureUnit, v_TextureCoordinates);
    vec2 c = v_TextureCoordinates - vec2(0.5);
    float edge = smoothstep(0.30, 0.5, max(abs(c.x), abs(c.y)));
    float glow = 0.35 + 0.65 * v_Rim * v_Rim + 0.5 * edge;
    vec3 colour = texel.rgb * (0.6 * v_Light + vec3(0.55)) + texel.rgb * glow * 0.6;
    gl_FragColor = vec4(colour, 0.85);
}
