package com.elbetec.praxis_app.account.model;

/**
 * One server-synced key/value of the account. cached: delivered from memory; failed: the server
 * could not be asked and value is the default or the local copy.
 */
public class AccountProperty
{
	public String key;
	public String value;
	public boolean cached = false;
	public boolean failed = false;

	public AccountProperty (String key, String value)
	{
		this.key = key;
		this.value = value;
	}
}
