/*
 * Drives MainActivity under Robolectric against a ReceiverStandIn, which records each message the
 * app sends and can answer as a receiver would. The test does the system's side itself. It answers
 * the capture consent with a TestProjection binder, creates ScreenCastService and
 * GuestRequestFloatService from the intents the app starts, and draws into the virtual display's
 * surface. Each test begins with start or connect, which create the receiver before the activity;
 * casting tests then go through startCasting. Because the app works on other threads, most checks
 * poll with AppHarness.waitFor on button drawable ids, toasts and the receiver's message log. end
 * tears down whatever a test got as far as creating.
 */
package com.teltetix.quattropod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltetix.quattropod.screencast.ScreenCastService;
import com.teltetix.standin.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * MainActivity against the receiver stand-in: the overlay permission, mirroring, cancel, full
 * screen, the host's answers, the background window, the info and exit dialogs. The test plays
 * the system's part: the capture consent (a test-side IMediaProjection), creating the services
 * the app starts, and drawing on the capture surface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppFlowsTest {
    /**
     * The name the receiver announces; it is shown as the connected device and in the info dialog.
     */
    private static final String NAME = "Quattro-Test";
    private ReceiverStandIn receiver;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Created by runCastService from the first intent for the service, then reused for every later
     * intent.
     */
    private ServiceController<ScreenCastService> cast;
    private TestProjection projection;
    /**
     * Number of ACTION_START intents delivered so far; it is also passed as the start id.
     */
    private int castStarts = 0;

    @After
    public void end() {
        // The null checks let a test that failed partway through start still clean up.
        if (controller != null)
            controller.pause().stop().destroy();
        if (cast != null)
            cast.destroy();
        if (receiver != null)
            receiver.stop();
    }

    @Test
    public void permissionAskedUntilGranted() throws Exception {
        // Starting without the overlay permission makes the app ask for it with a dialog.
        start("host", false);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button opens the overlay settings page for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Coming back from settings without the permission shows a new dialog, not the old one
        // again.
        controller.pause().resume();
        assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // waitFor returning false means the receiver got no message within 2.5 s, so the app does
        // not connect while the permission is missing.
        assertFalse(AppHarness.waitFor(() -> !receiver.received().isEmpty(), 2500));
        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, the next resume connects and shows the receiver's name.
        controller.pause().resume();
        assertTrue(AppHarness.waitFor(() -> NAME.equals(text(R.id.main_connect_device_text)), 10000));
    }

    @Test
    public void mirrorFrameThenStop() throws Exception {
        startCasting();
        // The service keeps its virtual display in a private field; its surface is what the
        // capture reads.
        Surface surface = ((VirtualDisplay) ReflectionHelpers.getField(cast.get(), "virtualDisplay")).getSurface();
        // A hardware canvas needs the NATIVE graphics mode set on the class.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        assertTrue(AppHarness.waitFor(() -> receiver.framesReceived() > 0, 10000));
        BufferedImage frame = ImageIO.read(receiver.lastFrame());
        int rgb = frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2);
        // Ranges rather than exact values allow for the colour shifting on its way to the
        // receiver; the centre pixel must be strongly red with little green.
        assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60);

        // Tapping while mirroring stops it: the button turns red again, the projection is stopped
        // and the service disconnects.
        tap(R.id.main_mirror_button);
        assertTrue(waitImage(R.id.main_mirror_button, R.drawable.main_mirror_button_red));
        assertTrue(projection.stopped);
        assertFalse(cast.get().getConnectionState());
    }

    @Test
    public void captureEndingByItselfStopsMirror() throws Exception {
        startCasting();
        // The app registered this callback through start; calling onStop plays the system ending
        // the capture.
        projection.callback.onStop();
        assertTrue(waitImage(R.id.main_mirror_button, R.drawable.main_mirror_button_red));
        assertFalse(cast.get().getConnectionState());
        // The service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(cast.get()).isStoppedBySelf());
    }

    @Test
    public void displayClosedByReceiverStopsMirror() throws Exception {
        startCasting();
        // The receiver closes the display from its side.
        receiver.closeDisplay();
        assertTrue(waitImage(R.id.main_mirror_button, R.drawable.main_mirror_button_red));
        assertFalse(cast.get().getConnectionState());
        // The display error reached MainActivity, which dropped its authorizer.
        assertNull(ReflectionHelpers.getField(activity, "authorizationApi"));
    }

    @Test
    public void authorisationDeniedCastsNothing() throws Exception {
        connect("host");
        // The receiver will refuse the display before the mirror request is even made.
        receiver.denyDisplay(true);
        tap(R.id.main_mirror_button);
        answerConsent(Activity.RESULT_OK);
        assertTrue(AppHarness.waitFor(() -> "Auth denied, please try again.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Delivers whatever intents the app started; castStarts staying 0 shows none of them was a
        // start.
        runCastService();
        assertEquals(0, castStarts);
        // The mirror button is free again.
        tap(R.id.main_mirror_button);
        // Two request_stream messages in all, one from the first tap and one from this tap.
        assertTrue(sent(2, "\"common.request_stream\""));
    }

    @Test
    public void fullScreenRequestThenConsentCancelled() throws Exception {
        connect("host");
        // A long press asks for full-screen mirroring instead.
        activity.findViewById(R.id.main_mirror_button).performLongClick();
        assertEquals("Full screen mirroring", ShadowToast.getTextOfLatestToast());
        assertTrue(sent(1, "\"common.request_stream_fullscreen\""));
        // A cancelled consent carries no data, so no projection is created.
        answerConsent(Activity.RESULT_CANCELED);
        runCastService();
        assertEquals(0, castStarts);
        assertEquals(0, receiver.framesReceived());
    }

    @Test
    public void guestDeniedThenCancels() throws Exception {
        connect("guest");
        tap(R.id.main_mirror_button);
        // As a guest, a tap asks the host, and the button blinks while waiting.
        assertTrue(waitImage(R.id.main_mirror_button, R.drawable.ani_main_mirror_blink_red));
        receiver.answerGuest("deny");
        assertTrue(AppHarness.waitFor(() -> "Denied by Host".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(R.drawable.main_mirror_button_red, image(R.id.main_mirror_button));
        // The stand-in numbers its requests from 1000: assign_role, then this answer, which the
        // app acknowledges under the answer's own id.
        assertTrue(sent(1, "\"result\":0,\"id\":1001"));
        // A second request: one tap sets it blinking again, and the next tap withdraws it.
        tap(R.id.main_mirror_button);
        assertTrue(waitImage(R.id.main_mirror_button, R.drawable.ani_main_mirror_blink_red));
        tap(R.id.main_mirror_button);
        assertTrue(sent(1, "\"common.cancel_request_stream\""));
        assertEquals(R.drawable.main_mirror_button_red, image(R.id.main_mirror_button));

        // The same request in full screen; its denial is acknowledged under the next id, 1002.
        activity.findViewById(R.id.main_mirror_button).performLongClick();
        assertTrue(sent(1, "\"common.request_stream_fullscreen\""));
        receiver.answerGuest("deny");
        assertTrue(sent(1, "\"result\":0,\"id\":1002"));
    }

    @Test
    public void hostAnswersGuests() throws Exception {
        connect("host");
        // Guest A asks to stream, and the reply button starts blinking.
        receiver.guestRequest(false, "Guest-A", "127.0.0.1");
        assertTrue(waitImage(R.id.main_reply_button, R.drawable.ani_main_reply_blink_green));
        // While A is still pending, B's full-screen request is denied without any user action.
        receiver.guestRequest(true, "Guest-B", "127.0.0.1");
        assertTrue(sent(1, "\"common.answer_request_stream_fullscreen\"", "\"deny\""));
        // Two taps with a 500 ms pause between them allow A.
        tap(R.id.main_reply_button);
        tap(R.id.main_reply_button);
        assertTrue(sent(1, "\"common.answer_request_stream\"", "\"allow\""));
        // The closing quote in the pattern keeps answer_request_stream_fullscreen messages out of
        // this count, so exactly one plain answer has gone out so far.
        assertEquals(1, count("\"common.answer_request_stream\""));
        assertEquals(R.drawable.main_reply_button_green, image(R.id.main_reply_button));
        receiver.guestRequest(false, "Guest-B", "127.0.0.1");
        assertTrue(waitImage(R.id.main_reply_button, R.drawable.ani_main_reply_blink_green));
        View reply = activity.findViewById(R.id.main_reply_button);
        // Two clicks back to back, with no pause between them, deny B, unlike the two paced taps
        // above.
        reply.performClick();
        reply.performClick();
        assertTrue(sent(1, "\"common.answer_request_stream\"", "\"deny\""));
        // A long press on the reply button sends disconnect_all.
        reply.performLongClick();
        assertTrue(sent(1, "\"common.disconnect_all\""));
    }

    @Test
    public void floatingWindowAnswersInBackground() throws Exception {
        connect("host");
        // An app targeting below O may add the TYPE_PHONE window.
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N_MR1;
        // Pausing puts the activity in the background, so requests are answered through the
        // floating window.
        controller.pause();
        receiver.guestRequest(false, "Guest-A", "127.0.0.1");
        // The allow button in the window sends the allow answer.
        floatWindowAnswers(R.string.guest_request, R.id.float_dialog_allow);
        assertTrue(sent(1, "\"common.answer_request_stream\"", "\"allow\""));
        receiver.guestRequest(true, "Guest-B", "127.0.0.1");
        floatWindowAnswers(R.string.guest_request_fullscreen, R.id.float_dialog_deny);
        assertTrue(sent(1, "\"common.answer_request_stream_fullscreen\"", "\"deny\""));
        controller.resume();
    }

    @Test
    public void oldSchoolBringsAppToFront() throws Exception {
        connect("host");
        controller.pause();
        receiver.guestRequest(false, "Guest-A", "127.0.0.1");
        // With the target SDK left unchanged, a request while paused brings MainActivity to the
        // front.
        assertTrue(AppHarness.waitFor(() -> broughtToFront(), 5000));
        // After the overlay permission is revoked, the app still comes to the front, and an alert
        // dialog is showing too.
        ShadowSettings.setCanDrawOverlays(false);
        receiver.guestRequest(false, "Guest-B", "127.0.0.1");
        assertTrue(AppHarness.waitFor(() -> broughtToFront(), 5000));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        controller.resume();
    }

    @Test
    public void infoDialogShowsReceiver() throws Exception {
        connect("host");
        activity.findViewById(R.id.main_info_button).performClick();
        // The condition never holds, so this is a 200 ms pause for the dialog fragment to appear;
        // the result is ignored.
        AppHarness.waitFor(() -> false, 200);
        Dialog info = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("infoDialog")).getDialog();
        assertEquals("1.0", dialogText(info, R.id.info_dialog_appver_place));
        assertEquals(Build.MODEL, dialogText(info, R.id.info_dialog_device_place));
        assertEquals(NAME, dialogText(info, R.id.info_dialog_ssid_place));
        // Firmware version and address are the ones the ReceiverStandIn was created with and
        // reports.
        assertEquals("2.1.0", dialogText(info, R.id.info_dialog_quattro_fw_ver_place));
        assertEquals("127.0.0.1", dialogText(info, R.id.info_dialog_quattro_ip_place));
    }

    @Test
    public void backAsksThenExits() throws Exception {
        start("host", true);
        // Back asks for confirmation first, and confirming finishes the activity.
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    // --- the app, the receiver and the system's part ---

    private void start(String role, boolean overlayGranted) throws Exception {
        receiver = new ReceiverStandIn(NAME, "2.1.0");
        // The role must be set before start so the first role assignment carries it.
        receiver.setNextRole(role);
        receiver.start();
        // Registered before the activity launches, so the app finds this receiver.
        AppHarness.useReceivers(receiver);
        controller = AppHarness.startMainActivity(overlayGranted);
        activity = controller.get();
    }

    private void connect(String role) throws Exception {
        start(role, true);
        // The reply button's colour shows the role assigned: green for host, red for guest.
        int colour = "host".equals(role) ? R.drawable.main_reply_button_green : R.drawable.main_reply_button_red;
        assertTrue(waitImage(R.id.main_reply_button, colour));
    }

    private void startCasting() throws Exception {
        connect("host");
        tap(R.id.main_mirror_button);
        answerConsent(Activity.RESULT_OK);
        // Each poll delivers pending intents to the service, until the service reports it is
        // connected.
        assertTrue(AppHarness.waitFor(() -> {
            runCastService();
            return cast != null && cast.get().getConnectionState();
        }, 10000));
        assertTrue(waitImage(R.id.main_mirror_button, R.drawable.main_mirror_button_white));
    }

    private void answerConsent(int resultCode) {
        // The one-element array lets the lambda store the intent it captured.
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        assertTrue(AppHarness.waitFor(() -> (consent[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 5000));
        Intent data = null;
        if (resultCode == Activity.RESULT_OK) {
            projection = new TestProjection();
            Bundle extras = new Bundle();
            // The binder goes under the same extra key a real consent result uses.
            extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
            data = new Intent().putExtras(extras);
        }
        // Delivers the result to the activity as if the consent screen had returned.
        shadowOf(activity).receiveResult(consent[0].intent, resultCode, data);
    }

    // Delivers every intent the app sent to ScreenCastService to one service instance, in order.
    private void runCastService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents with no action, or meant for other components, are taken off the queue and
            // dropped.
            if (intent.getAction() == null || !ScreenCastService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            // Only the first matching intent creates the service; later ones run startCommand on
            // that same instance.
            if (cast == null)
                cast = Robolectric.buildService(ScreenCastService.class, intent).create();
            if (ScreenCastService.ACTION_START.equals(intent.getAction()))
                castStarts++;
            // The start id passed equals the number of starts so far.
            cast.withIntent(intent).startCommand(0, castStarts);
        }
    }

    private void floatWindowAnswers(int text, int button) {
        Intent[] started = new Intent[1];
        // Polls the started-service queue, taking other intents off it, until one is for
        // GuestRequestFloatService.
        assertTrue(AppHarness.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(GuestRequestFloatService.class.getName()), 5000));
        ServiceController<GuestRequestFloatService> window = Robolectric.buildService(GuestRequestFloatService.class, started[0]).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) window.get().getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The floating view is the window added most recently.
        View floating = views.get(views.size() - 1);
        assertEquals(activity.getString(text), ((TextView) floating.findViewById(R.id.float_dialog_text)).getText().toString());
        // Not restarted without its request once the system has killed the process.
        assertEquals(Service.START_NOT_STICKY, window.get().onStartCommand(started[0], 0, 2));
        floating.findViewById(button).performClick();
        // Clicking a window button makes the service stop itself.
        assertTrue(shadowOf(window.get()).isStoppedBySelf());
        window.destroy();
    }

    private boolean broughtToFront() {
        // Takes one started-activity intent per call; true only if it brings MainActivity to the
        // front by reordering.
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return front != null && front.getComponent().getClassName().equals(MainActivity.class.getName())
                && (front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
    }

    private static void click(View v) {
        v.performClick();
        // Idling the main looper runs work the click posted, such as starting settings or closing
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // A fixed 500 ms pause after the click lets the app react; hostAnswersGuests relies on
        // this spacing between taps.
        AppHarness.waitFor(() -> false, 500);
    }

    private boolean sent(int times, String... parts) {
        // times is a minimum over the receiver's whole log since it started, not a count of new
        // messages.
        return AppHarness.waitFor(() -> count(parts) >= times, 5000);
    }

    private long count(String... parts) {
        // A message counts only if it contains every part, in any order.
        return receiver.received().stream().filter(r -> {
            for (String p : parts)
                if (!r.contains(p))
                    return false;
            return true;
        }).count();
    }

    private int image(int id) {
        // The resource id the current drawable was created from, compared with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // Waits, delivering what the app sends to ScreenCastService meanwhile.
    private boolean waitImage(int id, int drawable) {
        // Delivering service intents while waiting lets changes to the mirror state finish.
        return AppHarness.waitFor(() -> {
            runCastService();
            return image(id) == drawable;
        }, 10000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The system's side of a granted screen capture. */
    private static class TestProjection extends IMediaProjection.Stub {
        /**
         * Set when the app calls start, so a test can fire onStop later.
         */
        IMediaProjectionCallback callback;
        /**
         * Set when the app stops the capture.
         */
        boolean stopped;

        public void start(IMediaProjectionCallback callback) { this.callback = callback; }
        public void stop() { stopped = true; }
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        /**
         * Flags go back unchanged.
         */
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) { }
        public void unregisterCallback(IMediaProjectionCallback callback) { }
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        public void setTaskId(int id) { }
        /**
         * Always reports valid, so the projection is never treated as expired.
         */
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
