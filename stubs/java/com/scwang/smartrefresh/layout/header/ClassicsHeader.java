// Stand-in for SmartRefreshLayout 1.x's ClassicsHeader: a spinner and a status text.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.util.DensityUtil;

public class ClassicsHeader extends LinearLayout implements RefreshHeader {
    private final ProgressBar spinner;
    private final TextView title;

    public ClassicsHeader(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(DensityUtil.dp2px(60));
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
        title.setText("下拉可以刷新");
        addView(title);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPull(boolean releaseToRefresh) {
        spinner.setVisibility(GONE);
        title.setText(releaseToRefresh ? "释放立即刷新" : "下拉可以刷新");
    }

    @Override
    public void onRefreshing() {
        spinner.setVisibility(VISIBLE);
        title.setText("正在刷新...");
    }
}
