/*
 * Binds a horizontal list of clothing choices. Items of type 0 show a no-clothing text cell, and
 * every other type shows a thumbnail. The selection lives in the ClothesManager singleton rather
 * than in the adapter. Binding asks the manager whether each item's ID is selected to choose a
 * highlight drawable. A tap writes the new ID to the manager, rebinds every row and calls
 * mEditClothingInterface, which the owner must set before any tap.
 */
package com.cyvatix.idphoto.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.util.DMAdaptScreenUtils;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.clothes.ClothesManager;
import com.cyvatix.idphoto.util.clothes.ClothingItem;

import java.io.File;
import java.util.List;

/**
 * 编辑界面——切换服装适配器
 */
public class EditClothingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * The owner assigns this after construction. Each click calls it directly.
     */
    EditClothingInterface mEditClothingInterface;
    /**
     * The list is stored by reference, so the owner can change its contents and then call
     * notifyDataSetChanged.
     */
    List<ClothingItem> mData;

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    EditClothingAdapter(Context context, List<ClothingItem> data) {
        this.mContext = context;
        this.mData = data;
        this.mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's mType is used as the view type: 0 selects the no-clothing layout in
        // onCreateViewHolder, and any other value selects the thumbnail layout.
        return mData.get(position).mType;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0){
            View view = mLayoutInflater.inflate(R.layout.edit_clothing_no_item, parent, false);
            return new ViewHolderNO(view);
        } else {
            View view = mLayoutInflater.inflate(R.layout.edit_clothing_item, parent, false);
            return new ViewHolderClothing(view);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ClothingItem itemData = mData.get(position);

        if(holder instanceof ViewHolderNO){
            ViewHolderNO  viewHolderClothingNO = (ViewHolderNO)holder;
            // The no-clothing cell checks the ID "-1". Thumbnail rows check their own mClothesID
            // instead.
            if(ClothesManager.getInstance().clothesSelectedWithID("-1")){
                viewHolderClothingNO.mTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edit_clothing_style1));
            } else {
                viewHolderClothingNO.mTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edit_clothing_style2));
            }
        } else if (holder instanceof ViewHolderClothing){
            ViewHolderClothing viewHolderClothing = (ViewHolderClothing)holder;


            // Local items load clothes/<name>_small.png through DTUtils.readClotheBitmap. Other
            // items decode <name>_small.png from the first external files directory; a missing
            // file decodes to null and leaves the image empty.
            if (itemData.mIsLocal){
                String fileName = "clothes/" + itemData.mFileName + "_small.png";
                Bitmap bitmap = DTUtils.readClotheBitmap(fileName, 0);
                viewHolderClothing.mImgView.setImageBitmap(bitmap);
            } else {
                File[] externalFilesDirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                File file = new File(externalFilesDirs[0], itemData.mFileName + "_small.png");
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                viewHolderClothing.mImgView.setImageBitmap(bitmap);
            }

            // 根据现在选中的clothesID决定样式
            if (ClothesManager.getInstance().clothesSelectedWithID(itemData.mClothesID)) {
                viewHolderClothing.mImgView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edit_clothing_style1));
            } else {
                viewHolderClothing.mImgView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edit_clothing_style2));
            }

        }

        // The listener captures itemData from this bind. The manager is updated first so that the
        // full rebind reads the new selection, and the owner is notified last.
        holder.itemView.setOnClickListener(v -> {
            
            // 更新mCurrentClothesID来表示当前衣服ID
            if (itemData.mType == 0){
                // Type 0 clears the selection; any other type stores its own ID, replacing the
                // earlier choice.
                ClothesManager.getInstance().resetCurrentClothesID();
            } else {
                ClothesManager.getInstance().mCurrentClothesID = itemData.mClothesID;
            }

            // UI 更新
            notifyDataSetChanged();

            // 通知外部服装已切换
            mEditClothingInterface.callBack();
        });

    }

    static class ViewHolderClothing extends RecyclerView.ViewHolder {

        ImageView mImgView;

        /**
         * Clips the thumbnail to a rounded rectangle with 8 pt corners, converted to pixels by
         * DMAdaptScreenUtils. The outline is built from the view's current size each time it is
         * requested.
         */
        ViewHolderClothing(@NonNull View itemView) {
            super(itemView);
            mImgView = itemView.findViewById(R.id.edit_clothing_image_view);
            mImgView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DMAdaptScreenUtils.pt2Px(8.0F));
                }
            });
            mImgView.setClipToOutline(true);
        }
    }

    static class ViewHolderNO extends RecyclerView.ViewHolder {

        TextView mTextView;

        ViewHolderNO(View view) {
            super(view);
            mTextView = view.findViewById(R.id.edit_clothing_text_view_no);
        }
    }

    /**
     * The callback carries no arguments, so the new selection can only be read from
     * ClothesManager.
     */
    public interface EditClothingInterface {
        void callBack();
    }

}
