// Stand-in for okhttp2's Spdy3 (com.squareup.okhttp2.internal.spdy), only so that Variant compiles;
// nothing in the app uses it, and the SPDY/3 frame format is not rebuilt.
package com.squareup.okhttp2.internal.spdy;

import java.io.InputStream;
import java.io.OutputStream;

final class Spdy3 implements Variant {
    @Override
    public FrameReader newReader(InputStream in, boolean client) {
        throw new UnsupportedOperationException("SPDY/3 frames are not supported");
    }

    @Override
    public FrameWriter newWriter(OutputStream out, boolean client) {
        throw new UnsupportedOperationException("SPDY/3 frames are not supported");
    }
}
