/*
 * Turns state and host-control events into updates for two buttons, the mirror button and the
 * reply button. As a StateListener it forwards connection, role and mirror changes to both. As a
 * HostControlGateWayListener it starts or stops blinking on one of them as stream requests arrive
 * and are answered, and it resets both on disconnect or connection error. Every callback
 * dereferences the buttons, so registerButton must run before this object is added as a listener.
 */
package com.teltetix.quattropod.buttonlogic;

import android.app.Activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.quattropod.hostcontrol.BaseStampedEnvelope;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.hostcontrol.HostControlMessageApi;
import com.teltetix.quattropod.state.StateGateway;

import org.json.JSONObject;

public class ButtonStateManager implements StateGateway.StateListener,HostControlGateway.HostControlGateWayListener {


    private ButtonUIControl mirrorButton;
    private ButtonUIControl replyButton;
    /**
     * Kept so ButtonUIControl can post image changes to this activity's UI thread.
     */
    private final Activity activity;

    public ButtonStateManager(Activity activity) {
        this.activity = activity;

    }

    public Activity getActivity() {
        return activity;
    }

    public void registerButton(ButtonUIControl mirrorButton, ButtonUIControl replyButton){
        this.mirrorButton = mirrorButton;
        this.replyButton = replyButton;
    }



    /**
     * Both buttons receive every change, and each subclass decides which states it reacts to.
     */
    private void informConnectionStateChanged(StateGateway.ConnectionState state) {
        mirrorButton.connectionStateUpdate(state);
        replyButton.connectionStateUpdate(state);
    }

    private void informRoleChanged(StateGateway.Role role){
        mirrorButton.roleUpdate(role);
        replyButton.roleUpdate(role);
    }

    private void informMirrorStateChanged(StateGateway.MirrorState state) {
        mirrorButton.mirrorStateUpdate(state);
        replyButton.mirrorStateUpdate(state);
    }


    /*
    StateListener Interface
     */

    @Override
    public void onRoleChanged(StateGateway.Role role) {
        informRoleChanged(role);

    }

    @Override
    public void onConnected(DeviceInfo deviceInfo) {

        informConnectionStateChanged(StateGateway.ConnectionState.CONNECTED);

    }

    @Override
    public void onDisconnected() {

        informConnectionStateChanged(StateGateway.ConnectionState.DISCONNECTED);

    }

    @Override
    public void onMirrorStart() {

        informMirrorStateChanged(StateGateway.MirrorState.MIRROR);

    }

    @Override
    public void onMirrorStop() {

        informMirrorStateChanged(StateGateway.MirrorState.IDLE);

    }

    /*
    HostControlGateWayListener Interface
     */

    @Override
    public void onConnect(DeviceInfo device) {
    }

    @Override
    public void onHostReply(BaseStampedEnvelope.REPLY reply) {
        // The host has answered, so the reply button's blink started by onGuestRequest or
        // onGuestRequestFullScreen stops.
        replyButton.blinkStop();
    }

    @Override
    public void onWaitRequestStream(int request_type,int guestIndex) {
        // While a stream request is pending, the mirror button blinks. The answered, response and
        // cancel-send callbacks stop it.
        mirrorButton.blink();
    }

    @Override
    public void onWaitRequestStreamAnswered(String reply) {
        mirrorButton.blinkStop();
    }

    @Override
    public void onWaitRequestStreamResponse(String reply) {
        // "allow" and "deny" stop the blink, "wait" starts it, and any other reply changes
        // nothing. Example: on a red mirror button, "wait" then "allow" goes to red blinking and
        // then back to red.
        switch (reply){
            case "allow":
                mirrorButton.blinkStop();
                break;
            case "deny":
                mirrorButton.blinkStop();
                break;
            case "wait":
                mirrorButton.blink();
            default:
                break;
        }
    }

    @Override
    public void onGuestRequest(String hostname, String ip, HostControlMessageApi.StampedEnvelope env) {
        // Split and full-screen guest requests both blink the reply button until onHostReply or
        // onCancelRequestStreamReceived stops it.
        replyButton.blink();
    }

    @Override
    public void onGuestRequestFullScreen(String hostname, String ip, BaseStampedEnvelope env) {
        replyButton.blink();
    }

    @Override
    public void onRequestStreamFullScreen(String reply) {
        // Same reply handling as onWaitRequestStreamResponse.
        switch (reply){
            case "allow":
                mirrorButton.blinkStop();
                break;
            case "deny":
                mirrorButton.blinkStop();
                break;
            case "wait":
                mirrorButton.blink();
            default:
                break;
        }
    }

    @Override
    public void onRequestStreamFullScreenAnswered(String reply) {
        // Same reply handling again, for the answered full-screen request.
        switch (reply){
            case "allow":
                mirrorButton.blinkStop();
                break;
            case "deny":
                mirrorButton.blinkStop();
                break;
            case "wait":
                mirrorButton.blink();
            default:
                break;
        }
    }

    @Override
    public void onAssignRole(StateGateway.Role role) {
    }

    @Override
    public void disconnectFromDongle(int reason, String message) {
        // initUI puts each button back to its grey image, even one that is blinking.
        mirrorButton.initUI();
        replyButton.initUI();
    }

    @Override
    public void onFwVersionGet(int fwVer) {

    }

    @Override
    public void onServiceGet(JSONObject services) {
    }

    @Override
    public void onCancelRequestStreamReceived() {
        replyButton.blinkStop();
    }

    @Override
    public void onCancelRequestStreamSend() {
        mirrorButton.blinkStop();

    }

    @Override
    public void onConnectionError(Exception e) {
        mirrorButton.initUI();
        replyButton.initUI();
    }

    private StateGateway.Role getRole() {

        return StateGateway.getInstance().getRole();
    }

    private StateGateway.ConnectionState getConnectionState() {
        return StateGateway.getInstance().getConnectionState();
    }


    private StateGateway.MirrorState getMirrorState() {
        return StateGateway.getInstance().getMirrorState();
    }
}
