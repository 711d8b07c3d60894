/*
 * Reads and writes ebook rows in the SQLite table defined by EbookDbHelper and converts each
 * cursor row into an Ebook. open must be called before any query or insert, since database stays
 * null until then; close shuts the connection through the helper. An insert re-reads the new row,
 * so the caller gets the stored values, including column defaults. The device lookup returns a
 * list, newest first, and the ebook-id lookup returns the first match; both return null when
 * nothing matches.
 */
package com.syvovia.creader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class EbookDao {
	private SQLiteDatabase database;
	private EbookDbHelper dbHelper;
	/**
	 * This column order fixes the indexes used in toEbook, from 0 for _id to 13 for description,
	 * so reordering either one requires reordering the other.
	 */
	private String[] columns = {EbookDbHelper.COLUMN_ID, EbookDbHelper.COLUMN_EBOOK_ID, EbookDbHelper.COLUMN_HTML, 
			EbookDbHelper.COLUMN_TITLE, EbookDbHelper.COLUMN_AUTHOR, EbookDbHelper.COLUMN_PUBLISHER, EbookDbHelper.COLUMN_CATEGORY, EbookDbHelper.COLUMN_SUB_CATEGORY, 
			EbookDbHelper.COLUMN_INPUT_DATE, EbookDbHelper.COLUMN_DEVICE_ID, EbookDbHelper.COLUMN_STATUS, 
			EbookDbHelper.COLUMN_THUMB_PATH, EbookDbHelper.COLUMN_DOWNLOAD_CODE, EbookDbHelper.COLUMN_DESCRIPTION};

	public EbookDao(Context context) {
		dbHelper = new EbookDbHelper(context);
	}
	
	private Ebook toEbook(Cursor cursor) {
		Ebook ebook = new Ebook();
		
		ebook.setId(cursor.getLong(0));
		ebook.setEbookId(cursor.getString(1));
		ebook.setHtml(cursor.getString(2));
		ebook.setTitle(cursor.getString(3));
		ebook.setAuthor(cursor.getString(4));
		ebook.setPublisher(cursor.getString(5));
		ebook.setCategory(cursor.getString(6));
		ebook.setSubCategory(cursor.getString(7));
		ebook.setInputDate(cursor.getString(8));
		ebook.setDeviceId(cursor.getString(9));
		ebook.setStatus(cursor.getString(10));
		ebook.setThumbPath(cursor.getString(11));
		ebook.setDownloadCode(cursor.getString(12));
		ebook.setDescription(cursor.getString(13));
		
		return ebook;
	}
	
	public Ebook insertEbook(String ebookId, String html, String title, String author, String publisher, String category, 
			String subCategory, String deviceId, String status, String thumbPath, String downloadCode, String description) {
		// No input date is put here, so the table default, the local current datetime, fills it.
		ContentValues values = new ContentValues();
		values.put(EbookDbHelper.COLUMN_EBOOK_ID, ebookId);	
		values.put(EbookDbHelper.COLUMN_HTML, html);
		values.put(EbookDbHelper.COLUMN_TITLE, title);
		values.put(EbookDbHelper.COLUMN_AUTHOR, author);
		values.put(EbookDbHelper.COLUMN_PUBLISHER, publisher);
		values.put(EbookDbHelper.COLUMN_CATEGORY, category);
		values.put(EbookDbHelper.COLUMN_SUB_CATEGORY, subCategory);
		values.put(EbookDbHelper.COLUMN_DEVICE_ID, deviceId);
		values.put(EbookDbHelper.COLUMN_STATUS, status);
		values.put(EbookDbHelper.COLUMN_THUMB_PATH, thumbPath);
		values.put(EbookDbHelper.COLUMN_DOWNLOAD_CODE, downloadCode);
		values.put(EbookDbHelper.COLUMN_DESCRIPTION, description);
		// insert returns the new _id, or -1 on failure, in which case the read-back query below
		// matches no row; the read-back assumes the insert succeeded.
		long insertId = database.insert(EbookDbHelper.TABLE_EBOOK, null, values);
		Cursor cursor = database.query(EbookDbHelper.TABLE_EBOOK, columns, EbookDbHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Ebook newEbook = toEbook(cursor);
		cursor.close();
		return newEbook;
	}
	
	/**
	 * Matches the trimmed deviceId, newest _id first, and returns null rather than an empty list
	 * when no row matches; deviceId must be non-null because trim is called on it.
	 */
	public ArrayList findByDeviceId(String deviceId) {
		ArrayList<Ebook> listEbook = null;
		Cursor cursor = database.query(EbookDbHelper.TABLE_EBOOK, columns, EbookDbHelper.COLUMN_DEVICE_ID+"=?",  new String[]{deviceId.trim()}, null, null, EbookDbHelper.COLUMN_ID + " DESC");
		if(!cursor.moveToFirst() || cursor.getCount() == 0){
			cursor.close();
		} else {
			listEbook = new ArrayList<Ebook>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Ebook ebook = toEbook(cursor);
				listEbook.add(ebook);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return listEbook;
	}
	
	public void open() {
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Writes only status and html, to every row with a matching ebook id; all other columns stay
	 * as stored.
	 */
	public void updateEbook(Ebook ebook) {
		String where = EbookDbHelper.COLUMN_EBOOK_ID + "=?";
		ContentValues values = new ContentValues();
		values.put(EbookDbHelper.COLUMN_STATUS, ebook.getStatus());
		values.put(EbookDbHelper.COLUMN_HTML, ebook.getHtml());
		database.update(EbookDbHelper.TABLE_EBOOK, values, where, new String[]{String.valueOf(ebook.getEbookId())});
	}
	
	public Ebook findByEbookId(String ebookId) {
		Ebook ebook = new Ebook();
		// String.valueOf turns a null id into the text null, which is then searched for literally.
		Cursor cursor = database.query(EbookDbHelper.TABLE_EBOOK, columns, EbookDbHelper.COLUMN_EBOOK_ID+"=?", new String[]{String.valueOf(ebookId)}, null, null, null);
		// No match yields null; if several rows match, only the first one the query returns is
		// used.
		if(!cursor.moveToFirst() || cursor.getCount() == 0){
			ebook = null;
			cursor.close();
		} else {
			cursor.moveToFirst();
			ebook = toEbook(cursor);
			cursor.close();
		}
		return ebook;
	}
	
	/**
	 * Closing the helper also closes the database handed out by open.
	 */
	public void close() {
		dbHelper.close();
	}

}
