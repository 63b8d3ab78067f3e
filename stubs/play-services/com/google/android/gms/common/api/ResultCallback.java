// Stand-in for Google Play services (its host app is not on these machines): only what the app calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
