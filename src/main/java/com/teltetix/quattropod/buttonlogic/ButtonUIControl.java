/*
 * Base for an image button whose picture reflects shared connection, role and mirror state.
 * Subclasses react to updates from ButtonStateManager by choosing drawables. Every image change
 * goes through setImageByCustomResourceId, which also records the chosen id so blink and blinkStop
 * can tell which picture is showing.
 */
package com.teltetix.quattropod.buttonlogic;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageButton;

import com.teltetix.quattropod.state.StateGateway;

public abstract class ButtonUIControl {

    private ImageButton button;
    private ButtonStateManager buttonStateManager;
    /**
     * Written only inside the UI-thread runnable, together with the image it names.
     */
    private int currentResourceId;
    abstract void initUI();
    abstract void connectionStateUpdate(StateGateway.ConnectionState state);
    abstract void mirrorStateUpdate(StateGateway.MirrorState state);
    abstract void roleUpdate(StateGateway.Role role);
    abstract void blink();
    abstract void blinkStop();


    public ButtonUIControl(ImageButton imageButton, ButtonStateManager buttonStateManager) {
        this.button = imageButton;
        this.buttonStateManager = buttonStateManager;
        // initUI runs during construction, so buttonStateManager and its activity must already be
        // non-null here.
        initUI();
    }

    protected ImageButton getImageButton() {
        return button;
    }

    public StateGateway.Role getRole() {
        return StateGateway.getInstance().getRole();
    }

    public StateGateway.ConnectionState getConnectionState() {
        return StateGateway.getInstance().getConnectionState();
    }

    public StateGateway.MirrorState getMirrorState() {
        return StateGateway.getInstance().getMirrorState();
    }

    protected ButtonStateManager getButtonStateManager() {
        return buttonStateManager;
    }

    protected void setImageByCustomResourceId(final int id) {
        getButtonStateManager().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentResourceId = id;
                getImageButton().setImageResource(id);
            }
        });

    }

    protected void setAnimationImageAndStart(int id) {
        setImageByCustomResourceId(id);
        // The cast needs id to name an animation drawable. It also needs the call to run on the UI
        // thread, where runOnUiThread applies the image at once; otherwise getDrawable returns the
        // previous picture.
        AnimationDrawable animationDrawable = (AnimationDrawable) getImageButton().getDrawable();
        animationDrawable.start();

    }

    protected int getCurrentResourceId(){
        return currentResourceId;
    }
}
