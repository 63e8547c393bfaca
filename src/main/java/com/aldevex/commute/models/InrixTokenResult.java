/*
 * Stores an auth token string and a long expiry value on top of BaseModel; both are set and read
 * only through the accessors, with no expiry check.
 */
package com.aldevex.commute.models;

import com.aldevex.models.BaseModel;

public class InrixTokenResult extends BaseModel
{
    private String mAuthToken;
    private long mExpiry;

    public void setAuthToken(String authToken)
    {
        this.mAuthToken = authToken;
    }

    public String getAuthToken()
    {
        return this.mAuthToken;
    }

    public void setExpiry(long expiry)
    {
        this.mExpiry = expiry;
    }

    public long getExpiry()
    {
        return this.mExpiry;
    }
}
