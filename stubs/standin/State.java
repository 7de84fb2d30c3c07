// Stand-in for the alarm-panel server's data and procedures (no real panel protocol behind it): the
// users, panels, event log, event types, balances, help texts and logo loaded from server-data.json,
// kept in memory and changed only by the calls. Every RPC the app makes is answered here, each reply
// being JSON text that the server sends inside a JSON string. Used by standin.Server.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class State {

    // ---- the data file ----

    static class Data {
        ServerInfo server;
        List<User> users;
        List<Panel> panels;
        List<EventType> eventTypes;
        List<LogEvent> events;
        Map<String, String> help;
        String logo;
    }

    static class ServerInfo {
        String name;
        String region;
    }

    static class User {
        int id;
        String login;
        String password;
        /** Set by a "forced" ChangePassword (the duress password); Signup takes it as well as the password. */
        String duressPassword;
        String role;
        String email;
        boolean verified;
        boolean enabled;
        List<String> panels;
        /** "panelId/groupId" -> the event types chosen for notification. */
        Map<String, List<Integer>> notify;
        List<Balance> balance;
        String pushToken;
        Map<String, Integer> preferences;
    }

    static class Balance {
        String account;
        double sum;
        String currency;
        String description;
        double feePercent;
        int merchant;
    }

    static class Panel {
        String id;
        String address;
        int type;
        String version;
        int signal;
        int mainPower;
        int backupPower;
        int testPeriod;
        List<Output> outputs;
        List<Command> commands;
        List<Group> groups;
        /** Login of the engineer working on the panel, and until when (epoch s, 0 = until he leaves). */
        transient String engineer;
        transient long engineerUntil;
    }

    static class Output {
        int id;
        String name;
        int on;
    }

    static class Command {
        int id;
        int color;
        String name;
    }

    static class Group {
        int id;
        String name;
        String address;
        int armed;
        List<Zone> zones;
    }

    /** condition: 1 normal, 2 alarm, 4 fire, 6 fault, 7 off; kind: 0 normal, 1 alarm button. */
    static class Zone {
        int id;
        String name;
        int condition;
        int kind;
        int signal;
    }

    static class EventType {
        int type;
        String name;
        int color;
    }

    static class LogEvent {
        String panel;
        int group;
        int zone;
        String text;
        int type;
        long minutesAgo;
        /** epoch seconds */
        transient long time;
    }

    /** A picture taken by command 22 or named by a photo event, drawn when it is fetched. */
    static class Snapshot {
        String panel;
        int group;
        int camera;
        long time;
    }

    /** One WAMP session: one WebSocket. */
    static class Session {
        final String id;
        final WebSocket socket;
        final Set<String> topics = new CopyOnWriteArraySet<String>();
        String nonce;
        User user;
        String deviceName;

        Session(String id, WebSocket socket) {
            this.id = id;
            this.socket = socket;
        }
    }

    // ---- event types the server itself writes ----
    static final int EVT_ALARM = 1;
    static final int EVT_ARMED = 3;
    static final int EVT_DISARMED = 4;
    static final int EVT_STAY_HOME = 5;
    static final int EVT_OUTPUT_ON = 6;
    static final int EVT_OUTPUT_OFF = 7;
    static final int EVT_ZONE_OFF = 8;
    static final int EVT_ZONE_ON = 9;
    static final int EVT_RESTORE = 10;
    static final int EVT_FIRE_RESET = 11;
    static final int EVT_ENGINEER_ON = 12;
    static final int EVT_ENGINEER_LEFT = 13;
    static final int EVT_COMMAND = 20;
    static final int EVT_PHOTO = 93;
    static final int EVT_PANIC = 128;

    /** Seconds from CheckAlarmBtn to the press event, and from the press to the restore event. */
    static final int ALARM_STEP_SECONDS = 2;

    final Data data;
    final String host;
    final int wampPort;
    final int httpPort;
    final Set<Session> sessions = new CopyOnWriteArraySet<Session>();
    final List<Snapshot> snapshots = new ArrayList<Snapshot>();
    private final List<Object[]> outbox = new ArrayList<Object[]>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    State(Path dataFile, String host, int wampPort, int httpPort) throws Exception {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        this.host = host;
        this.wampPort = wampPort;
        this.httpPort = httpPort;
        long start = now();
        for (LogEvent e : data.events) {
            e.time = start - e.minutesAgo * 60;
        }
        data.events.sort((a, b) -> Long.compare(a.time, b.time));
        for (LogEvent e : data.events) {
            if (e.type == EVT_PHOTO) {
                e.text = snapshotUrl(addSnapshot(e.panel, e.group, e.zone, e.time));
            }
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ---- the login format (the app's Utils signs the same way) ----

    /** Signup secret: Base64(HMAC-SHA256(key = UTF-8 password, data = UTF-8 nonce)). */
    static String signHmacBase64(String secret, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    /** Key for the password change: SHA-512 of the UTF-8 nonce. */
    static byte[] derivePasswordKey(String nonce) throws Exception {
        return MessageDigest.getInstance("SHA-512").digest(nonce.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The HMAC-SHA512 key stream that masks the new password of ChangePassword: block i (from 0) is
     * HMAC-SHA512(key, 4-byte big-endian i), the blocks joined and cut to length.
     */
    static byte[] hmacSha512Stream(byte[] key, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key, "HmacSHA512"));
        byte[] stream = new byte[length];
        for (int i = 0, pos = 0; pos < length; i++) {
            byte[] block = mac.doFinal(new byte[] {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i});
            int n = Math.min(block.length, length - pos);
            System.arraycopy(block, 0, stream, pos, n);
            pos += n;
        }
        return stream;
    }

    /** Reverses the app's Utils.maskPassword(newPassword, derivePasswordKey(nonce)). */
    static String unmaskPassword(String masked, String nonce) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(masked);
        byte[] stream = hmacSha512Stream(derivePasswordKey(nonce), bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= stream[i];
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---- replies ----

    static String error(String code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.addProperty("error", inner.toString());
        return reply.toString();
    }

    static String success(boolean ok) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", ok);
        return reply.toString();
    }

    static String text(JsonArray args, int i) {
        return (args.size() > i && !args.get(i).isJsonNull()) ? args.get(i).getAsString() : "";
    }

    static int number(JsonArray args, int i) {
        return (args.size() > i && !args.get(i).isJsonNull()) ? args.get(i).getAsInt() : 0;
    }

    static long bigNumber(JsonArray args, int i) {
        return (args.size() > i && !args.get(i).isJsonNull()) ? args.get(i).getAsLong() : 0;
    }

    /** Answers one CALL; null means the procedure is unknown. Events it causes wait in the outbox. */
    String call(Session s, String proc, JsonArray args) throws Exception {
        switch (proc) {
            case "GenerateNonce":
                return generateNonce(s);
            case "Signup":
                return signup(s, text(args, 0), text(args, 1), text(args, 2));
            case "GetDataVersion":
                return dataVersion();
            case "GetHelpText":
                return helpText();
            case "GetImageText":
                return imageText();
            default:
                break;
        }
        User u = s.user;
        if (u == null) {
            switch (proc) {
                case "SelectPanelEventsForNotify":
                case "ClearUserNotifications":
                case "SetUserPreferences":
                case "PushRegistration":
                    return success(false);
                default:
                    break;
            }
            if (!isKnown(proc)) {
                return null;
            }
            return error("401", "Not logged in");
        }
        switch (proc) {
            case "ChangePassword":
                return changePassword(s, text(args, 0), text(args, 1), text(args, 3));
            case "GetPanelGroups":
                return panelGroups(u);
            case "GetPanelState":
                return panelState(u, text(args, 0), number(args, 1));
            case "GetEvents":
                return events(u, text(args, 0), number(args, 1), bigNumber(args, 2), bigNumber(args, 3), number(args, 4), number(args, 5));
            case "GetCurrentSubscriptions":
                return currentSubscriptions(u, text(args, 0), number(args, 1));
            case "SelectPanelEventsForNotify":
                return selectEvents(u, text(args, 0), number(args, 1), text(args, 2));
            case "RemoteControl":
                return remoteControl(u, number(args, 0), text(args, 1), number(args, 2), number(args, 3));
            case "TechniqueOnPanel":
                return techniqueOn(u, text(args, 0), number(args, 1));
            case "TechniqueLeftPanel":
                return techniqueLeft(u, text(args, 0));
            case "CheckAlarmBtn":
                return checkAlarmButton(u, text(args, 0), number(args, 1), number(args, 2));
            case "ClearUserNotifications":
                return success(true);
            case "SetUserPreferences":
                if (u.preferences == null) {
                    u.preferences = new HashMap<String, Integer>();
                }
                u.preferences.put(text(args, 0), number(args, 1));
                return success(true);
            case "PushRegistration":
                // 0 registers the token; 1 (sent with a fixed token) drops it.
                u.pushToken = (number(args, 0) == 0) ? text(args, 1) : null;
                return success(true);
            case "GetBalance":
                return balance(u);
            default:
                return null;
        }
    }

    private static boolean isKnown(String proc) {
        switch (proc) {
            case "ChangePassword":
            case "GetPanelGroups":
            case "GetPanelState":
            case "GetEvents":
            case "GetCurrentSubscriptions":
            case "RemoteControl":
            case "TechniqueOnPanel":
            case "TechniqueLeftPanel":
            case "CheckAlarmBtn":
            case "GetBalance":
                return true;
            default:
                return false;
        }
    }

    private String generateNonce(Session s) {
        s.nonce = newId();
        JsonObject reply = new JsonObject();
        reply.addProperty("nonce", s.nonce);
        return reply.toString();
    }

    private String signup(Session s, String login, String secret, String deviceName) throws Exception {
        User u = findUser(login);
        if (u == null) {
            return error("401", "Wrong login or password");
        }
        if (!matches(s, u.password, secret) && (u.duressPassword == null || !matches(s, u.duressPassword, secret))) {
            return error("401", "Wrong login or password");
        }
        s.user = u;
        s.deviceName = deviceName;
        return userJson(u, s);
    }

    /** With a nonce from GenerateNonce the secret is the signed password, else the password. */
    private static boolean matches(Session s, String password, String secret) throws Exception {
        String expected = (s.nonce != null) ? signHmacBase64(password, s.nonce) : password;
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8));
    }

    private String changePassword(Session s, String login, String masked, String reason) throws Exception {
        User u = s.user;
        if (!u.login.equals(login)) {
            return error("403", "Password of another user");
        }
        // Without a nonce in this session the app sends the new password as it is.
        String password;
        try {
            password = (s.nonce != null) ? unmaskPassword(masked, s.nonce) : masked;
        } catch (IllegalArgumentException e) {
            return error("400", "Malformed password");
        }
        if (password.isEmpty()) {
            return error("400", "Empty password");
        }
        if ("forced".equals(reason)) {
            u.duressPassword = password;
        } else {
            u.password = password;
        }
        JsonObject refresh = new JsonObject();
        refresh.addProperty("uid", u.id);
        for (Session other : sessions) {
            if (other != s && other.user == u && other.topics.contains("RefreshUser")) {
                outbox.add(new Object[] {other, "RefreshUser", refresh.toString()});
            }
        }
        return userJson(u, s);
    }

    /**
     * The user as Signup and ChangePassword return it: uid, login, email, role (USER or ENGINEER),
     * verified, enabled, token (the WAMP session id) and pnls, one entry per panel group the user can
     * see in the format of GetPanelGroups.
     */
    private String userJson(User u, Session s) {
        JsonObject reply = new JsonObject();
        reply.addProperty("uid", u.id);
        reply.addProperty("login", u.login);
        reply.addProperty("email", u.email);
        reply.addProperty("role", u.role);
        reply.addProperty("verified", u.verified);
        reply.addProperty("enabled", u.enabled);
        reply.addProperty("token", s.id);
        reply.add("pnls", groupList(u));
        return reply.toString();
    }

    private JsonArray groupList(User u) {
        JsonArray list = new JsonArray();
        for (Panel p : data.panels) {
            if (!u.panels.contains(p.id)) {
                continue;
            }
            for (Group g : p.groups) {
                JsonObject item = new JsonObject();
                item.addProperty("id", p.id);
                item.addProperty("gr", g.id);
                item.addProperty("grd", g.armed);
                item.addProperty("nm", g.name);
                item.addProperty("adr", g.address);
                JsonArray alarms = new JsonArray();
                for (Zone z : g.zones) {
                    if (z.condition == 2) {
                        alarms.add(z.id);
                    }
                }
                item.add("alarmzn", alarms);
                list.add(item);
            }
        }
        return list;
    }

    private String panelGroups(User u) {
        JsonObject reply = new JsonObject();
        reply.add("pnls", groupList(u));
        return reply.toString();
    }

    private String panelState(User u, String panelId, int groupId) {
        Panel p = findPanel(u, panelId);
        if (p == null) {
            return error("404", "No object " + panelId);
        }
        Group g = findGroup(p, groupId);
        if (g == null) {
            return error("404", "No group " + groupId + " in object " + panelId);
        }
        JsonObject st = new JsonObject();
        st.addProperty("sgn", p.signal);
        JsonArray outputs = new JsonArray();
        for (Output o : p.outputs) {
            JsonObject item = new JsonObject();
            item.addProperty("id", o.id);
            item.addProperty("nm", o.name);
            item.addProperty("st", o.on);
            outputs.add(item);
        }
        st.add("op", outputs);
        JsonArray commands = new JsonArray();
        for (Command c : p.commands) {
            JsonObject item = new JsonObject();
            item.addProperty("id", c.id);
            item.addProperty("clr", c.color);
            item.addProperty("nm", c.name);
            commands.add(item);
        }
        st.add("cmd", commands);
        st.addProperty("pnl", p.id);
        st.addProperty("bPow", p.backupPower);
        st.addProperty("tst", p.testPeriod);
        st.addProperty("mPow", p.mainPower);
        st.addProperty("pnlTp", p.type);
        st.addProperty("tp", p.address);
        st.addProperty("ver", p.version);
        JsonObject gr = new JsonObject();
        gr.addProperty("grd", g.armed);
        gr.addProperty("id", g.id);
        gr.addProperty("adr", g.address);
        gr.addProperty("nm", g.name);
        JsonArray zones = new JsonArray();
        for (Zone z : g.zones) {
            JsonObject item = new JsonObject();
            item.addProperty("id", z.id);
            item.addProperty("tp", z.condition);
            item.addProperty("st", z.kind);
            item.addProperty("nm", z.name);
            item.addProperty("sgn", z.signal);
            zones.add(item);
        }
        gr.add("zn", zones);
        st.add("gr", gr);
        JsonObject reply = new JsonObject();
        reply.add("st", st);
        return reply.toString();
    }

    private String events(User u, String panelId, int groupId, long from, long to, int max, int allGroups) {
        Panel p = findPanel(u, panelId);
        if (p == null) {
            return error("404", "No object " + panelId);
        }
        long until = (to == 0) ? now() : to;
        List<LogEvent> found = new ArrayList<LogEvent>();
        for (LogEvent e : data.events) {
            if (e.panel.equals(p.id) && (allGroups == 1 || e.group == groupId) && e.time >= from && e.time <= until) {
                found.add(e);
            }
        }
        if (max > 0 && found.size() > max) {
            found = found.subList(found.size() - max, found.size());
        }
        // newest first: the app reverses the list to show it oldest first and selects the newest, the last row
        JsonArray list = new JsonArray();
        for (int i = found.size() - 1; i >= 0; i--) {
            list.add(eventJson(found.get(i)));
        }
        JsonObject reply = new JsonObject();
        reply.add("evn", list);
        return reply.toString();
    }

    private JsonObject eventJson(LogEvent e) {
        JsonObject item = new JsonObject();
        item.addProperty("pnl", e.panel);
        item.addProperty("gr", e.group);
        item.addProperty("zn", e.zone);
        item.addProperty("msg", e.text);
        item.addProperty("dt", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(e.time * 1000)));
        item.addProperty("tEvt", e.type);
        EventType t = findType(e.type);
        item.addProperty("mEvt", (t != null) ? t.name : Integer.toString(e.type));
        return item;
    }

    private String currentSubscriptions(User u, String panelId, int groupId) {
        Panel p = findPanel(u, panelId);
        if (p == null) {
            return error("404", "No object " + panelId);
        }
        List<Integer> chosen = (u.notify != null) ? u.notify.get(p.id + "/" + groupId) : null;
        JsonArray list = new JsonArray();
        for (EventType t : data.eventTypes) {
            JsonObject item = new JsonObject();
            item.addProperty("sub", t.type);
            item.addProperty("st", (chosen != null && chosen.contains(t.type)) ? 1 : 0);
            item.addProperty("nm", t.name);
            item.addProperty("clr", t.color);
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("subLst", list);
        return reply.toString();
    }

    private String selectEvents(User u, String panelId, int groupId, String csv) {
        Panel p = findPanel(u, panelId);
        if (p == null || findGroup(p, groupId) == null) {
            return success(false);
        }
        List<Integer> chosen = new ArrayList<Integer>();
        for (String part : csv.split(",")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            int type;
            try {
                type = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return success(false);
            }
            if (findType(type) == null) {
                return success(false);
            }
            chosen.add(type);
        }
        if (u.notify == null) {
            u.notify = new HashMap<String, List<Integer>>();
        }
        u.notify.put(p.id + "/" + groupId, chosen);
        return success(true);
    }

    private String remoteControl(User u, int cmd, String panelId, int groupId, int num) {
        Panel p = findPanel(u, panelId);
        if (p == null) {
            return error("404", "No object " + panelId);
        }
        Group g = findGroup(p, groupId);
        if (g == null) {
            return error("404", "No group " + groupId + " in object " + panelId);
        }
        Command command = null;
        for (Command c : p.commands) {
            if (c.id == cmd) {
                command = c;
            }
        }
        if (command == null) {
            return error("405", "Object " + panelId + " has no command " + cmd);
        }
        String desc;
        LogEvent event;
        switch (cmd) {
            case 3:
            case 49:
            case 51:
            case 52:
                g.armed = 1;
                desc = "Group " + g.name + " armed";
                event = logEvent(p, g, -1, EVT_ARMED, desc + " by " + u.login);
                break;
            case 50:
            case 53:
                g.armed = 0;
                desc = "Group " + g.name + " disarmed";
                event = logEvent(p, g, -1, EVT_DISARMED, desc + " by " + u.login);
                break;
            case 55:
                g.armed = 1;
                desc = "Group " + g.name + " armed in stay home mode";
                event = logEvent(p, g, -1, EVT_STAY_HOME, desc + " by " + u.login);
                break;
            case 43:
            case 44: {
                Output o = findOutput(p, num);
                if (o == null) {
                    return error("404", "No output " + num);
                }
                o.on = (cmd == 43) ? 1 : 0;
                desc = "Output " + o.id + " " + o.name + " switched " + ((cmd == 43) ? "on" : "off");
                event = logEvent(p, g, -1, (cmd == 43) ? EVT_OUTPUT_ON : EVT_OUTPUT_OFF, desc + " by " + u.login);
                break;
            }
            case 57:
            case 58: {
                Zone z = findZone(g, num);
                if (z == null) {
                    return error("404", "No zone " + num + " in group " + g.id);
                }
                z.condition = (cmd == 57) ? 7 : 1;
                desc = "Zone " + z.id + " " + z.name + " switched " + ((cmd == 57) ? "off" : "on");
                event = logEvent(p, g, z.id, (cmd == 57) ? EVT_ZONE_OFF : EVT_ZONE_ON, desc + " by " + u.login);
                break;
            }
            case 54:
                desc = "Panic signal sent";
                event = logEvent(p, g, -1, EVT_PANIC, "Panic button pressed in the app by " + u.login);
                break;
            case 22: {
                Snapshot shot = addSnapshot(p.id, g.id, num, now());
                desc = snapshotUrl(shot);
                event = logEvent(p, g, num, EVT_PHOTO, desc);
                break;
            }
            case 11: {
                int reset = 0;
                for (Zone z : g.zones) {
                    if (z.condition == 4) {
                        z.condition = 1;
                        reset++;
                    }
                }
                desc = "Fire alarm reset in " + reset + " zone(s)";
                event = logEvent(p, g, -1, EVT_FIRE_RESET, desc + " by " + u.login);
                break;
            }
            default:
                desc = describe(cmd, p, g);
                event = logEvent(p, g, -1, EVT_COMMAND, command.name + " by " + u.login);
                break;
        }
        queuePanelEvent(event);
        JsonObject reply = new JsonObject();
        reply.addProperty("pn", p.id);
        reply.addProperty("gr", g.id);
        reply.addProperty("num", num);
        reply.addProperty("cmd", cmd);
        reply.addProperty("desc", desc);
        return reply.toString();
    }

    /** The answer of a command that only reports. */
    private static String describe(int cmd, Panel p, Group g) {
        StringBuilder sb = new StringBuilder();
        switch (cmd) {
            case 10:
                sb.append("Signal level ").append(p.signal);
                break;
            case 56:
                sb.append("Outputs:");
                for (Output o : p.outputs) {
                    sb.append(' ').append(o.id).append(' ').append(o.name).append(o.on == 1 ? " on;" : " off;");
                }
                break;
            case 63:
                sb.append("Zone signal:");
                for (Zone z : g.zones) {
                    sb.append(' ').append(z.id).append(' ').append(z.name).append(' ').append(z.signal).append(';');
                }
                break;
            default:
                int alarms = 0;
                for (Zone z : g.zones) {
                    if (z.condition == 2) {
                        alarms++;
                    }
                }
                sb.append("Group ").append(g.name).append(g.armed != 0 ? " armed" : " disarmed")
                        .append(", zones in alarm: ").append(alarms)
                        .append(", main power ").append(p.mainPower == 1 ? "on" : "off")
                        .append(", backup power ").append(p.backupPower == 1 ? "on" : "off");
                break;
        }
        return sb.toString();
    }

    private String techniqueOn(User u, String panelId, int minutes) {
        if (!"ENGINEER".equals(u.role)) {
            return error("403", "Only an engineer can do this");
        }
        Panel p = findPanel(null, panelId);
        if (p == null) {
            return error("404", "No object " + panelId);
        }
        p.engineer = u.login;
        p.engineerUntil = (minutes > 0) ? now() + minutes * 60L : 0;
        String text = "Engineer " + u.login + " on site" + ((minutes > 0) ? " for " + minutes + " min" : "");
        queuePanelEvent(logEvent(p, p.groups.get(0), -1, EVT_ENGINEER_ON, text));
        return "{}";
    }

    private String techniqueLeft(User u, String panelId) {
        if (!"ENGINEER".equals(u.role)) {
            return error("403", "Only an engineer can do this");
        }
        Panel p = findPanel(null, panelId);
        if (p == null) {
            return error("404", "No object " + panelId);
        }
        boolean onSite = p.engineer != null && (p.engineerUntil == 0 || p.engineerUntil > now());
        if (!onSite) {
            return error("409", "No engineer on object " + panelId);
        }
        p.engineer = null;
        p.engineerUntil = 0;
        queuePanelEvent(logEvent(p, p.groups.get(0), -1, EVT_ENGINEER_LEFT, "Engineer " + u.login + " left"));
        return "{}";
    }

    private String checkAlarmButton(User u, String panelId, int groupId, int zoneId) {
        final Panel p = findPanel(u, panelId);
        if (p == null) {
            return error("404", "No object " + panelId);
        }
        final Group g = findGroup(p, groupId);
        final Zone z = (g != null) ? findZone(g, zoneId) : null;
        if (z == null) {
            return error("404", "No zone " + zoneId + " in group " + groupId);
        }
        if (z.kind != 1) {
            return error("400", "Zone " + zoneId + " is not an alarm button");
        }
        timer.schedule(() -> {
            synchronized (State.this) {
                z.condition = 2;
                queuePanelEvent(logEvent(p, g, z.id, EVT_ALARM, z.name + ": alarm button pressed"));
                flushOutbox();
            }
        }, ALARM_STEP_SECONDS, TimeUnit.SECONDS);
        timer.schedule(() -> {
            synchronized (State.this) {
                z.condition = 1;
                queuePanelEvent(logEvent(p, g, z.id, EVT_RESTORE, z.name + ": alarm button restored"));
                flushOutbox();
            }
        }, 2 * ALARM_STEP_SECONDS, TimeUnit.SECONDS);
        return "{}";
    }

    private String balance(User u) {
        JsonArray list = new JsonArray();
        if (u.balance != null) {
            for (Balance b : u.balance) {
                JsonObject item = new JsonObject();
                item.addProperty("cn", b.account);
                item.addProperty("sum", b.sum);
                item.addProperty("cur", b.currency);
                item.addProperty("dscr", b.description);
                item.addProperty("perc", b.feePercent);
                item.addProperty("mid", b.merchant);
                list.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("bal", list);
        return reply.toString();
    }

    private static String crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    /** The versions are checksums of the logo and of the help texts, so they change with them. */
    private String dataVersion() {
        StringBuilder help = new StringBuilder();
        for (String lang : new String[] {"en", "ru", "es", "uk", "pt", "fr"}) {
            help.append(lang).append('=').append(data.help.getOrDefault(lang, "")).append('\n');
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("imageVersion", crc(data.logo));
        reply.addProperty("helpVersion", crc(help.toString()));
        return reply.toString();
    }

    private String helpText() {
        JsonObject reply = new JsonObject();
        for (Map.Entry<String, String> e : data.help.entrySet()) {
            reply.addProperty("helpText-" + e.getKey(), e.getValue());
        }
        return reply.toString();
    }

    private String imageText() {
        if (data.logo == null || data.logo.isEmpty()) {
            return error("404", "No logo");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("imageText", data.logo);
        return reply.toString();
    }

    // ---- events ----

    private LogEvent logEvent(Panel p, Group g, int zone, int type, String text) {
        LogEvent e = new LogEvent();
        e.panel = p.id;
        e.group = g.id;
        e.zone = zone;
        e.type = type;
        e.text = text;
        e.time = now();
        data.events.add(e);
        return e;
    }

    /** PanelEvent {"evn":[event],"uid":user id} for each subscribed session whose user sees the panel. */
    private void queuePanelEvent(LogEvent e) {
        for (Session s : sessions) {
            if (s.user != null && s.user.panels.contains(e.panel) && s.topics.contains("PanelEvent")) {
                JsonArray list = new JsonArray();
                list.add(eventJson(e));
                JsonObject payload = new JsonObject();
                payload.add("evn", list);
                payload.addProperty("uid", s.user.id);
                outbox.add(new Object[] {s, "PanelEvent", payload.toString()});
            }
        }
    }

    /** Sends the queued events as WAMP EVENT [8, topic, "json text"]. */
    void flushOutbox() {
        for (Object[] item : outbox) {
            Session s = (Session) item[0];
            JsonArray message = new JsonArray();
            message.add(8);
            message.add((String) item[1]);
            message.add((String) item[2]);
            if (s.socket.isOpen()) {
                s.socket.send(message.toString());
            }
        }
        outbox.clear();
    }

    // ---- snapshots ----

    Snapshot addSnapshot(String panel, int group, int camera, long time) {
        Snapshot shot = new Snapshot();
        shot.panel = panel;
        shot.group = group;
        shot.camera = camera;
        shot.time = time;
        snapshots.add(shot);
        return shot;
    }

    String snapshotUrl(Snapshot shot) {
        return "http://" + host + ":" + httpPort + "/snapshot/" + (snapshots.indexOf(shot) + 1) + ".png";
    }

    /** servers.dat as the app reads it: a BOM, then region"name" host:port per line. */
    String serversList() {
        return "\uFEFF" + data.server.region + "\"" + data.server.name + "\" " + host + ":" + wampPort + "\n";
    }

    // ---- lookups ----

    String pushToken(String login) {
        User u = findUser(login);
        return (u != null) ? u.pushToken : null;
    }

    private User findUser(String login) {
        for (User u : data.users) {
            if (u.login.equals(login)) {
                return u;
            }
        }
        return null;
    }

    /** The panel with this id; with a user, only one that user can see. */
    private Panel findPanel(User u, String id) {
        for (Panel p : data.panels) {
            if (p.id.equals(id) && (u == null || u.panels.contains(p.id))) {
                return p;
            }
        }
        return null;
    }

    private static Group findGroup(Panel p, int id) {
        for (Group g : p.groups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    private static Zone findZone(Group g, int id) {
        for (Zone z : g.zones) {
            if (z.id == id) {
                return z;
            }
        }
        return null;
    }

    private static Output findOutput(Panel p, int id) {
        for (Output o : p.outputs) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    private EventType findType(int type) {
        for (EventType t : data.eventTypes) {
            if (t.type == type) {
                return t;
            }
        }
        return null;
    }
}
