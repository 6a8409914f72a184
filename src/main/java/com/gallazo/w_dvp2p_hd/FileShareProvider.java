/*
 * Serves files by their absolute path for reading only. getUri builds the Uri, openFile maps its
 * path back to a File, and getType picks a MIME type from the extension. query, insert, delete and
 * update do nothing.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a downloaded file to a viewer or a share target as content://AUTHORITY/<path>, read-only,
 * to apps granted the Uri (file:// Uris may not leave the app since SDK 24).
 */
public class FileShareProvider extends ContentProvider {
	static final String AUTHORITY = "com.gallazo.w_dvp2p_hd.files";

	static Uri getUri(File file) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Whatever mode is asked for, the file opens read-only, and a missing file throws
		// FileNotFoundException.
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		// Takes the text after the last dot and lowercases it, so "CLIP.AVI" becomes "avi". A name
		// with no dot uses the whole name, and an unknown extension gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
