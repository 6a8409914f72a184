/*
 * Opens webcam.db at schema version 130426 and creates the webcamdata table, one row per saved
 * camera, when the database is first created. Any version change drops the table and builds it
 * again, so all stored rows are lost.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DatabaseHelper extends SQLiteOpenHelper {

	DatabaseHelper(Context context) {
		super(context, "webcam.db", null, 130426);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		try {
			// If the create fails, the failure is only logged, and the helper goes on with a
			// database that has no table.
			db.execSQL("CREATE TABLE webcamdata (wcid integer primary key autoincrement, wcaccount text not null, wcpass text,wcip text,wccport int,wcsport int,wcmedia text,wcsno text,wctutk text,wctutkpass text,wcisrq int,wcisau int,wcnick text,wcsnap BLOB);");
			Log.e("com.rtspactivity","wclist create ok");
		} catch (SQLException e) {
			Log.e("com.rtspactivity","wclist create fail");
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("DBAdapter", "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS webcamdata");
		onCreate(db);
	}

}
