// UI atlas quads (score digits from the font atlas, enemy-count icons). Like tex.vert, but the
// derived coordinate runs upward (quad top y = +1 -> v = 1) and then goes through
// uTextureMatrix, which picks the atlas cell. The font atlas is stored mirrored top to bottom
// (glyph rows counted 7 - i/10 from the image top), so v upward shows its glyphs upright.
attribute vec4 aPosition;
uniform mat4 uProjModelMatrix;
uniform mat4 uTextureMatrix;
varying vec2 vTexCoord;

void main()
{
    vec4 uv = vec4(aPosition.x * 0.5 + 0.5, aPosition.y * 0.5 + 0.5, 0.0, 1.0);
    vTexCoord = (uTextureMatrix * uv).xy;
    gl_Position = uProjModelMatrix * aPosition;
}
