/*
 * Builds a Holo-themed "Info" alert dialog that shows the app version, the device name, the SSID,
 * and the Quattro firmware version and IP. Each value is read from the fragment's argument Bundle
 * under the key constants declared here.
 */
package com.teltetix.quattropod.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.teltetix.quattropod.R;

public class InfoDialogFragment extends DialogFragment {
    /**
     * Callers put string values under these keys in the Bundle they pass to setArguments.
     */
    public final static String INFO_DIALOG_APP_VER_KEY
            = "com.teltetix.quattropod.dialog.INFO_DIALOG_APP_VER_KEY";
    public final static String INFO_DIALOG_DEVICE_KEY
            = "com.teltetix.quattropod.dialog.INFO_DIALOG_DEVICE_KEY";
    public final static String INFO_DIALOG_SSID_KEY
            = "com.teltetix.quattropod.dialog.INFO_DIALOG_SSID_KEY";
    public final static String INFO_DIALOG_QUATTRO_VER_KEY
            = "com.teltetix.quattropod.dialog.INFO_DIALOG_QUATTRO_VER_KEY";
    public final static String INFO_DIALOG_QUATTRO_IP_KEY
            = "com.teltetix.quattropod.dialog.INFO_DIALOG_QUATTRO_IP_KEY";
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
        // Inflated with no parent because the builder supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null);
        // With no argument Bundle at all, every field is shown empty.
        String appVer = "", quattroVer = "", device = "", quattroIp = "", ssid="";

        if (getArguments() != null) {
            Bundle arg = getArguments();
            // A missing or null value falls back to "-", or to "My Device" for the device name.
            appVer = arg.getString(INFO_DIALOG_APP_VER_KEY, "-");
            device = arg.getString(INFO_DIALOG_DEVICE_KEY, "My Device");
            ssid = arg.getString(INFO_DIALOG_SSID_KEY, "-");
            quattroVer = arg.getString(INFO_DIALOG_QUATTRO_VER_KEY, "-");
            quattroIp = arg.getString(INFO_DIALOG_QUATTRO_IP_KEY, "-");
        }
        ((TextView) view.findViewById(R.id.info_dialog_appver_place)).setText(appVer);
        ((TextView) view.findViewById(R.id.info_dialog_device_place)).setText(device);
        ((TextView) view.findViewById(R.id.info_dialog_ssid_place)).setText(ssid);
        ((TextView) view.findViewById(R.id.info_dialog_quattro_fw_ver_place)).setText(quattroVer);
        ((TextView) view.findViewById(R.id.info_dialog_quattro_ip_place)).setText(quattroIp);
        builder.setView(view);
        builder.setTitle("Info");
        return builder.create();
    }
}
