// Stand-in for the Google Play services API error: carries a status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int mStatusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
