package com.elbetec.praxis_app.account.model;

/**
 * An extra document of a contract.
 */
public class DocumentLink
{
	public String name = "";
	public String url = "";
}
