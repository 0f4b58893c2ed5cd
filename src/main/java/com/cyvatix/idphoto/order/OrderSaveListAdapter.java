/*
 * Binds each OrderSaveListModel to a list row holding an icon, a title and a description, and
 * reuses rows through a ViewHolder kept in the view tag. The icon is chosen from words in the
 * title, and null fields or a null item show as empty text. When DTUtils reports Traditional
 * Chinese, both texts are converted after they are set. Every row is disabled, so the list only
 * displays items.
 */
package com.cyvatix.idphoto.order;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.order.model.OrderSaveListModel;
import com.cyvatix.idphoto.util.DTUtils;

import java.util.List;

class OrderSaveListAdapter extends ArrayAdapter<OrderSaveListModel> {

    /**
     * Row layout that getView inflates when it is given no recycled view.
     */
    private int mResourceID;

    OrderSaveListAdapter(Context context, int textViewResourceID, List<OrderSaveListModel> objects) {
        super(context, textViewResourceID, objects);
        mResourceID = textViewResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderSaveListModel model = getItem(position);
        ViewHolder mViewHolder;
        // A new row caches its three child views in a holder, and recycled rows read that holder
        // back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResourceID, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mImgViewIcon = convertView.findViewById(R.id.order_local_more_list_icon);
            mViewHolder.mTextViewName = convertView.findViewById(R.id.order_local_more_list_title);
            mViewHolder.mTextViewInfo = convertView.findViewById(R.id.order_local_more_list_desc);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        if (model != null) {
            if (model.mTitle != null) {
                mViewHolder.mTextViewName.setText(model.mTitle);
                // The first match wins: a title containing both "单张照" and "排版照" gets the
                // single-photo icon, and a title with neither leaves the icon as it was.
                if (model.mTitle.contains("单张照")) {
                    mViewHolder.mImgViewIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.order_local_user_icon));
                } else if (model.mTitle.contains("排版照")) {
                    mViewHolder.mImgViewIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.order_print_list_icon));
                }
            } else {
                // A null title or null info is shown as empty text, so the row does not keep a
                // previous item's text.
                mViewHolder.mTextViewName.setText("");
            }
            if (model.mInfo != null) {
                mViewHolder.mTextViewInfo.setText(model.mInfo);
            } else {
                mViewHolder.mTextViewInfo.setText("");
            }
            // 是否繁体
            if (DTUtils.isTraditionalChineseCharacters()) {
                mViewHolder.mTextViewName.setText(ChineseHelper.convertToTraditionalChinese(mViewHolder.mTextViewName.getText().toString()));
                mViewHolder.mTextViewInfo.setText(ChineseHelper.convertToTraditionalChinese(mViewHolder.mTextViewInfo.getText().toString()));
            }
        } else {
            // A null item clears both texts but leaves the icon unchanged.
            mViewHolder.mTextViewName.setText("");
            mViewHolder.mTextViewInfo.setText("");
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows ignore taps and show no selection; areAllItemsEnabled gives the same answer for the
        // whole list.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    static class ViewHolder {
        ImageView mImgViewIcon;
        TextView mTextViewName;
        TextView mTextViewInfo;
    }
}
