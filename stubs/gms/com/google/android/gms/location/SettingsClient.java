/* Stand-in for Google Play services (not on a Robolectric phone): only the members NyayTrack calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public final class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm.isLocationEnabled()) return new Task<>(new LocationSettingsResponse(), null);
        return new Task<>(null, new ResolvableApiException("Location is off"));
    }
}
