// Stand-in for GeoFire's GeoLocation: a latitude/longitude pair in degrees.
package com.firebase.geofire;

public class GeoLocation {

    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
