// Billboards, particles and world texts. aPosition is the -1..1 quad; as in tex.vert its top
// (y = +1) reads bitmap row 0, so images uploaded with GLUtils.texImage2D appear upright.
attribute vec4 aPosition;

uniform mat4 uProjModelMatrix;
uniform mat4 uModelViewMatrix;
uniform mat4 uModelWorldMatrix;

varying vec2 vTexCoord;
varying float vWorldY;
varying float vEyeDistance;

void main() {
    vTexCoord = vec2(aPosition.x * 0.5 + 0.5, 0.5 - aPosition.y * 0.5);
    // height above the water surface (y = 0 in the model matrix without the view)
    vWorldY = (uModelWorldMatrix * aPosition).y;
    vEyeDistance = length((uModelViewMatrix * aPosition).xyz);
    gl_Position = uProjModelMatrix * aPosition;
}
