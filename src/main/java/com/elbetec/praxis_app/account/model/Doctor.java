/*
 * Holds a doctor's praxis data: contact fields, addresses, links, schedule, colleagues and chat
 * settings. Small helpers build display strings and URLs from it. The image and website URLs are
 * built from string resources plus the stored fields. call opens the dialer, and getAllAddresses
 * joins every address into one block of text.
 */
package com.elbetec.praxis_app.account.model;

import common.Strings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.elbetec.praxis_app.R;

import java.util.ArrayList;
import java.util.List;

// doctor data
public class Doctor
{
	public String ID = "";
	public String userID = ""; // user id
	public String name = "";
	public String image = "";
	/**
	 * The annotation covers all three fields in this declaration; the addresses list holds the
	 * structured form.
	 */
	@Deprecated
	public String city = "", street = "", zip = "";
	public String kv = "";
	public String lv = "";
	public String phone = "";
	public String position = "";
	public String url = "";
	public String praxis_id = "";
	public String type = "";
	public Boolean hasApp = false;
	public List<Colleague> colleagues = new ArrayList<>();
	public List<DoctorSchedule> schedule = new ArrayList<>();
	public List<DoctorAddress> addresses = new ArrayList<>(); // list of addresses
	public List<DoctorLink> links = new ArrayList<>(); // list of links
	public List<DoctorChatMark> chatMarks = new ArrayList<>();

	public Long publicKeyId;

	// praxis has a new OVS
	public boolean hasNewOVS = false;

	public String chatStatusMessage;
	public String chatDisableText = "";

	/**
	 * Marked transient, so Java serialization skips this field.
	 */
	public transient String keywords;

	/**
	 * get doctor image url
	 */
	public String getImageLink ()
	{
		return Strings.get("api_base_url") + image;
	}

	/**
	 * whether a phone number is set
	 */
	@SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
	public boolean hasPhone ()
	{
		return (phone != null && !phone.isEmpty());
	}

	/**
	 * open phone activity with phone number
	 */
	public static void call (Context c, String p)
	{
		// ACTION_DIAL only opens the dialer with the number filled in. If no app can handle it, a
		// short toast is shown and the exception goes no further.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + p));
		try {
			c.startActivity(callIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(c, R.string.no_dialer_app, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * print all addresses in a one string
	 */
	@SuppressWarnings({"SpellCheckingInspection", "StringConcatenationInLoop"})
	public String getAllAddresses ()
	{
		// Each address is followed by a blank line, and the final trim removes the trailing one.
		// An empty list gives "".
		StringBuffer s = new StringBuffer();

		for (DoctorAddress a : addresses) {
			s.append(a.toString());
			s.append("\n\n");
		}

		return s.toString().trim();
	}

	/**
	 * get praxis website
	 */
	public String getPraxisUrl ()
	{
		String url = Strings.get("doctor_web");

		if (this.url != null) {
			if (this.url.indexOf("http://") == 0 || this.url.indexOf("https://") == 0) {
				url = this.url;
			} else {
				if (this.url.indexOf("www.") == 0) {
					url = "http://" + this.url;
				} else {
					url = url.replace("%s", this.url);
				}
			}
		}

		return url;
	}

	@Override
	public String toString()
	{
		String s = name + ", " + position + " [ID:" + ID + "]\n";
		s += "phone: " + phone + " url: " + url + " praxis_id: " + praxis_id;

		return s;
	}
}
