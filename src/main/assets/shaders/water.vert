// Sea plane (Scene.WaterPlane): a trapezoid on y = 0 in front of the viewer.
// delta: 0..4 (one unit per 20 s); azimut: periscope azimuth sent as (-azimut + PI/2);
// polara: periscope tilt in radians.
uniform mat4 u_Matrix;
uniform mat4 u_modelMatrix;
uniform float delta;
uniform float azimut;
uniform float polara;

attribute vec4 a_Position;

varying vec2 v_Bump1;
varying vec2 v_Bump2;
varying vec3 v_Dir;
varying vec2 v_SkyShift;

void main()
{
    vec4 p = u_modelMatrix * a_Position;
    // Direction from the eye to the water point; the eye is taken at least 0.16 above the sea.
    v_Dir = vec3(p.x, -max(abs(p.y), 0.16), p.z);

    // Two bump layers drifting in different directions. The per-delta offsets are chosen so
    // the wrap of delta at 4 shifts each layer by whole tiles (no visible jump). Turning the
    // periscope slides the waves sideways.
    float side = (azimut - 1.5707963) * 3.0;
    v_Bump1 = a_Position.xz * 0.10 + vec2(delta * 0.50 - side, delta * 0.25);
    v_Bump2 = a_Position.xz * 0.17 + vec2(-delta * 0.25 - side * 1.7, delta * 0.50);

    // Sky lookup shift: azimuth as a fraction of a turn, tilt moves the horizon line.
    v_SkyShift = vec2(azimut * 0.1591549, polara);

    gl_Position = u_Matrix * a_Position;
}
