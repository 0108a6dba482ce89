/*
 * Inflates the dialog_tima layout once and looks up its title, message, content frame and three
 * buttons in the constructor. Callers then fill those views: buildDialog sets the title, the
 * message and the left and right buttons, and returns the dialog so a call can chain into show().
 * setDialogContentView swaps the message for an inflated layout, and buttonIsExist shows, labels
 * and wires each button through bindButton.
 */
package com.quarero.carnet.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quarero.carnet.common.R;

/**
 * The app's dialog: a title, a message or a custom content view, and up to two buttons whose
 * listeners get this dialog.
 */
public class TimaDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentView;
    private final Button leftButton;
    private final Button middleButton;
    private final Button rightButton;

    public TimaDialog(Context context) {
        super(context, R.style.dialogTheme);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_tima, null);
        titleView = root.findViewById(R.id.tv_dialog_title);
        messageView = root.findViewById(R.id.tv_dialog_message);
        contentView = root.findViewById(R.id.fl_dialog_content);
        leftButton = root.findViewById(R.id.btn_dialog_left);
        middleButton = root.findViewById(R.id.btn_dialog_middle);
        rightButton = root.findViewById(R.id.btn_dialog_right);
        setContentView(root);
    }

    public TimaDialog buildDialog(String title, String message, String button, DialogInterface.OnClickListener listener) {
        // A null right text hides the right button, which leaves a single left button reporting
        // BUTTON_NEGATIVE.
        return buildDialog(title, message, button, listener, null, null);
    }

    public TimaDialog buildDialog(String title, String message, String leftText, DialogInterface.OnClickListener leftListener,
                                  String rightText, DialogInterface.OnClickListener rightListener) {
        setTitle(title);
        setMessage(message);
        // The middle button is always hidden on this path; call buttonIsExist directly to show all
        // three.
        buttonIsExist(leftText, leftListener, null, null, rightText, rightListener);
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /** Shows the given layout in place of the message. */
    public void setDialogContentView(int layoutId) {
        // Clearing first means a second call leaves only the newest layout instead of stacking
        // both.
        contentView.removeAllViews();
        // Inflated with attachToRoot true, so the new views join this dialog's hierarchy and
        // findViewById on the dialog reaches them, as WifiListPresenter does for its password
        // field.
        LayoutInflater.from(getContext()).inflate(layoutId, contentView, true);
        messageView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    /** Sets up the left, middle and right buttons; a button without text is hidden. */
    public void buttonIsExist(String leftText, DialogInterface.OnClickListener leftListener,
                              String middleText, DialogInterface.OnClickListener middleListener,
                              String rightText, DialogInterface.OnClickListener rightListener) {
        bindButton(leftButton, leftText, leftListener, DialogInterface.BUTTON_NEGATIVE);
        bindButton(middleButton, middleText, middleListener, DialogInterface.BUTTON_NEUTRAL);
        bindButton(rightButton, rightText, rightListener, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * which is the DialogInterface constant passed to the listener, so one listener can tell the
     * buttons apart: left is BUTTON_NEGATIVE, middle BUTTON_NEUTRAL, right BUTTON_POSITIVE.
     */
    private void bindButton(Button button, String text, final DialogInterface.OnClickListener listener, final int which) {
        // Only null hides a button; an empty string still shows an empty button.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a listener is given, the dialog stays open unless the listener dismisses
                // it; a button without a listener just dismisses.
                if (listener != null) {
                    listener.onClick(TimaDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }
}
