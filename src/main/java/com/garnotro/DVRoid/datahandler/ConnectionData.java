/*
 * Holds one saved connection's name, address, port, login id, password and table row id. All of
 * them are set in the constructor and only read afterwards, and Serializable lets the record be
 * handed on as one object.
 */
package com.garnotro.DVRoid.datahandler;

import java.io.Serializable;

/**
 * One saved connection, as one row of the dvrlist table holds it.
 */
public class ConnectionData implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String address;
	private int port;
	private String id;
	private String password;
	private long rowid;

	public ConnectionData(String name, String address, int port, String id, String password, long rowid) {
		this.name = name;
		this.address = address;
		this.port = port;
		this.id = id;
		this.password = password;
		this.rowid = rowid;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getId() {
		return id;
	}

	public String getPassword() {
		return password;
	}

	public long getRowId() {
		return rowid;
	}
}
