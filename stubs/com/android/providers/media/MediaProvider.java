// Stand-in for the device's media store, the provider behind content://media/<volume>/audio/media:
// one SQLite table of audio rows, each row on the volume named by the URI it was inserted through.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public class MediaProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT, title TEXT,"
				+ " artist TEXT, _display_name TEXT, duration INTEGER, mime_type TEXT,"
				+ " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// content://media/<volume>/audio/media, and /<id> for one row
		ArrayList<String> args = new ArrayList<String>();
		args.add(uri.getPathSegments().get(0));
		String where = "volume = ?";
		if (uri.getPathSegments().size() > 3) {
			where += " AND _id = ?";
			args.add(uri.getLastPathSegment());
		}
		if (selection != null)
			where += " AND (" + selection + ")";
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		return db.query("audio", projection, where, args.toArray(new String[0]), null, null, sortOrder == null ? "_id" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", uri.getPathSegments().get(0));
		return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes no row and returns 0, whereas the device's media store applies the update and
		// returns how many rows changed.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and returns 0, unlike the device's media store, which removes the
		// matching rows.
		return 0;
	}
}
