/*
 * Runs MainActivity against ReceiverStandIn receivers on loopback and checks, through the main
 * screen's views, how it finds and joins them automatically, lists and joins a chosen one, carries
 * the session and reacts to drops. Each test starts its receivers, points discovery at them with
 * AppHarness, then starts the activity, and polls the views with AppHarness.waitFor. Every
 * receiver made goes into a shared list so tearDown can stop it even when a test fails part way.
 * The private helpers read view state (text, visibility, drawable resource) and serve as the
 * conditions those waits poll.
 */
package com.teltetix.quattropod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.connect.DevicesGetWithinTime;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;
import com.teltetix.quattropod.hostcontrol.HostControlMessageApi;
import com.teltetix.standin.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity finds, joins and loses receiver stand-ins on loopback: the automatic connect, the
 * device list, the session and the drops.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Real-time cap in milliseconds for each waitFor; each pass of the wait also advances the main
     * looper's clock by 50 ms.
     */
    private static final long WAIT = 10000;
    private final List<ReceiverStandIn> receivers = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Destroys the activity before stopping the receivers; the controller stays null when a test
     * fails before starting the activity.
     */
    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        for (ReceiverStandIn receiver : receivers)
            receiver.stop();
    }

    @Test
    public void connectsToTheLoneReceiver() throws Exception {
        ReceiverStandIn receiver = receiver("Quattro-Lone", "quattro");
        start(receiver);
        // The progress bar is checked straight after setup, before any wait, so it must already
        // show while the first search runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progressbar).getVisibility());

        // With a single matching receiver the activity joins it with no user step; connectedTo
        // also needs the progress bar gone.
        assertTrue(AppHarness.waitFor(() -> connectedTo("Quattro-Lone"), WAIT));
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                text(R.id.main_app_ver_text));

        // A search run again reports only what answers then, in a list of its own.
        List<ArrayList<DeviceItem>> reports = new ArrayList<>();
        // A separate DevicesGetWithinTime, not the activity's own search, so its reports can be
        // counted here; the listener gets one list per start.
        DevicesGetWithinTime search = new DevicesGetWithinTime();
        search.setListener(reports::add);
        search.start(activity);
        assertTrue(AppHarness.waitFor(() -> reports.size() == 1, WAIT));
        // Stopping the receiver between the two runs makes the second report empty: 1 item, then
        // 0.
        receiver.stop();
        search.start(activity);
        assertTrue(AppHarness.waitFor(() -> reports.size() == 2, WAIT));
        assertEquals(1, reports.get(0).size());
        assertEquals(0, reports.get(1).size());
    }

    @Test
    public void failedStartIsToldAndTriedAgainFromTheStatusArea() throws Exception {
        ReceiverStandIn receiver = receiver("Quattro-Retry", "quattro");
        // This discovery setting reaches no receiver, so the first start fails and the test waits
        // for the toast that reports it.
        AppHarness.useDiscoveryAddress("127.0.0.1:no-port");
        controller = AppHarness.startMainActivity(true);
        activity = controller.get();
        assertTrue(AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, WAIT));

        // The setting is fixed before the tap on the status area, so the retry from there reads
        // the new setting and connects.
        AppHarness.useReceivers(receiver);
        activity.findViewById(R.id.main_connection_status_place).performClick();
        assertTrue(AppHarness.waitFor(() -> connectedTo("Quattro-Retry"), WAIT));
    }

    @Test
    public void listsTheQuattrosAndConnectsTheChosenOne() throws Exception {
        ReceiverStandIn left = receiver("Quattro-Left", "quattro");
        // An empty version string, which the device list must show as empty info (checked below).
        ReceiverStandIn right = receiver("Quattro-Right", "quattro", "");
        // A receiver of another family, which answers discovery but must stay out of the Quattro
        // list.
        ReceiverStandIn other = receiver("Other-Box", "other");
        start(left, right, other);
        // Two answer, so none is joined and the progress ends.
        assertTrue(AppHarness.waitFor(() -> !progressShown(), WAIT));
        // No automatic join means the status text stays empty and, on the next line, no receiver
        // has been sent anything.
        assertEquals("", text(R.id.main_connect_device_text));
        assertTrue(left.received().isEmpty() && right.received().isEmpty() && other.received().isEmpty());

        ListView list = openDeviceList();
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        // The other family's answers keep coming, and are left out.
        AppHarness.waitFor(() -> list.getAdapter().getCount() > 2, 1500);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.item_device_list_name)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("Quattro-Left") && names.contains("Quattro-Right"));
        // A recycled row shows the new device's info, none for a device without a version.
        View row = list.getAdapter().getView(names.indexOf("Quattro-Left"), null, list);
        TextView info = row.findViewById(R.id.item_device_list_info);
        // The info line is the address in parentheses followed by the version.
        assertEquals("(127.0.0.1)1.0.7", info.getText().toString());
        // Passes the Left row back as the convertView, so the same info TextView must be
        // overwritten, here with "" because Right has no version.
        list.getAdapter().getView(names.indexOf("Quattro-Right"), row, list);
        assertEquals("", info.getText().toString());

        tap(list, names.indexOf("Quattro-Right"));
        assertTrue(AppHarness.waitFor(() -> connectedTo("Quattro-Right"), WAIT));
        // Choosing Right must leave Left untouched: it still has received nothing.
        assertTrue(left.received().isEmpty());
    }

    @Test
    public void sessionIsEncryptedAndButtonsShowTheRole() throws Exception {
        ReceiverStandIn receiver = receiver("Quattro-Session", "quattro");
        start(receiver);
        // The stand-in takes nothing plain once the key is on, so the app's get_service and
        // heartbeats arriving show its side encrypts; the role arriving shows it decrypts.
        assertTrue(AppHarness.waitFor(() -> image(R.id.main_reply_button) == R.drawable.main_reply_button_green
                && image(R.id.main_mirror_button) == R.drawable.main_mirror_button_red, WAIT));
        assertTrue(AppHarness.waitFor(() -> receiver.received().toString().contains("common.get_service")
                && receiver.received().toString().contains("\"heartbeat\""), WAIT));
        // The first message the receiver gets is the device description, before get_service and
        // heartbeats.
        assertTrue(receiver.received().get(0).contains("common.set_device_description"));

        // Assigning the guest role turns the reply button red while the mirror button stays red,
        // and the app's next get_service carries the new role.
        receiver.assignRole("guest");
        assertTrue(AppHarness.waitFor(() -> image(R.id.main_reply_button) == R.drawable.main_reply_button_red, WAIT));
        assertEquals(R.drawable.main_mirror_button_red, image(R.id.main_mirror_button));
        assertTrue(AppHarness.waitFor(() -> receiver.received().stream()
                .anyMatch(m -> m.contains("common.get_service") && m.contains("\"role\":\"guest\"")), WAIT));

        // A message channel released as soon as it is opened ends its heartbeat thread too.
        DeviceInfo device = HostControlGateway.getInstance().getDeviceInfo();
        // Twenty rounds of open then release; each heartbeat thread read from the private field
        // must end within the 3 s join.
        for (int i = 0; i < 20; i++) {
            HostControlMessageApi api = new HostControlMessageApi();
            api.initMessageApi(device);
            Thread heartbeat = ReflectionHelpers.getField(api, "networkThread");
            api.release();
            heartbeat.join(3000);
            assertFalse(heartbeat.isAlive());
        }
    }

    @Test
    public void dropsClearTheStatusAndTheListConnectsAgain() throws Exception {
        ReceiverStandIn receiver = receiver("Quattro-Drops", "quattro");
        start(receiver);
        assertTrue(AppHarness.waitFor(() -> connectedTo("Quattro-Drops")
                && image(R.id.main_reply_button) == R.drawable.main_reply_button_green, WAIT));

        // A disconnect sent by the receiver must clear the status text and grey both buttons.
        receiver.sendDisconnect();
        assertTrue(AppHarness.waitFor(this::droppedOut, WAIT));

        ListView list = openDeviceList();
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 1, WAIT));
        // Joining again from the list after a drop; the list holds only the one receiver.
        tap(list, 0);
        assertTrue(AppHarness.waitFor(() -> image(R.id.main_reply_button) == R.drawable.main_reply_button_green
                && connectedTo("Quattro-Drops"), WAIT));

        // Losing the receiver without a disconnect message must also end in the dropped-out state.
        receiver.stop();
        assertTrue(AppHarness.waitFor(this::droppedOut, WAIT));
    }

    private ReceiverStandIn receiver(String name, String family) throws Exception {
        return receiver(name, family, "1.0.7");
    }

    /**
     * Starts the receiver before it is registered for tearDown.
     */
    private ReceiverStandIn receiver(String name, String family, String srcvers) throws Exception {
        ReceiverStandIn receiver = new ReceiverStandIn(name, srcvers).family(family);
        receiver.start();
        receivers.add(receiver);
        return receiver;
    }

    private void start(ReceiverStandIn... answering) {
        AppHarness.useReceivers(answering);
        controller = AppHarness.startMainActivity(true);
        activity = controller.get();
    }

    private ListView openDeviceList() {
        activity.findViewById(R.id.main_connection_status_place).performClick();
        // Opening is asynchronous, so the wait ends once the fragment tagged "device_list" is
        // attached; the list view is then taken from its view.
        AppHarness.waitFor(() -> activity.getFragmentManager().findFragmentByTag("device_list") != null, WAIT);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("device_list");
        return dialog.getView().findViewById(R.id.device_list_list_view);
    }

    private static void tap(ListView list, int position) {
        // Passes the row's position as its id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private boolean connectedTo(String name) {
        return name.equals(text(R.id.main_connect_device_text)) && !progressShown();
    }

    private boolean droppedOut() {
        return text(R.id.main_connect_device_text).isEmpty()
                && image(R.id.main_mirror_button) == R.drawable.main_mirror_button_grey
                && image(R.id.main_reply_button) == R.drawable.main_reply_button_grey;
    }

    private boolean progressShown() {
        return activity.findViewById(R.id.main_progressbar).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id the button's current drawable was made from, so checks compare against
     * R.drawable values.
     */
    private int image(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
