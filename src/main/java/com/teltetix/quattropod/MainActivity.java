/*
 * Drives screen mirroring from this phone to a receiver device. After the permission callback from
 * the superclass fires, it starts the casting SDK, searches for devices for a bounded time, and
 * connects through HostControlGateway when exactly one device is found; otherwise the user picks
 * one from a list. The mirror and reply buttons send stream requests, cancels, allow/deny replies
 * and disconnect-all through HostControlGateway, and read connection, mirror and role state from
 * StateGateway. An allow reply leads to the system screen-capture prompt, then an authorization
 * request to the receiver, and only a granted authorization starts ScreenCastService with the
 * capture result. Connection errors and disconnects call release and then rebuild both gateways
 * and the button wiring, while the flags notDoingConnect and blockMirrorButton gate the device
 * list and repeated mirror taps across all these callbacks.
 */
package com.teltetix.quattropod;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.doubleclick.DoubleClickListener;
import com.teltetix.doubleclick.onDoubleClick;
import com.teltetix.quattropod.buttonlogic.ButtonStateManager;
import com.teltetix.quattropod.buttonlogic.MirrorButton;
import com.teltetix.quattropod.buttonlogic.ReplyButton;
import com.teltetix.quattropod.connect.DevicesGetWithinTime;
import com.teltetix.quattropod.dialog.DeviceListDialogFragment;
import com.teltetix.quattropod.dialog.InfoDialogFragment;
import com.teltetix.quattropod.hostcontrol.BaseStampedEnvelope;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.hostcontrol.HostControlMessageApi;
import com.teltetix.quattropod.screencast.ScreenCastService;
import com.teltetix.quattropod.state.StateGateway;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class MainActivity extends LoopOverlayPermissionActivity implements HostControlGateway.HostControlGateWayListener, StateGateway.StateListener, DeviceListDialogFragment.DevicelistListener {


    /**
     * Request code for the screen-capture prompt; onActivityResult sends only this code on to
     * requestDeviceScreenPermissionResult, and any other code falls to the default branch and is
     * ignored.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 0x87;

    /**
     * Set in connect from the chosen DeviceItem and null until the first connect;
     * buildAuthorizeApi and the ScreenCastService start intent both read it, so it always names
     * the last device a connect was started for.
     */
    private DeviceInfo deviceInfo;

    /**
     * The running timed search, if any; searchDeviceAndConnect cancels the previous one before
     * replacing it, and onItemSelected cancels it, so a stale search cannot trigger an
     * auto-connect.
     */
    private DevicesGetWithinTime devicesGetWithinTime;
    private ProgressBar progressBar;

    /**
     * False while an automatic or user-picked connect is in progress. It becomes true after zero
     * or several devices are found, after SDK init fails, and on onConnect, onConnectionError or
     * disconnectFromDongle; showDeviceList does nothing while it is false.
     */
    private boolean notDoingConnect      = false;
    /**
     * Set by a tap in IDLE state so that further IDLE taps are ignored while a stream request is
     * pending. It is cleared by a cancel, a deny reply, and onDisconnected, onMirrorStart or
     * onMirrorStop.
     */
    private boolean blockMirrorButton    = false;

    private TextView connectedDeviceText;

    /**
     * True between onPause and onResume; guest requests reach guestRequestReceived only while it
     * is true, that is, while this activity is not in the foreground.
     */
    private boolean pause = false;

    /**
     * Bound in onResume and unbound in onPause. On binding, a service that reports an existing
     * connection moves StateGateway to the mirror-started state, so the UI matches a cast that
     * kept running while the activity was away.
     */
    private ServiceConnection screencastConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScreenCastService.ScreenCastBinder binder = (ScreenCastService.ScreenCastBinder) service;
            ScreenCastService mService = binder.getService();
            if (mService.getConnectionState())
            {
                // Service is running already. Switch state.
                StateGateway.getInstance().setMirrorStart();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private ServiceConnection guestRequestConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to GuestRequestFloatBinder, so binding this connection to any
            // other service would throw ClassCastException; the returned service is not kept.
            GuestRequestFloatService.GuestRequestFloatBinder binder = (GuestRequestFloatService.GuestRequestFloatBinder) service;
            binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registered before super.onCreate runs, so it is already in place whenever the superclass
        // reports the permission result. The SDK, and with it the device search, starts only from
        // this callback; the style it passes is not used here.
        setResultListener(new ResultListener() {
            @Override
            public void onPermissionGet(BACKGROUND_REPLY_STYLE style) {
                initEZCastSdk();
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display awake while this window is shown.
        this.getWindow()
            .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // init must come before initQuattroControlButton, because the latter registers its
        // ButtonStateManager on both gateway instances and needs them to exist.
        init();
        initQuattroControlButton();

        connectedDeviceText = (TextView) findViewById(R.id.main_connect_device_text);
        progressBar = (ProgressBar) findViewById(R.id.main_progressbar);
        // Set version
        String ver;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pInfo.versionName;
            // Debug builds show the current time after the name, for example "debugVersion"
            // followed by the Date's text form.
            if (ver.equals("debugVersion"))
            {
                ver = ver +  Calendar.getInstance().getTime();
            }
        } catch (PackageManager.NameNotFoundException e) {
            ver = "Error version name";
            e.printStackTrace();
        }
        TextView appVer = (TextView) findViewById(R.id.main_app_ver_text);
        appVer.setText(ver);


        View devicePlace = findViewById(R.id.main_connection_status_place);
        devicePlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceList();
            }
        });
        // Stays empty until connect writes the chosen device's name.
        connectedDeviceText.setText("");
    }

    private void showProgress() {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showDeviceList() {
        // Only opens once the automatic connect attempt has settled, that is, after zero or
        // several devices were found, a connect, a connection error or a failed start. The
        // fragment tag check keeps a second dialog from being stacked on an open one.
        if (notDoingConnect)
        {
            // The list searches through the SDK, so a failed start is tried again instead.
            if (!EzCastSdk.getSharedSdk().isInitialized())
            {
                // Reset so further taps are ignored until the retried init either succeeds and
                // searches or fails and sets the flag again.
                notDoingConnect = false;
                initEZCastSdk();
                return;
            }
            // Looks up the dialog by tag first, so a tap while the list is already showing adds
            // nothing.
            DeviceListDialogFragment dialog = (DeviceListDialogFragment)getFragmentManager().findFragmentByTag("device_list");
            if (dialog == null)
            {
                dialog = new DeviceListDialogFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(dialog, "device_list");
                transaction.commit();

            }
        }
    }

    /**
     * Creates each gateway only when getInstance returns null, and relies on each constructor to
     * make the new object the instance getInstance returns. HostControlGateway must exist first
     * because StateGateway is then added as its listener and follows its events. When
     * HostControlGateway already exists, this activity is not added to it again.
     */
    private void init() {
        if(HostControlGateway.getInstance() == null)
        {
            new HostControlGateway();
            HostControlGateway.getInstance().addListener(this);
        }
        if (StateGateway.getInstance() == null)
        {
            new StateGateway();
            HostControlGateway.getInstance().addListener(StateGateway.getInstance());
            // Both a display error and a stop reported by the service disconnect the authorizer
            // and drop the reference, so the next buildAuthorizeApi starts from nothing.
            StateGateway.getInstance().setErrorCallback(new StateGateway.ErrorCallback() {
                @Override
                public void anounceDisplayError() {
                    if (authorizationApi != null)
                    {
                        authorizationApi.disconnect();
                        authorizationApi = null;
                    }
                }

                @Override
                public void anounceStopFromService() {
                    if (authorizationApi != null)
                    {
                        authorizationApi.disconnect();
                        authorizationApi = null;
                    }
                }
            }
            );
            StateGateway.getInstance().addListener(this);
        }
    }

    @Override
    protected void onResume() {
        pause = false;
        // Binding lets screencastConn find out whether a cast is already running.
        Intent conIntent = new Intent(this, ScreenCastService.class);
        bindService(conIntent, screencastConn, BIND_ABOVE_CLIENT);
        Intent guestRequestIntent = new Intent(this, GuestRequestFloatService.class);
        // The floating guest-request window is stopped because requests are handled in the
        // activity itself while it is in the foreground.
        stopService(guestRequestIntent);
        super.onResume();
    }

    @Override
    protected void onPause() {
        pause = true;
        // Pairs with the bind in onResume.
        unbindService(screencastConn);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Full teardown of projection, both gateways and the authorizer when the activity goes
        // away.
        destroyApi();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back opens the superclass exit dialog instead of finishing the activity directly.
        exitAppDialog();
    }

    /**
     * Same as destroyApi except that HostControlGateway gets release instead of destroy. It is
     * used after connection errors and disconnects, where init follows. The authorizer is
     * disconnected, but its reference is kept.
     */
    private void release() {
        stopProjection();

        if (HostControlGateway.getInstance() != null)
        {
            HostControlGateway.getInstance().removeListener(this);
            HostControlGateway.getInstance().release();
        }
        if (StateGateway.getInstance() != null)
        {
            StateGateway.getInstance().destroy();
        }
        if(authorizationApi != null)
        {
            authorizationApi.disconnect();
        }
    }

    /**
     * Used in onDestroy and before switching to another device; here HostControlGateway gets
     * destroy. The authorizer is disconnected, but its reference is kept.
     */
    private void destroyApi() {
        stopProjection();

        if (HostControlGateway.getInstance() != null)
        {
            HostControlGateway.getInstance().removeListener(this);
            HostControlGateway.getInstance().destroy();
        }
        if (StateGateway.getInstance() != null)
        {
            StateGateway.getInstance().destroy();
        }
        if(authorizationApi != null)
        {
            authorizationApi.disconnect();
        }
    }

    /**
     * Builds the SDK from the resource key and secret only when no shared instance exists; later
     * code reaches it through getSharedSdk, so the constructor is relied on to make it the shared
     * one. An SDK that is already initialized goes straight to the search.
     */
    private void initEZCastSdk() {
        EzCastSdk sdk = EzCastSdk.getSharedSdk();
        if (sdk == null) {
            sdk = new EzCastSdk(getApplicationContext(),
                    getResources().getString(R.string.amsdk_key),
                    getResources().getString(R.string.amsdk_secret));
        }

        // The shared SDK is reused when it already exists. If initialization fails, nothing is
        // searched and the progress bar is never shown; a tap on the status area tries again.
        if (!sdk.isInitialized()) {
            sdk.init(new EzCastSdk.InitializationListener() {
                @Override
                public void onInitialized(EzCastSdk sdk) {
                    // Init finished, so the search can start.
                    searchDeviceAndConnect();
                }
                @Override
                public void onInitializationFailed(Exception e) {
                    notDoingConnect = true;
                    toastMsg("Cannot search for devices, tap to try again");
                }
            }, new EZCastSDKDeviceInfoFilter());
        } else {
            searchDeviceAndConnect();
        }
    }

    private void searchDeviceAndConnect() {
        // The bar stays visible until connectIfOnlyOneDevice, onConnect or onConnectionError hides
        // it.
        showProgress();
        if (devicesGetWithinTime != null)
        {
            devicesGetWithinTime.cancel();
            devicesGetWithinTime = null;
        }
        devicesGetWithinTime = new DevicesGetWithinTime();
        devicesGetWithinTime.setListener(new DevicesGetWithinTime.DeviceGetListener() {
            @Override
            public void result(ArrayList<DeviceItem> devices) {
                connectIfOnlyOneDevice(devices);
            }
        });
        // The search reports its collected list once, through result, to connectIfOnlyOneDevice.
        devicesGetWithinTime.start(this);
    }

    /**
     * Connects only when exactly one device was found. For example, three devices, or none, leave
     * no connect in progress: the progress bar is hidden and the status area then opens the list
     * so the user can choose.
     */
    private void connectIfOnlyOneDevice(ArrayList<DeviceItem> devices) {
        if (devices.size() == 1)
        {
            connect(devices.get(0));
        }
        else
        {
            notDoingConnect = true;
            hideProgress();
        }
    }

    /**
     * The device object is cast to DeviceInfo and kept in deviceInfo for later authorization. The
     * label is set through runOnUiThread because this can run from the search callback.
     */
    private void connect(final DeviceItem deviceItem) {
        deviceInfo = (DeviceInfo) deviceItem.getDeviceObject();
        connectHostcontrol(deviceInfo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedDeviceText.setText(deviceItem.getDeviceName());
            }
        });
    }

    private void connectHostcontrol(DeviceInfo info) {
        // This activity is passed as listener, so onConnect or onConnectionError ends the attempt.
        HostControlGateway.getInstance().connect(info, this);
    }

    private AuthorizationApi authorizationApi;

    /**
     * Only one authorizer exists at a time: any previous one is disconnected first. The new one
     * uses the shared SDK and the current deviceInfo, connects at once and asks to display; its
     * listener receives the grant or the denial.
     */
    private void buildAuthorizeApi(final AuthorizationApi.AuthorizationListener listener) {
        if (authorizationApi != null)
        {
            authorizationApi.disconnect();
            authorizationApi = null;
        }
        authorizationApi = new AuthorizationApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo)
            .setAuthorizationListener(listener)
            .build();
        authorizationApi.connect();
        authorizationApi.requestToDisplay(0, 0);
    }

    /**
     * Posts to the UI thread, so callers on other threads can use it.
     */
    private void toastMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initQuattroControlButton() {
        ImageButton mirrorBtn = (ImageButton) findViewById(R.id.main_mirror_button);
            // initQuattroControlButton runs again after each reconnect; this guard keeps the first
            // click listener, while the long-click listeners are replaced and a new
            // ButtonStateManager is registered on every call.
            if (!mirrorBtn.hasOnClickListeners()) {
                // The wrapper splits single from double taps; the mirror button acts only on
                // single taps.
                mirrorBtn.setOnClickListener(new onDoubleClick(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Touch to start/cancel mirroring
                        if (getConnectionState() == StateGateway.ConnectionState.CONNECTED) {
                            switch (getMirrorState()) {
                                case MIRROR:
                                    // Mirroring, click to stop
                                    toastMsg("Stop mirroring");
                                    stopProjection();
                                    break;
                                case WAIT_FOR_REPLY:
                                    // Guest not mirroring but has sent a stream request, click to cancel the request
                                    HostControlGateway.getInstance().sendCancelRequestStream();
                                    // The pending request is cancelled, so a new one may be
                                    // started.
                                    blockMirrorButton = false;
                                    break;
                                case MIRROR_AND_WAIT_FOR_REPLY:
                                    // Guest mirroring and has sent a stream request, click to cancel the request
                                    HostControlGateway.getInstance().sendCancelRequestStream();
                                    blockMirrorButton = false;
                                    break;
                                case IDLE:
                                    // A second IDLE tap before any reply is ignored, so only one
                                    // stream request is sent.
                                    if (!blockMirrorButton)
                                    {
                                        // Not mirroring, click to mirror
                                        blockMirrorButton = true;
                                        toastMsg("Start mirroring");
                                        sendGuestRequestOrStartProjection();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onDoubleClick(View v) {
                        // Nothing
                    }
                }));
            }
            // Long click for full screen mirror
            mirrorBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The full-screen request is sent for any role; only the toast text depends on
                    // whether this side is host.
                    HostControlGateway.getInstance().sendRequestStreamFullScreen();
                    if (getRole() == StateGateway.Role.HOST)
                    {
                        toastMsg("Full screen mirroring");
                    }
                    else
                    {
                        toastMsg("Full screen request");
                    }
                    return true;
                }
            });
        // Reply button
        ImageButton replyBtn = (ImageButton) findViewById(R.id.main_reply_button);
            if (!replyBtn.hasOnClickListeners()) {
                replyBtn.setOnClickListener(new onDoubleClick(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (getRole() == StateGateway.Role.HOST)
                        {
                            toastMsg("Request allowed");
                        }
                        // The reply is sent for any role; only the host sees the confirmation
                        // toast.
                        HostControlGateway.getInstance().hostReply(BaseStampedEnvelope.REPLY.ALLOW);
                    }

                    @Override
                    public void onDoubleClick(View v) {
                        if (getRole() == StateGateway.Role.HOST)
                        {
                            toastMsg("Request denied");
                        }
                        HostControlGateway.getInstance().hostReply(BaseStampedEnvelope.REPLY.DENY);
                    }
                }));
            }
            // Reply button long click, disconnect all
            replyBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only the host disconnects all guests; the long press is consumed for every
                    // role, so no click follows it.
                    if (getRole() == StateGateway.Role.HOST)
                    {
                        toastMsg("Disconnect all");
                        HostControlGateway.getInstance().sendDisconnectAll();
                    }
                    return true;
                }
            });
        // Info button
        ImageButton info = (ImageButton) findViewById(R.id.main_info_button);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                String ver = "Debug Version";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    ver = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Without a connected device, the dialog gets only the app version and the phone
                // model; the source version is added only when the device reports it.
                DeviceInfo deviceInfo = HostControlGateway.getInstance().getDeviceInfo();
                if (deviceInfo != null)
                {
                    bundle.putString(InfoDialogFragment.INFO_DIALOG_SSID_KEY, deviceInfo.getName());
                    if (deviceInfo.getParameter("srcvers") != null) {
                        bundle.putString(InfoDialogFragment.INFO_DIALOG_QUATTRO_VER_KEY, deviceInfo.getParameter("srcvers"));
                    }
                    bundle.putString(InfoDialogFragment.INFO_DIALOG_QUATTRO_IP_KEY, deviceInfo.getIpAddress().getHostAddress());
                }

                bundle.putString(InfoDialogFragment.INFO_DIALOG_APP_VER_KEY, ver);
                bundle.putString(InfoDialogFragment.INFO_DIALOG_DEVICE_KEY, Build.MODEL);
                DialogFragment infoDailog = new InfoDialogFragment();
                infoDailog.setArguments(bundle);
                infoDailog.show(getFragmentManager(), "infoDialog");
            }
        });


        // Button state manager to control button
        ButtonStateManager buttonStateManager = new ButtonStateManager(this);
        // The manager receives events from both gateways to update the mirror and reply buttons.
        buttonStateManager
                .registerButton(new MirrorButton(mirrorBtn, buttonStateManager),
                        new ReplyButton(replyBtn, buttonStateManager)
                );
        HostControlGateway.getInstance().addListener(buttonStateManager);
        StateGateway.getInstance().addListener(buttonStateManager);
    }

    // Button related functions
    private void sendGuestRequestOrStartProjection() {
        // Only sends the stream request; capture starts later from an allow reply.
        HostControlGateway.getInstance().sendRequestStream();
    }

    private void requestProjActivityAndBuildAuthorize() {
        // Only opens the capture prompt; the authorizer is built when its result arrives.
        requestProjectionActivity();
    }

    private StateGateway.ConnectionState getConnectionState()
    {
        return StateGateway.getInstance().getConnectionState();
    }

    private StateGateway.MirrorState getMirrorState() {
        return StateGateway.getInstance().getMirrorState();
    }

    private StateGateway.Role getRole() { return StateGateway.getInstance().getRole(); }

    private void requestProjectionActivity() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    /**
     * The stop action goes to ScreenCastService through startService whether or not a cast is
     * running; the authorizer is disconnected, but its reference is kept.
     */
    private void stopProjection() {
        Intent service = new Intent(this, ScreenCastService.class);
        service.setAction(ScreenCastService.ACTION_STOP);
        startService(service);
        if (authorizationApi != null)
        {
            authorizationApi.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_MEDIA_PROJECTION :
                requestDeviceScreenPermissionResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * On RESULT_OK the receiver is asked to authorize, and only a grant starts ScreenCastService
     * with the capture result code, data and device; the split count and position are unused. A
     * denial shows a toast and tears the cast down. On cancel, projection is stopped unless the
     * state is MIRROR_AND_WAIT_FOR_REPLY, so a mirror already running survives a declined prompt.
     */
    private void requestDeviceScreenPermissionResult(final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            buildAuthorizeApi(
                new AuthorizationApi.AuthorizationListener() {
                    @Override
                    public void authorizationIsGranted(AuthorizationApi authorizer, int splitCount, int position) {
                        Intent service = new Intent(MainActivity.this, ScreenCastService.class);
                        service.setAction(ScreenCastService.ACTION_START);
                        service.putExtra(ScreenCastService.RESULT_CODE_KEY, resultCode);
                        service.putExtra(ScreenCastService.RESULT_INTENT_KEY, data);
                        service.putExtra(ScreenCastService.DEVICE_INFO_KEY, deviceInfo);

                        startService(service);
                    }

                    @Override
                    public void authorizationIsDenied(AuthorizationApi authorizer, DeniedReason reason) {
                        toastMsg("Auth denied, please try again.");
                        authorizer.disconnect();
                        stopProjection();
                    }
                }
            );
        } else if (resultCode == RESULT_CANCELED) {
            if (getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY)
            {
                stopProjection();
            }
        }
    }

    // HostControl call back
    @Override
    public void onWaitRequestStream(int split, int pos) {
        // For guest, no use
    }

    /**
     * Guest side. "allow" skips the capture prompt while already mirroring with a request pending,
     * "wait" changes nothing, and "deny" unlocks the mirror button.
     */
    @Override
    public void onWaitRequestStreamAnswered(String reply) {
        // For guest
        switch (reply) {
            case "allow":
                // Get permission to request system display
                if (StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY)
                {
                    requestProjActivityAndBuildAuthorize();
                }
                toastMsg("Allowed by Host");
                break;
            case "wait":
                // do nothing
                break;
            case "deny":
                // update status
                toastMsg("Denied by Host");
                blockMirrorButton = false; // allow mirror button to start next request
                break;
            default:
                break;
        }
    }

    @Override
    public void onWaitRequestStreamResponse(String reply) {
        // For host
        String ver;
        // The version name is built as in onCreate, only to decide whether the auto-allow toasts
        // below are shown.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pInfo.versionName;
            if (ver.equals("debugVersion"))
            {
                ver = ver +  Calendar.getInstance().getTime();
            }
        } catch (PackageManager.NameNotFoundException e) {
            ver = "Error version name";
            e.printStackTrace();
        }
        switch (reply) {
            case "allow":
                // Get permission to request system display
                if (StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY)
                {
                    requestProjActivityAndBuildAuthorize();
                }
                // Only names containing "rc" or "dev" show the toast; for example, "1.2-rc3" shows
                // it and "1.2" does not.
                if (ver.contains("rc") || ver.contains("dev"))
                {
                    toastMsg("Allowed by Quattro AutoAllow");
                }
                break;
            case "wait":
                // do nothing
                break;
            case "deny":
                // update status
                if (ver.contains("rc") || ver.contains("dev"))
                {
                    toastMsg("Denied by Quattro AutoAllow");
                }
                // Unlocks the mirror button after a deny.
                blockMirrorButton = false; // allow mirror button to start next request
                break;
            default:
                break;
        }
    }

    /**
     * Host side: the request is handled only while the activity is paused; in the foreground
     * nothing here reacts.
     */
    @Override
    public void onGuestRequest(String guest, String reply,  HostControlMessageApi.StampedEnvelope stampedEnvelope) {
        // For host
        if (pause)
        {
            guestRequestReceived(stampedEnvelope);
        }
    }

    @Override
    public void onGuestRequestFullScreen(String guest, String reply, BaseStampedEnvelope stampedEnvelope) {
        // For host
        if (pause)
        {
            guestRequestReceived(stampedEnvelope);
        }
    }

    /**
     * If overlay permission still needs asking, the app is brought forward and the dialog is
     * shown. Otherwise the chosen background style decides: FASHION opens the floating window,
     * OLD_SCHOOL brings the app forward, and any other style does nothing.
     */
    private void guestRequestReceived(BaseStampedEnvelope stampedEnvelope) {
        if (shouldShowPermissionDialog())
        {
            reorderAppToFront();
            showPermissionDialog();
        }
        else
        {
            BACKGROUND_REPLY_STYLE style = getBackgroundReplyStyle();
            switch (style)
            {
                case FASHION: {
                    showFloatWindow(stampedEnvelope);
                }
                break;

                case OLD_SCHOOL: {
                    reorderAppToFront();
                }
                break;

                default: {

                }
                break;
            }
        }
    }

    private void showFloatWindow(BaseStampedEnvelope stampedEnvelope) {
        String connType = "split";
        // A FullStampedEnvelope marks a full-screen request; every other envelope is treated as
        // split.
        if (stampedEnvelope instanceof HostControlMessageApi.FullStampedEnvelope)
        {
            connType = "full";
        }
        Intent floatService = new Intent(this, GuestRequestFloatService.class);
        floatService.putExtra(GuestRequestFloatService.CONNECTION_TYPE_KEY, connType);
        startService(floatService);
    }

    /**
     * NEW_TASK is needed because the start comes from the application context, and
     * REORDER_TO_FRONT moves the existing activity to the front instead of creating a second one.
     */
    private void reorderAppToFront(){
        Intent mainAcivity = new Intent(getApplicationContext(), MainActivity.class);
        mainAcivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mainAcivity.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mainAcivity.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        mainAcivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(mainAcivity);
    }

    @Override
    public void onRequestStreamFullScreen(String reply) {
        // For guest
        switch (reply) {
            case "allow":
                // The capture prompt is skipped in both mirroring states, so an allow reply never
                // restarts a running mirror.
                if (StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY
                        && StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR)
                {
                    requestProjActivityAndBuildAuthorize();
                }
                break;
            case "wait":
                // do nothing
                break;
            case "deny":
                blockMirrorButton = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestStreamFullScreenAnswered(String reply) {
        // For guest
        switch (reply) {
            case "allow":
                // This path skips the capture prompt only in MIRROR_AND_WAIT_FOR_REPLY, so plain
                // MIRROR does open it again.
                if (StateGateway.getInstance().getMirrorState() != StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY)
                {
                    requestProjActivityAndBuildAuthorize();
                }
                break;
            case "wait":
                // do nothing
                break;
            case "deny":
                blockMirrorButton = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onAssignRole(StateGateway.Role role) {
    }

    @Override
    public void disconnectFromDongle(int reason, String ssid) {
        // The reason and ssid are not used. The list is enabled again, the old gateways are
        // released, the label is cleared on the UI thread, and the gateways and buttons are
        // rebuilt for the next connect.
        notDoingConnect = true;
        hideProgress();
        release();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedDeviceText.setText("");
            }
        });
        // init again
        init();
        initQuattroControlButton();
    }

    @Override
    public void onFwVersionGet(int version) {
    }

    @Override
    public void onServiceGet(JSONObject service) {

    }

    @Override
    public void onCancelRequestStreamReceived() {
        // Nothing
    }

    @Override
    public void onCancelRequestStreamSend() {
        // Nothing
    }

    @Override
    public void onConnectionError(Exception e) {
        // Same recovery as disconnectFromDongle: release, clear the label, then rebuild the
        // gateways and buttons.
        notDoingConnect = true;
        hideProgress();
        release();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedDeviceText.setText("");
            }
        });
        init();
        initQuattroControlButton();
    }

    @Override
    public void onConnect(DeviceInfo deviceInfo) {
        // The connect attempt is over, so the device list may open again.
        notDoingConnect = true;
        hideProgress();
    }

    @Override
    public void onHostReply(BaseStampedEnvelope.REPLY reply) {
        // Nothing
    }
    // Device list call back

    @Override
    public void onItemSelected(final DeviceItem deviceItem) {
        // cancel search device
        if (devicesGetWithinTime != null)
        {
            // The pick cancels any running search, so its result cannot auto-connect to another
            // device.
            devicesGetWithinTime.cancel();
        }
        // Blocks the device list until this connect ends.
        notDoingConnect = false;
        showProgress();
        // destroy origin connection
        if (getConnectionState() == StateGateway.ConnectionState.CONNECTED)
        {
            // An existing connection is torn down first; a background thread then waits 500 ms
            // before rebuilding the gateways and connecting on the UI thread. An interrupt just
            // ends the wait early.
            destroyApi();
            // Disconnect and wait 500ms to make next connect action
            Thread nextCon = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    // init, initQuattroControlButton and connect must run on the UI thread and in
                    // this order, since connect uses the rebuilt HostControlGateway.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            init();
                            initQuattroControlButton();
                            connect(deviceItem);
                        }
                    });
                }
            };
            nextCon.start();
        }
        else
        {
            // if not connected yet, just connect to selected device
            connect(deviceItem);
        }
    }

    // State listener
    @Override
    public void onRoleChanged(StateGateway.Role role) {
    }

    @Override
    public void onConnected(DeviceInfo deviceInfo) {

    }

    @Override
    public void onDisconnected() {
        // Any connection or mirror change unlocks the mirror button, so a tap can start a new
        // request.
        blockMirrorButton = false;
    }

    @Override
    public void onMirrorStart() {
        blockMirrorButton = false;
    }

    @Override
    public void onMirrorStop() {
        blockMirrorButton = false;
    }
}
