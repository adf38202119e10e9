/*
 * Wraps a string-keyed HashMap of loosely typed values and offers typed reads that check the key
 * first and convert or reject values instead of casting blindly. The string, bool and array reads
 * return null on a wrong type. The long and int reads return -1 for an absent key and null for a
 * stored null. cleanUp empties and drops the map, after which put is the only method that creates
 * a new one.
 */
package com.calbevex.hookup.websocket;

import com.calbevex.hookup.app.BeepApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class PacketMap {
    private HashMap<String, Object> map;

    /**
     * The given map is kept, not copied, so changes through either reference show in both.
     */
    public PacketMap(HashMap<String, Object> map)
    {
        this.map = map;
    }

    public PacketMap()
    {
        this.map = new HashMap<String, Object>();
    }

    public String stringValueForKey(String key)
    {
        String str = null;

        if (map.containsKey(key)) {
            Object obj = map.get(key);
            // Only real String values are returned, so a number stored under the key yields null,
            // not its text.
            if ((obj instanceof String)) {
                str = obj.toString();
            }
        }
        return str;
    }

    public String stringValueForKeyOrEmpty(String key) {
        String str = stringValueForKey(key);
        return str == null ? "" : str;
    }

    public Long getLongForKey(String key) {
        Long value;
        if (this.map.containsKey(key)) {
            Object obj = this.map.get(key);
            if (obj == null) {
                value = null;
            } else if (obj instanceof Long) {
                value = (Long) obj;
            } else if (obj instanceof String) {
                // Text that is not a decimal long makes Long.parseLong throw NumberFormatException
                // out to the caller.
                value = Long.parseLong(obj.toString());
            } else {
                // Other types go through toString, so an Integer 5 becomes 5L.
                value = Long.parseLong(obj.toString());
            }
        } else {
            // An absent key reads as -1, so a result of -1 means either absent or a stored -1.
            value = -1l;
        }
        return value;
    }



    public Object valueForKey(String key)
    {
        if (map.containsKey(key)) {
            return map.get(key);
        }

        return null;
    }

    public Boolean getBoolForKey(String key)
    {
        if (map != null)
        {
            if (map.containsKey(key))
            {

                BeepApplication.Log(getClass().getName(), "getting bool value for key: " + key);
                Object val = map.get(key);
                if (val instanceof Boolean) {
                    return (Boolean)val;
                }
            }
        }

        return null;
    }

    public void clear()
    {
        if (map != null)
            map.clear();
    }

    public void put(String key, Object value) {
        if (this.map == null) {
            this.map = new HashMap<String, Object>();
        }
        this.map.put(key, value);
    }

    public Object get(String key) {
        return this.map.get(key);
    }

    public boolean containsKey(String key) {
        return this.map.containsKey(key);
    }

    public HashMap<String, Object> getMap()
    {
        return this.map;
    }

    public void cleanUp() {
        this.clear();
        this.map = null;
    }

    public Integer getIntForKey(String key) {
        Integer value;
        if (this.map.containsKey(key)) {
            Object obj = this.map.get(key);
            if (obj == null) {
                value = null;
            } else if (obj instanceof Integer) {
                value = (Integer) obj;
            } else if (obj instanceof String) {
                // Unlike the long read, parse failures here are swallowed and leave null, so "abc"
                // reads as null and "42" as 42.
                value = null;
                try {
                    value = Integer.parseInt(obj.toString());
                } catch (Exception ignored) {
                }
            } else {
                value = null;
                try {
                    value = Integer.parseInt(obj.toString());
                } catch (Exception ignored) {
                }
            }
        } else {
            value = -1;
        }
        return value;
    }

    public ArrayList getArrayForKey(String key) {
        if (this.map.containsKey(key)) {
            try {
                // A value that is not an ArrayList fails the cast, which is caught, so the caller
                // gets null.
                return (ArrayList) this.map.get(key);
            } catch (Exception ignored) {

            }
        }

        return null;
    }
}
