package sk.obnevel.vr.game.periscope.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.ArrayList;

import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;

/**
 * Lines of text set from the font sheet (51x64 cells, 10 per row) into a texture on the quad.
 * The sheet is stored mirrored top to bottom, so the lines are set bottom up on a canvas flipped
 * vertically: the bitmap shows them upright, first line on top, as the quad's shaders read it.
 */
public class TextTexture extends Square {
	private static final String TAG = "TextTexture";

	protected float Xscale, Yscale;

	private final Bitmap glyphs;
	private final ArrayList<String> lines = new ArrayList<>();

	public TextTexture(Bitmap glyphs) {
		this("shaders/billboard.vert", "shaders/billboard.frag", glyphs);
	}

	protected TextTexture(String vertexShader, String fragmentShader, Bitmap glyphs) {
		super(vertexShader, fragmentShader);
		this.glyphs = glyphs;
	}

	public static Bitmap loadGlyphImg(String assetPath, Context context) {
		return TextureHelper.decodeAsset(context, assetPath);
	}

	/**
	 * Always a new bitmap, so the caller may recycle both.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		// Math.max(1, ...) because createBitmap throws for a zero or negative size.
		Bitmap resized = Bitmap.createBitmap(Math.max(1, newWidth), Math.max(1, newHeight),
				Bitmap.Config.ARGB_8888);
		new Canvas(resized).drawBitmap(bitmap, null,
				new Rect(0, 0, resized.getWidth(), resized.getHeight()),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return resized;
	}

	public void addLine(String line) {
		lines.add(line);
	}

	/**
	 * Needs a current GL context. Xscale and Yscale, the quad's half extents, are the bitmap's
	 * pixel size times scale.
	 */
	public void createTexture(float scale) {
		if (glyphs == null) {
			Log.e(TAG, "No font sheet for the text");
			return;
		}

		// Starting at 1 keeps the bitmap valid for no lines or empty lines. Height: 2 lines give
		// 64 * 2 + 4 = 132 px, with 2 px of margin above and below.
		int width = 1;
		for (int i = 0; i < lines.size(); i++)
			width = Math.max(width, setLine(null, lines.get(i), 0));
		int height = 64 * lines.size() + 4;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(1.0f, -1.0f, 0.0f, height / 2.0f);
		for (int i = 0; i < lines.size(); i++)
			setLine(canvas, lines.get(i), 64 * (lines.size() - 1 - i));

		final int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// The bitmap's size is rarely a power of two, which GL ES 2 allows only with clamping.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL holds its own copy after the upload, so the bitmap can be recycled.
		bitmap.recycle();

		setTexture(texture[0]);
		// E.g. scale 0.001 on a 132 px high bitmap gives Yscale 0.132.
		Xscale = width * scale;
		Yscale = height * scale;
		sizeX = Xscale;
		sizeY = Yscale;
	}

	/**
	 * Draws one line at top (skipped with no canvas) and returns the width it needs. Spacing as
	 * in MissionSelectMenu.createTextBitmap: a 35 px slot per glyph, 29 px advance, 9 px less
	 * for narrow glyphs.
	 */
	private int setLine(Canvas canvas, String line, int top) {
		Rect source = new Rect();
		Rect target = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		int x = 2;
		int width = 0;

		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			// The narrow test takes the character code less 33.
			boolean narrow = isNarrow(ch - 33);
			if (narrow)
				x -= 5;
			// Counted before the sheet check, so trailing spaces also widen the line. E.g. "AB"
			// with no narrow glyph gives 2 + 37 = 39, then 31 + 37 = 68.
			width = Math.max(width, x + 37);

			int glyph = UserInterface.find_index_in_glyph(ch);
			// Space and characters outside the sheet only advance.
			if (canvas != null && glyph >= 0 && glyph < 80) {
				// 8 rows of 10 glyphs, with rows counted from the sheet's bottom. E.g. glyph 23 is
				// column 3, row 5, at source x 153..204, y 320..384.
				int column = glyph % 10;
				int row = 7 - glyph / 10;
				source.set(column * 51, row * 64, column * 51 + 51, row * 64 + 64);
				target.set(x, top + 2, x + 35, top + 66);
				canvas.drawBitmap(glyphs, source, target, paint);
			}

			if (narrow)
				x -= 4;
			x += 29;
		}
		return width;
	}

	private static boolean isNarrow(int c) {
		return c == 0 || (c > 5 && c < 9) || c == 10 || c == 12 || (c > 24 && c < 27)
				|| (c > 39 && c < 42) || (c > 57 && c < 61) || c == 66 || c == 128 || c == 172;
	}
}
