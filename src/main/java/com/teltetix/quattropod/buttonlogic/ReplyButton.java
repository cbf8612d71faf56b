/*
 * Drives the reply button, whose colour follows the role: green for host, red for guest, grey when
 * undefined or disconnected. A guest request makes it blink green. blinkStop then reads the role
 * from StateGateway, not the current image, to choose the static colour.
 */
package com.teltetix.quattropod.buttonlogic;

import android.widget.ImageButton;

import com.teltetix.quattropod.R;
import com.teltetix.quattropod.state.StateGateway;

public class ReplyButton extends ButtonUIControl {

    private final int reply_Green_ResourceID = R.drawable.main_reply_button_green;
    private final int reply_Grey_ResourceID = R.drawable.main_reply_button_grey;
    private final int reply_Red_ResourceID = R.drawable.main_reply_button_red;
    private final int replyBlink_Green_ResourceID = R.drawable.ani_main_reply_blink_green;

    public ReplyButton(ImageButton imageButton, ButtonStateManager buttonStateManager) {
        super(imageButton, buttonStateManager);
    }

    @Override
    void initUI() {
        setImageByCustomResourceId(reply_Grey_ResourceID);
    }

    @Override
    void connectionStateUpdate(StateGateway.ConnectionState state) {
        switch (state) {
            case CONNECTED:
                // Connecting alone leaves the image as is; the colour comes with the role in
                // roleUpdate.
                break;
            case DISCONNECTED:
                setImageByCustomResourceId(reply_Grey_ResourceID);
                break;
            default:
                break;
        }
    }

    @Override
    void mirrorStateUpdate(StateGateway.MirrorState state) {
        // Mirror state never affects this button.
        switch (state) {

            default:
                break;
        }
    }

    @Override
    void roleUpdate(StateGateway.Role role) {

        switch (role) {
            case HOST:
                setImageByCustomResourceId(reply_Green_ResourceID);
                break;
            case GUEST:
                setImageByCustomResourceId(reply_Red_ResourceID);
                break;
            case UNDEFINED:
                setImageByCustomResourceId(reply_Grey_ResourceID);
                break;
            default:
                break;
        }
    }

    @Override
    void blink() {
        // Always the green animation, whatever the role or the current image.
        setAnimationImageAndStart(replyBlink_Green_ResourceID);

    }

    @Override
    void blinkStop() {
        // Example: with role GUEST this sets the red image, even if the button showed green before
        // blinking.
        StateGateway.Role role = getRole();

        switch (role) {
            case HOST:
                setImageByCustomResourceId(reply_Green_ResourceID);
                break;
            case GUEST:
                setImageByCustomResourceId(reply_Red_ResourceID);
                break;
            case UNDEFINED:
                setImageByCustomResourceId(reply_Grey_ResourceID);
                break;
            default:
                break;
        }


    }
}
