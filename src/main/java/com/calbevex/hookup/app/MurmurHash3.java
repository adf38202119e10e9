package com.calbevex.hookup.app;

import java.nio.charset.Charset;

/**
 * MurmurHash3, x86 32-bit variant. Phone numbers are hashed with it, and the server compares the
 * hashes, so it must give the reference algorithm's value bit for bit.
 */
public class MurmurHash3 {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Hashes the UTF-8 bytes of data's characters offset .. offset+len-1 with the given seed.
     */
    public static int murmurhash3_x86_32(CharSequence data, int offset, int len, int seed) {
        byte[] bytes = data.subSequence(offset, offset + len).toString().getBytes(UTF_8);
        final int c1 = 0xcc9e2d51;
        final int c2 = 0x1b873593;
        int h1 = seed;
        int blocks = bytes.length / 4;

        for (int i = 0; i < blocks; i++) {
            int p = i * 4;
            int k1 = (bytes[p] & 0xff) | ((bytes[p + 1] & 0xff) << 8)
                    | ((bytes[p + 2] & 0xff) << 16) | ((bytes[p + 3] & 0xff) << 24);
            k1 *= c1;
            k1 = Integer.rotateLeft(k1, 15);
            k1 *= c2;
            h1 ^= k1;
            h1 = Integer.rotateLeft(h1, 13);
            h1 = h1 * 5 + 0xe6546b64;
        }

        int tail = blocks * 4;
        int k1 = 0;
        switch (bytes.length & 3) {
            case 3:
                k1 ^= (bytes[tail + 2] & 0xff) << 16;
            case 2:
                k1 ^= (bytes[tail + 1] & 0xff) << 8;
            case 1:
                k1 ^= bytes[tail] & 0xff;
                k1 *= c1;
                k1 = Integer.rotateLeft(k1, 15);
                k1 *= c2;
                h1 ^= k1;
        }

        h1 ^= bytes.length;
        h1 ^= h1 >>> 16;
        h1 *= 0x85ebca6b;
        h1 ^= h1 >>> 13;
        h1 *= 0xc2b2ae35;
        h1 ^= h1 >>> 16;
        return h1;
    }
}
