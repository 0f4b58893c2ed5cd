/*
 * Binds the category strip for the clothing list. Each item shows its traditional or simplified
 * name depending on DTUtils, and the row at mClickIndex uses the highlight colour with its
 * indicator image visible. A tap stores that row's position, rebinds every row and reports the
 * index through mEditClothingBarInterface, which the owner must set first.
 */
package com.cyvatix.idphoto.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.clothes.ClothingBarItem;

import java.util.List;

/**
 * 编辑界面——切换服装索引条适配器
 */
public class EditClothingBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    EditClothingBarInterface mEditClothingBarInterface;

    /**
     * The list is public and held by reference. mClickIndex is stored as a position, so after the
     * list changes the highlight stays on the same position.
     */
    public List<ClothingBarItem> mData;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts at 0, so the first row is highlighted before any tap.
     */
    private int mClickIndex = 0;    // 表示当前点击Index

    EditClothingBarAdapter(Context context, List<ClothingBarItem> data) {
        this.mContext = context;
        this.mData = data;
        this.mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one layout, so every row uses view type 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mData.size();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.edit_clothing_bar_item, parent, false);
        return new ViewHolderBar(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ClothingBarItem itemData = mData.get(position);
        ViewHolderBar viewHolder = (ViewHolderBar)holder;

        // 更新文字
        if(DTUtils.isTraditionalChineseCharacters()){
            viewHolder.mTextView.setText(itemData.mNameTraditional);
        } else {
            viewHolder.mTextView.setText(itemData.mNameSimplified);
        }

        // 更新UI
        if(position == mClickIndex) {
            viewHolder.mTextView.setTextColor(mContext.getColor(R.color.colorClothingBarClick));
            viewHolder.mImgViewIndex.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mTextView.setTextColor(mContext.getColor(R.color.colorClothingBarUnclick));
            // INVISIBLE rather than GONE keeps the indicator's space, so rows keep their size when
            // the selection moves.
            viewHolder.mImgViewIndex.setVisibility(View.INVISIBLE);
        }

        // The lambda captures the bind-time position. The full rebind moves the highlight first,
        // and then the owner receives the new index.
        holder.itemView.setOnClickListener(view -> {
            mClickIndex = position;
            notifyDataSetChanged();

            // 通知外部索引已切换
            mEditClothingBarInterface.callBack(mClickIndex);
        });
    }

    static class ViewHolderBar extends RecyclerView.ViewHolder {
        TextView mTextView;
        ImageView mImgViewIndex;
        ViewHolderBar(View view) {
            super(view);
            mTextView = view.findViewById(R.id.edit_clothing_text_view_bar);
            mImgViewIndex = view.findViewById(R.id.edit_clothing_image_view_bar);
        }
    }

    public interface EditClothingBarInterface {
        void callBack(int index);
    }
}
