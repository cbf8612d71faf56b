package com.teltetix.androidkit.ezcast;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One channel to a receiver, over its own TCP connection; the first line sent names the channel.
 * Connecting and sending run in call order on one background thread, reading on another. The
 * subclasses' hooks run on the main thread, and none runs once disconnect() has been called.
 */
public abstract class Api {
    private static final String TAG = "Api";
    private static final int CONNECT_TIMEOUT = 5000;

    public interface ConnectionManager {
        void onConnectionFailed(Api api, Exception e);
    }

    private final DeviceInfo device;
    private final String channel;
    private final ConnectionManager connectionManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, ended when idle, so no shutdown is needed.
     */
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Set once the channel has ended, by whichever comes first: the app's disconnect, a failure or
     * the receiver closing it. Only the first is reported.
     */
    private final AtomicBoolean ended = new AtomicBoolean(false);
    private volatile boolean disconnected = false;
    private volatile Socket socket = null;

    Api(DeviceInfo device, String channel, ConnectionManager connectionManager) {
        this.device = device;
        this.channel = channel;
        this.connectionManager = connectionManager;
        sender.allowCoreThreadTimeOut(true);
    }

    public void connect() {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                open();
            }
        });
    }

    /**
     * Closes the channel; nothing is reported for it afterwards.
     */
    public void disconnect() {
        disconnected = true;
        ended.set(true);
        closeSocket();
    }

    private void open() {
        if (disconnected)
            return;
        final Socket s = new Socket();
        socket = s;
        if (disconnected) {
            closeSocket();
            return;
        }
        try {
            s.connect(new InetSocketAddress(device.getIpAddress(), device.getPort()), CONNECT_TIMEOUT);
            OutputStream out = s.getOutputStream();
            out.write((channel + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            fail(e);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                onConnected();
            }
        });
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }, "Api-" + channel);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                final String received = line;
                post(new Runnable() {
                    @Override
                    public void run() {
                        onReceiveLine(received);
                    }
                });
            }
        } catch (IOException e) {
            fail(e);
            return;
        }
        if (ended.compareAndSet(false, true)) {
            closeSocket();
            post(new Runnable() {
                @Override
                public void run() {
                    onClosedByReceiver();
                }
            });
        }
    }

    /**
     * Queues one line for the receiver; ignored once the channel has ended.
     */
    void sendLine(String line) {
        send((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    void send(final byte[] data) {
        if (ended.get())
            return;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                if (s == null || ended.get())
                    return;
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    fail(e);
                }
            }
        });
    }

    private void fail(final Exception e) {
        if (!ended.compareAndSet(false, true))
            return;
        closeSocket();
        Log.w(TAG, channel + " channel failed: " + e);
        post(new Runnable() {
            @Override
            public void run() {
                onFailed(e);
            }
        });
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the " + channel + " channel: " + e);
            }
        }
    }

    /**
     * Runs on the main thread unless the app has disconnected by then.
     */
    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disconnected)
                    runnable.run();
            }
        });
    }

    /**
     * The channel is open and named.
     */
    void onConnected() {
    }

    void onReceiveLine(String line) {
    }

    void onClosedByReceiver() {
    }

    /**
     * The channel could not be made or broke.
     */
    void onFailed(Exception e) {
        if (connectionManager != null)
            connectionManager.onConnectionFailed(this, e);
    }
}
