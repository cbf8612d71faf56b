/*
 * Collects a message listener and a connection manager, then passes this builder to the device's
 * createMessageApi, which can read both back through the getters; each stays null unless set
 * before build.
 */
package com.teltetix.androidkit.ezcast;

public class MessageApiBuilder extends ApiBuilder<MessageApi> {
    private MessageApi.MessageListener messageListener;
    private MessageApi.ConnectionManager connectionManager;

    public MessageApiBuilder(EzCastSdk ezCastSdk, DeviceInfo device) {
        super(ezCastSdk, device);
    }

    public MessageApi.MessageListener getMessageListener() {
        return messageListener;
    }

    public MessageApiBuilder setMessageListener(MessageApi.MessageListener messageListener) {
        this.messageListener = messageListener;
        return this;
    }

    @Override
    public MessageApi build() {
        return device.createMessageApi(this);
    }

    @Override
    public MessageApi.ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public MessageApiBuilder setConnectionManager(MessageApi.ConnectionManager connectionManager) {
        this.connectionManager =connectionManager;
        return this;
    }
}
