// UI quads, background, intro panels. aPosition is the -1..1 quad; the texture coordinate is
// derived from it with the quad's top (y = +1) at t = 0, i.e. bitmap row 0, so images
// uploaded with GLUtils.texImage2D appear upright.
attribute vec4 aPosition;
uniform mat4 uProjModelMatrix;
varying vec2 vTexCoord;

void main()
{
    vTexCoord = vec2(aPosition.x * 0.5 + 0.5, 0.5 - aPosition.y * 0.5);
    gl_Position = uProjModelMatrix * aPosition;
}
