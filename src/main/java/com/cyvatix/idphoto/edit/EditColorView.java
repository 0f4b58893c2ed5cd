/*
 * Compound view that inflates the edit_color layout into itself and gives its RecyclerView a
 * horizontal LinearLayoutManager. The owner attaches the adapter through the package-private
 * recyclerView field.
 */
package com.cyvatix.idphoto.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphoto.R;

/**
 * 编辑界面——修边色切换视图
 */
public class EditColorView extends LinearLayout {

    RecyclerView recyclerView;

    public EditColorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.edit_color, this);

        // init logic
        recyclerView = findViewById(R.id.edit_color_recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        recyclerView.setLayoutManager(linearLayoutManager);


    }

}
