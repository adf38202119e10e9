package com.calbevex.hookup.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event bus keyed by integer ids. Observers are kept per id; a post calls every observer of that
 * id synchronously on the posting thread, so handlers move UI work to the UI thread themselves.
 */
public class NotificationCenter {

    public interface NotificationCenterDelegate {
        boolean didReceivedNotification(int id, Object... args);
    }

    private static volatile NotificationCenter Instance = null;

    private final HashMap<Integer, ArrayList<Object>> observers = new HashMap<Integer, ArrayList<Object>>();

    public static NotificationCenter getInstance() {
        NotificationCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new NotificationCenter();
                }
            }
        }
        return localInstance;
    }

    /**
     * Adding the same observer twice for one id keeps a single entry.
     */
    public void addObserver(Object observer, int id) {
        synchronized (observers) {
            ArrayList<Object> objects = observers.get(id);
            if (objects == null) {
                objects = new ArrayList<Object>();
                observers.put(id, objects);
            }
            if (!objects.contains(observer)) {
                objects.add(observer);
            }
        }
    }

    public void removeObserver(Object observer, int id) {
        synchronized (observers) {
            ArrayList<Object> objects = observers.get(id);
            if (objects != null) {
                objects.remove(observer);
                if (objects.isEmpty()) {
                    observers.remove(id);
                }
            }
        }
    }

    /**
     * Delivers to a copy of the observer list, so an observer may add or remove observers
     * (itself included) while the post is running.
     */
    public void postNotificationName(int id, Object... args) {
        Object[] targets;
        synchronized (observers) {
            ArrayList<Object> objects = observers.get(id);
            if (objects == null) {
                return;
            }
            targets = objects.toArray();
        }
        for (Object target : targets) {
            if (target instanceof NotificationCenterDelegate) {
                ((NotificationCenterDelegate) target).didReceivedNotification(id, args);
            }
        }
    }
}
