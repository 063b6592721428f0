// Stand-in for the Baidu location SDK's fix: a type code and coordinates.
package com.baidu.location;

public class BDLocation {
    /** No fix could be had: the stand-in reaches no positioning server. */
    public static final int TypeNetWorkException = 63;
    private final int locType;
    private final double latitude;
    private final double longitude;

    public BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
