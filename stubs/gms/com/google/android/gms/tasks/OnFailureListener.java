/* Stand-in for Google Play services (not on a Robolectric phone): only the members NyayTrack calls. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
