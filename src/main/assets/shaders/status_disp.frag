precision mediump float;

// Status display (pairs with tex.vert, so t = 0 is the top row of status_display512.png).
// health:     1 = undamaged .. 0 = sunk ((100 - damage) / 100), drawn as a green-to-red bar.
// triTorp:    remaining triple-spread salvos / 10 (power-up gives 1.0), cyan 10-cell bar.
// tandemTorp: remaining tandem salvos / 10 (power-up gives 1.0), amber 10-cell bar.
// The texture holds the frames; the bar areas and icon boxes below match it.
uniform sampler2D u_TextureUnit;
uniform float health;
uniform float triTorp;
uniform float tandemTorp;

varying vec2 vTexCoord;

float inRect(vec2 p, vec4 r)
{
    vec2 lo = step(r.xy, p);
    vec2 hi = step(p, r.zw);
    return lo.x * lo.y * hi.x * hi.y;
}

// 1 inside each of ten cells between x0 and x1, 0 in the thin gaps between them.
float cells(float s, float x0, float x1)
{
    return step(0.12, fract((s - x0) / (x1 - x0) * 10.0));
}

void main()
{
    vec2 p = vTexCoord;
    vec3 colour = texture2D(u_TextureUnit, p).rgb;

    float h = clamp(health, 0.0, 1.0);
    float healthBar = inRect(p, vec4(0.07, 0.17, 0.07 + 0.86 * h, 0.37));
    colour = mix(colour, mix(vec3(0.90, 0.10, 0.05), vec3(0.10, 0.85, 0.20), h), healthBar);

    float tri = clamp(triTorp, 0.0, 1.0);
    float triBar = inRect(p, vec4(0.17, 0.60, 0.17 + 0.29 * tri, 0.83)) * cells(p.x, 0.17, 0.46);
    colour = mix(colour, vec3(0.20, 0.80, 1.00), triBar);

    float tandem = clamp(tandemTorp, 0.0, 1.0);
    float tandemBar = inRect(p, vec4(0.64, 0.60, 0.64 + 0.29 * tandem, 0.83)) * cells(p.x, 0.64, 0.93);
    colour = mix(colour, vec3(1.00, 0.70, 0.10), tandemBar);

    // The power-up icons are dimmed while that power-up is empty.
    float triIcon = inRect(p, vec4(0.06, 0.57, 0.15, 0.86));
    float tandemIcon = inRect(p, vec4(0.53, 0.57, 0.62, 0.86));
    colour *= mix(1.0, 0.3 + 0.7 * step(0.001, tri), triIcon);
    colour *= mix(1.0, 0.3 + 0.7 * step(0.001, tandem), tandemIcon);

    gl_FragColor = vec4(colour, 1.0);
}
