/*
 * A practice link made of a display title and its URL, both set by the constructor and left
 * public.
 */
package com.elbetec.praxis_app.account.model;

public class DoctorLink
{
	public String title;
	public String url;

	public DoctorLink (String title, String url)
	{
		this.title = title;
		this.url = url;
	}
}
