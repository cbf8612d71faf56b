/*
 * Holds one receiver as DeviceFinder builds it from a discovery answer, and makes each of the
 * receiver's channel APIs from the matching builder. It can be passed between components as a
 * Parcelable: writeToParcel writes name, address, port and parameters in that order, and CREATOR
 * reads them back in the same order to build an equal DeviceInfo.
 */
package com.teltetix.androidkit.ezcast;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * A receiver found by discovery: its name (also its SSID), the parameters it announced, its
 * address and the TCP port of its channels.
 */
public class DeviceInfo implements Parcelable {
    private final String name;
    private final InetAddress ipAddress;
    private final int port;
    private final HashMap<String, String> parameters;

    DeviceInfo(String name, InetAddress ipAddress, int port, HashMap<String, String> parameters) {
        this.name = name;
        this.ipAddress = ipAddress;
        this.port = port;
        // The map is stored as passed, not copied, so it is the same object the caller holds;
        // getParameter reads straight from it.
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the receiver did not announce the key.
     */
    public String getParameter(String key) {
        return parameters.get(key);
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    /**
     * Package-private: Api reads it, with the address, to open each channel's TCP connection.
     */
    int getPort() {
        return port;
    }

    /**
     * Each create method makes a new, unconnected API; nothing is sent until the caller calls
     * connect() on it.
     */
    MessageApi createMessageApi(MessageApiBuilder builder) {
        return new MessageApi(this, builder);
    }

    AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return new AuthorizationApi(this, builder);
    }

    DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return new DisplayApi(this, builder);
    }

    AudioApi createAudioApi(AudioApiBuilder builder) {
        return new AudioApi(this, builder);
    }

    MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new MediaPlayerApi(this, builder);
    }

    @Override
    public int describeContents() {
        // Zero because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The address and the map go in as Serializable objects; this write order is what
        // createFromParcel relies on.
        dest.writeSerializable(ipAddress);
        dest.writeInt(port);
        dest.writeSerializable(parameters);
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        @SuppressWarnings("unchecked")
        public DeviceInfo createFromParcel(Parcel in) {
            String name = in.readString();
            InetAddress ipAddress = (InetAddress) in.readSerializable();
            int port = in.readInt();
            // The cast is unchecked because readSerializable only returns a Serializable; it holds
            // because writeToParcel wrote a HashMap of strings at this position.
            HashMap<String, String> parameters = (HashMap<String, String>) in.readSerializable();
            return new DeviceInfo(name, ipAddress, port, parameters);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
