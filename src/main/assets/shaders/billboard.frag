precision mediump float;

uniform sampler2D u_TextureUnit;
uniform vec4 uColorWeights;

varying vec2 vTexCoord;
varying float vWorldY;
varying float vEyeDistance;

void main() {
    vec4 color = texture2D(u_TextureUnit, vTexCoord) * uColorWeights;
    // Below the surface the quad shows dimmed, down to 40 % from 0.2 units deep.
    color.a *= mix(0.4, 1.0, clamp(1.0 + 5.0 * vWorldY, 0.0, 1.0));
    // Quads passing right by the eye fade out instead of filling the view.
    color.a *= smoothstep(0.25, 0.5, vEyeDistance);
    gl_FragColor = color;
}
