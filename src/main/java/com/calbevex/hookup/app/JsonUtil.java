package com.calbevex.hookup.app;

import com.calbevex.hookup.websocket.WebSocketManager;
import com.calbevex.hookup.websocket.WebSocketPacket;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * JsonUtil.java
 *
 * @brief Delegate class to {@link com.fasterxml.jackson.databind.ObjectMapper} . Encodes and decodes json data
 */
public class JsonUtil {
    public static final ObjectMapper mapper = new ObjectMapper();

    public static HashMap<String, Object> fromString(String json) throws IOException {
                return mapper.readValue(json, HashMap.class);
    }

    public static String toJsonString(HashMap map) throws JsonProcessingException {
        return mapper.writeValueAsString(map);
    }

    public static WebSocketPacket packetFromString(String json) throws IOException {
        HashMap<String, Object> map = fromString(json);
        // "class" and "action" must be present, or toString throws NullPointerException. Values
        // are upper-cased (in any device language) to match enum constant names, so "ping" looks
        // up PING; an unknown name throws IllegalArgumentException.
        WebSocketManager.ActionClass clazz = WebSocketManager.ActionClass.valueOf(map.get("class").toString().toUpperCase(Locale.US));
        WebSocketManager.Action action = WebSocketManager.Action.valueOf(map.get("action").toString().toUpperCase(Locale.US));
        // A missing id becomes "". The full map, including class and action, stays in the packet.
        String id = map.containsKey("id") ? map.get("id").toString() : "";

        return new WebSocketPacket(clazz, action, id, map);
    }
}
