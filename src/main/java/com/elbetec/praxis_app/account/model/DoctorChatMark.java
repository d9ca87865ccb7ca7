package com.elbetec.praxis_app.account.model;

/**
 * A mark the practice offers for chat messages: a colour (#rrggbb) and its label.
 */
public class DoctorChatMark
{
	public String color;
	public String label;

	public DoctorChatMark (String color, String title)
	{
		this.color = color;
		this.label = title;
	}
}
