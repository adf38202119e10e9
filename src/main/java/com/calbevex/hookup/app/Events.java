/*
 * Plain value types passed between parts of the app, with no logic beyond storing and returning
 * fields. AppEvent carries an AppEventType plus a PacketMap of key/value data filled through its
 * put overloads, and InAppEvent fixes that type to IN_APP_EVENT and adds an InAppEventType.
 * WSMessageEvent pairs a WebSocketPacket with its action class and action. ConnectionEvent reports
 * a WebSocketManager connection status with optional extra text.
 */
package com.calbevex.hookup.app;

import com.calbevex.hookup.websocket.PacketMap;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.calbevex.hookup.websocket.WebSocketPacket;

/**
 * Events.java
 *
 * @brief Event data classes.
 */
public class Events {

    public static enum AppEventType {
        AFTER_REGISTRATION, LOGIN_ERROR, EVENT_MESSAGE, DATA, FOUND_PHONE, IN_APP_EVENT
    }

    public static enum InAppEventType {
        PHOTO_LIKE, CHAT_MESSAGE, CONTRIBUTION_ALERT, APP_NOTICE
    }

    /**
     * Each instance builds its own PacketMap in the constructor, so getDataMap never returns null
     * and hands back the live map itself, not a copy.
     */
    public static class AppEvent {
        private AppEventType eventType;
        private PacketMap dataMap;

        public AppEvent(AppEventType eventType) {
            this.eventType = eventType;
            this.dataMap = new PacketMap();
        }

        public AppEventType getEventType() {
            return eventType;
        }

        public void put(String key, Object value) {
            dataMap.put(key, value);
        }

        /**
         * The overload is chosen at compile time, so a String argument reaches PacketMap's String
         * put rather than the Object one.
         */
        public void put(String key, String value) {
            dataMap.put(key, value);
        }

        public void put(String key, boolean value) {
            dataMap.put(key, value);
        }

        public String getStringValueForKey(String key) {
            return dataMap.stringValueForKey(key);
        }

        public PacketMap getDataMap() {
            return dataMap;
        }
    }

    public static class InAppEvent extends AppEvent {
        private InAppEventType inAppEventType;

        public InAppEvent(InAppEventType inAppEventType) {
            // Consumers switching on getEventType see every InAppEvent under IN_APP_EVENT and must
            // read getInAppEventType for the finer kind.
            super(AppEventType.IN_APP_EVENT);
            this.inAppEventType = inAppEventType;
        }

        public InAppEventType getInAppEventType() {
            return inAppEventType;
        }
    }

    public static class WSMessageEvent {
        public final WebSocketManager.Action action;
        public final WebSocketManager.ActionClass actionClass;
        public final WebSocketPacket packet;

        /**
         * Takes actionClass before action; all fields are final, so the event cannot change once
         * built.
         */
        public WSMessageEvent(WebSocketManager.ActionClass actionClass, WebSocketManager.Action action, WebSocketPacket packet) {
            this.action = action;
            this.actionClass = actionClass;
            this.packet = packet;
        }

        /**
         * Copies class and action from the packet so they always match it; a null packet throws
         * NullPointerException here.
         */
        public WSMessageEvent(WebSocketPacket packet) {
            this.actionClass = packet.getActionClass();
            this.action = packet.getAction();
            this.packet = packet;
        }
    }

    public static class ConnectionEvent {
        public final WebSocketManager.ConnectionStatus status;
        public final String extra;

        /**
         * With no detail given, extra is null, so readers must check it before use.
         */
        public ConnectionEvent(WebSocketManager.ConnectionStatus status) {
            this.status = status;
            extra = null;
        }

        public ConnectionEvent(WebSocketManager.ConnectionStatus status, String extra) {
            this.status = status;
            this.extra = extra;
        }
    }
}
