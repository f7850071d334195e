/*
 * Stand-in for the AMap location SDK (com.amap.api.location): a device service, not rebuilt
 * here. startLocation() answers once, later on the main thread:
 * with no fix (error code NO_FIX) unless a test has set one with setTestFix(). The app never
 * calls setTestFix()/clearTestFix().
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    /** 无定位结果时的错误码 */
    private static final int NO_FIX = 12;

    private static double[] sTestFix;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener mListener;

    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            double[] fix = sTestFix;
            AMapLocation location = fix == null ? new AMapLocation(NO_FIX, 0, 0)
                    : new AMapLocation(0, fix[0], fix[1]);
            if (mListener != null) {
                mListener.onLocationChanged(location);
            }
        }
    };

    /** 仅测试用: 之后的定位都得到该经纬度 */
    public static void setTestFix(double longitude, double latitude) {
        sTestFix = new double[]{longitude, latitude};
    }

    /** 仅测试用: 恢复为无定位结果 */
    public static void clearTestFix() {
        sTestFix = null;
    }

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    /**
     * Ignored here. AMap's client uses the option, for example to stop after one fix or to keep
     * locating.
     */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        mHandler.removeCallbacks(mReport);
        mHandler.post(mReport);
    }

    public void stopLocation() {
        mHandler.removeCallbacks(mReport);
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }
}
