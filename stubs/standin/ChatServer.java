// Stands in for the app's chat server, HTTP backend and image server, all on one loopback port:
// WebSocket at /chat/ (framed by Java-WebSocket), POST /activate, POST /upload, and GET of any
// other path serving a stored image by the path's last segment (the Thumbor URL shape).
// Start: java standin.ChatServer [port]  (default 8080), then run the app with
// -Dhookup.server=http://127.0.0.1:<port>. Tests call start(0) and stop().
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/**
 * Listens on a loopback ServerSocket with one accept thread and one daemon thread per connection.
 * Each connection's head is read up to the blank line. It then goes to a Java-WebSocket engine
 * with its own writer thread, or gets one HTTP answer and is closed. start() first calls stop(),
 * so every start gets a new Dispatcher with empty state.
 */
public class ChatServer {
    private static final ByteBuffer CLOSE = ByteBuffer.allocate(0);
    private static ServerSocket server;
    private static Dispatcher dispatcher;
    private static final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in chat server at " + url);
        System.out.println("Run the app with -Dhookup.server=" + url);
        Thread.currentThread().join();
    }

    /** Starts a fresh server on 127.0.0.1 (port 0 picks a free one) and returns its base URL. */
    public static synchronized String start(int port) throws IOException {
        stop();
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = ss;
        dispatcher = new Dispatcher();
        final Dispatcher d = dispatcher;
        Thread accept = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    sockets.add(s);
                    Thread t = new Thread(() -> serve(d, s), "standin-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "standin-accept");
        accept.setDaemon(true);
        accept.start();
        return "http://127.0.0.1:" + ss.getLocalPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
        for (Socket s : sockets) close(s);
        sockets.clear();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
        sockets.remove(s);
    }

    private static void serve(Dispatcher d, Socket s) {
        try {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int end = -1;
            byte[] buf = new byte[8192];
            while (end < 0) {
                int n = in.read(buf);
                if (n < 0) {
                    close(s);
                    return;
                }
                head.write(buf, 0, n);
                end = indexOf(head.toByteArray(), "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            byte[] all = head.toByteArray();
            String[] lines = new String(all, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
            String[] requestLine = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
            if (headers.getOrDefault("upgrade", "").equalsIgnoreCase("websocket") && requestLine.length > 1 && requestLine[1].startsWith("/chat")) {
                websocket(d, s, in, all);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(all, end + 4, all.length - end - 4);
            // Only a Content-Length body is read. Without that header, the body is whatever
            // followed the head in the reads so far, and a chunked body is not decoded.
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            while (body.size() < length) {
                int n = in.read(buf);
                if (n < 0) break;
                body.write(buf, 0, n);
            }
            http(d, s, requestLine[0], requestLine.length > 1 ? requestLine[1] : "/", headers, body.toByteArray());
        } catch (Exception e) {
            close(s);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void http(Dispatcher d, Socket s, String method, String target, Map<String, String> headers, byte[] body) throws IOException {
        String path = target.split("\\?")[0];
        int status = 200;
        String type = "application/json";
        byte[] out;
        ObjectMapper json = new ObjectMapper();
        if (method.equals("POST") && path.equals("/activate")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            boolean ok = d.activate(form.get("code"), form.get("phone"));
            out = json.writeValueAsBytes(Collections.singletonMap("success", ok ? 1 : 0));
        } else if (method.equals("POST") && path.equals("/upload")) {
            Map<String, Object> reply = d.upload(headers.get("x-phone"), headers.get("x-upload-type"), headers.get("ref"), headers.get("x-room-id"), body);
            if (reply == null) {
                status = 403;
                reply = Collections.singletonMap("success", 0);
            }
            out = json.writeValueAsBytes(reply);
        } else if (method.equals("GET")) {
            byte[] image = d.image(path.substring(path.lastIndexOf('/') + 1));
            status = image == null ? 404 : 200;
            type = "image/jpeg";
            out = image == null ? new byte[0] : image;
        } else {
            status = 405;
            out = new byte[0];
        }
        OutputStream o = s.getOutputStream();
        // Every non-200 status carries the reason phrase Error. Each reply closes the socket, so
        // one request is served per connection.
        o.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        o.write(out);
        o.flush();
        close(s);
    }

    /** Hands the socket to a Java-WebSocket engine in the server role: it parses the handshake and frames. */
    private static void websocket(final Dispatcher d, final Socket s, InputStream in, byte[] first) throws IOException {
        final Dispatcher.Conn[] conn = new Dispatcher.Conn[1];
        WebSocketAdapter listener = new WebSocketAdapter() {
            @Override
            public void onWebsocketOpen(WebSocket ws, Handshakedata h) {
                conn[0] = new Dispatcher.Conn(ws, h.getFieldValue("x-app-hashed-phone"), h.getFieldValue("x-app-secret"),
                        h.getFieldValue("x-app-countrycode"), h.getFieldValue("x-app-phone"));
                d.opened(conn[0]);
            }

            @Override
            public void onWebsocketMessage(WebSocket ws, String text) {
                d.received(conn[0], text);
            }

            @Override
            public void onWebsocketMessage(WebSocket ws, ByteBuffer bytes) {
                d.received(conn[0], StandardCharsets.UTF_8.decode(bytes).toString());
            }

            @Override
            public void onWebsocketClose(WebSocket ws, int code, String reason, boolean remote) {
                // After the dispatcher drops the connection, the CLOSE marker ends the writer
                // loop, and the writer then closes the socket.
                if (conn[0] != null) d.closed(conn[0]);
                ((WebSocketImpl) ws).outQueue.add(CLOSE);
            }

            @Override
            public void onWebsocketClosing(WebSocket ws, int code, String reason, boolean remote) {
            }

            @Override
            public void onWebsocketCloseInitiated(WebSocket ws, int code, String reason) {
            }

            @Override
            public void onWebsocketError(WebSocket ws, Exception ex) {
            }

            @Override
            public void onWriteDemand(WebSocket ws) {
            }

            @Override
            public InetSocketAddress getLocalSocketAddress(WebSocket ws) {
                return (InetSocketAddress) s.getLocalSocketAddress();
            }

            @Override
            public InetSocketAddress getRemoteSocketAddress(WebSocket ws) {
                return (InetSocketAddress) s.getRemoteSocketAddress();
            }
        };
        // ws-proto is echoed when offered; the empty protocol accepts any other. No extension is
        // accepted, so frames stay uncompressed.
        Draft draft = new Draft_6455(Collections.emptyList(), Arrays.<IProtocol>asList(new Protocol("ws-proto"), new Protocol("")));
        final WebSocketImpl engine = new WebSocketImpl(listener, Collections.singletonList(draft));
        final OutputStream out = s.getOutputStream();
        Thread writer = new Thread(() -> {
            try {
                while (true) {
                    ByteBuffer b = engine.outQueue.take();
                    if (b == CLOSE) break;
                    byte[] bytes = new byte[b.remaining()];
                    b.get(bytes);
                    out.write(bytes);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
            close(s);
        }, "standin-ws-writer");
        writer.setDaemon(true);
        writer.start();
        // The bytes read while looking for the end of the head go in first, since they hold the
        // handshake and possibly the first frames.
        engine.decode(ByteBuffer.wrap(first));
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) engine.decode(ByteBuffer.wrap(Arrays.copyOf(buf, n)));
        } catch (IOException ignored) {
        }
        engine.eot();
        engine.outQueue.add(CLOSE);
    }
}
