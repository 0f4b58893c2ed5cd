// Stand-in for SmartRefreshLayout 1.x's ClassicsHeader: a spinner and a status text.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;

import com.scwang.smartrefresh.layout.ClassicsView;
import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class ClassicsHeader extends ClassicsView implements RefreshHeader {

    public ClassicsHeader(Context context) {
        super(context, 60, "下拉可以刷新");
    }

    /**
     * No finished or failed text in this stub, unlike the library's header.
     */
    @Override
    public void onPull(boolean releaseToRefresh) {
        show(false, releaseToRefresh ? "释放立即刷新" : "下拉可以刷新");
    }

    @Override
    public void onRefreshing() {
        show(true, "正在刷新...");
    }
}
