package com.teltetix.scratchc;

import android.graphics.*;
import android.media.*;
import android.os.*;
import android.view.Surface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchCTest {
    @Test
    public void t() throws Exception {
        HandlerThread th = new HandlerThread("x"); th.start();
        ImageReader r = ImageReader.newInstance(320, 470, PixelFormat.RGBA_8888, 2);
        r.setOnImageAvailableListener(rd -> {
            System.out.println("AVAILABLE on " + Thread.currentThread().getName());
            Image im = rd.acquireLatestImage();
            System.out.println("image " + im);
            if (im != null) {
                Image.Plane p = im.getPlanes()[0];
                System.out.println("plane stride " + p.getPixelStride() + " row " + p.getRowStride() + " buf " + p.getBuffer().remaining());
                java.nio.ByteBuffer b = p.getBuffer();
                System.out.println("first px " + b.get(0) + "," + b.get(1) + "," + b.get(2) + "," + b.get(3));
                im.close();
            }
        }, new Handler(th.getLooper()));
        Surface s = r.getSurface();
        System.out.println("surface " + s.getClass());
        Canvas c = s.lockHardwareCanvas();
        c.drawColor(Color.RED);
        s.unlockCanvasAndPost(c);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        System.out.println("done");
    }
}
