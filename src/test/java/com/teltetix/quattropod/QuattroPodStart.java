/*
 * Runs the app's start outside the test suite: it starts one ReceiverStandIn, starts MainActivity
 * pointed at it, waits for both buttons to leave grey, prints version, status text and button
 * images, and renders the window into a PNG. Native graphics mode is what lets the decor view draw
 * real pixels into the bitmap.
 */
package com.teltetix.quattropod;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltetix.standin.ReceiverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: `mvn test -Pstart` runs MainActivity against a receiver stand-in, lets it
 * connect, prints what the main screen shows and saves it as target/main-screen.png. Set
 * -Dreceiver.name to name the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuattroPodStart {

    @Test
    public void start() throws Exception {
        // The receiver name comes from the receiver.name system property, with a default when it
        // is unset.
        ReceiverStandIn receiver = new ReceiverStandIn(System.getProperty("receiver.name", "Quattro-Room_0011AABB"), "1.0.7");
        receiver.start();
        AppHarness.useReceivers(receiver);
        ActivityController<MainActivity> controller = AppHarness.startMainActivity(true);
        final MainActivity activity = controller.get();
        final TextView status = activity.findViewById(R.id.main_connect_device_text);
        // Connected once the receiver has given a role (reply button) and answered get_service (mirror button).
        AppHarness.waitFor(() -> !imageName(activity, R.id.main_reply_button).endsWith("grey")
                && !imageName(activity, R.id.main_mirror_button).endsWith("grey"), 10000);

        System.out.println("version:       " + ((TextView) activity.findViewById(R.id.main_app_ver_text)).getText());
        System.out.println("status text:   " + status.getText());
        System.out.println("mirror button: " + imageName(activity, R.id.main_mirror_button));
        System.out.println("reply button:  " + imageName(activity, R.id.main_reply_button));

        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080 by 1920 so the drawing fills the
        // bitmap of the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory of the run.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:        " + png.getAbsolutePath());

        controller.pause().stop().destroy();
        receiver.stop();
    }

    /**
     * Returns a button's drawable resource name, such as one ending in "grey", for the wait and
     * the printout.
     */
    private static String imageName(MainActivity activity, int buttonId) {
        ImageButton button = activity.findViewById(buttonId);
        return activity.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
