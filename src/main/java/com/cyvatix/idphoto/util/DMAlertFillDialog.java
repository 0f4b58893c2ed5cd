package com.cyvatix.idphoto.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvatix.idphoto.R;

/**
 * Chained prompt dialog with one text field (used to ask for an e-mail address), in the manner of
 * DMAlertDialog. Call builder() first. Both buttons hand the field's text to their listener and
 * close the dialog.
 */
public class DMAlertFillDialog {

    public interface DialogClickButtonListener {
        void callback(View v, String text);
    }

    private Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_desc;
    private EditText edit_fill;
    private Button btn_done;
    private Button btn_cancle;
    private Display display;

    public DMAlertFillDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Width is 80% of the display width.
     */
    public DMAlertFillDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dm_alert_fill_dialog, null);
        txt_title = view.findViewById(R.id.txt_fill_title);
        txt_desc = view.findViewById(R.id.txt_fill_desc);
        edit_fill = view.findViewById(R.id.edit_fill);
        btn_cancle = view.findViewById(R.id.btn_fill_cancle);
        btn_done = view.findViewById(R.id.btn_fill_done);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (display.getWidth() * 0.8);
        return this;
    }

    public DMAlertFillDialog setTitle(String title) {
        txt_title.setText(title);
        return this;
    }

    public DMAlertFillDialog setDesc(String desc) {
        txt_desc.setText(desc);
        return this;
    }

    public DMAlertFillDialog setEditTextFillHint(String hint) {
        edit_fill.setHint(hint);
        return this;
    }

    /** Pre-fills the field and puts the cursor at the end. */
    public DMAlertFillDialog setEditTextFillText(String text) {
        edit_fill.setText(text);
        edit_fill.setSelection(edit_fill.getText().length());
        return this;
    }

    public DMAlertFillDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public DMAlertFillDialog setCancleButton(String text, final DialogClickButtonListener listener) {
        setButton(btn_cancle, text, listener);
        return this;
    }

    public DMAlertFillDialog setDoneButton(String text, final DialogClickButtonListener listener) {
        setButton(btn_done, text, listener);
        return this;
    }

    // Runs the listener with the field's text if given, then always dismisses the dialog.
    private void setButton(Button button, String text, final DialogClickButtonListener listener) {
        button.setText(text);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.callback(v, edit_fill.getText().toString());
            }
            dialog.dismiss();
        });
    }

    public void show() {
        dialog.show();
    }
}
