package com.squareup.okhttp.internal.spdy;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A version and dialect of the framed socket protocol. Implementations
 * of this interface correspond to protocol versions or alternate dialects.
 */
interface Variant {
    /**
     * Shared instances, created once when the interface is initialized, each reading and writing
     * its own frame format.
     */
    Variant SPDY3 = new Spdy3();
    Variant HTTP_20_DRAFT_06 = new Http20Draft06();

    /**
     * Returns a frame reader.
     */
    FrameReader newReader(InputStream in, boolean client);

    /**
     * Returns a frame writer.
     *
     * @param out the byte sink for writing frames.
     * @param client true if the writer should send frames for a client.
     */
    FrameWriter newWriter(OutputStream out, boolean client);

}
