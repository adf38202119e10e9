/*
 * Receives the outcome of an image load, in plain and URI-carrying forms; EmptyCallback implements
 * all four methods as no-ops for callers that need none.
 */
package com.squareup.picasso2;

import android.net.Uri;

public interface Callback {
    void onSuccess();
    void onError();
    void onErrorWithUri(Uri uri);
    void onSuccessWithUri(Uri uri);

    /** A callback which does nothing. */
    static class EmptyCallback implements Callback {


        @Override public void onSuccess() {}
        @Override public void onError() {}
        @Override public void onErrorWithUri(Uri uri) {}
        @Override public void onSuccessWithUri(Uri uri) {}
    }
}
