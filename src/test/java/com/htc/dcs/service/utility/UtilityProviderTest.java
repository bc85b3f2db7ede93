/*
 * Checks through the app's ContentResolver that the checkfile URI answers with a one-row cursor
 * only for a file that exists on disk.
 */
package com.htc.dcs.service.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityProviderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checkFileAnswersOnlyForAnExistingFile() throws Exception {
		// TemporaryFolder creates a real empty file, so the existence check runs against the
		// actual file system.
		String path = tmp.newFile("x.txt").getPath();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri checkFile = Uri.parse("content://com.htc.dcs.provider.utility/checkfile");
		Cursor cursor = resolver.query(checkFile, null, path, null, null);
		// The single value and the single column name both equal the queried path.
		assertEquals(1, cursor.getCount());
		assertTrue(cursor.moveToFirst());
		assertEquals(path, cursor.getString(0));
		assertArrayEquals(new String[]{path}, cursor.getColumnNames());
		cursor.close();
		// A missing file, an empty selection and another path under the same authority all give
		// null, not an empty cursor.
		assertNull(resolver.query(checkFile, null, path + ".missing", null, null));
		assertNull(resolver.query(checkFile, null, "", null, null));
		assertNull(resolver.query(Uri.parse("content://com.htc.dcs.provider.utility/other"), null, path, null, null));
	}
}
