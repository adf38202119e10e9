/*
 * Instrumentation test whose one assertion compares two equal constants; testActionName has no
 * body.
 */
package com.calbevex.hookup.test;

import android.test.InstrumentationTestCase;

public class WSClassActionTest extends InstrumentationTestCase {
    public void test() throws Exception {
        final int expected = 1;
        final int reality = 1;
        assertEquals(expected, reality);
    }
    public void testActionName()
    {
    }
}
