/*
 * Builds a two-button dialog with a fixed title, a caller-supplied message and caller-supplied
 * button labels. Each button first dismisses the dialog and then runs its own callback, if one was
 * given, so the callback runs after the dialog has closed. A null callback makes its button only
 * dismiss. Because the dialog cannot be cancelled, one of the two buttons is the only way to close
 * it.
 */
package com.quarero.carnet.vt.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarero.carnet.vt.R;

public class AppUpgradeDialog extends Dialog {

    private TextView tvTitle;

    public AppUpgradeDialog(Context context, String info, String cancelBtnTxt, final OnClickUpgradeButtonListener onCancelListener,
                            String confirmBtnTxt, final OnClickUpgradeButtonListener onConfimListener) {
        super(context, R.style.dialogTheme);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade, null);
        tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextView messageTv = view.findViewById(R.id.rational_message_tv);
        Button cancelBtn = view.findViewById(R.id.cancel_btn);
        Button confirmBtn = view.findViewById(R.id.go_settings_btn);

        tvTitle.setText(R.string.dialog_upgrade_title);
        messageTv.setText(info);

        cancelBtn.setText(cancelBtnTxt);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUpgradeDialog.this.dismiss();
                if (onCancelListener != null) {
                    onCancelListener.onClick();
                }
            }
        });

        confirmBtn.setText(confirmBtnTxt);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUpgradeDialog.this.dismiss();
                if (onConfimListener != null) {
                    onConfimListener.onClick();
                }
            }
        });

        setContentView(view);
        setCancelable(false);
    }

    /**
     * Replaces the default title that the constructor writes, so it only has an effect when called
     * after construction.
     */
    public void setContentTitle(String title) {
        tvTitle.setText(title);
    }

    public interface OnClickUpgradeButtonListener {
        public void onClick();
    }

}
