/*
 * Holds a colleague's name, app flag and image; the image URL is the api_base_url resource
 * followed by the stored file name.
 */
package com.elbetec.praxis_app.account.model;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;

public class Colleague
{
	public String name;
	public boolean hasPraxisApp;
	public String colFilename;
	public String colId;

	public Colleague ()
	{
		name = "";
		hasPraxisApp = false;
		colId = colFilename = "";
	}

	public String getImageLink ()
	{
		return MyApplication.getAppContext().getString(R.string.api_base_url) + colFilename;
	}
}
