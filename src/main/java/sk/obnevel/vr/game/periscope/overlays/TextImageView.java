/*
 * Renders an array of strings into a bitmap by copying glyph cells from a shared font atlas, and
 * shows that bitmap in an ImageView. The constructor loads the static atlas on first use.
 * CreateTextBitmap then measures the lines, draws each glyph, scales the result by the resize
 * factor and flips it vertically. destroy releases one instance's bitmap, while loadFontBmp and
 * unloadFontBmp manage the atlas that all instances share, and the next construction after
 * unloadFontBmp loads it again.
 */
package sk.obnevel.vr.game.periscope.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import sk.obnevel.vr.game.periscope.renderer.TextTexture;

public class TextImageView extends ImageView {
	/**
	 * Glyph atlas shared by every instance; it is null until loadFontBmp runs and again after
	 * unloadFontBmp.
	 */
	protected static Bitmap fontBMP = null;
	protected Bitmap textBmp = null;

	public TextImageView(Context context, String[] text, float resize) {

		super(context);

		if (fontBMP == null)
			loadFontBmp(context);

		// CreateTextBitmap returns null when the atlas is null, and then no image is set.
		textBmp = CreateTextBitmap(text, resize, fontBMP);

		if (textBmp != null)
			this.setImageBitmap(textBmp);
	}

	public void destroy() {

		// Detaching the drawable first keeps the view from drawing a bitmap that has been
		// recycled.
		this.setImageDrawable(null);

		if (textBmp != null) {
			textBmp.recycle();
			textBmp = null;
		}
	}

	public static void loadFontBmp(Context context) {

		InputStream is = null;

		try {
			is = context.getAssets().open("textures/font.png");
		} catch (IOException e) {
			// A missing asset is fatal, but decode exceptions below are swallowed, so a bad image
			// shows up later as a null atlas rather than an exception.
			throw new RuntimeException("Could not read asset: "
					+ "textures/font.png", e);
		}

		try {
			fontBMP = BitmapFactory.decodeStream(is);
		} catch (Exception e) {

		} finally {
			try {
				is.close();
			} catch (IOException e) {

			}
			is = null;
		}

	}

	public static void unloadFontBmp() {

		if (fontBMP != null)
			fontBMP.recycle();

		fontBMP = null;

	}

	private Bitmap CreateTextBitmap(String[] text, float resize,
			Bitmap fontBitmap) {

		if (fontBitmap == null)
			return null;

		// Set when any character maps to index 128 or 158, the two glyphs taken from the rotated
		// atlas copy.
		int reverse = 0;
		boolean narrow = false;
		boolean fromReverseFont;
		int c;
		int sx;

		int width, height;

		width = 0;

		// First pass only measures the width, using the same advance and narrow shifts as the
		// drawing pass.
		for (int i = 0; i < text.length; i++) {
			String s = text[i];

			int xpos = 2;
			for (int j = 0; j < s.length(); j++) {
				// Glyph indices start at character code 33, so code 33 maps to index 0.
				c = s.charAt(j) - 33;

				narrow = false;
				if (c == 0 || (c > 5 && c < 9) || c == 10 || c == 12
						|| (c > 24 && c < 27) || (c > 39 && c < 42)
						|| (c > 57 && c < 61) || c == 66 || c == 172)
					narrow = true;

				if (c == 128) {
					narrow = true;
					reverse = 1;
				}
				if (c == 158)
					reverse = 1;

				// A narrow glyph moves the pen back 5 pixels before drawing and 4 more after, so
				// it advances 20 pixels instead of 29.
				if (narrow)
					xpos -= 5;

				sx = 37;
				// the widest line sets the bitmap width
				if (xpos + sx > width)
					width = xpos + sx;

				if (narrow)
					xpos -= 4;

				// Each glyph advances 29 pixels; a line of n non-narrow glyphs ends at 2 +
				// 29*(n-1), so the width is that value plus 37.
				xpos += 64 - 35;
			}
		}

		// Each line takes a 64-pixel row, plus 2 pixels above the first line and 2 below the last,
		// so two lines give 132.
		height = 4 + 64 * text.length;

		int resizedWidth = Math.round(resize * width);
		int resizedHeight = Math.round(resize * height);

		Bitmap textBitmap = null;

		// The text is drawn at full size and scaled only afterwards, with resizedWidth and
		// resizedHeight taken from these unscaled dimensions.
		textBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(textBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Bitmap reverseFont = null;
		// The atlas copy, rotated 180 degrees about its centre, is built only when the first pass
		// saw index 128 or 158.
		if (reverse == 1) {
			reverseFont = Bitmap.createBitmap(fontBitmap.getWidth(),
					fontBitmap.getHeight(), fontBitmap.getConfig());
			Canvas rc = new Canvas(reverseFont);
			Matrix m = new Matrix();
			m.reset();
			m.postTranslate(-fontBitmap.getWidth() / 2.0f,
					-fontBitmap.getHeight() / 2.0f);
			m.postRotate(180);
			m.postTranslate(fontBitmap.getWidth() / 2.0f,
					fontBitmap.getHeight() / 2.05f);
			rc.drawBitmap(fontBitmap, m, paint);
		}

		Rect rDest = new Rect();
		Rect rSource = new Rect();

		// Rows are filled from the bottom up: the first string lands in row text.length - 1, and
		// the final vertical flip moves it to the top.
		for (int i = text.length - 1; i >= 0; i--) {
			String s = text[text.length - 1 - i];

			int xpos = 2;
			for (int ii = 0; ii < s.length(); ii++) {
				c = s.charAt(ii) - 33;

				narrow = false;
				fromReverseFont = false;

				if (c == 0 || (c > 5 && c < 9) || c == 10 || c == 12
						|| (c > 24 && c < 27) || (c > 39 && c < 42)
						|| (c > 57 && c < 61) || c == 66 || c == 172)
					narrow = true;

				// Indices above 62 are remapped onto atlas slots 63 to 79, after the narrow test
				// above has already run on the raw index. Two raw indices also take their cell
				// from the rotated atlas copy.
				if (c > 62) {

					if (c == 160)
						c = 63;

					if (c == 163)
						c = 64;

					if (c == 168)
						c = 65;

					if (c == 172)
						c = 66;

					// Raw indices 178 to 184 fall onto slots 67 to 73.
					if (c > 177 && c < 185)
						c -= 111;

					if (c == 185)
						c = 69;

					if (c == 235)
						c = 70;

					if (c == 237)
						c = 71;

					if (c == 280)
						c = 72;

					if (c == 284)
						c = 73;

					if (c == 294)
						c = 74;

					if (c == 319)
						c = 75;

					if (c == 323)
						c = 76;

					if (c == 348)
						c = 77;

					if (c == 188)
						c = 78;

					if (c == 128) {
						fromReverseFont = true;
						c = 79;
						narrow = true;
					}
					if (c == 158) {
						fromReverseFont = true;
						c = 49;
					}
					if (c == 176)
						c = 79;

				}

				// Slots form a grid of 51-by-64 cells, ten per row, with row c / 10 counted upward
				// from y = 448. For example, slot 23 reads x 153 to 204 and y 320 to 384.
				int rs_x = (c % 10) * 51;
				int rs_y = (7 - (c / 10)) * 64;

				rSource.set(rs_x, rs_y, rs_x + 51, rs_y + 64);

				if (narrow)
					xpos -= 5;

				// The 51-pixel-wide cell is squeezed into a slot 35 pixels wide and 64 tall, with
				// a 2-pixel top margin.
				rDest.set(xpos, 2 + 64 * i, xpos + 35, +68 + 64 * i - 2);
				if (narrow)
					xpos -= 4;

				xpos += 64 - 35;

				if (fromReverseFont && reverseFont != null)
					canvas.drawBitmap(reverseFont, rSource, rDest, paint);
				else
					canvas.drawBitmap(fontBitmap, rSource, rDest, paint);

			}
		}

		// For example, resize 0.5 on a 97 by 68 bitmap asks for 49 by 34 after rounding.
		Bitmap resized = TextTexture.getResizedBitmap(textBitmap,
				resizedWidth, resizedHeight);

		// The flip about the centre line reverses the row order and also turns each glyph upside
		// down.
		Bitmap flipped = Bitmap.createBitmap(resized.getWidth(),
				resized.getHeight(), resized.getConfig());

		if (flipped != null) {
			Matrix m = new Matrix();
			Canvas flipCanvas = new Canvas(flipped);
			m.reset();
			m.postTranslate(-resized.getWidth() / 2.0f,
					-resized.getHeight() / 2.0f);
			m.postScale(1, -1);
			m.postTranslate(resized.getWidth() / 2.0f,
					resized.getHeight() / 2.0f);
			flipCanvas.drawBitmap(resized, m, paint);
		}

		// Only the flipped bitmap is returned; the full-size and scaled intermediates and the
		// rotated atlas copy are all recycled.
		if (textBitmap != null)
			textBitmap.recycle();

		if (resized != null)
			resized.recycle();

		if (reverseFont != null)
			reverseFont.recycle();

		return flipped;
	}

}
