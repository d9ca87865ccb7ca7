package com.elbetec.praxis_app.account.model;

import com.elbetec.praxis_app.account.InsuranceFactory;

import p4.d_2;

/**
 * Insurance data
 */
public class Insurance
{
	public String id = "";
	public String name = "";
	/**
	 * These flags are stored as the strings "true"/"false", not booleans.
	 */
	public String isPrivate = "false";
	public String isBKKContract = "false";

	public static d_2 getObservable ()
	{
		// Hands off to the InsuranceFactory singleton.
		return InsuranceFactory.getInstance().getInsurances();
	}

	@Override
	public String toString ()
	{
		return name;
	}
}
