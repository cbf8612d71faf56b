/*
 * Single-instance hub between a HostControlMessageApi connection and the app's listeners. connect
 * creates the message API, sets this gateway as its listener and sends the device description.
 * Most incoming callbacks are passed on to every listener, with some extra bookkeeping:
 * onAssignRole stores the role and requests the service list, the first onServiceGet also fires
 * onConnect, and guest stream requests are held as one pending envelope until hostReply answers it
 * or a cancel clears it. Connection errors and dongle disconnects drop the message API after
 * notifying the listeners. release and destroy both reset the role, drop the listeners and clear
 * the singleton; only destroy also releases the connection.
 */
package com.teltetix.quattropod.hostcontrol;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.quattropod.state.StateGateway;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class HostControlGateway implements HostControlMessageApi.HostControlMessageListener {
    private static HostControlGateway hostControlGateway = null;
    private HostControlMessageApi hostControlMessageApi = null;
    private StateGateway.Role role = StateGateway.Role.UNDEFINED;
    /**
     * A copy-on-write list, so listeners can add or remove themselves while a callback loop is
     * iterating over it.
     */
    private CopyOnWriteArrayList<HostControlGateWayListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds at most one guest request that is waiting for the host's answer.
     */
    private BaseStampedEnvelope envelope = null;
    /**
     * Only ever set to false, so onConnect fires for just one service response in this gateway's
     * lifetime.
     */
    private boolean firstConnect = true;
    public HostControlGateway() {
        // Allows one live instance: constructing a second one throws until release or destroy
        // clears the static reference, and getInstance returns null before creation and after
        // those calls.
        if (hostControlGateway != null) {
            throw new IllegalStateException("HostControlGateway had been created! One instance allow");
        }
        hostControlGateway = this;
    }
    public static HostControlGateway getInstance() {
        return hostControlGateway;
    }

    public void connect(DeviceInfo quattroDevice, Context context) {
        hostControlMessageApi = new HostControlMessageApi();
        hostControlMessageApi.initMessageApi(quattroDevice);
        // The listener is set before the description is sent, so that responses are delivered to
        // this gateway.
        hostControlMessageApi.setHostControlMessageListener(this);
        hostControlMessageApi.sendSetDeviceDescription();
    }

    public void addListener(HostControlGateWayListener hostControlGateWayListener) {
        listeners.add(hostControlGateWayListener);
    }

    public void removeListener(HostControlGateWayListener hostControlGateWayListener) {
        if (listeners.contains(hostControlGateWayListener))
            listeners.remove(hostControlGateWayListener);
    }

    public void clearListener() {
        listeners.clear();
    }

    public StateGateway.Role getRole() {
        return role;
    }

    public void sendSetDeviceDescription() {
        hostControlMessageApi.sendSetDeviceDescription();
    }

    public void sendGetService() {
        // Sends "guest" only for the GUEST role; HOST and UNDEFINED both send "host".
        String role = "host";
        if (this.role == StateGateway.Role.GUEST)
            role = "guest";
        hostControlMessageApi.sendGetService(role);
    }

    public DeviceInfo getDeviceInfo() {
        return hostControlMessageApi != null ? hostControlMessageApi.getDeviceInfo() : null;
    }

    public void sendRequestStream() {
        hostControlMessageApi.sendRequestStream();
    }

    public void sendRequestStreamFullScreen() {
        hostControlMessageApi.sendRequestStreamFullScreen();
    }

    public void hostReply(BaseStampedEnvelope.REPLY reply) {
        // Does nothing unless a request is pending; listeners hear the reply first, then it is
        // sent and the slot is freed so that the next guest request can be held.
        if (envelope != null) {
            for (HostControlGateWayListener listener : listeners) {
                listener.onHostReply(reply);
            }
            envelope.send(reply);
            envelope = null;
        }
    }

    public void sendCancelRequestStream() {
        hostControlMessageApi.sendCancelRequestStream();
    }

    public void sendDisconnectAll() {
        hostControlMessageApi.sendDisconnectAll();
    }

    /**
     * Unlike destroy, this leaves the message API connection open.
     */
    public void release() {
        role = StateGateway.Role.UNDEFINED;
        clearListener();
        hostControlGateway = null;
    }

    public void destroy() {
        role = StateGateway.Role.UNDEFINED;
        clearListener();
        releaseMessageApi();
        hostControlGateway = null;
    }
    private void releaseMessageApi() {
        if (hostControlMessageApi != null) {
            hostControlMessageApi.release();
            hostControlMessageApi = null;
        }
    }
    @Override
    public void onWaitRequestStream(int splitnum, int pos) {
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onWaitRequestStream(splitnum, pos);
        }
    }

    @Override
    public void onWaitRequestStreamAnswered(String result) {
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onWaitRequestStreamAnswered(result);
        }
    }

    @Override
    public void onWaitRequestStreamResponse(String result) {
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onWaitRequestStreamResponse(result);
        }
    }

    @Override
    public void onGuestRequest(String hostname, String ip, HostControlMessageApi.StampedEnvelope stampedEnvelope) {
        // A request that arrives while nothing is pending is held for hostReply. One with a
        // different reply id, arriving while another is pending, is denied at once, and a repeat
        // with the same id is neither stored nor denied. Listeners are notified in every case,
        // including for denied requests.
        if (envelope == null)
            envelope = stampedEnvelope;
        else if (envelope.getReplyId() != stampedEnvelope.getReplyId()) {
            stampedEnvelope.send(BaseStampedEnvelope.REPLY.DENY);
        }
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onGuestRequest(hostname, ip, stampedEnvelope);
        }
    }

    @Override
    public void onGuestRequestFullScreen(String hostname, String ip, BaseStampedEnvelope baseStampedEnvelope) {
        // Full-screen requests share the same single pending slot and rules as normal requests.
        if (envelope == null)
            envelope = baseStampedEnvelope;
        else if (envelope.getReplyId() != baseStampedEnvelope.getReplyId()) {
            baseStampedEnvelope.send(BaseStampedEnvelope.REPLY.DENY);
        }
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onGuestRequestFullScreen(hostname, ip, baseStampedEnvelope);
        }
    }

    @Override
    public void onRequestStreamFullScreen(String result) {
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onRequestStreamFullScreen(result);
        }
    }

    @Override
    public void onRequestStreamFullScreenAnswered(String result) {
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onRequestStreamFullScreenAnswered(result);
        }
    }

    @Override
    public void onAssignRole(StateGateway.Role role) {
        // The role is stored before sendGetService, so the service request carries the new role.
        this.role = role;
        sendGetService();
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onAssignRole(role);
        }
    }

    @Override
    public void disconnectFromDongle(int reason, String errorMsg) {
        // Listeners are notified while getDeviceInfo still works; after the release it returns
        // null, and the send methods need a new connect.
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.disconnectFromDongle(reason, errorMsg);
        }
        releaseMessageApi();
    }

    @Override
    public void onFwVersionGet(int version) {
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onFwVersionGet(version);
        }
    }

    @Override
    public void onServiceGet(JSONObject result) {
        // Passes the current device info to onConnect on the first service response only; later
        // responses reach only onServiceGet.
        if (firstConnect) {
            firstConnect = false;
            for (HostControlGateWayListener listener : listeners) {
                listener.onConnect(getDeviceInfo());
            }
        }
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onServiceGet(result);
        }
    }

    @Override
    public void onCancelRequestStreamReceived() {
        // A cancel in either direction frees the pending slot without sending any reply.
        envelope = null;
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onCancelRequestStreamReceived();
        }
    }

    @Override
    public void onCancelRequestStreamSend() {
        envelope = null;
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onCancelRequestStreamSend();
        }
    }

    @Override
    public void onConnectionError(Exception ex) {
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onConnectionError(ex);
        }
        releaseMessageApi();
    }

    /**
     * Extends the message listener, which is why the message callbacks are passed on to the same
     * listener list; it adds the host-reply and first-connect events.
     */
    public interface HostControlGateWayListener extends HostControlMessageApi.HostControlMessageListener{
        void onHostReply(BaseStampedEnvelope.REPLY reply);
        void onConnect(DeviceInfo currentQuattroDeviceInfo);
    }
}
