/*
 * A ListView that measures itself tall enough to show every row at once, so it can sit inside a
 * scrolling parent. Only onMeasure differs; the constructors forward to ListView unchanged.
 */
package com.cyvatix.idphoto.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 自定义ListView，展开显示全部内容
 */

public class IDListView extends ListView {

    public IDListView(Context context){
        super(context);
    }

    public IDListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public IDListView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The top two bits of a MeasureSpec hold the mode, so the size is shifted to fit the rest;
        // AT_MOST with this huge bound lets ListView measure all children.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
