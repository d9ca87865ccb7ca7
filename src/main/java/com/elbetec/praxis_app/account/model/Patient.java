package com.elbetec.praxis_app.account.model;

import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A patient of the account: the default patient (index 0) or a kid.
 */
public class Patient
{
	public String ID = "";
	public String firstName = "";
	public String lastName = "";
	/**
	 * As the server or the form gives it, usually dd.MM.yyyy.
	 */
	public String birthDay = "";
	public String gender = "";
	public String relationship = "";
	public String properties = "";
	public String insuranceId = "";
	public String insuranceNumber = "";
	public String dueDate = "";
	public boolean hasOtv = false;
	public boolean verified = false;

	public List<ContractStatement> contracts = new ArrayList<>();

	public String getFullName ()
	{
		return (firstName + " " + lastName).trim();
	}

	/**
	 * null when birthDay is empty or unreadable.
	 */
	public Date getBirthdayAsDate ()
	{
		return parseDay(birthDay);
	}

	public Date getDueDateAsDate ()
	{
		return parseDay(dueDate);
	}

	// dd.MM.yyyy first, then yyyy-MM-dd
	private static Date parseDay (String s)
	{
		Date d = DateHelper.parse(s, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, null);
		return d != null ? d : DateHelper.parse(s, "yyyy-MM-dd", DateHelper.locale_en_US_POSIX, null);
	}

	@Override
	public String toString ()
	{
		return "Patient [" + ID + ": " + getFullName() + ", " + birthDay + ", " + relationship + "] contracts: " + contracts.size();
	}
}
