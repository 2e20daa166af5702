/*
 * Keeps connection entries in two in-memory lists that mirror a SQLite table through
 * DVRListHelper. The constructor opens the helper and has it replay every stored row through
 * loadConnection. Add, edit and delete update the lists and the table together, matched by list
 * position and database row id.
 */
package com.garnotro.DVRoid.datahandler;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class DVRList implements Serializable{

	private static final long serialVersionUID = -8368910627461303609L;
		/**
		 * Parallel to namelist: index i in both lists describes the same entry, so every change
		 * must touch both.
		 */
		private ArrayList<ConnectionData> connections;
		private ArrayList<String> namelist;
		private DVRListHelper helper;

		public DVRList(Context context){
			connections = new ArrayList<ConnectionData>();
			namelist = new ArrayList<String>();
			Log.d("DVRList", "Start Creating Helper");
		helper = new DVRListHelper(context);
			Log.d("DVRList", "Start creating the list");
		// getList calls loadConnection once per stored row, so the lists fill in the table's query
		// order without writing anything back.
		helper.getList(this);
		}
		public ArrayList<String> getNameArrayList(){
			return namelist;
		}
		
		public void addConnection(String name, String address, int port, String id, String password){
			// Insert first so the new row id can be kept in ConnectionData for later edits and
			// deletes; SQLiteDatabase.insert returns -1 on failure, which would then be stored.
			long rowid = helper.insertConnection(name, address, port, id, password);
			namelist.add(name);
			connections.add(new ConnectionData(name, address, port, id, password, rowid));
		}

		public void loadConnection(String name, String address, int port, String id, String password, long rowid){
			namelist.add(name);
			connections.add(new ConnectionData(name, address, port, id, password, rowid));
		}
		
		/**
		 * i addresses the lists and rowid addresses the table, so the caller must pass the pair
		 * belonging to the same entry.
		 */
		public void editConnection(int i, String name, String address, int port, String id, String password, long rowid){
			namelist.set(i, name);
			connections.set(i, new ConnectionData(name, address, port, id, password, rowid));
			helper.updateConnection(rowid, name, address, port, id, password);
		}
		
		public ConnectionData getConnection(int i){
			return connections.get(i);
		}
		
		public void delConnection(int i, long rowid){
			connections.remove(i);
			namelist.remove(i);
			helper.deleteConnection(rowid);
		}
}
