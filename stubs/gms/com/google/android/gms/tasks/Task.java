/* Stand-in for Google Play services (not on a Robolectric phone): only the members NyayTrack calls. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that is already complete; its listeners run on the main thread, as Play services' do. */
public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (error == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(error));
        return this;
    }
}
