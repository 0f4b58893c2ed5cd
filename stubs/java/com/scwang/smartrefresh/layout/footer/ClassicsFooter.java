// Stand-in for SmartRefreshLayout 1.x's ClassicsFooter: a spinner and a status text.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.util.DensityUtil;

public class ClassicsFooter extends LinearLayout implements RefreshFooter {
    private final ProgressBar spinner;
    private final TextView title;

    public ClassicsFooter(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(DensityUtil.dp2px(50));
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
        title.setText("上拉加载更多");
        addView(title);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPull(boolean releaseToLoad) {
        spinner.setVisibility(GONE);
        title.setText(releaseToLoad ? "释放立即加载" : "上拉加载更多");
    }

    @Override
    public void onLoading() {
        spinner.setVisibility(VISIBLE);
        title.setText("正在加载...");
    }
}
