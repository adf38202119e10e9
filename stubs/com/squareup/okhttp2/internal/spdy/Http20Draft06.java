// Stand-in for okhttp2's Http20Draft06 (com.squareup.okhttp2.internal.spdy), only so that Variant compiles;
// nothing in the app uses it, and the HTTP/2 draft 06 frame format is not rebuilt.
package com.squareup.okhttp2.internal.spdy;

import java.io.InputStream;
import java.io.OutputStream;

final class Http20Draft06 implements Variant {
    @Override
    public FrameReader newReader(InputStream in, boolean client) {
        throw new UnsupportedOperationException("HTTP/2 draft 06 frames are not supported");
    }

    @Override
    public FrameWriter newWriter(OutputStream out, boolean client) {
        throw new UnsupportedOperationException("HTTP/2 draft 06 frames are not supported");
    }
}
