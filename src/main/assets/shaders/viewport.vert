// ViewPort: one off-screen layer over the whole window, shifted by the view shake.
attribute vec4 aPosition;

uniform float uShake;

varying vec2 vTexCoord;

void main() {
    vTexCoord = aPosition.xy * 0.5 + 0.5 + vec2(0.0, uShake);
    gl_Position = vec4(aPosition.xy, 0.0, 1.0);
}
