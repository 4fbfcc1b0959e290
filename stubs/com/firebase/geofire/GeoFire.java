// Stand-in for GeoFire (geofire-android) on the Firebase Realtime Database stand-in: locations are
// stored under ref/<key> as {g: geohash, l: [lat, lng]} and found again by distance.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final int HASH_LENGTH = 10;

    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setLocation(String key, GeoLocation location) {
        Map<String, Object> value = new HashMap<String, Object>();
        value.put("g", geohash(location.latitude, location.longitude));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        ref.child(key).setValue(value);
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(ref, center, radius);
    }

    /**
     * The base32 geohash: bits alternate longitude, latitude (longitude first), each halving its
     * range, five bits to a character.
     */
    static String geohash(double latitude, double longitude) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < HASH_LENGTH) {
            double[] range = even ? lng : lat;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
