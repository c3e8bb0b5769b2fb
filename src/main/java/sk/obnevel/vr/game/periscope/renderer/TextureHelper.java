package sk.obnevel.vr.game.periscope.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an image asset into a GL texture; needs a current GL context.
 */
public class TextureHelper {
	private static final String TAG = "TextureHelper";

	/**
	 * The bitmap is uploaded as decoded, its top row first; 0 is returned when anything fails.
	 */
	public static int loadTexture(Context context, String assetPath) {
		// decodeAsset has already logged the failure.
		Bitmap bitmap = decodeAsset(context, assetPath);
		if (bitmap == null)
			return 0;

		final int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if (textureHandle[0] == 0) {
			Log.e(TAG, "Could not generate a texture name for " + assetPath);
			bitmap.recycle();
			return 0;
		}

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		// GL_LINEAR replaces the default mipmap minification filter, which would leave a texture
		// without mip levels unusable.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL keeps its own copy, so the bitmap can go.
		bitmap.recycle();

		return textureHandle[0];
	}

	/**
	 * The image asset at its pixel size, or null (logged) when it cannot be opened or decoded.
	 */
	static Bitmap decodeAsset(Context context, String assetPath) {
		Bitmap bitmap = null;
		// try-with-resources closes the stream on every path, including a decode that returns
		// null.
		try (InputStream is = context.getAssets().open(assetPath)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Keeps the image at its pixel size, which TextTexture's fixed 51x64 cell arithmetic
			// depends on.
			options.inScaled = false;
			bitmap = BitmapFactory.decodeStream(is, null, options);
			if (bitmap == null)
				Log.e(TAG, "Could not decode image " + assetPath);
		} catch (IOException e) {
			Log.e(TAG, "Could not open image " + assetPath + ": " + e);
		}
		return bitmap;
	}
}
