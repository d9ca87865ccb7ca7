/*
 * Pairs a group key and id with a display name read from the "doctor_group_" + key string
 * resource.
 */
package com.elbetec.praxis_app.account.model;

import common.Strings;

public class DoctorGroup
{
	public String name = "";
	public String key;
	public Long id = 0L;

	public DoctorGroup (String k, Long i)
	{
		key = k;
		name = Strings.get("doctor_group_" + k);
		id = i;
	}
}
