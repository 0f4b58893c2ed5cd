// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh:SmartRefreshLayout): a FrameLayout
// around one content view. Pulling down while the content is at its top refreshes; pulling up or
// scrolling to the end while it is at its bottom loads more. The header and footer sit beneath
// the content and are uncovered by moving the content (translationY).
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.DensityUtil;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;
    /** Finger travel is halved, so a 60 dp header needs a 120 dp pull. */
    private static final float DRAG_RATE = 0.5f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int touchSlop;

    private RefreshHeader header;
    private RefreshFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true;
    private boolean noMoreData;
    private int state = IDLE;
    /** Counts started refreshes / loads, so a stale posted callback can tell it is stale. */
    private int generation;
    /** The posted listener call of the last start, until it runs. */
    private Runnable pendingStart;

    // Touch gesture: 0 = none, 1 = pulling down, -1 = pulling up.
    private int pullMode;
    private float downY;
    private float pullStartY;
    private boolean armed;
    private boolean wasAtBottom;

    private final ViewTreeObserver.OnScrollChangedListener scrollWatcher = this::onContentScrolled;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // ---- RefreshLayout ----

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader newHeader) {
        if (header != null) {
            removeView(header.getView());
        }
        header = newHeader;
        if (header != null) {
            View v = header.getView();
            v.setVisibility(state == REFRESHING ? VISIBLE : INVISIBLE);
            // Index 0: drawn beneath the content, which covers it until it moves down.
            addView(v, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
            if (state == REFRESHING) {
                header.onRefreshing();
            }
        }
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(RefreshFooter newFooter) {
        if (footer != null) {
            removeView(footer.getView());
        }
        footer = newFooter;
        if (footer != null) {
            View v = footer.getView();
            v.setVisibility(state == LOADING ? VISIBLE : INVISIBLE);
            addView(v, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            if (state == LOADING) {
                footer.onLoading();
            }
        }
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (state != IDLE) {
            return false;
        }
        startRefresh();
        return true;
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        if (state == REFRESHING) {
            state = IDLE;
            resetViews();
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        if (state == LOADING) {
            state = IDLE;
            resetViews();
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        finishLoadMore(true);
        noMoreData = true;
        return this;
    }

    @Override
    public RefreshLayout resetNoMoreData() {
        noMoreData = false;
        return this;
    }

    // ---- refresh / load-more ----

    private boolean canLoadMore() {
        return enableLoadMore && !noMoreData;
    }

    /** The listener is read when the posted call runs, so it may be set after autoRefresh(). */
    private void startRefresh() {
        state = REFRESHING;
        final int token = ++generation;
        if (header != null) {
            header.getView().setVisibility(VISIBLE);
            header.onRefreshing();
        }
        View c = content();
        if (c != null) {
            c.setTranslationY(height(header == null ? null : header.getView()));
        }
        postStart(() -> {
            if (state != REFRESHING || token != generation) {
                return;
            }
            if (refreshListener != null) {
                refreshListener.onRefresh(this);
            } else {
                finishRefresh(true);
            }
        });
    }

    private void startLoadMore() {
        state = LOADING;
        final int token = ++generation;
        if (footer != null) {
            footer.getView().setVisibility(VISIBLE);
            footer.onLoading();
        }
        View c = content();
        if (c != null) {
            c.setTranslationY(-height(footer == null ? null : footer.getView()));
        }
        postStart(() -> {
            if (state != LOADING || token != generation) {
                return;
            }
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore(this);
            } else {
                finishLoadMore(true);
            }
        });
    }

    private void postStart(Runnable call) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (pendingStart == this) {
                    pendingStart = null;
                }
                call.run();
            }
        };
        pendingStart = r;
        mainHandler.post(r);
    }

    private void resetViews() {
        View c = content();
        if (c != null) {
            c.setTranslationY(0f);
        }
        if (header != null) {
            header.getView().setVisibility(INVISIBLE);
        }
        if (footer != null) {
            footer.getView().setVisibility(INVISIBLE);
        }
    }

    /** The one child that is neither header nor footer. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if ((header == null || v != header.getView()) && (footer == null || v != footer.getView())) {
                return v;
            }
        }
        return null;
    }

    /** Height of a header/footer view, measured if it has not been laid out yet; 60 dp without one. */
    private int height(View v) {
        if (v == null) {
            return DensityUtil.dp2px(60);
        }
        if (v.getHeight() > 0) {
            return v.getHeight();
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(unspecified, unspecified);
        return v.getMeasuredHeight() > 0 ? v.getMeasuredHeight() : DensityUtil.dp2px(60);
    }

    // ---- touch: pull down to refresh, pull up to load more ----

    /** 1 to start pulling down, -1 to start pulling up, 0 for neither (the content scrolls). */
    private int pullDirection(View c, float dy) {
        if (dy > touchSlop && !c.canScrollVertically(-1)) {
            return 1;
        }
        if (dy < -touchSlop && canLoadMore() && !c.canScrollVertically(1)) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View c = content();
        if (c == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullMode = 0;
                armed = false;
                super.dispatchTouchEvent(ev);
                // Keep receiving the gesture even if no child wants it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pullMode == 0 && state == IDLE) {
                    pullMode = pullDirection(c, ev.getY() - downY);
                    if (pullMode != 0) {
                        // Take the gesture over from the content.
                        pullStartY = ev.getY();
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (pullMode != 0) {
                    movePull(c, ev.getY() - pullStartY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pullMode != 0) {
                    int mode = pullMode;
                    pullMode = 0;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && armed && state == IDLE) {
                        if (mode > 0) {
                            startRefresh();
                        } else {
                            startLoadMore();
                        }
                    } else {
                        resetViews();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void movePull(View c, float dy) {
        if (pullMode > 0) {
            float offset = Math.max(0f, dy) * DRAG_RATE;
            c.setTranslationY(offset);
            armed = offset >= height(header == null ? null : header.getView());
            if (header != null) {
                header.getView().setVisibility(VISIBLE);
                header.onPull(armed);
            }
        } else {
            float offset = Math.min(0f, dy) * DRAG_RATE;
            c.setTranslationY(offset);
            armed = -offset >= height(footer == null ? null : footer.getView());
            if (footer != null) {
                footer.getView().setVisibility(VISIBLE);
                footer.onPull(armed);
            }
        }
    }

    // ---- scrolling to the end loads more ----

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollWatcher);
        // A listener call still waiting would reach a screen that is going away: drop it.
        if (pendingStart != null) {
            mainHandler.removeCallbacks(pendingStart);
            pendingStart = null;
            state = IDLE;
            resetViews();
        }
        super.onDetachedFromWindow();
    }

    /** Loads more once each time the content arrives at its end by scrolling. */
    private void onContentScrolled() {
        View c = content();
        if (c == null) {
            return;
        }
        boolean atBottom = !c.canScrollVertically(1) && c.canScrollVertically(-1);
        if (atBottom && !wasAtBottom && state == IDLE && pullMode == 0 && canLoadMore()) {
            startLoadMore();
        }
        wasAtBottom = atBottom;
    }
}
