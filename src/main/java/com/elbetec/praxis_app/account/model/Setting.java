package com.elbetec.praxis_app.account.model;

/**
 * A stored key/value row (table SETTING) of some type: "accountproperty" rows mirror the server's
 * settings, "message_appointment" rows map an appointment id to a calendar event id.
 */
public class Setting
{
	public Long id;
	public String key;
	public String value;
	public String timestamp;
	public String type;
	public boolean deleted = false;
	public boolean syncronized = false;
}
