/*
 * Stand-in for the AMap location SDK (com.amap.api.location): a device service, not rebuilt
 * here.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
