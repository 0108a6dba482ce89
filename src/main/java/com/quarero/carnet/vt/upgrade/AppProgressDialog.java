/*
 * Shows a dialog that cannot be cancelled, with a progress bar and a text label that start at 0
 * and "0%". Callers update the two views separately through setContent and setProgress, so the
 * label is not derived from the bar's value.
 */
package com.quarero.carnet.vt.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarero.carnet.vt.R;

public class AppProgressDialog extends Dialog {

    ProgressBar progressBar;
    TextView tvProgress;

    public AppProgressDialog(Context context, String info) {
        super(context, R.style.dialogTheme);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade_progess, null);
        progressBar =  view.findViewById(R.id.progress);
        tvProgress = view.findViewById(R.id.tvProgress);

        progressBar.setProgress(0);
        tvProgress.setText("0%");

        setContentView(view);
        setCancelable(false);
    }

    public void setContent(String content) {
        tvProgress.setText(content);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
