/*
 * A plain stand-in for a device: the wireless presentation receiver, which cannot be had here.
 * It speaks the receiver's side of the wire protocol on this machine's loopback (discovery over
 * UDP; the MESSAGE, AUTHORIZATION, DISPLAY, AUDIO and MEDIAPLAYER channels over TCP) and answers
 * from what the app sends. Tests call it; by hand it runs from main() with a console for the other
 * phones' part (a guest's request, a cancel, the host's answer, a role change, a disconnect).
 */
package com.teltetix.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverStandIn {
    private static final String SEARCH = "QUATTRO_SEARCH";
    // The app's predefined key (HostControlMessageApi), which encrypts the session key.
    private static final String PREDEFINED_KEY = "YOUR_16_BYTE_KEY";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int HOST_CONTROL_VERSION = 2;
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final String name;
    private final String srcvers;
    private String family = "quattro";
    private int discoveryPort = 0;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private volatile String nextRole = "host";
    private volatile boolean denyDisplay = false;
    private final List<Phone> phones = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<Socket> displays = new CopyOnWriteArrayList<>();
    private final List<String> received = new ArrayList<>();
    // Ids of its own requests to a phone, kept apart from the app's ids, and what each asked.
    private int ownId = 1000;
    private final Map<Integer, String> pending = new ConcurrentHashMap<>();
    private String guestIp = "";
    private volatile int frames = 0;
    private volatile File lastFrame = null;
    private final SecureRandom random = new SecureRandom();

    /** One phone on the message channel. */
    private class Phone {
        final Socket socket;
        final Writer out;
        volatile String key = null;
        volatile String role = null;
        // The answer method a waiting guest gets, or null.
        volatile String waiting = null;

        Phone(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
    }

    public ReceiverStandIn(String name, String srcvers) {
        this.name = name;
        this.srcvers = srcvers;
    }

    public ReceiverStandIn family(String f) {
        family = f;
        return this;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, discoveryPort));
        tcp = new ServerSocket(0, 50, loopback);
        thread("discovery", this::answerSearches);
        thread("accept", this::acceptChannels);
        log("answers discovery at " + discoveryEntry() + ", channels on TCP port " + tcp.getLocalPort());
    }

    public void stop() {
        if (udp != null)
            udp.close();
        try {
            if (tcp != null)
                tcp.close();
        } catch (IOException e) {
            log("close: " + e);
        }
        for (Socket s : sockets)
            close(s);
        phones.clear();
        log("stopped");
    }

    public String discoveryEntry() {
        return "127.0.0.1:" + udp.getLocalPort();
    }

    public void setNextRole(String role) {
        nextRole = role;
    }

    public void assignRole(String role) {
        Phone p = current();
        if (p == null) {
            log("no phone connected");
            return;
        }
        p.role = role;
        request(p, "common.assign_role", obj("role", role));
    }

    public void guestRequest(boolean fullscreen, String hostname, String ip) {
        Phone host = host();
        if (host == null) {
            log("no host connected");
            return;
        }
        guestIp = ip;
        request(host, fullscreen ? "common.ask_request_stream_fullscreen" : "common.ask_request_stream",
                obj("hostname", hostname, "ip_address", ip));
    }

    public void cancelGuestRequest() {
        Phone host = host();
        if (host == null) {
            log("no host connected");
            return;
        }
        request(host, "common.cancel_request_stream", obj("ip_address", guestIp));
    }

    public void answerGuest(String reply) {
        for (Phone p : phones) {
            String method = p.waiting;
            if (method != null) {
                p.waiting = null;
                request(p, method, obj("result", reply));
                return;
            }
        }
        log("no guest waits for an answer");
    }

    public void sendDisconnect() {
        Phone p = current();
        if (p == null) {
            log("no phone connected");
            return;
        }
        disconnect(p);
    }

    public void denyDisplay(boolean deny) {
        denyDisplay = deny;
        log("display requests will be " + (deny ? "denied" : "granted"));
    }

    /** Ends the display streams from the receiver's side. */
    public void closeDisplay() {
        for (Socket s : displays)
            close(s);
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public boolean waitFor(String methodOrText, long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (String r : received) {
                    if (r.contains(methodOrText))
                        return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
    }

    public int framesReceived() {
        return frames;
    }

    public File lastFrame() {
        return lastFrame;
    }

    // Discovery: each search datagram is answered with this receiver's description.
    private void answerSearches() {
        Set<SocketAddress> seen = new HashSet<>();
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!SEARCH.equals(text.trim()))
                    continue;
                if (seen.add(packet.getSocketAddress()))
                    log("searched by " + packet.getSocketAddress());
                byte[] answer = obj("name", name, "vendor", "ezcast", "family", family, "srcvers", srcvers,
                        "port", tcp.getLocalPort(), "mode", "station").toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!udp.isClosed())
                    log("discovery: " + e);
            }
        }
    }

    private void acceptChannels() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                sockets.add(s);
                thread("channel", () -> serveChannel(s));
            } catch (IOException e) {
                if (!tcp.isClosed())
                    log("accept: " + e);
            }
        }
    }

    private void serveChannel(Socket s) {
        String channel = "?";
        try {
            InputStream in = s.getInputStream();
            channel = readFirstLine(in);
            log(channel + " channel opened");
            switch (channel) {
                case "MESSAGE":
                    serveMessages(s, in);
                    break;
                case "AUTHORIZATION":
                    serveAuthorization(s, in);
                    break;
                case "DISPLAY":
                    displays.add(s);
                    serveDisplay(in);
                    break;
                default:
                    // AUDIO, MEDIAPLAYER: held open, nothing is exchanged.
                    while (in.read() != -1) {
                    }
                    break;
            }
            log(channel + " channel closed by the phone");
        } catch (IOException | RuntimeException e) {
            if (!tcp.isClosed())
                log(channel + " channel: " + e);
        } finally {
            sockets.remove(s);
            displays.remove(s);
            close(s);
        }
    }

    // Reads byte by byte, so nothing after the first line is taken from the stream.
    private static String readFirstLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            line.write(b);
        if (b == -1)
            throw new EOFException("closed before naming a channel");
        return line.toString(StandardCharsets.UTF_8.name()).trim();
    }

    private void serveMessages(Socket s, InputStream in) throws IOException {
        Phone p = new Phone(s);
        phones.add(p);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    handleLine(p, line);
                } catch (JSONException | RuntimeException e) {
                    log("bad message " + line + ": " + e);
                }
            }
        } finally {
            phones.remove(p);
        }
    }

    // A line is "JSONRPC:<version>:<payload>"; version 3 is encrypted with the session key.
    private void handleLine(Phone p, String line) throws JSONException {
        if (!line.startsWith("JSONRPC:")) {
            log("ignored: " + line);
            return;
        }
        int colon = line.indexOf(':', 8);
        String version = line.substring(8, colon);
        String payload = line.substring(colon + 1);
        String text = "3".equals(version) ? decrypt(payload, p.key) : payload;
        JSONObject json = new JSONObject(text);
        String method = json.optString("method", null);
        // Once the session key is on, only the key exchange may come plain.
        if (!"3".equals(version) && p.key != null && !"common.set_device_description".equals(method)) {
            log("ignored a plain message on the encrypted session: " + text);
            return;
        }
        synchronized (received) {
            received.add(text);
            received.notifyAll();
        }
        if ("heartbeat".equals(method))
            return;
        log("received (v" + version + "): " + text);
        Object id = json.opt("id");
        if (method == null) {
            // An answer to one of its own requests.
            String asked = id != null ? pending.remove(json.optInt("id", -1)) : null;
            if (asked != null)
                log(asked + " answered: " + json.opt("result"));
            return;
        }
        JSONObject params = json.optJSONObject("params");
        switch (method) {
            case "common.set_device_description": {
                String key = newKey();
                reply(p, id, obj("capability", obj("host_control", obj("version", HOST_CONTROL_VERSION)),
                        "key", encrypt(key, PREDEFINED_KEY)));
                // From here on both ways are encrypted.
                p.key = key;
                p.role = nextRole;
                request(p, "common.assign_role", obj("role", p.role));
                break;
            }
            case "common.get_service":
                reply(p, id, obj("role", p.role));
                break;
            case "common.request_stream":
            case "common.request_stream_fullscreen":
                if ("host".equals(p.role)) {
                    reply(p, id, obj("result", "allow"));
                } else {
                    p.waiting = "common.answer_" + method.substring("common.".length());
                    reply(p, id, obj("result", "wait"));
                    log("a guest waits: answer it with allow or deny");
                }
                break;
            case "common.cancel_request_stream":
                p.waiting = null;
                reply(p, id, 0);
                break;
            case "common.answer_request_stream":
            case "common.answer_request_stream_fullscreen":
                reply(p, id, 0);
                log("the host answered " + (params != null ? params.optString("result") : "")
                        + " to " + (params != null ? params.optString("ip_address") : ""));
                break;
            case "common.disconnect_all":
                reply(p, id, 0);
                for (Phone other : phones) {
                    if (other != p)
                        disconnect(other);
                }
                break;
            default:
                if (id != null) {
                    JSONObject answer = obj("jsonrpc", "2.0", "id", id,
                            "error", obj("code", -32601, "message", "Method not found"));
                    send(p, answer);
                }
                break;
        }
    }

    private void serveAuthorization(Socket s, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = reader.readLine()) != null) {
            log("display request: " + line);
            JSONObject answer;
            try {
                JSONObject ask = new JSONObject(line);
                if (denyDisplay) {
                    answer = obj("result", "denied", "reason", "DENIED_BY_RECEIVER");
                } else {
                    Phone p = phoneAt(s.getInetAddress());
                    boolean guest = p != null && "guest".equals(p.role);
                    // A host gets what it asks; a guest gets the place the receiver gives it.
                    answer = obj("result", "granted", "split", guest ? 2 : ask.getInt("split"),
                            "position", guest ? 1 : ask.getInt("position"));
                }
            } catch (JSONException e) {
                log("bad display request: " + e);
                continue;
            }
            log("display answer: " + answer);
            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    // Frames come as a 4-byte big-endian length and the JPEG bytes; the last one is kept in a file.
    private void serveDisplay(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        File file = new File(System.getProperty("java.io.tmpdir"),
                "receiver-standin-" + name.replaceAll("[^A-Za-z0-9_-]", "_") + "-frame.jpg");
        while (true) {
            int length;
            try {
                length = data.readInt();
            } catch (EOFException e) {
                return;
            }
            byte[] frame = new byte[length];
            data.readFully(frame);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(frame);
            }
            lastFrame = file;
            frames++;
            log("frame " + frames + ": " + length + " bytes, saved as " + file.getPath());
        }
    }

    private Phone current() {
        return phones.isEmpty() ? null : phones.get(phones.size() - 1);
    }

    private Phone host() {
        for (int i = phones.size() - 1; i >= 0; i--) {
            if ("host".equals(phones.get(i).role))
                return phones.get(i);
        }
        return null;
    }

    private Phone phoneAt(InetAddress address) {
        for (int i = phones.size() - 1; i >= 0; i--) {
            if (phones.get(i).socket.getInetAddress().equals(address))
                return phones.get(i);
        }
        return null;
    }

    private void disconnect(Phone p) {
        request(p, "common.disconnect", obj("reason", 0, "message", "Disconnected by " + name));
    }

    private void request(Phone p, String method, JSONObject params) {
        int id;
        synchronized (pending) {
            id = ownId++;
        }
        pending.put(id, method);
        send(p, obj("jsonrpc", "2.0", "method", method, "params", params, "id", id));
    }

    private void reply(Phone p, Object id, Object result) {
        send(p, obj("jsonrpc", "2.0", "id", id, "result", result));
    }

    private void send(Phone p, JSONObject json) {
        String text = json.toString();
        String key = p.key;
        String line = key != null ? "JSONRPC:3:" + encrypt(text, key) : "JSONRPC:2:" + text;
        log("sends: " + text);
        synchronized (p) {
            try {
                p.out.write(line + "\n");
                p.out.flush();
            } catch (IOException e) {
                log("send: " + e);
            }
        }
    }

    private String newKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++)
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        return key.toString();
    }

    // AES with the key's bytes as key and IV, Base64 text.
    private static String encrypt(String text, String key) {
        try {
            return Base64.getEncoder().encodeToString(
                    cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decrypt(String text, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim())),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("cannot decrypt " + text, e);
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(bytes));
        return cipher;
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private void thread(String what, Runnable r) {
        Thread t = new Thread(r, "standin-" + name + "-" + what);
        t.setDaemon(true);
        t.start();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void log(String text) {
        System.out.println("[receiver " + name + "] " + text);
    }

    public static void main(String[] args) throws IOException {
        String name = "Quattro-StandIn";
        String srcvers = "1.0.0";
        String family = "quattro";
        int port = 0;
        boolean guest = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name": name = args[++i]; break;
                case "--srcvers": srcvers = args[++i]; break;
                case "--family": family = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--guest": guest = true; break;
                default:
                    System.err.println("usage: ReceiverStandIn [--name N] [--srcvers V] [--family F] [--port P] [--guest]");
                    System.exit(2);
            }
        }
        ReceiverStandIn r = new ReceiverStandIn(name, srcvers).family(family);
        r.discoveryPort = port;
        if (guest)
            r.setNextRole("guest");
        r.start();
        r.log("set pref_discovery_address to " + r.discoveryEntry());
        r.log("commands: request [full] [hostname] [ip], cancel, allow, deny, role host|guest, disconnect, "
                + "denydisplay on|off, closedisplay, quit");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "request": {
                    int i = 1;
                    boolean full = w.length > i && w[i].equals("full");
                    if (full)
                        i++;
                    String hostname = w.length > i ? w[i] : "guest-phone";
                    String ip = w.length > i + 1 ? w[i + 1] : "127.0.0.1";
                    r.guestRequest(full, hostname, ip);
                    break;
                }
                case "cancel": r.cancelGuestRequest(); break;
                case "allow": r.answerGuest("allow"); break;
                case "deny": r.answerGuest("deny"); break;
                case "role":
                    if (w.length > 1) {
                        r.setNextRole(w[1]);
                        r.assignRole(w[1]);
                    }
                    break;
                case "disconnect": r.sendDisconnect(); break;
                case "denydisplay": r.denyDisplay(w.length > 1 && w[1].equals("on")); break;
                case "closedisplay": r.closeDisplay(); break;
                case "quit":
                    r.stop();
                    return;
                case "":
                    break;
                default:
                    r.log("unknown command: " + line);
                    break;
            }
        }
        r.stop();
    }
}
