package com.teltetix.quattropod.screencast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.quattropod.state.StateGateway;

import java.io.ByteArrayOutputStream;

/**
 * Casts the screen to the receiver. The start action takes the screen capture consent's result
 * and the device, opens the display channel, and once it connects mirrors the screen into an
 * ImageReader and sends every captured frame as a JPEG. The stop action ends it; a display error
 * or the capture ending by itself also ends it and is reported to StateGateway.
 */
public class ScreenCastService extends Service {
    private static final String TAG = "ScreenCastService";
    public static final String ACTION_START = "com.teltetix.quattropod.screencast.action.start";
    public static final String ACTION_STOP = "com.teltetix.quattropod.screencast.action.stop";
    public static final String RESULT_CODE_KEY = "actions.service.result.code.key";
    public static final String RESULT_INTENT_KEY = "actions.service.result.intent.key";
    public static final String DEVICE_INFO_KEY = "deviceInfo";
    private static final int JPEG_QUALITY = 70;
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "screencast";

    private final IBinder binder = new ScreenCastBinder();
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private HandlerThread imageThread;
    private DisplayApi displayApi;
    private boolean casting = false;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // The capture was ended from outside the app (the system or the user).
            Log.d(TAG, "screen capture stopped by itself");
            release();
            if (StateGateway.getInstance() != null) {
                StateGateway.getInstance().setStopFromService();
            }
            stopSelf();
        }
    };

    public class ScreenCastBinder extends Binder {
        public ScreenCastService getService() {
            return ScreenCastService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * True while the screen is being cast to the receiver.
     */
    public boolean getConnectionState() {
        return casting;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            start(intent);
        } else if (ACTION_STOP.equals(action)) {
            // Safe when nothing casts: release leaves unset parts alone.
            release();
            if (StateGateway.getInstance() != null) {
                StateGateway.getInstance().setMirrorStop();
            }
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void start(Intent intent) {
        // A new start replaces a cast still running.
        release();
        int resultCode = intent.getIntExtra(RESULT_CODE_KEY, Activity.RESULT_CANCELED);
        Intent resultData = intent.getParcelableExtra(RESULT_INTENT_KEY);
        DeviceInfo deviceInfo = intent.getParcelableExtra(DEVICE_INFO_KEY);

        // From Android 10 on, screen capture must run in a foreground service of the media
        // projection type, started before the projection is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground();
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mediaProjection = manager.getMediaProjection(resultCode, resultData);
        if (mediaProjection == null) {
            Log.w(TAG, "no screen capture granted");
            release();
            if (StateGateway.getInstance() != null) {
                StateGateway.getInstance().setStopFromService();
            }
            stopSelf();
            return;
        }
        mediaProjection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));

        displayApi = new DisplayApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo)
                .setDisplayListener(new DisplayApi.DisplayListener() {
                    @Override
                    public void onDisplayConnected(DisplayApi api) {
                        if (api != displayApi) {
                            return;
                        }
                        startCapture();
                        casting = true;
                        if (StateGateway.getInstance() != null) {
                            StateGateway.getInstance().setMirrorStart();
                        }
                    }

                    @Override
                    public void onDisplayError(DisplayApi api, Exception e) {
                        if (api != displayApi) {
                            return;
                        }
                        Log.w(TAG, "display error", e);
                        release();
                        if (StateGateway.getInstance() != null) {
                            StateGateway.getInstance().setDisplayError();
                        }
                        stopSelf();
                    }
                })
                .build();
        displayApi.connect();
    }

    /**
     * Mirrors the screen into an ImageReader; its frames are compressed and sent on their own
     * thread.
     */
    private void startCapture() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        imageThread = new HandlerThread("ScreenCastCapture");
        imageThread.start();
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                sendFrame(reader);
            }
        }, new Handler(imageThread.getLooper()));
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCast",
                metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
    }

    private void sendFrame(ImageReader reader) {
        // One image for each onImageAvailable call.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        int pixelStride = plane.getPixelStride();
        // A row may be longer than the width; the extra pixels are cut off after copying.
        Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / pixelStride, height, Bitmap.Config.ARGB_8888);
        rows.copyPixelsFromBuffer(plane.getBuffer());
        image.close();
        Bitmap frame = Bitmap.createBitmap(rows, 0, 0, width, height);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        DisplayApi api = displayApi;
        if (api != null) {
            api.sendImage(jpeg.toByteArray());
        }
    }

    private void startForeground() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                "Screen mirroring", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle("Mirroring the screen")
                .build();
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    /**
     * Stops capture and display without reporting anything; parts never set up are skipped.
     */
    private void release() {
        casting = false;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            // Closed on the capture thread after any frame still being sent, then the thread ends.
            final ImageReader reader = imageReader;
            new Handler(imageThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    reader.close();
                }
            });
            imageThread.quitSafely();
            imageReader = null;
            imageThread = null;
        }
        if (mediaProjection != null) {
            // Unregistered first, so this stop is not taken for the capture ending by itself.
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (displayApi != null) {
            displayApi.disconnect();
            displayApi = null;
        }
        stopForeground(true);
    }
}
