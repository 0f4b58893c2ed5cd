// Stand-in for SmartRefreshLayout 1.x's header interface: a view shown above the content.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {
    View getView();

    /** The user is pulling; releaseToRefresh tells whether letting go now starts a refresh. */
    void onPull(boolean releaseToRefresh);

    void onRefreshing();
}
