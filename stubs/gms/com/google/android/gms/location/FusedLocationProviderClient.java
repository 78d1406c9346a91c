/* Stand-in for Google Play services (not on a Robolectric phone): only the members NyayTrack calls. */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Fixes come from the platform GPS provider. */
public final class FusedLocationProviderClient {
    /** Shared by all clients, as the callbacks are registered with one Play services app. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = new ConcurrentHashMap<>();
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Location permission is not granted");
        }
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        LISTENERS.put(callback, listener);
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) locationManager().removeUpdates(listener);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
