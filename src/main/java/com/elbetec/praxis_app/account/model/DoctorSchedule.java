package com.elbetec.praxis_app.account.model;

/**
 * One line of the opening hours: a day label and its text.
 */
public class DoctorSchedule
{
	public String day = "";
	public String text = "";
}
