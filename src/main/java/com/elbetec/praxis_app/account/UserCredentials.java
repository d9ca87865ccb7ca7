package com.elbetec.praxis_app.account;

/**
 * Legacy patient credentials, sent with the old .xml endpoints and qr.xml. userId is null while no
 * account is known.
 */
public class UserCredentials {

    private String userId;
    private String token;
    private String mobileId;

    public UserCredentials(String userId, String token, String mobileId) {
        this.userId = userId;
        this.token = token;
        this.mobileId = mobileId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getMobileId() {
        return mobileId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }
}
