package com.elbetec.praxis_app.account.model;

/**
 * Auth token structure
 */
public class AuthToken
{
	// oauth token data
	public String accessToken;
	/**
	 * Defaults to "Bearer" and 300 until they are set from a token response.
	 */
	public String tokenType = "Bearer";
	public int expireIn = 300;
	public String refreshToken;
	public long createdAt;
}
