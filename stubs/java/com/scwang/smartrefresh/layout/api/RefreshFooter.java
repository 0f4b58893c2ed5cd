// Stand-in for SmartRefreshLayout 1.x's footer interface: a view shown below the content.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshFooter {
    View getView();

    /** The user is pulling up; releaseToLoad tells whether letting go now starts loading. */
    void onPull(boolean releaseToLoad);

    void onLoading();
}
