// Stand-in for okhttp2's FrameReader (com.squareup.okhttp2.internal.spdy), only so that Variant compiles;
// nothing in the app reads or writes spdy frames.
package com.squareup.okhttp2.internal.spdy;

interface FrameReader {
}
