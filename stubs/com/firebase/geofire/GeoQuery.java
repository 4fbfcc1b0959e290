// Stand-in for GeoFire's GeoQuery: the keys under a GeoFire location whose stored point lies within
// radius km (great-circle distance) of center, read once per listener.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class GeoQuery {

    private static final double EARTH_RADIUS_KM = 6371;
    private static final List<GeoQuery> attached = new ArrayList<GeoQuery>();

    private final DatabaseReference ref;
    private final GeoLocation center;
    private final double radius;
    private final List<GeoQueryEventListener> listeners = new ArrayList<GeoQueryEventListener>();

    GeoQuery(DatabaseReference ref, GeoLocation center, double radius) {
        this.ref = ref;
        this.center = center;
        this.radius = radius;
    }

    /**
     * Reads the locations once and, on the main thread as the database answers, calls onKeyEntered
     * for each key within the radius and then onGeoQueryReady, unless the listener was removed first.
     */
    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        listeners.add(listener);
        if (!attached.contains(this)) {
            attached.add(this);
        }
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    if (!listeners.contains(listener)) {
                        return;
                    }
                    GeoLocation location = readLocation(child.child("l").getValue());
                    if (location != null && distance(center, location) <= radius) {
                        listener.onKeyEntered(child.getKey(), location);
                    }
                }
                if (listeners.contains(listener)) {
                    listener.onGeoQueryReady();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (listeners.contains(listener)) {
                    listener.onGeoQueryError(databaseError);
                }
            }
        });
    }

    public void removeAllListeners() {
        listeners.clear();
        attached.remove(this);
    }

    public static int attached() {
        return attached.size();
    }

    // "l" reads back as a list [lat, lng] of Numbers (a whole number comes back as a Long); a key
    // without one is no location.
    private static GeoLocation readLocation(Object l) {
        if (!(l instanceof List)) {
            return null;
        }
        List<?> latLng = (List<?>) l;
        return new GeoLocation(((Number) latLng.get(0)).doubleValue(), ((Number) latLng.get(1)).doubleValue());
    }

    // Haversine distance in km.
    private static double distance(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
