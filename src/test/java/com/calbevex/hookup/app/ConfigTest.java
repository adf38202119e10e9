/*
 * Checks that the server system property replaces only the scheme, host and port of a default URL
 * and keeps its path. save and restore put back the property's previous value or absence, so other
 * tests in the same JVM see it unchanged.
 */
package com.calbevex.hookup.app;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConfigTest {
    private String saved;

    @Before
    public void save() {
        saved = System.getProperty(Config.SERVER_PROPERTY);
    }

    @After
    public void restore() {
        // A property that was absent before must be cleared, not set to null, which
        // System.setProperty rejects.
        if (saved == null) {
            System.clearProperty(Config.SERVER_PROPERTY);
        } else {
            System.setProperty(Config.SERVER_PROPERTY, saved);
        }
    }

    @Test
    public void serverSettingReplacesSchemeHostAndPortOnly() {
        System.clearProperty(Config.SERVER_PROPERTY);
        assertEquals("https://dev.chat.example/chat/", Config.serverUrl("https://dev.chat.example/chat/"));

        System.setProperty(Config.SERVER_PROPERTY, "http://localhost:8080");
        assertEquals("http://localhost:8080/chat/", Config.serverUrl("https://dev.chat.example/chat/"));
        // The image base URL follows the same property, with a root path.
        assertEquals("http://localhost:8080/", Config.getImageServerBaseUrl());
    }
}
