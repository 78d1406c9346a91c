/* Stand-in for Google Play services (not on a Robolectric phone): only the members NyayTrack calls. */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/** Location is off: the fix is the system location screen, opened for a result. */
public class ResolvableApiException extends Exception {
    public ResolvableApiException(String message) {
        super(message);
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
