/*
 * Reads and writes rows of the user table defined by UserDbHelper and maps each cursor row to a
 * UserAccount. open must run before any other call, because database is assigned only there. New
 * users start with balance - and an empty last-check value, which AccountTask later replaces
 * through updateUser.
 */
package com.syvovia.creader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class UserDao {
	private SQLiteDatabase database;
	private UserDbHelper dbHelper;
	/**
	 * Index order here must match toUser: 0 is _id, up to 6 for the last balance check.
	 */
	private String[] columns = {UserDbHelper.COLUMN_ID, UserDbHelper.COLUMN_USER_ID, UserDbHelper.COLUMN_USERNAME, 
			UserDbHelper.COLUMN_NAME, UserDbHelper.COLUMN_LAST_LOGIN, UserDbHelper.COLUMN_BALANCE, UserDbHelper.COLUMN_LAST_CHECK_BALANCE};

	public UserDao(Context context) {
		dbHelper = new UserDbHelper(context);
	}
	
	private UserAccount toUser(Cursor cursor) {
		UserAccount user = new UserAccount();
		user.setId(cursor.getLong(0));
		user.setUserId(cursor.getString(1));
		user.setUsername(cursor.getString(2));
		user.setName(cursor.getString(3));
		user.setLastLogin(cursor.getString(4));
		user.setBalance(cursor.getString(5));
		user.setLastCheckBalance(cursor.getString(6));
		return user;
	}
	
	public UserAccount insertUser(String userId, String username, String name) {
		ContentValues values = new ContentValues();
		values.put(UserDbHelper.COLUMN_USER_ID, userId);	
		values.put(UserDbHelper.COLUMN_USERNAME, username);
		values.put(UserDbHelper.COLUMN_NAME, name);
		values.put(UserDbHelper.COLUMN_BALANCE, "-");
		// An explicit empty string replaces this column's datetime default; last_login is left
		// out, so it gets the current local time.
		values.put(UserDbHelper.COLUMN_LAST_CHECK_BALANCE, "");
		long insertId = database.insert(UserDbHelper.TABLE_USER, null, values);
		// Reads the row back by its new _id, so the returned object carries the stored defaults.
		Cursor cursor = database.query(UserDbHelper.TABLE_USER, columns, UserDbHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		UserAccount newUser = toUser(cursor);
		cursor.close();
		return newUser;
	}
	
	public void open() {
		database = dbHelper.getWritableDatabase();
	}
	
	public void deleteUser(long id) {
		// The id is a long, so concatenating it into the where clause produces only digits and
		// possibly a minus sign.
		String where = UserDbHelper.COLUMN_ID + "=" + id;
		database.delete(UserDbHelper.TABLE_USER, where, null);
	}
	
	public void updateUser(UserAccount user) {
		long id = user.getId();
		// A UserAccount created with new has id 0, which no autoincrement row uses, so such an
		// object updates nothing.
		String where = UserDbHelper.COLUMN_ID + "=" + id;
		ContentValues values = new ContentValues();
		values.put(UserDbHelper.COLUMN_BALANCE, user.getBalance());
		values.put(UserDbHelper.COLUMN_LAST_CHECK_BALANCE, user.getLastCheckBalance());
		database.update(UserDbHelper.TABLE_USER, values, where, null);
	}
	
	/**
	 * Returns every user, newest _id first; an empty table gives an empty list rather than null,
	 * so callers need a size check before get(0).
	 */
	public ArrayList findAll() {
		ArrayList<UserAccount> listUser = new ArrayList<UserAccount>();
		Cursor cursor = database.query(UserDbHelper.TABLE_USER, columns, null, null, null, null, UserDbHelper.COLUMN_ID + " DESC");
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop does
		// not run.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			UserAccount user = toUser(cursor);
			listUser.add(user);
			cursor.moveToNext();
		}
		cursor.close();
		return listUser;
	}

}
