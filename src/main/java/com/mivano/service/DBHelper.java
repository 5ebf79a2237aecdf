package com.mivano.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the branch list and located city, the home list, the markets of each
 * city and the search history.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "wuliucheng.db";
	/**
	 * onCreate runs only for a new file, so schema changes here reach installed databases only
	 * through a higher DB_VERSION and onUpgrade.
	 */
	private static final int DB_VERSION = 1;
	/** Empty home slots that the start-up sync fills, one page of the lists. */
	private static final int HOME_SLOTS = 10;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// wl_fzinfo holds only the row seeded below.
		db.execSQL("CREATE TABLE wl_fzinfo (id INTEGER PRIMARY KEY, title TEXT, addtime TEXT, localcity TEXT)");
		// Only row 1 is ever updated and read; the city falls back to the one ComlistActivity uses.
		db.execSQL("INSERT INTO wl_fzinfo (id, localcity) VALUES (1, ?)", new Object[] { "临沂" });
		db.execSQL("CREATE TABLE wl_sytitle (id INTEGER PRIMARY KEY, cid TEXT, title TEXT, fztitle TEXT)");
		// Slots 1 to 10 start with null cid and title, so MainActivity's filter hides any slot the
		// sync has not filled.
		for (int i = 1; i <= HOME_SLOTS; i++) {
			db.execSQL("INSERT INTO wl_sytitle (id) VALUES (?)", new Object[] { i });
		}
		// wl_market ids are never reused after a delete.
		db.execSQL("CREATE TABLE wl_market (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, fztitle TEXT)");
		// tid 1 marks a route search with startcity and endcity; tid 2 marks a business search
		// with companykey.
		db.execSQL("CREATE TABLE wl_historysearch (id INTEGER PRIMARY KEY AUTOINCREMENT, tid INTEGER, "
				+ "startcity TEXT, endcity TEXT, companykey TEXT, addtime TEXT)");
	}

	/** The located city, kept in row 1 of wl_fzinfo. */
	public String getLocalCity() {
		Cursor cr = getReadableDatabase().rawQuery("SELECT localcity FROM wl_fzinfo where id = ?", new String[] { "1" });
		// Returns an empty string when row 1 is missing, and null when its localcity is null.
		String city = cr.moveToNext() ? cr.getString(0) : "";
		cr.close();
		return city;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
