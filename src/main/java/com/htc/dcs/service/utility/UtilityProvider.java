/*
 * Answers one content-provider query that tells a caller whether a file exists on the device. The
 * static matcher maps the "checkfile" path under AUTHORITY to a match code. For that code, query
 * treats the selection string as a file path and returns a one-row cursor carrying that path when
 * the file exists, otherwise null. Insert, update, delete and getType do no work and return zero
 * or null.
 */
package com.htc.dcs.service.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class UtilityProvider extends ContentProvider {
	static final public String AUTHORITY = "com.htc.dcs.provider.utility";
	/**
	 * Filled once in the static block below; an unmatched URI yields NO_MATCH, which falls to the
	 * default branch of query.
	 */
	static final private UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static final private String LOG_TAG = "DCS";
	static final private String PREFIX = "[UtilityComponent] ";
	static final private boolean LOG_FLAG = true;
	static final public int MATCH_CODE_CHECK_FILE = 1;
	static final public String PATH_CHECK_FILE = "checkfile";
	
	static{
		URL_MATCHER.addURI(AUTHORITY, PATH_CHECK_FILE, MATCH_CODE_CHECK_FILE);
	}
	
	
	@Override
	public int delete(Uri url, String where, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri url) {
		return null;
	}

	@Override
	public Uri insert(Uri url, ContentValues contentvalues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Single-row cursor whose only column name and value is the checked file path. */
	private class CheckFileCursor extends AbstractCursor {
		/**
		 * The path serves as both the single column's name and its value, so a caller can read it
		 * by that name or by index 0.
		 */
		private String filePath = "";
		
		public CheckFileCursor(String file){
			filePath = file;
		}
		@Override
		public String[] getColumnNames() {
			return new String[]{filePath};
		}
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public double getDouble(int column) {
			return 0;
		}

		@Override
		public float getFloat(int column) {
			return 0;
		}

		@Override
		public int getInt(int column) {
			return 0;
		}

		@Override
		public long getLong(int column) {
			return 0;
		}

		@Override
		public short getShort(int column) {
			return 0;
		}

		@Override
		public String getString(int column) {
			if(column == 0){
				return filePath;
			}else{
				return null;
			}
		}

		@Override
		public boolean isNull(int column) {
			if(column == 0){
				return filePath == null;
			}else{
				return true;
			}
		}
	}
	
	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int matchCode = URL_MATCHER.match(url);
		boolean isExisted = false;
		switch(matchCode){
			case MATCH_CODE_CHECK_FILE:{
				// A null or empty selection gets a warning and a null cursor, the same result a
				// missing file gets.
				if(selection != null && selection.length() > 0){
					isExisted = new File(selection).exists();
					if(LOG_FLAG)Log.v(LOG_TAG, PREFIX + "is " + selection + " existed? " + isExisted);
					if(isExisted){
						return new CheckFileCursor(selection);
					}
				}else{
					Log.w(LOG_TAG, PREFIX + "incorrect parameter: " + selection);
				}
				break;
			}
			default:{
				Log.w(LOG_TAG, PREFIX + "unsupport uri: " + url);
				break;
			}
		}
		// Null is returned alike for a missing file, an empty selection and an unknown URI.
		return null;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] selectionArgs) {
		return 0;
	}

}
