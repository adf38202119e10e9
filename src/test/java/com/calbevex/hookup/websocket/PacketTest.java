/*
 * Checks the websocket wire format in both directions. Outgoing packets serialise to flat JSON
 * with lower-case class and action names next to the added values. Incoming frames are parsed by
 * JsonUtil.packetFromString into typed packets whose accessors convert the values.
 */
package com.calbevex.hookup.websocket;

import com.calbevex.hookup.app.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The wire format every job goes through: packets out as flat JSON, frames in typed by PacketMap. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Test
    public void outgoingPacketsAreFlatJsonWithLowerCaseNames() throws Exception {
        // Added values sit at the top level of the JSON next to class, action and id, not in a
        // nested body.
        WebSocketPacket packet = new WebSocketPacket(WebSocketManager.ActionClass.MESSAGE, WebSocketManager.Action.SEND);
        packet.addValue("content", "hi");
        packet.addValue("room_id", "2894471170");
        HashMap<String, Object> sent = JsonUtil.fromString(packet.toJson());
        assertEquals("message", sent.get("class"));
        assertEquals("send", sent.get("action"));
        // A packet with no id set serialises its id as an empty string.
        assertEquals("", sent.get("id"));
        assertEquals("hi", sent.get("content"));
        assertEquals("2894471170", sent.get("room_id"));

        WebSocketPacket favourite = new WebSocketPacket(WebSocketManager.ActionClass.QUESTIONS, WebSocketManager.Action.SUBSCRIBE);
        // The wire name of the action differs from the enum name here: SUBSCRIBE is sent as
        // "subscribed".
        assertEquals("subscribed", JsonUtil.fromString(favourite.toJson()).get("action"));
    }

    @Test
    public void incomingFramesAreTypedAsTheHandlersRead() throws Exception {
        // Values read by the accessors live under "body"; "from" is a JSON string while message_id
        // and timestamp are numbers.
        WebSocketPacket packet = JsonUtil.packetFromString("{\"class\":\"message\",\"action\":\"received\",\"id\":7,"
                + "\"status\":\"200\",\"body\":{\"from\":\"2894471170\",\"message_id\":5,\"timestamp\":1500000000}}");
        assertEquals(WebSocketManager.ActionClass.MESSAGE, packet.getActionClass());
        assertEquals(WebSocketManager.Action.RECEIVED, packet.getAction());
        // The numeric id 7 comes back as the string "7".
        assertEquals("7", packet.getPacketId());
        // The status arrives as the string "200" and is returned as the int 200.
        assertEquals(200, packet.status());
        // A string holding digits is still readable as a long, including values above the int
        // range.
        assertEquals(2894471170L, packet.longValueForKey("from"));
        assertEquals(1500000000L, packet.longValueForKey("timestamp"));
        // A missing key reads as -1, not an exception.
        assertEquals(-1L, packet.longValueForKey("missing"));
        assertNull("a numeric id is not a string", packet.stringValueForKey("message_id"));

        try {
            // An unknown class name has to throw IllegalArgumentException, which the catch below
            // accepts as a pass.
            JsonUtil.packetFromString("{\"class\":\"nosuch\",\"action\":\"send\",\"status\":200}");
            fail("an unknown class must not parse");
        } catch (IllegalArgumentException expected) {
        }
    }
}
