/*
 * Holds one insurance's id, name and flags, which are stored as text defaulting to "false". The
 * full list comes as an observable from the InsuranceFactory singleton.
 */
package com.elbetec.praxis_app.account.model;

import com.elbetec.praxis_app.account.InsuranceFactory;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

/**
 * Insurance data
 */
public class Insurance
{
	public String id = "";
	public String name = "";
	public String isPrivate = "false";
	public String isBKKContract = "false";

	public static Observable<List<Insurance>> getObservable ()
	{
		return InsuranceFactory.getInstance().getInsurances();
	}

	@Override
	public String toString ()
	{
		return name;
	}
}
