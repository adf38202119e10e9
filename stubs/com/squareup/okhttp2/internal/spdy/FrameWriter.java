// Stand-in for okhttp2's FrameWriter (com.squareup.okhttp2.internal.spdy), only so that Variant compiles;
// nothing in the app reads or writes spdy frames.
package com.squareup.okhttp2.internal.spdy;

interface FrameWriter {
}
