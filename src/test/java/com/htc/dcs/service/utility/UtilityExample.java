/*
 * Runs the utility service in-process under Robolectric, with no service connection. It creates
 * the service, wraps the binder from onBind in the component interface and sends one batch of four
 * typed requests built from system properties. It then prints each reply with sorted keys and
 * turns images into width-x-height sizes. Last, it queries the provider's checkfile URI once per
 * path.
 */
package com.htc.dcs.service.utility;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.htc.dcs.DCSServiceComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The README's start: binds the service as a client app does, sends one request of each type for the
 * paths given as -Dpaths=a,b,... and asks the provider whether each path exists, printing every answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityExample {
	@Test
	public void run() throws Exception {
		// With invalid data disallowed, an undecodable file decodes to null, so it shows up as a
		// failure in the replies.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// For example -Dpaths=a,b gives the array [a, b], which every request and the checkfile
		// loop share.
		String[] paths = System.getProperty("paths", "").split(",");
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(DCSServiceComponent.class.getName()).setPackage(app.getPackageName());
		UtilityService service = Robolectric.buildService(UtilityService.class, intent).create().get();
		// Wrapping the binder from onBind lets fetch be called directly.
		DCSServiceComponent component = DCSServiceComponent.Stub.asInterface(service.onBind(intent));
		Bundle[] requests = new Bundle[4];
		// Request i carries type i+1, so types 1 to 4 each go out once with identical paths,
		// flags, bounds, key and index.
		for (int i = 0; i < requests.length; i++) {
			requests[i] = new Bundle();
			requests[i].putString("type", String.valueOf(i + 1));
			requests[i].putStringArray("path", paths);
			// Boolean.getBoolean is true only when the property "recursive" equals "true" ignoring
			// case. The bounds default to Integer.MAX_VALUE, so nothing is scaled unless maxWidth
			// or maxHeight is set.
			requests[i].putBoolean("recursive", Boolean.getBoolean("recursive"));
			requests[i].putInt("maxWidth", Integer.getInteger("maxWidth", Integer.MAX_VALUE));
			requests[i].putInt("maxHeight", Integer.getInteger("maxHeight", Integer.MAX_VALUE));
			// A fixed key lets the type-4 request read by index what the type-3 request stored, as
			// in the service test.
			requests[i].putString("key", "example");
			requests[i].putInt("index", Integer.getInteger("index", 0));
		}
		for (Bundle reply : component.fetch(System.currentTimeMillis(), 0, null, requests)) {
			System.out.println("reply:");
			// The TreeSet gives a stable, alphabetical key order for the printout.
			for (String key : new TreeSet<>(reply.keySet())) {
				Object value = reply.get(key);
				// Arrays and bitmaps are turned into their contents or sizes so the printout is
				// readable.
				if (value instanceof String[]) {
					value = Arrays.toString((String[]) value);
				} else if (value instanceof Parcelable[]) {
					List<String> sizes = new ArrayList<>();
					for (Parcelable image : (Parcelable[]) value) {
						sizes.add(size(image));
					}
					value = sizes;
				} else if (value instanceof Bitmap) {
					value = size((Bitmap) value);
				}
				System.out.println("  " + key + ": " + value);
			}
		}
		for (String path : paths) {
			// The path goes in the selection argument. The provider test shows a cursor comes back
			// only for an existing file, with the path in its first column.
			Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + UtilityProvider.AUTHORITY + "/" + UtilityProvider.PATH_CHECK_FILE), null, path, null, null);
			System.out.println("checkfile " + path + ": " + (cursor != null && cursor.moveToFirst() ? "exists, " + cursor.getString(0) : "null"));
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Every Parcelable passed here is cast to Bitmap, giving text such as 20x10.
	 */
	static String size(Parcelable image) {
		return ((Bitmap) image).getWidth() + "x" + ((Bitmap) image).getHeight();
	}
}
