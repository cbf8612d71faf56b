/*
 * Drives the mirror button: grey when disconnected, red when connected and idle, white while
 * mirroring. Red and white each have a blinking version used while a stream request waits.
 * Blinking is tracked only through the current resource id, so blink and blinkStop swap between a
 * static image and its animated twin.
 */
package com.teltetix.quattropod.buttonlogic;

import android.widget.ImageButton;

import com.teltetix.quattropod.R;
import com.teltetix.quattropod.state.StateGateway;

public class MirrorButton extends ButtonUIControl {


    private final int mirror_White_ResourceID = R.drawable.main_mirror_button_white;
    private final int mirror_Red_ResourceID = R.drawable.main_mirror_button_red;
    private final int mirror_Gery_ResourceID = R.drawable.main_mirror_button_grey;
    private final int mirrorBlink_White_ResourceID = R.drawable.ani_main_mirror_blink_white;
    private final int mirrorBlink_Red_ResourceID = R.drawable.ani_main_mirror_blink_red;


    public MirrorButton(ImageButton imageButton, ButtonStateManager buttonStateManager) {
        super(imageButton, buttonStateManager);
    }


    @Override
    void initUI() {
        setImageByCustomResourceId(mirror_Gery_ResourceID);
    }

    @Override
    void connectionStateUpdate(StateGateway.ConnectionState state) {

        switch (state) {
            case CONNECTED:
                setImageByCustomResourceId(mirror_Red_ResourceID);
                break;
            case DISCONNECTED:
                // Disconnect returns to the grey image from initUI.
                initUI();
                break;
            default:
                break;
        }

    }

    @Override
    void mirrorStateUpdate(StateGateway.MirrorState state) {

        switch (state) {
            case MIRROR:
                setImageByCustomResourceId(mirror_White_ResourceID);
                break;
            case WAIT_FOR_REPLY:
                blink();
                break;
            case MIRROR_AND_WAIT_FOR_REPLY:
                blink();
                break;
            case IDLE:
                setImageByCustomResourceId(mirror_Red_ResourceID);
                break;
            default:
                break;
        }
    }

    @Override
    void roleUpdate(StateGateway.Role role) {

        // Role never changes this button.
        switch (role) {
            default:
                break;
        }
    }

    @Override
    void blink() {

        // Only a static red or white image can start blinking. Grey, or an animation already set,
        // leaves the image unchanged. Example: connected (red), then blink gives the red
        // animation, and a second blink does nothing.
        int id = getCurrentResourceId();
        if (id == mirror_White_ResourceID) {

            setAnimationImageAndStart(mirrorBlink_White_ResourceID);

        } else if (id == mirror_Red_ResourceID) {
            setAnimationImageAndStart(mirrorBlink_Red_ResourceID);
        }

    }

    @Override
    void blinkStop() {
        // Each animation returns to its own static colour. Any other image stays as it is, so
        // calling this with no blink running has no effect.
        int id = getCurrentResourceId();

        if (id == mirrorBlink_White_ResourceID) {

            setImageByCustomResourceId(mirror_White_ResourceID);

        } else if (id == mirrorBlink_Red_ResourceID) {
            setImageByCustomResourceId(mirror_Red_ResourceID);
        }
    }
}
