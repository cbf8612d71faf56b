package com.teltetix.quattropod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Base activity that asks for the overlay permission until it is granted. It checks in onCreate
 * and again on every onResume; the first time the permission is there, the ResultListener is told
 * once, with the way guest requests can be answered while the app is in the background.
 */
public class LoopOverlayPermissionActivity extends Activity {

    public enum BACKGROUND_REPLY_STYLE {
        // Floating allow/deny window over other apps (GuestRequestFloatService).
        FASHION,
        // The app is brought to the front to answer there.
        OLD_SCHOOL
    }

    public interface ResultListener {
        void onPermissionGet(BACKGROUND_REPLY_STYLE style);
    }

    private ResultListener resultListener;
    private boolean permissionReported = false;
    private AlertDialog permissionDialog;

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkOverlayPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loop: coming back from the settings screen, or from anywhere else, checks again.
        checkOverlayPermission();
    }

    private void checkOverlayPermission() {
        if (shouldShowPermissionDialog()) {
            showPermissionDialog();
        } else if (!permissionReported) {
            // Reported once per activity: the listener starts the SDK and the device search.
            permissionReported = true;
            if (resultListener != null) {
                resultListener.onPermissionGet(getBackgroundReplyStyle());
            }
        }
    }

    public boolean shouldShowPermissionDialog() {
        return !Settings.canDrawOverlays(this);
    }

    /**
     * Asks for the permission and opens the system's overlay setting for this app. A dialog
     * already showing is left as it is, so the ask is never stacked.
     */
    public void showPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle("Permission needed")
                .setMessage("Please allow this app to display over other apps, so guest requests can be answered while it is in the background.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .create();
        permissionDialog.show();
    }

    public BACKGROUND_REPLY_STYLE getBackgroundReplyStyle() {
        // From O on, a TYPE_PHONE window is refused to apps targeting O or later, so those reply by
        // coming to the front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O) {
            return BACKGROUND_REPLY_STYLE.FASHION;
        }
        return BACKGROUND_REPLY_STYLE.OLD_SCHOOL;
    }

    public void exitAppDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Exit the app?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
