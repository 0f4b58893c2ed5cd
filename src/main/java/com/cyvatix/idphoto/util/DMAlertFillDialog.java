package com.cyvatix.idphoto.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.idphoto.R;

/**
 * Chained prompt dialog with one text field (used to ask for an e-mail address). Call builder()
 * first. Every setter uses the views and dialog it creates and throws NullPointerException if
 * called before it. Both buttons hand the field's text to their listener and close the dialog.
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
    private ImageView img_line;
    private Button btn_cancle;
    private Display display;
    private boolean showTitle = false;
    private boolean showDesc = false;
    private boolean showDoneBtn = false;
    private boolean showCancleBtn = false;

    public DMAlertFillDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Title, description and buttons start hidden, and setLayout shows the ones that were set.
     * The text field is always shown. Width is 80% of the display width.
     */
    public DMAlertFillDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dm_alert_fill_dialog, null);
        txt_title = (TextView) view.findViewById(R.id.txt_fill_title);
        txt_title.setVisibility(View.GONE);
        txt_desc = (TextView) view.findViewById(R.id.txt_fill_desc);
        txt_desc.setVisibility(View.GONE);
        edit_fill = (EditText) view.findViewById(R.id.edit_fill);
        btn_cancle = (Button) view.findViewById(R.id.btn_fill_cancle);
        btn_cancle.setVisibility(View.GONE);
        btn_done = (Button) view.findViewById(R.id.btn_fill_done);
        btn_done.setVisibility(View.GONE);
        img_line = (ImageView) view.findViewById(R.id.img_fill_line);
        img_line.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (display.getWidth() * 0.8);
        return this;
    }

    public DMAlertFillDialog setTitle(String title) {
        showTitle = true;
        // An empty string falls back to a default text, while null is passed on to setText.
        if ("".equals(title)) {
            txt_title.setText("标题");
        } else {
            txt_title.setText(title);
        }
        return this;
    }

    public DMAlertFillDialog setDesc(String desc) {
        showDesc = true;
        if ("".equals(desc)) {
            txt_desc.setText("内容");
        } else {
            txt_desc.setText(desc);
        }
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
        showCancleBtn = true;
        if ("".equals(text)) {
            btn_cancle.setText("取消");
        } else {
            btn_cancle.setText(text);
        }

        // Runs the listener with the field's text if given, then always dismisses the dialog.
        btn_cancle.setOnClickListener(v -> {
            if (listener != null) {
                listener.callback(v, edit_fill.getText().toString());
            }
            dialog.dismiss();
        });
        return this;
    }

    public DMAlertFillDialog setDoneButton(String text, final DialogClickButtonListener listener) {
        showDoneBtn = true;
        if ("".equals(text)) {
            btn_done.setText("确定");
        } else {
            btn_done.setText(text);
        }

        btn_done.setOnClickListener(v -> {
            if (listener != null) {
                listener.callback(v, edit_fill.getText().toString());
            }
            dialog.dismiss();
        });
        return this;
    }

    /**
     * With neither title nor description, the title "提示" is shown. With no buttons, a default
     * "确定" appears that only dismisses. The divider shows only when both buttons do.
     */
    private void setLayout() {
        if (!showTitle && !showDesc) {
            txt_title.setText("提示");
            txt_title.setVisibility(View.VISIBLE);
        }

        if (showTitle) {
            txt_title.setVisibility(View.VISIBLE);
        }

        if (showDesc) {
            txt_desc.setVisibility(View.VISIBLE);
        }

        if (!showDoneBtn && !showCancleBtn) {
            btn_done.setText("确定");
            btn_done.setVisibility(View.VISIBLE);
            btn_done.setOnClickListener(v -> dialog.dismiss());
        }

        if (showDoneBtn && showCancleBtn) {
            btn_done.setVisibility(View.VISIBLE);
            btn_cancle.setVisibility(View.VISIBLE);
            img_line.setVisibility(View.VISIBLE);
        }

        if (showDoneBtn && !showCancleBtn) {
            btn_done.setVisibility(View.VISIBLE);
        }

        if (!showDoneBtn && showCancleBtn) {
            btn_cancle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setLayout runs on every show, so visibility from setters called after show changes only on
     * the next show.
     */
    public void show() {
        setLayout();
        dialog.show();
    }
}
