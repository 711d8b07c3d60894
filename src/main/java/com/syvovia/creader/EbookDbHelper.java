/*
 * Creates and versions the SQLite file that holds the ebook table. The column-name constants are
 * shared with EbookDao so that its queries match this schema. The framework calls onCreate when
 * the file does not exist yet and onUpgrade when DATABASE_VERSION is higher than the version
 * stored in the file.
 */
package com.syvovia.creader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EbookDbHelper extends SQLiteOpenHelper {
	public static final String TABLE_EBOOK = "ebookdb";
	/**
	 * These are the stored SQL column names. An existing database keeps the names it was created
	 * with until an upgrade recreates the table, so renaming one requires raising
	 * DATABASE_VERSION.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_EBOOK_ID = "id_ebook";
	public static final String COLUMN_HTML = "html";
	public static final String COLUMN_TITLE = "judul";
	public static final String COLUMN_AUTHOR = "penulis";
	public static final String COLUMN_PUBLISHER = "penerbit";
	public static final String COLUMN_CATEGORY = "kategori";
	public static final String COLUMN_SUB_CATEGORY = "sub_kategori";
	public static final String COLUMN_INPUT_DATE = "tgl_input";
	public static final String COLUMN_DEVICE_ID = "deviceid";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_THUMB_PATH = "thumb_path";
	public static final String COLUMN_DOWNLOAD_CODE = "kodedwn";
	public static final String COLUMN_DESCRIPTION = "desc";
	
	/**
	 * A different file from UserDbHelper's, so each helper manages its own table.
	 */
	public static final String DATABASE_NAME = "rmpiapps2.db";
	/**
	 * Raising this makes onUpgrade run on databases created with a lower number.
	 */
	public static final int DATABASE_VERSION = 1;
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_EBOOK + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_EBOOK_ID
			+ " varchar(50) not null, " + COLUMN_HTML
			+ " varchar(50) null, " + COLUMN_TITLE
			+ " varchar(50) not null, " + COLUMN_AUTHOR
			+ " varchar(50) not null, " + COLUMN_PUBLISHER
			+ " varchar(50) not null, " + COLUMN_CATEGORY
			+ " varchar(50) not null, " + COLUMN_SUB_CATEGORY
			+ " varchar(50) not null, " + COLUMN_INPUT_DATE
			+ " DATE DEFAULT (datetime('now','localtime')), " + COLUMN_DEVICE_ID
			+ " varchar(50) not null, " + COLUMN_STATUS
			+ " varchar(50) not null, " + COLUMN_THUMB_PATH
			+ " varchar(50) not null," + COLUMN_DOWNLOAD_CODE
			+ " varchar(50) not null," + COLUMN_DESCRIPTION		
		    + " varchar(200) not null);";

	public EbookDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Every column except _id, html and the input date is NOT NULL, so an insert with null in
		// any of them fails; the input date defaults to the local current datetime.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(EbookDbHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Drops the table with all its rows and rebuilds it empty; no data is carried across
		// versions.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EBOOK);
		onCreate(db);
	}

}
