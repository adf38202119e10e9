package com.calbevex.hookup.app;

import com.calbevex.hookup.util.AppUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MurmurHash3Test {

    @Test
    public void matchesReferenceX86_32() {
        String fox = "The quick brown fox jumps over the lazy dog";
        assertEquals(0x2fa826cd, MurmurHash3.murmurhash3_x86_32(fox, 0, fox.length(), 0x9747b28c));
        assertEquals(0x248bfa47, MurmurHash3.murmurhash3_x86_32("hello", 0, 5, 0));
        // A 12-digit number leaves no tail; its hash is negative as an int and is stored unsigned.
        assertEquals(Long.valueOf(3251208884L), AppUtilities.hashValue("447911123456"));
    }
}
