/*
 * Shows a floating window over other apps that asks the host to allow or deny a guest's request to
 * stream. onCreate registers with HostControlGateway and adds the window, and onStartCommand then
 * picks the prompt text from the intent. Pressing Allow or Deny sends the reply through the
 * gateway and stops the service. Role assignment, dongle disconnect, a received cancel or a
 * connection error also stop it. onDestroy then removes both the window and the listener, so each
 * exit path cleans up the same way.
 */
package com.teltetix.quattropod;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.quattropod.hostcontrol.BaseStampedEnvelope;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.hostcontrol.HostControlMessageApi;
import com.teltetix.quattropod.state.StateGateway;

import org.json.JSONObject;

public class GuestRequestFloatService extends Service implements HostControlGateway.HostControlGateWayListener {
    public static final String CONNECTION_TYPE_KEY = "com.teltetix.quattropod.CONNECTION_TYPE_KEY";

    private View view;
    private WindowManager windowManager;
    private TextView text;
    /**
     * Local binder: a bound client gets the running instance through getService and can call
     * updateText on it directly.
     */
    private IBinder binder = new GuestRequestFloatBinder();
    private static final int REQUEST_SPLIT_ID = R.string.guest_request;
    private static final int REQUEST_FULL_ID = R.string.guest_request_fullscreen;

    public GuestRequestFloatService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class GuestRequestFloatBinder extends Binder {
        public GuestRequestFloatService getService() {
            return GuestRequestFloatService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Paired with removeListener in onDestroy; until then every gateway event below reaches
        // this instance.
        HostControlGateway.getInstance().addListener(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.floating_dialog_guest_request,null);

        // TYPE_PHONE draws the view above other apps, which needs the overlay permission.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath while the buttons still take
        // touches.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        Button btn = (Button) view.findViewById(R.id.float_dialog_allow);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reply goes out before stopSelf, so the host's answer is sent even though the
                // window is torn down right after in onDestroy.
                HostControlGateway.getInstance().hostReply(BaseStampedEnvelope.REPLY.ALLOW);
                stopSelf();
            }
        });

        btn = (Button) view.findViewById(R.id.float_dialog_deny);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HostControlGateway.getInstance().hostReply(BaseStampedEnvelope.REPLY.DENY);
                stopSelf();
            }
        });
        text = (TextView) view.findViewById(R.id.float_dialog_text);
        windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        windowManager.addView(view,params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The starter must set this extra, because updateText calls equals on it and a missing
        // value throws.
        String connType = intent.getStringExtra(CONNECTION_TYPE_KEY);
        updateText(connType);
        // Not sticky: once the system has killed the process the request is gone, so the window is
        // not restarted without an intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HostControlGateway.getInstance().removeListener(this);
        if(view != null) {
            // Removes the window added in onCreate; without this it would stay on screen after the
            // service stops.
            windowManager.removeView(view);
        }
    }

    @Override
    public void onConnect(DeviceInfo info) {

    }

    @Override
    public void onHostReply(BaseStampedEnvelope.REPLY reply) {

    }

    @Override
    public void onWaitRequestStream(int requestType, int position) {

    }

    @Override
    public void onWaitRequestStreamAnswered(String reply) {

    }

    @Override
    public void onWaitRequestStreamResponse(String reply) {

    }

    @Override
    public void onGuestRequest(String hostname, String ip, HostControlMessageApi.StampedEnvelope env) {

    }

    @Override
    public void onGuestRequestFullScreen(String hostname, String ip, BaseStampedEnvelope env) {

    }

    @Override
    public void onRequestStreamFullScreen(String reply) {

    }

    @Override
    public void onRequestStreamFullScreenAnswered(String reply) {

    }

    /**
     * A new role, a dongle disconnect, a received cancel or a connection error each close the
     * prompt by stopping the service.
     */
    @Override
    public void onAssignRole(StateGateway.Role role) {
        stopSelf();
    }

    @Override
    public void disconnectFromDongle(int reason, String message) {
        stopSelf();
    }

    @Override
    public void onFwVersionGet(int version) {

    }

    @Override
    public void onServiceGet(JSONObject service) {

    }

    @Override
    public void onCancelRequestStreamReceived() {
        stopSelf();
    }

    @Override
    public void onCancelRequestStreamSend() {

    }

    @Override
    public void onConnectionError(Exception e) {
        stopSelf();
    }

    /**
     * Only the exact string "split" selects the split-screen prompt. Any other value shows the
     * full-screen one, for example "full" gives guest_request_fullscreen.
     */
    public void updateText(String connType) {
        int textId;
        if(connType.equals("split")) {
            textId = REQUEST_SPLIT_ID;
        }else {
            textId = REQUEST_FULL_ID;
        }

        text.setText(textId);
    }
}
