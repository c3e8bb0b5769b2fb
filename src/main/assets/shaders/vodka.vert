// Water patch under a ship or torpedo: lit like lod.vert; delta (0..1, advanced per frame by
// BoundingBox.update) scrolls the water texture from bow to stern.
uniform mat4 u_Matrix;
uniform mat4 u_azimModelMatrix;
uniform mat3 u_NormalMatrix;
uniform int day_time;
uniform float delta;

attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec2 a_TextureCoordinates;

varying vec2 v_TextureCoordinates;
varying vec3 v_Light;
varying vec2 v_Patch;
varying float v_Alpha;

void main()
{
    vec3 sunTint;
    vec3 ambient;
    if (day_time == 1) {
        sunTint = vec3(1.0, 0.68, 0.45);
        ambient = vec3(0.30, 0.22, 0.25);
    } else if (day_time == 2) {
        sunTint = vec3(0.30, 0.36, 0.60);
        ambient = vec3(0.10, 0.12, 0.20);
    } else {
        sunTint = vec3(1.0, 1.0, 0.95);
        ambient = vec3(0.35, 0.37, 0.40);
    }

    vec3 n = normalize(u_NormalMatrix * a_Normal);
    vec3 lightDir = normalize(vec3(0.35, 0.80, 0.50));
    float diffuse = max(dot(n, lightDir), 0.0);

    // A patch pushed below the waterline (stopped ship, rising torpedo) darkens and fades out
    // (alpha 0 from 0.15 below the surface), so the sea layer shows through there.
    vec4 worldPos = u_azimModelMatrix * a_Position;
    float submerged = clamp(-worldPos.y * 4.0, 0.0, 0.5);
    v_Alpha = 1.0 - clamp(-worldPos.y / 0.15, 0.0, 1.0);

    v_Light = mix(ambient + sunTint * diffuse, vec3(0.08, 0.18, 0.26), submerged);
    // Two tiles along the hull, scrolling towards the stern (-X).
    v_TextureCoordinates = vec2(a_TextureCoordinates.x * 2.0 + delta * 2.0, a_TextureCoordinates.y);
    // Unscrolled patch coordinates (0..1) for the foam near the hull.
    v_Patch = a_TextureCoordinates;
    gl_Position = u_Matrix * a_Position;
}
