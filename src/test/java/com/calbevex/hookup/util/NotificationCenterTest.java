/*
 * Checks that NotificationCenter delivers a post only to observers registered for its id. It also
 * checks that an observer removing itself during delivery doesn't stop the others from getting
 * that post. The center is a shared singleton, so the test uses ids of its own and removes every
 * observer it added.
 */
package com.calbevex.hookup.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class NotificationCenterTest {

    static class Recorder implements NotificationCenter.NotificationCenterDelegate {
        final List<String> received = new ArrayList<String>();
        boolean removeSelf;

        @Override
        public boolean didReceivedNotification(int id, Object... args) {
            // Records id and first argument, e.g. "9101:a".
            received.add(id + ":" + args[0]);
            if (removeSelf) {
                // Removes itself from inside the callback, while the center is still delivering
                // that post.
                NotificationCenter.getInstance().removeObserver(this, id);
            }
            return true;
        }
    }

    @Test
    public void deliversOnlyToObserversOfTheId() {
        NotificationCenter center = NotificationCenter.getInstance();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder other = new Recorder();
        first.removeSelf = true;
        center.addObserver(first, 9101);
        center.addObserver(second, 9101);
        center.addObserver(other, 9102);

        // After this post first is gone, so the second post reaches only second.
        center.postNotificationName(9101, "a");
        center.postNotificationName(9101, "b");

        // first removed itself during the first post, and second still got that post.
        assertEquals("[9101:a]", first.received.toString());
        assertEquals("[9101:a, 9101:b]", second.received.toString());
        assertEquals("[]", other.received.toString());

        center.removeObserver(second, 9101);
        center.postNotificationName(9101, "c");
        assertEquals(2, second.received.size());
        // Removed so the shared singleton holds no observer from this test.
        center.removeObserver(other, 9102);
    }
}
