// Stand-in for the alarm-panel server the app connects to (no real panel protocol behind it).
// A plain JVM program: WAMP v1 over WebSocket on 127.0.0.1:<port> (WELCOME, CALL, CALLRESULT,
// CALLERROR, SUBSCRIBE, EVENT), and HTTP on 127.0.0.1:<port + 1> serving /servers.dat and the
// snapshot pictures /snapshot/<n>.png. Its state is loaded from one data file (by default
// stubs/standin/server-data.json) and kept in memory; standin.State answers the calls.
//
//   java -cp target/classes:<gson>:<Java-WebSocket>:<slf4j-api> standin.Server 8090 [data file]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import javax.imageio.ImageIO;

public class Server extends WebSocketServer {

    static final String HOST = "127.0.0.1";

    private final State state;

    /** The servers this process runs, by WAMP port, and their HTTP servers (for stop). */
    private static final java.util.Map<Integer, Object[]> RUNNING = new java.util.concurrent.ConcurrentHashMap<>();

    Server(int port, State state) {
        super(new InetSocketAddress(HOST, port), Collections.<Draft>singletonList(new Draft_6455(
                Collections.emptyList(), Arrays.<IProtocol>asList(new Protocol("wamp"), new Protocol("")))));
        this.state = state;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: standin.Server <port> [data file]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String file = (args.length > 1) ? args[1] : "stubs/standin/server-data.json";
        System.setProperty("java.awt.headless", "true");
        State state = new State(Paths.get(file), HOST, port, port + 1);

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, port + 1), 0);
        http.createContext("/", exchange -> serveHttp(state, exchange));
        http.start();

        Server server = new Server(port, state);
        server.setReuseAddr(true);
        server.start();
        RUNNING.put(port, new Object[] {server, http});
        System.out.println("WAMP on ws://" + HOST + ":" + port + ", HTTP on http://" + HOST + ":" + (port + 1)
                + " (servers.dat, snapshots), data from " + file);
    }

    /** Ends the server on this port (WAMP and HTTP) as if its process ended; its clients see the close. */
    public static void shutdown(int port) throws InterruptedException {
        Object[] running = RUNNING.remove(port);
        if (running != null) {
            ((Server) running[0]).stop(1000);
            ((HttpServer) running[1]).stop(0);
        }
    }

    /** The push token the user with this login holds on the server on this port (PushRegistration), or null. */
    public static String pushToken(int port, String login) {
        Server server = (Server) RUNNING.get(port)[0];
        synchronized (server.state) {
            return server.state.pushToken(login);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        State.Session session = new State.Session(state.newId(), conn);
        conn.setAttachment(session);
        state.sessions.add(session);
        JsonArray welcome = new JsonArray();
        welcome.add(0);
        welcome.add(session.id);
        welcome.add(1);
        welcome.add("standin/1");
        conn.send(welcome.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        State.Session session = conn.getAttachment();
        if (session != null) {
            state.sessions.remove(session);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("standin: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        State.Session session = conn.getAttachment();
        JsonArray message;
        try {
            message = JsonParser.parseString(text).getAsJsonArray();
        } catch (RuntimeException e) {
            return;
        }
        // Unlike a full WAMP v1 server, topics and procedure names are used exactly as they
        // arrive: PREFIX is ignored, so a CURIE is never expanded to a full URI, and a PUBLISH is
        // never passed on to other subscribers.
        switch (message.get(0).getAsInt()) {
            case 2: {
                String callId = message.get(1).getAsString();
                String proc = message.get(2).getAsString();
                JsonArray args = new JsonArray();
                for (int i = 3; i < message.size(); i++) {
                    args.add(message.get(i));
                }
                synchronized (state) {
                    JsonArray reply = new JsonArray();
                    try {
                        String result = state.call(session, proc, args);
                        if (result != null) {
                            reply.add(3);
                            reply.add(callId);
                            reply.add(result);
                        } else {
                            reply.add(4);
                            reply.add(callId);
                            reply.add("error:notfound");
                            reply.add("Unknown procedure " + proc);
                        }
                    } catch (Exception e) {
                        reply = new JsonArray();
                        reply.add(4);
                        reply.add(callId);
                        reply.add("error:failed");
                        reply.add(String.valueOf(e));
                    }
                    conn.send(reply.toString());
                    state.flushOutbox();
                }
                break;
            }
            case 5:
                session.topics.add(message.get(1).getAsString());
                break;
            case 6:
                session.topics.remove(message.get(1).getAsString());
                break;
            default:
                // PREFIX and PUBLISH are not used by the app.
                break;
        }
    }

    // ---- HTTP ----

    private static void serveHttp(State state, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = null;
        synchronized (state) {
            if (path.equals("/servers.dat")) {
                body = state.serversList().getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if (path.startsWith("/snapshot/") && path.endsWith(".png")) {
                try {
                    int n = Integer.parseInt(path.substring("/snapshot/".length(), path.length() - ".png".length()));
                    if (n >= 1 && n <= state.snapshots.size()) {
                        body = drawSnapshot(state.snapshots.get(n - 1));
                        type = "image/png";
                    }
                } catch (NumberFormatException e) {
                    body = null;
                }
            }
        }
        if (body == null) {
            body = "not found\n".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A camera picture drawn from the snapshot: a room tinted by panel and camera, a clock showing
     * the time it was taken, and one mark per camera number along the floor.
     */
    static byte[] drawSnapshot(State.Snapshot shot) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = ((shot.panel + "/" + shot.group + "/" + shot.camera).hashCode() & 0xff) / 255f;
        g.setColor(Color.getHSBColor(hue, 0.35f, 0.85f));
        g.fillRect(0, 0, 320, 160);
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.45f));
        g.fillRect(0, 160, 320, 80);
        g.setColor(new Color(0x5a3d22));
        g.fillRect(40, 70, 60, 90);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(shot.time * 1000);
        int cx = 240;
        int cy = 70;
        g.setColor(Color.WHITE);
        g.fillOval(cx - 40, cy - 40, 80, 80);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(3));
        g.drawOval(cx - 40, cy - 40, 80, 80);
        double minute = time.get(Calendar.MINUTE) * Math.PI / 30;
        double hour = (time.get(Calendar.HOUR) + time.get(Calendar.MINUTE) / 60.0) * Math.PI / 6;
        g.drawLine(cx, cy, cx + (int) (22 * Math.sin(hour)), cy - (int) (22 * Math.cos(hour)));
        g.drawLine(cx, cy, cx + (int) (34 * Math.sin(minute)), cy - (int) (34 * Math.cos(minute)));
        g.setColor(Color.WHITE);
        for (int i = 0; i < shot.camera && i < 16; i++) {
            g.fillRect(10 + i * 19, 215, 14, 14);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
