// Stand-in for SmartRefreshLayout 1.x's ClassicsFooter: a spinner and a status text.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;

import com.scwang.smartrefresh.layout.ClassicsView;
import com.scwang.smartrefresh.layout.api.RefreshFooter;

public class ClassicsFooter extends ClassicsView implements RefreshFooter {

    public ClassicsFooter(Context context) {
        super(context, 50, "上拉加载更多");
    }

    /**
     * No finished, failed or no-more-data text in this stub, unlike the library's footer.
     */
    @Override
    public void onPull(boolean releaseToLoad) {
        show(false, releaseToLoad ? "释放立即加载" : "上拉加载更多");
    }

    @Override
    public void onLoading() {
        show(true, "正在加载...");
    }
}
