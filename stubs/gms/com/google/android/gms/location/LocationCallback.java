/* Stand-in for Google Play services (not on a Robolectric phone): only the members NyayTrack calls. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
