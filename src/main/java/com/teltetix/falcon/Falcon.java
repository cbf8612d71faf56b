/*
 * Finds receivers on the local network over UDP. search() reads the discovery setting and starts a
 * Search, whose sender thread opens one socket, resolves the entries, starts a receiver thread on
 * that same socket, then loops sending the search datagram and calling onSearchRound. The receiver
 * thread turns each reply into a ProjectorInfo with parseAnswer and hands accepted ones to
 * onProjectorFound. stop() clears the Search's running flag and interrupts the sender, which
 * closes the socket and so ends the receiver. At most one Search is registered at a time, guarded
 * by the Falcon's lock.
 */
package com.teltetix.falcon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltetix.filter.FilterInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Receiver discovery over UDP. While searching, the search datagram goes to every entry of the
 * discovery setting every 500 ms; each receiver answers the sender with one JSON datagram
 * describing itself. Answers the filter accepts reach the SearchListener.
 */
public class Falcon {
    private static final String TAG = "Falcon";
    private static final String KEY_PREF_DISCOVERY_ADDRESS = "pref_discovery_address";
    private static final String DEFAULT_DISCOVERY_ADDRESS = "255.255.255.255";
    /**
     * Used for any entry of the setting that gives no port of its own.
     */
    private static final int DISCOVERY_PORT = 48689;
    /**
     * Public because DeviceFinder derives its missed-round count from it: 3000 / 500 gives 6
     * rounds.
     */
    public static final int SEARCH_PERIOD = 500;
    private static final String SEARCH_MESSAGE = "QUATTRO_SEARCH";

    /**
     * Both calls arrive on the search's own threads, not on the main thread.
     */
    public interface SearchListener {
        void onProjectorFound(ProjectorInfo info);

        /**
         * Called once per search period, after the search datagrams went out.
         */
        void onSearchRound();
    }

    /**
     * One receiver's answer. Every key of the answer except "port" is a parameter; the address is
     * where the answer came from.
     */
    public static class ProjectorInfo {
        private final InetAddress address;
        private final int port;
        private final HashMap<String, String> parameters;

        ProjectorInfo(InetAddress address, int port, HashMap<String, String> parameters) {
            this.address = address;
            this.port = port;
            this.parameters = parameters;
        }

        public String getName() {
            return parameters.get("name");
        }

        public String getVendor() {
            return parameters.get("vendor");
        }

        public InetAddress getAddress() {
            return address;
        }

        /**
         * The TCP port of the receiver's channels.
         */
        public int getPort() {
            return port;
        }

        public HashMap<String, String> getParameters() {
            return parameters;
        }
    }

    private final Context context;
    private final FilterInterface<ProjectorInfo> filter;
    /**
     * Null while idle; read and written only inside the synchronized search() and stop().
     */
    private Search search = null;

    public Falcon(Context context, FilterInterface<ProjectorInfo> filter) {
        this.context = context;
        this.filter = filter;
    }

    /**
     * Reads the discovery setting: comma-separated "host[:port]" entries from the default
     * SharedPreferences, the broadcast address when unset. Nothing is resolved here; a bad port
     * throws.
     */
    public static List<InetSocketAddress> getDiscoveryAddresses(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String setting = sharedPref.getString(KEY_PREF_DISCOVERY_ADDRESS, DEFAULT_DISCOVERY_ADDRESS);
        List<InetSocketAddress> addresses = new ArrayList<>();
        for (String entry : setting.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty())
                continue;
            int colon = entry.indexOf(':');
            if (colon < 0) {
                // Left unresolved so no name lookup happens on the calling thread; the sender
                // thread resolves each entry when the search starts.
                addresses.add(InetSocketAddress.createUnresolved(entry, DISCOVERY_PORT));
            } else {
                // A non-numeric port throws NumberFormatException, a RuntimeException;
                // EzCastSdk.init catches it and reports the initialization as failed.
                int port = Integer.parseInt(entry.substring(colon + 1).trim());
                addresses.add(InetSocketAddress.createUnresolved(entry.substring(0, colon).trim(), port));
            }
        }
        return addresses;
    }

    /**
     * Starts searching until stop(); does nothing while a search runs. The setting is read anew
     * for each search.
     */
    public synchronized void search(SearchListener listener) {
        if (search != null)
            return;
        // If reading the setting throws, search stays null, so a later call tries again.
        search = new Search(listener, getDiscoveryAddresses(context));
        search.start();
    }

    public synchronized void stop() {
        if (search != null) {
            // Does not wait for the threads; they end on their own once they see the cleared flag
            // or the closed socket.
            search.stop();
            search = null;
        }
    }

    private ProjectorInfo parseAnswer(DatagramPacket packet) throws JSONException {
        // Only the received length is decoded, because the buffer is reused and may still hold
        // bytes of a longer earlier answer.
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(text);
        HashMap<String, String> parameters = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("port"))
                parameters.put(key, json.getString(key));
        }
        // An answer without a numeric "port" throws JSONException here and is logged and dropped
        // by receiveLoop.
        return new ProjectorInfo(packet.getAddress(), json.getInt("port"), parameters);
    }

    /**
     * One search: a sender thread that owns the socket and a receiver thread reading answers.
     */
    private class Search {
        private final SearchListener listener;
        private final List<InetSocketAddress> entries;
        /**
         * Volatile because stop() writes it on the caller's thread while both loops read it on
         * their own.
         */
        private volatile boolean running = true;
        private Thread senderThread;

        Search(SearchListener listener, List<InetSocketAddress> entries) {
            this.listener = listener;
            this.entries = entries;
        }

        void start() {
            senderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendLoop();
                }
            }, "Falcon-search");
            senderThread.setDaemon(true);
            senderThread.start();
        }

        void stop() {
            running = false;
            // The interrupt wakes the sleep at once, so the search ends without waiting out the
            // rest of the period.
            senderThread.interrupt();
        }

        private void sendLoop() {
            final DatagramSocket socket;
            try {
                // Bound to any free local port; receivers send their answers back to it, which is
                // why the receiver thread reads this same socket.
                socket = new DatagramSocket();
                socket.setBroadcast(true);
            } catch (SocketException e) {
                Log.e(TAG, "Cannot open the discovery socket", e);
                // The Search stays registered in Falcon, so search() keeps doing nothing until
                // stop() is called.
                return;
            }
            List<InetSocketAddress> targets = new ArrayList<>();
            for (InetSocketAddress entry : entries) {
                // This constructor resolves the host name on the sender thread; an unknown host is
                // logged and left out for the whole search.
                InetSocketAddress target = new InetSocketAddress(entry.getHostString(), entry.getPort());
                if (target.isUnresolved())
                    Log.w(TAG, "Unknown discovery host " + entry.getHostString());
                else
                    targets.add(target);
            }
            Thread receiverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveLoop(socket);
                }
            }, "Falcon-answers");
            receiverThread.setDaemon(true);
            receiverThread.start();

            byte[] message = SEARCH_MESSAGE.getBytes(StandardCharsets.US_ASCII);
            while (running) {
                for (InetSocketAddress target : targets) {
                    try {
                        socket.send(new DatagramPacket(message, message.length, target));
                    } catch (IOException e) {
                        Log.w(TAG, "Search to " + target + " failed: " + e);
                    }
                }
                // Called even when no target exists or every send failed, so DeviceFinder keeps
                // counting rounds and removes receivers that stop answering.
                listener.onSearchRound();
                try {
                    Thread.sleep(SEARCH_PERIOD);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Closing the socket ends the receiver thread.
            socket.close();
        }

        private void receiveLoop(DatagramSocket socket) {
            // A datagram longer than this buffer is cut to its size by receive.
            byte[] buffer = new byte[4096];
            while (running) {
                // A new packet each time, because receive shrinks a packet's length to the size of
                // the datagram it got.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    // receive throws once sendLoop closes the socket, which ends this thread.
                    break;
                }
                try {
                    ProjectorInfo info = parseAnswer(packet);
                    // running is checked again so an answer read just before stop() is not
                    // reported; a null filter accepts every answer.
                    if (running && (filter == null || filter.accept(info)))
                        listener.onProjectorFound(info);
                } catch (JSONException e) {
                    Log.w(TAG, "Not a receiver's answer from " + packet.getAddress() + ": " + e);
                }
            }
        }
    }
}
