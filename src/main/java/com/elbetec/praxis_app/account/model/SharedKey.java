/*
 * A plain holder for a stored key pair, read and written through getters and setters. Each setter
 * stores its argument as given, nulls included, with no checks or conversion.
 */
package com.elbetec.praxis_app.account.model;

import java.util.Date;

/**
 * A stored pair of shared chat keys (table SHARED_KEY): mine and the partner's.
 */
public class SharedKey
{
	private Long id;
	private Long serverId;
	/**
	 * The Date is kept by reference, so changing the object passed to setDate or returned by
	 * getDate changes the stored value.
	 */
	private Date date;
	private String myKey;
	private String partnerKey;

	public Long getId ()
	{
		return id;
	}

	public void setId (Long id)
	{
		this.id = id;
	}

	public Long getServerId ()
	{
		return serverId;
	}

	public void setServerId (Long serverId)
	{
		this.serverId = serverId;
	}

	public Date getDate ()
	{
		return date;
	}

	public void setDate (Date date)
	{
		this.date = date;
	}

	public String getMyKey ()
	{
		return myKey;
	}

	public void setMyKey (String myKey)
	{
		this.myKey = myKey;
	}

	public String getPartnerKey ()
	{
		return partnerKey;
	}

	public void setPartnerKey (String partnerKey)
	{
		this.partnerKey = partnerKey;
	}
}
