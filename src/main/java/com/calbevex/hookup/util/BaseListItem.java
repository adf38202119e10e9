/*
 * Base state for adapter rows: an optional explicit title and subtitle, a timestamp that defaults
 * to 0, and a PacketMap of extra values. The map is created on the first put or getMap, so getMap
 * never returns null and callers can read keys from an item that never stored any.
 */
package com.calbevex.hookup.util;

import com.calbevex.hookup.websocket.PacketMap;

public abstract class BaseListItem implements IBaseListItem {
    private Long item_timestamp = 0l;
    private String notificationSubTitle;
    private String notificationTitle;
    private PacketMap map;

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationSubTitle() {
        return notificationSubTitle;
    }

    public void setNotificationTitle(String title) {
        this.notificationTitle = title;
    }

    public void setNotificationSubTitle(String subTitle) {
        this.notificationSubTitle = subTitle;
    }

    public void put(String key, Object val) {
        if (map == null)
            map = new PacketMap();

        map.put(key, val);
    }

    public PacketMap getMap() {
        if (map == null)
            map = new PacketMap();

        return map;
    }

    public Long getItemTimestamp() {
        return this.item_timestamp;
    }

    public void setItemTimestamp(Long itemTimestamp) {
        this.item_timestamp = itemTimestamp;
    }

}
