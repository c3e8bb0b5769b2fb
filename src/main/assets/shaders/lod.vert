// Solid models (ships, torpedo, mine, plane): simple diffuse lighting tinted by time of day.
// u_Matrix: projection * view * model; u_azimModelMatrix: model matrix (world placement);
// u_NormalMatrix: upper 3x3 of view * model; day_time: 0 noon, 1 sunset, 2 night.
uniform mat4 u_Matrix;
uniform mat4 u_azimModelMatrix;
uniform mat3 u_NormalMatrix;
uniform int day_time;

attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec2 a_TextureCoordinates;

varying vec2 v_TextureCoordinates;
varying vec3 v_Light;
varying float v_Rim;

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

    // Eye-space normal for the light, which comes from above and in front of the viewer.
    vec3 n = normalize(u_NormalMatrix * a_Normal);
    vec3 lightDir = normalize(vec3(0.35, 0.80, 0.50));
    float diffuse = max(dot(n, lightDir), 0.0);

    // World height: the part below the waterline (y < 0) is darkened towards sea blue.
    vec4 worldPos = u_azimModelMatrix * a_Position;
    float submerged = clamp(-worldPos.y * 8.0, 0.0, 0.6);

    v_Light = mix(ambient + sunTint * diffuse, vec3(0.10, 0.22, 0.30), submerged);
    v_Rim = 1.0 - abs(n.z);
    v_TextureCoordinates = a_TextureCoordinates;
    gl_Position = u_Matrix * a_Position;
}
