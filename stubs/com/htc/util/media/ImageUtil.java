/*
 * Stand-in for the platform's image helper, which no registry serves: decodes an image file with
 * BitmapFactory and scales it down, aspect ratio kept, to fit within the given bounds.
 */
package com.htc.util.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {
	/** Returns null when the file is not a decodable image; a bound below 1 counts as 1. */
	public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		double scale = Math.min((double) Math.max(1, maxWidth) / width, (double) Math.max(1, maxHeight) / height);
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), true);
	}
}
