/*
 * Holds POP3 settings for one mail domain: the domain, the host, the port, and useSSL as an int.
 * Nothing here checks or interprets the values.
 */
package com.tortetor.card360.data.View;

public class Pop3Config {

	private String _domain;

	private String _popHost;

	private int _port;

	/**
	 * An int rather than a boolean; this class gives no meaning to its values.
	 */
	private int _useSSL;

	public String getDomain() {
		return _domain;
	}

	public void setDomain(String domain) {
		this._domain = domain;
	}

	public String getPopHost() {
		return _popHost;
	}

	public void setPopHost(String popHost) {
		this._popHost = popHost;
	}

	public int getPort() {
		return _port;
	}

	public void setPort(int port) {
		this._port = port;
	}

	public int getUseSSL() {
		return _useSSL;
	}

	public void setUseSSL(int useSSL) {
		this._useSSL = useSSL;
	}
}
