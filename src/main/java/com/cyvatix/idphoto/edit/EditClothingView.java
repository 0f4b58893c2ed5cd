/*
 * Compound view that inflates the edit_clothing layout into itself. It finds the back button and
 * two horizontal lists, one for clothing items and one for categories. Adapters and click handling
 * are left to the owner, which reaches the package-private fields directly.
 */
package com.cyvatix.idphoto.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphoto.R;

/**
 * 编辑界面——模式切换服装视图
 */
public class EditClothingView extends LinearLayout {


    Button mBtnBack;
    RecyclerView mRecyclerViewClothes;
    RecyclerView mRecyclerViewBar;

    public EditClothingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_clothing, this);

        // init logic
        mBtnBack = findViewById(R.id.edit_clothing_button_back);

        mRecyclerViewClothes = findViewById(R.id.edit_clothing_recyclerView_clothes);
        mRecyclerViewBar = findViewById(R.id.edit_clothing_recyclerView_bar);
        // A LayoutManager can be attached to only one RecyclerView, so two identical horizontal
        // managers are created, one per list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getContext());
        linearLayoutManager2.setOrientation(RecyclerView.HORIZONTAL);
        mRecyclerViewClothes.setLayoutManager(linearLayoutManager);
        mRecyclerViewBar.setLayoutManager(linearLayoutManager2);

    }

}
