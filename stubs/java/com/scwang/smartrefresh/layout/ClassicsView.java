// Part of the SmartRefreshLayout 1.x stand-in: the spinner and status text that the classic
// header and footer share.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.util.DensityUtil;

/**
 * Only a spinner and a title here, while the library's classic header and footer also show an
 * arrow, and the header a last-update time.
 */
public class ClassicsView extends LinearLayout {
    private final ProgressBar spinner;
    private final TextView title;

    protected ClassicsView(Context context, int heightDp, String text) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(DensityUtil.dp2px(heightDp));
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        int size = DensityUtil.dp2px(20);
        LayoutParams lp = new LayoutParams(size, size);
        lp.rightMargin = DensityUtil.dp2px(10);
        addView(spinner, lp);
        title = new TextView(context);
        title.setTextSize(15);
        title.setTextColor(0xFF666666);
        title.setText(text);
        addView(title);
    }

    public View getView() {
        return this;
    }

    protected void show(boolean spinning, String text) {
        spinner.setVisibility(spinning ? VISIBLE : GONE);
        title.setText(text);
    }
}
