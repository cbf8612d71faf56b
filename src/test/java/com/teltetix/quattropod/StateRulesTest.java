/*
 * Checks StateGateway without any activity: its single live instance, its mirror state moves and
 * what its listeners and error callback hear, and the single or double tap listener timed on the
 * main looper's fake clock. Events from both listeners and the tap listener go into one list,
 * heard, whose string form each test compares at the end. JUnit makes a new test object per test,
 * so heard starts empty each time; the gateway is destroyed after each test so the next can build
 * one.
 */
package com.teltetix.quattropod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.doubleclick.DoubleClickListener;
import com.teltetix.doubleclick.onDoubleClick;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.quattropod.state.StateGateway.MirrorState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** StateGateway's rules and the single/double tap listener. */
@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {
    private final List<String> heard = new ArrayList<>();

    /**
     * Needed because the constructor throws while an instance is live; without it one test's
     * gateway would break the next.
     */
    @After
    public void clear() {
        if (StateGateway.getInstance() != null)
            StateGateway.getInstance().destroy();
    }

    @Test
    public void oneInstanceUntilDestroyed() {
        StateGateway first = new StateGateway();
        assertSame(first, StateGateway.getInstance());
        // A second construction while one instance is live throws; after destroy a new one becomes
        // the instance.
        assertThrows(IllegalStateException.class, StateGateway::new);
        first.destroy();
        assertNull(StateGateway.getInstance());
        assertSame(new StateGateway(), StateGateway.getInstance());
    }

    @Test
    public void mirrorStateMoves() {
        StateGateway s = listenedGateway();
        // onConnect accepts a null device info here; the listener records only "connected".
        s.onConnect(null);
        s.onAssignRole(StateGateway.Role.GUEST);
        assertEquals(StateGateway.ConnectionState.CONNECTED, s.getConnectionState());
        // The request and reply events on the following lines move the mirror state but add
        // nothing to heard.
        move(s, () -> s.onWaitRequestStreamResponse("wait"), MirrorState.WAIT_FOR_REPLY);
        move(s, () -> s.onWaitRequestStreamAnswered("deny"), MirrorState.IDLE);
        move(s, () -> s.onRequestStreamFullScreen("wait"), MirrorState.WAIT_FOR_REPLY);
        move(s, s::onCancelRequestStreamSend, MirrorState.IDLE);
        move(s, s::setMirrorStart, MirrorState.MIRROR);
        move(s, () -> s.onWaitRequestStream(2, 1), MirrorState.MIRROR_AND_WAIT_FOR_REPLY);
        // The activity coming back re-reports the running cast; the waiting request stays.
        move(s, s::setMirrorStart, MirrorState.MIRROR_AND_WAIT_FOR_REPLY);
        move(s, () -> s.onRequestStreamFullScreenAnswered("allow"), MirrorState.MIRROR);
        move(s, s::setMirrorStop, MirrorState.IDLE);
        // Nothing cast (a denied authorisation): listeners still hear the stop, to free the button.
        move(s, s::setMirrorStop, MirrorState.IDLE);
        move(s, s::setMirrorStart, MirrorState.MIRROR);
        move(s, s::setDisplayError, MirrorState.IDLE);
        move(s, s::setMirrorStart, MirrorState.MIRROR);
        move(s, s::setStopFromService, MirrorState.IDLE);
        // A connection error resets the role to UNDEFINED and reports "disconnected".
        s.onConnectionError(new Exception("gone"));
        assertEquals(StateGateway.Role.UNDEFINED, s.getRole());
        // A gateway that is not connected stops silently, so grey buttons stay grey.
        move(s, s::setMirrorStop, MirrorState.IDLE);
        // Trace of heard: start at the first setMirrorStart, start again at the re-report, stop at
        // setMirrorStop, stop again when nothing was cast, then start; setDisplayError adds stop
        // then "display error", and setStopFromService adds stop then "stopped by service", before
        // the disconnect and the silent last stop.
        assertEquals("[connected, role GUEST, start, start, stop, stop, start, stop, display error, start, stop, "
                + "stopped by service, disconnected]", heard.toString());
    }

    /**
     * Runs one event and checks the mirror state it leaves.
     */
    private void move(StateGateway s, Runnable event, MirrorState expected) {
        event.run();
        assertEquals(expected, s.getMirrorState());
    }

    private StateGateway listenedGateway() {
        StateGateway s = new StateGateway();
        s.addListener(new StateGateway.StateListener() {
            public void onRoleChanged(StateGateway.Role role) { heard.add("role " + role); }
            public void onConnected(DeviceInfo deviceInfo) { heard.add("connected"); }
            public void onDisconnected() { heard.add("disconnected"); }
            public void onMirrorStart() { heard.add("start"); }
            public void onMirrorStop() { heard.add("stop"); }
        });
        s.setErrorCallback(new StateGateway.ErrorCallback() {
            public void anounceDisplayError() { heard.add("display error"); }
            public void anounceStopFromService() { heard.add("stopped by service"); }
        });
        return s;
    }

    @Test
    public void singleAndDoubleTap() {
        View v = new View(RuntimeEnvironment.getApplication());
        onDoubleClick taps = new onDoubleClick(new DoubleClickListener() {
            public void onSingleClick(View v) { heard.add("single"); }
            public void onDoubleClick(View v) { heard.add("double"); }
        });
        long timeout = ViewConfiguration.getDoubleTapTimeout();
        taps.onClick(v);
        idle(timeout - 10);
        assertEquals("[]", heard.toString());
        idle(20);
        assertEquals("[single]", heard.toString());
        taps.onClick(v);
        idle(timeout - 10);
        taps.onClick(v);
        idle(timeout * 3);
        assertEquals("[single, double]", heard.toString());
    }

    /**
     * Advances only the main looper's fake clock and runs what falls due; no real time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
