/*
 * Owns a SQLite database with one table of connection entries: name, address, port, user id and
 * password, keyed by an autoincrement _num. The constructor opens a writable handle at once, which
 * creates the table on first use through onCreate. Every query and change goes through that one
 * handle. getList reads all rows and hands each to DVRList.loadConnection. onUpgrade drops and
 * recreates the table, and cleardb reuses it to erase every entry.
 */
package com.garnotro.DVRoid.datahandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DVRListHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "dvrlist.db";
		private static final String DB_TABLE = "dvrlist";
		private static final int DB_VERSION = 1;
		/**
		 * Column 0 in both fetch projections; getList and getConnection read columns by position 0
		 * to 5 in that projection order, so reordering the projection breaks them.
		 */
		private static final String KEY_ROWID = "_num";
		private static final String KEY_NAME = "name";
		private static final String KEY_ADDRESS = "address";
		private static final String KEY_PORT = "port";
		private static final String KEY_ID = "userid";
		private static final String KEY_PASSWORD = "passwd";

		private static final String DB_CREATE =
			"create table " + DB_TABLE + "(" +
				KEY_ROWID + " integer primary key autoincrement," + 
				KEY_NAME + " " + "text not null, " +
				KEY_ADDRESS + " " + "text not null, " +
				KEY_PORT + " " + "integer not null, " +
				KEY_ID + " " + "text not null, " +
				KEY_PASSWORD + " " + "text not null" +
			");";
		
		/**
		 * Shared writable handle opened in the constructor and used by every method below.
		 */
		private SQLiteDatabase dvrlist;
		
		public DVRListHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			// Opening here creates the file and runs onCreate on first use, so callers never see a
			// missing table.
			dvrlist = this.getWritableDatabase();

		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(
				SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping discards every stored connection before the table is rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS "+ DB_TABLE);
			onCreate(db);
		}


	    
	public long insertConnection(String name, String address, int port, String id, String passwd){
		ContentValues listvalues = new ContentValues();
		listvalues.put(KEY_NAME, name);
		listvalues.put(KEY_ADDRESS, address);
		listvalues.put(KEY_PORT, port);
		listvalues.put(KEY_ID, id);
		listvalues.put(KEY_PASSWORD, passwd);
		return dvrlist.insert(DB_TABLE, null, listvalues);
	}


	public boolean deleteConnection(long rowID) {
		// True only when at least one row had this id.
		return dvrlist.delete(DB_TABLE, KEY_ROWID + "=" + rowID, null) > 0;
	}

	public Cursor fetchAllConnections() {
		Cursor mCursor = dvrlist.query(DB_TABLE, new String[] { KEY_ROWID,
				KEY_NAME, KEY_ADDRESS, KEY_PORT, KEY_ID, KEY_PASSWORD}, null, null, null, null,
				null);

		if (mCursor != null) {
			// Positions on the first row so readers can use the cursor straight away; on an empty
			// result the cursor reports isAfterLast, which ends the loop in getList before any
			// read.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchConnection(long rowID) throws SQLException {
		Cursor mCursor =
			dvrlist.query(true, DB_TABLE, new String[] { KEY_ROWID,
					KEY_NAME, KEY_ADDRESS, KEY_PORT, KEY_ID, KEY_PASSWORD}, KEY_ROWID + "=" + rowID, null,
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public boolean updateConnection(long rowID, String name, String address, int port, String id, String passwd) { //updates the entry with the given row ID with the given information
		ContentValues listvalues = new ContentValues();
		listvalues.put(KEY_NAME, name);
		listvalues.put(KEY_ADDRESS, address);
		listvalues.put(KEY_PORT, port);
		listvalues.put(KEY_ID, id);
		listvalues.put(KEY_PASSWORD, passwd);
		return dvrlist.update(DB_TABLE, listvalues, KEY_ROWID +
			"=" + rowID, null) > 0;
	}
	
	public ConnectionData getConnection(long rowID){
		String result_name = "";
		String result_address = "";
		int result_port = 0;
		String result_id = "";
		String result_password = "";

		// fetchConnection has already moved to the first row; columns 1 to 5 are read, and the row
		// id is passed through rather than read back.
		Cursor cursor = this.fetchConnection(rowID);
		result_name = cursor.getString(1);
		result_address = cursor.getString(2);
		result_port = cursor.getInt(3);
		result_id = cursor.getString(4);
		result_password = cursor.getString(5);
		cursor.close();
		
		return new ConnectionData(result_name, result_address, result_port, result_id, result_password, rowID);
	}

	public void addConnection(ConnectionData connection){
		String name = connection.getName();
		String address = connection.getAddress();
		int port = connection.getPort();
		String id = connection.getId();
		String passwd = connection.getPassword();
		
		// The row id from insertConnection is discarded here.
		this.insertConnection(name, address, port, id, passwd);
	}

	
	public void getList(DVRList thelist){
		String name;
		String address;
		int port;
		String id;
		String passwd;
		long rowid;
		Cursor cursor = fetchAllConnections();
		if(!cursor.isAfterLast()){
			while(!cursor.isAfterLast()){
				rowid =  cursor.getLong(0);
			    name = cursor.getString(1);
			    address = cursor.getString(2);
			    port = cursor.getInt(3);
			    id = cursor.getString(4);
			    passwd = cursor.getString(5);
	
			    // Goes through loadConnection rather than addConnection so loaded rows are not
			    // inserted again.
			    thelist.loadConnection(name, address, port, id, passwd, rowid);
			    
				cursor.moveToNext();
			}
		}
		
		cursor.close();
	}

	public void cleardb(){
		// onUpgrade ignores the version numbers, so this always drops and recreates the table; the
		// lists in any DVRList built earlier are left unchanged.
		this.onUpgrade(dvrlist, 1, 1);
	}
		

}
