package com.teltetix.androidkit.ezcast;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Asks the receiver for a place on its display. The receiver answers one JSON line, granting a
 * split and position or denying with a reason.
 */
public class AuthorizationApi extends Api {
    private static final String TAG = "AuthorizationApi";

    public interface AuthorizationListener {
        enum DeniedReason {
            /** The receiver refused the request. */
            DENIED_BY_RECEIVER,
            /** The channel could not be made or broke before an answer came. */
            CONNECTION_FAILED
        }

        void authorizationIsGranted(AuthorizationApi authorizer, int splitCount, int position);

        void authorizationIsDenied(AuthorizationApi authorizer, DeniedReason reason);
    }

    private final AuthorizationListener authorizationListener;
    private boolean answered = false;

    AuthorizationApi(DeviceInfo device, AuthorizationApiBuilder builder) {
        super(device, "AUTHORIZATION", builder.getConnectionManager());
        authorizationListener = builder.getAuthorizationListener();
    }

    /**
     * Split count 0 and position 0 leave both to the receiver.
     */
    public void requestToDisplay(int splitCount, int position) {
        sendLine(String.format(Locale.US, "{\"method\":\"request_display\",\"split\":%d,\"position\":%d}", splitCount, position));
    }

    @Override
    void onReceiveLine(String line) {
        if (authorizationListener == null)
            return;
        try {
            JSONObject answer = new JSONObject(line);
            answered = true;
            if ("granted".equals(answer.getString("result"))) {
                authorizationListener.authorizationIsGranted(this, answer.getInt("split"), answer.getInt("position"));
            } else {
                authorizationListener.authorizationIsDenied(this,
                        AuthorizationListener.DeniedReason.valueOf(answer.getString("reason")));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Bad authorization answer: " + line);
        }
    }

    @Override
    void onFailed(Exception e) {
        super.onFailed(e);
        // A channel that breaks after the answer changes nothing.
        if (authorizationListener != null && !answered)
            authorizationListener.authorizationIsDenied(this, AuthorizationListener.DeniedReason.CONNECTION_FAILED);
    }
}
