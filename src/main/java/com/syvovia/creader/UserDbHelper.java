/*
 * Creates and versions the SQLite file holding the user table, whose column names UserDao shares.
 * onCreate runs when the file is first created, and onUpgrade runs when DATABASE_VERSION rises
 * above the stored version.
 */
package com.syvovia.creader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UserDbHelper extends SQLiteOpenHelper {
	public static final String TABLE_USER = "userdb";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_ID = "id_user";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_NAME = "nama";
	public static final String COLUMN_LAST_LOGIN = "last_login";
	public static final String COLUMN_BALANCE = "balance";
	public static final String COLUMN_LAST_CHECK_BALANCE = "lastcheck_balance";
	
	/**
	 * Its own file, separate from the ebook database.
	 */
	public static final String DATABASE_NAME = "rmpiapps.db";
	public static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_USER + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_USER_ID
			+ " varchar(50) not null, " + COLUMN_USERNAME
			+ " varchar(50) not null, " + COLUMN_NAME
			+ " varchar(50) not null, " + COLUMN_LAST_LOGIN
			+ " DATE DEFAULT (datetime('now','localtime')), " + COLUMN_BALANCE
			+ " varchar(50) null, " + COLUMN_LAST_CHECK_BALANCE
			+ " DATE DEFAULT (datetime('now','localtime')));";

	public UserDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// last_login and lastcheck_balance default to the local current datetime when an insert
		// omits them; balance may be null, and the other columns may not.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(UserDbHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Upgrading discards every stored user and recreates the table empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
		onCreate(db);
	}

}
