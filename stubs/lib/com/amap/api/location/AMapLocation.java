/*
 * Stand-in for the AMap location SDK (com.amap.api.location): a device service, not rebuilt
 * here. A location result: error code 0 means a fix.
 */
package com.amap.api.location;

public class AMapLocation {
    private final int mErrorCode;
    private final double mLongitude;
    private final double mLatitude;

    AMapLocation(int errorCode, double longitude, double latitude) {
        mErrorCode = errorCode;
        mLongitude = longitude;
        mLatitude = latitude;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }
}
