/*
 * Builds or reads one JSON socket packet, holding its top-level fields, such as "action", "class",
 * "id", "status", "error" and "body", in a PacketMap. Constructors and setters write through
 * addValue, which marks the packet dirty so that toJson re-serializes the map through JsonUtil;
 * otherwise toJson returns the cached string. The body is read lazily: the first keyed or array
 * read wraps the stored "body" as a PacketMap or takes it as an ArrayList, and later reads reuse
 * that view.
 */
package com.calbevex.hookup.websocket;

import com.calbevex.hookup.app.JsonUtil;
import com.calbevex.hookup.util.AppUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class WebSocketPacket {
    public static final int STATUS_OK = 200;
    private PacketMap map = null;
    private boolean is_dirty;
    private String raw_data;
    private PacketMap bodyMap = null;
    private ArrayList bodyArray;
    private int status = -1;
    private Object body = null;
    private WebSocketManager.Action action;
    private WebSocketManager.ActionClass actionClass;
    private String packetId;

    /**
     * Starting from an empty map, setDefaults writes the action, class and id entries so the first
     * toJson includes them.
     */
    public WebSocketPacket(WebSocketManager.ActionClass actionClass, WebSocketManager.Action action, String id) {
        map = new PacketMap(new HashMap<String, Object>());
        this.action = action;
        this.actionClass = actionClass;
        this.packetId = id;
        setDefaults();
    }

    /**
     * The supplied map is used as is, without setDefaults, so action, class and id entries come
     * only from its own contents; is_dirty is set so the first toJson serializes it.
     */
    public WebSocketPacket(WebSocketManager.ActionClass actionClass, WebSocketManager.Action action, String id, HashMap<String, Object> map) {
        this.packetId = id;
        this.action = action;
        this.actionClass = actionClass;
        this.map = new PacketMap(map);
        is_dirty = true;
    }

    public WebSocketPacket(WebSocketManager.ActionClass actionClass, WebSocketManager.Action action) {
        this(actionClass, action, "");
    }

    public static WebSocketPacket fromJsonString(String jsonString) throws IOException {
        return JsonUtil.packetFromString(jsonString);
    }

    public PacketMap bodyHashMap() {
        setBodyMap();
        return bodyMap;
    }

    private void setBodyMap() {
        // Runs only until a body map is built; if "body" is absent or not a HashMap, bodyMap stays
        // null and the check repeats on the next call.
        if (bodyMap == null) {
            if (map.containsKey("body")) {
                body = map.get("body");
                if (body != null) {
                    if(body instanceof HashMap) {
                        HashMap<String, Object> hashMap = (HashMap) body;
                        bodyMap = new PacketMap(hashMap);
                    }
                }
                // The shared body field is cleared after use so bodyObject reads the current
                // "body" entry afresh.
                body = null;
            }
        }
    }

    private void setBodyArray() {
        if (bodyArray == null) {
            if (map.containsKey("body")) {
                body = map.get("body");
                if (body instanceof ArrayList) {
                    bodyArray = (ArrayList) body;
                }
                body = null;
            }
        }
    }

    public ArrayList bodyArray() {
        setBodyArray();
        return bodyArray;
    }

    public Object objectFromArray(int i) {
        setBodyArray();
        return bodyArray.get(i);
    }

    public String stringValueForKey(String key) {

        setBodyMap();
        return bodyMap.stringValueForKey(key);
    }

    public long longValueForKey(String key) {
        setBodyMap();
        // The PacketMap Long is unboxed here, and an absent key yields -1.
        return  bodyMap.getLongForKey(key);
    }

    public Object valueForKey(String key) {
        setBodyMap();
        return bodyMap.valueForKey(key);
    }

    public Object error() {
        return map.get("error");
    }

    public int status() {
        // -1 marks the status as not yet read; the first call parses the text of the "status"
        // entry, so 200 and "200" both give 200, and caches it.
        if (status == -1) {
            status = Integer.parseInt(map.get("status").toString());
        }
        return status;
    }

    private void setDefaults() {
        addValue("action", action.toString());
        addValue("class", actionClass.toString());
        addValue("id", packetId);
    }

    public void addValue(String key, Object value) {
        map.put(key, value);
        is_dirty = true;
    }

    public void addStringValue(String key, String value) {
        addValue(key, value);
    }

    public Object getValue(String key) {
        return map.valueForKey(key);
    }

    public String getStringValue(String key) {
        return map.stringValueForKey(key);
    }

    public PacketMap getMap() {
        return map;
    }

    public String getPacketId() {
        return packetId;
    }

    /**
     * Each setter keeps the field and its map entry in step and, through addValue, marks the
     * packet for re-serialization.
     */
    public void setPacketId(String packetId) {
        this.packetId = packetId;
        addValue("id", packetId);
    }

    public WebSocketManager.ActionClass getActionClass() {
        return actionClass;
    }

    public void setActionClass(WebSocketManager.ActionClass actionClass) {
        this.actionClass = actionClass;
        addValue("class", actionClass.toString());
    }

    public WebSocketManager.Action getAction() {
        return action;
    }

    public void setAction(WebSocketManager.Action action) {
        this.action = action;
        addValue("action", action.toString());
    }

    public String toJson() {
        if (!is_dirty) {
            return raw_data;
        } else {
            // If serialization throws, the error is logged, null is returned and is_dirty stays
            // true, so the next call tries again.
            raw_data = null;
            try {
                raw_data = JsonUtil.toJsonString(map.getMap());
                is_dirty = false;
            } catch (Exception e) {
                AppUtilities.logError(e);
            }

            return raw_data;
        }
    }

    public Object bodyObject() {
        // Fetched lazily and kept; a stored null leaves body null, so the map is consulted again
        // on each call.
        if (body == null && map.containsKey("body")) {
            body = map.get("body");
        }

        return body;
    }
}
