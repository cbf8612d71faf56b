package com.teltetix.androidkit.ezcast;

/**
 * The JSON-RPC channel. Each line either way is "JSONRPC:<version>:<payload>"; version 3 marks an
 * encrypted payload, version 2 a plain one.
 */
public class MessageApi extends Api {
    private static final int COMMAND_JSONRPC_ENCRYPT = 7;

    public interface MessageListener {
        void onReceiveMessage(MessageApi api, String message);
    }

    public interface ConnectionManager extends Api.ConnectionManager {
        /**
         * The receiver closed the channel.
         */
        void onDisconnect(MessageApi api);
    }

    private final MessageListener messageListener;
    private final ConnectionManager connectionManager;

    MessageApi(DeviceInfo device, MessageApiBuilder builder) {
        super(device, "MESSAGE", builder.getConnectionManager());
        messageListener = builder.getMessageListener();
        connectionManager = builder.getConnectionManager();
    }

    /**
     * Command 7 sends the text as an encrypted payload (version 3), any other as a plain one.
     */
    public void sendJSONRPC(int command, String text) {
        int version = command == COMMAND_JSONRPC_ENCRYPT ? 3 : 2;
        sendLine("JSONRPC:" + version + ":" + text);
    }

    public void sendJSONRPC(String text) {
        sendLine("JSONRPC:2:" + text);
    }

    @Override
    void onReceiveLine(String line) {
        if (messageListener != null)
            messageListener.onReceiveMessage(this, line);
    }

    @Override
    void onClosedByReceiver() {
        if (connectionManager != null)
            connectionManager.onDisconnect(this);
    }
}
