package com.elbetec.praxis_app.account.model;

public class DoctorAddress
{
	public String zip;
	public String city;
	public String street;

	public DoctorAddress (String zip, String city, String street)
	{
		this.zip = zip;
		this.city = city;
		this.street = street;
	}

	/**
	 * The street, then "zip city" on the next line.
	 */
	@Override
	public String toString ()
	{
		return (street + "\n" + (zip + " " + city).trim()).trim();
	}
}
