package com.teltetix.quattropod.state;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.quattropod.hostcontrol.BaseStampedEnvelope;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.hostcontrol.HostControlMessageApi;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Single process-wide holder of the connection state, the role and the mirror state. It is fed by
 * HostControlGateway events and by ScreenCastService, and tells its StateListeners of changes.
 */
public class StateGateway implements HostControlGateway.HostControlGateWayListener {
    private static StateGateway stateGateway = null;

    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    public enum MirrorState {
        IDLE, WAIT_FOR_REPLY, MIRROR, MIRROR_AND_WAIT_FOR_REPLY
    }

    public enum Role {
        HOST, GUEST, UNDEFINED
    }

    public interface StateListener {
        void onRoleChanged(Role role);

        void onConnected(DeviceInfo deviceInfo);

        void onDisconnected();

        void onMirrorStart();

        void onMirrorStop();
    }

    /**
     * Told when casting ended without the app asking: a display error, or the service stopping by
     * itself (the screen capture ended).
     */
    public interface ErrorCallback {
        void anounceDisplayError();

        void anounceStopFromService();
    }

    private CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    private ErrorCallback errorCallback = null;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private MirrorState mirrorState = MirrorState.IDLE;
    private Role role = Role.UNDEFINED;

    /**
     * Like HostControlGateway: constructing makes this the current instance, and a second one
     * throws until destroy clears it.
     */
    public StateGateway() {
        if (stateGateway != null) {
            throw new IllegalStateException("StateGateway had been created! One instance allow");
        }
        stateGateway = this;
    }

    public static StateGateway getInstance() {
        return stateGateway;
    }

    public void destroy() {
        listeners.clear();
        errorCallback = null;
        stateGateway = null;
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public MirrorState getMirrorState() {
        return mirrorState;
    }

    public Role getRole() {
        return role;
    }

    /**
     * Casting runs. A request still waiting for its answer is kept waiting.
     */
    public void setMirrorStart() {
        if (mirrorState != MirrorState.MIRROR_AND_WAIT_FOR_REPLY) {
            mirrorState = MirrorState.MIRROR;
        }
        for (StateListener listener : listeners) {
            listener.onMirrorStart();
        }
    }

    /**
     * Casting was stopped by the app (ScreenCastService's stop action).
     */
    public void setMirrorStop() {
        mirrorStopped();
    }

    /**
     * ScreenCastService stopped casting because the display failed or was closed by the receiver.
     */
    public void setDisplayError() {
        mirrorStopped();
        if (errorCallback != null) {
            errorCallback.anounceDisplayError();
        }
    }

    /**
     * ScreenCastService stopped casting by itself because the screen capture ended.
     */
    public void setStopFromService() {
        mirrorStopped();
        if (errorCallback != null) {
            errorCallback.anounceStopFromService();
        }
    }

    private void mirrorStopped() {
        mirrorState = MirrorState.IDLE;
        // Listeners hear a stop even when nothing was casting, because a denied authorization or a
        // cancelled capture prompt frees the mirror button this way. A gateway that is not
        // connected (one rebuilt after a drop) stays silent, so the grey buttons stay grey.
        if (connectionState == ConnectionState.CONNECTED) {
            for (StateListener listener : listeners) {
                listener.onMirrorStop();
            }
        }
    }

    // This device's own stream request: "wait" starts waiting, any other answer or a cancel ends it.
    private void requestReply(String reply) {
        if ("wait".equals(reply)) {
            requestWaiting();
        } else {
            requestEnded();
        }
    }

    private void requestWaiting() {
        if (mirrorState == MirrorState.IDLE) {
            mirrorState = MirrorState.WAIT_FOR_REPLY;
        } else if (mirrorState == MirrorState.MIRROR) {
            mirrorState = MirrorState.MIRROR_AND_WAIT_FOR_REPLY;
        }
    }

    private void requestEnded() {
        if (mirrorState == MirrorState.WAIT_FOR_REPLY) {
            mirrorState = MirrorState.IDLE;
        } else if (mirrorState == MirrorState.MIRROR_AND_WAIT_FOR_REPLY) {
            mirrorState = MirrorState.MIRROR;
        }
    }

    private void disconnected() {
        connectionState = ConnectionState.DISCONNECTED;
        role = Role.UNDEFINED;
        mirrorState = MirrorState.IDLE;
        for (StateListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    /*
    HostControlGateWayListener Interface
     */

    @Override
    public void onConnect(DeviceInfo currentQuattroDeviceInfo) {
        connectionState = ConnectionState.CONNECTED;
        for (StateListener listener : listeners) {
            listener.onConnected(currentQuattroDeviceInfo);
        }
    }

    @Override
    public void onHostReply(BaseStampedEnvelope.REPLY reply) {
    }

    @Override
    public void disconnectFromDongle(int reason, String message) {
        disconnected();
    }

    @Override
    public void onConnectionError(Exception e) {
        disconnected();
    }

    @Override
    public void onServiceGet(JSONObject result) {
    }

    @Override
    public void onAssignRole(Role role) {
        this.role = role;
        for (StateListener listener : listeners) {
            listener.onRoleChanged(role);
        }
    }

    @Override
    public void onFwVersionGet(int version) {
    }

    @Override
    public void onWaitRequestStreamResponse(String result) {
        requestReply(result);
    }

    @Override
    public void onWaitRequestStream(int splitNumber, int position) {
        requestWaiting();
    }

    @Override
    public void onWaitRequestStreamAnswered(String result) {
        requestReply(result);
    }

    @Override
    public void onRequestStreamFullScreen(String result) {
        requestReply(result);
    }

    @Override
    public void onGuestRequest(String hostname, String ip, HostControlMessageApi.StampedEnvelope stampedEnvelope) {
    }

    @Override
    public void onGuestRequestFullScreen(String hostname, String ip, BaseStampedEnvelope stampedEnvelope) {
    }

    @Override
    public void onRequestStreamFullScreenAnswered(String result) {
        requestReply(result);
    }

    @Override
    public void onCancelRequestStreamSend() {
        requestEnded();
    }

    @Override
    public void onCancelRequestStreamReceived() {
        // A guest's cancel to the host; this device's own request is not touched.
    }
}
