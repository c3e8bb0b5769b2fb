precision mediump float;

// u_TextureUnit1: bump (normal) map on unit 0; u_TextureUnit2: sky dome texture on unit 1.
// M_DELTA: 1.5 texels of the view-port resolution, used as the bump sampling offset.
// day_time: 0 noon, 1 sunset, 2 night.
uniform sampler2D u_TextureUnit1;
uniform sampler2D u_TextureUnit2;
uniform float M_DELTA;
uniform int day_time;

varying vec2 v_Bump1;
varying vec2 v_Bump2;
varying vec3 v_Dir;
varying vec2 v_SkyShift;

void main()
{
    // Normal map: rgb 0.5,0.5,1.0 is a flat surface (tangent space, z up). Two offset taps of
    // the first layer smooth it; the second layer adds cross waves.
    vec3 n1 = texture2D(u_TextureUnit1, fract(v_Bump1)).rgb
            + texture2D(u_TextureUnit1, fract(v_Bump1 + vec2(M_DELTA, -M_DELTA))).rgb;
    vec3 n2 = texture2D(u_TextureUnit1, fract(v_Bump2)).rgb;
    vec3 nt = (n1 * 0.25 + n2 * 0.5) * 2.0 - 1.0;
    vec3 n = normalize(vec3(nt.x, max(nt.z, 0.2) * 2.5, nt.y));

    vec3 d = normalize(v_Dir);
    vec3 r = reflect(d, n);
    r.y = abs(r.y);

    // Sky texture: s = azimuth around the horizon, t = 0 at the zenith (top row of the image)
    // and 1 at the horizon (bottom row).
    float s = fract(atan(r.x, -r.z) * 0.1591549 + v_SkyShift.x);
    float elevation = asin(clamp(r.y, 0.0, 1.0)) * 0.6366198;
    float t = clamp(1.0 - elevation - v_SkyShift.y, 0.0, 1.0);
    vec3 sky = texture2D(u_TextureUnit2, vec2(s, t)).rgb;

    vec3 deep;
    if (day_time == 1) {
        deep = vec3(0.16, 0.12, 0.18);
    } else if (day_time == 2) {
        deep = vec3(0.01, 0.02, 0.06);
    } else {
        deep = vec3(0.03, 0.16, 0.28);
    }

    // Fresnel: grazing view (far water) mirrors the sky, steep view shows the deep colour.
    float facing = clamp(-d.y, 0.0, 1.0);
    float fresnel = 0.2 + 0.8 * pow(1.0 - facing, 4.0);
    gl_FragColor = vec4(mix(deep, sky, fresnel), 1.0);
}
