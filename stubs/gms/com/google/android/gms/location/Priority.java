/* Stand-in for Google Play services (not on a Robolectric phone): only the members NyayTrack calls. */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
