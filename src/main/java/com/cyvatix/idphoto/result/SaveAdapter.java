/*
 * Builds list rows from SaveItems using one of two layouts chosen by mType: 0 inflates save_list0,
 * and any other value save_list1. Each layout's views are cached in a ViewHolderSaveList stored
 * under a per-layout tag key, and setData fills the title, subtitle, check image, background and
 * the type 0 tip banner. Only the type 1 button carries a position tag; onClick decodes it and
 * passes the position to mSaveInterface, which must be set before such a button is pressed.
 */
package com.cyvatix.idphoto.result;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.util.DTUtils;

import java.util.List;

/*

补充底图、洗印照片的适配器

 */
public class SaveAdapter extends ArrayAdapter<SaveItem> implements View.OnClickListener {
    /**
     * Same list given to the superclass; count, item and type lookups read it directly.
     */
    private List<SaveItem> mData;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Receiver of type 1 button clicks; onClick calls it without a null check, so the owner sets
     * it before any click.
     */
    SaveInterface mSaveInterface = null;

    SaveAdapter(Context context, int textViewResourceId, List<SaveItem> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mData = objects;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Holds views of either layout; mTipViewBG is found only in the type 0 layout and stays null
     * for type 1.
     */
    static class ViewHolderSaveList {
        RelativeLayout mViewBG, mTipViewBG;
        TextView mTextViewTitle, mTextViewSubTitle;
        ImageView mImgViewClick;
        Button mBtnClick;
    }

    /**
     * Matches the two mType values 0 and 1; recycled views come only from the same type, so the
     * keyed tag casts below hold.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).mType;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public SaveItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates save_list0 for type 0 and save_list1 otherwise, or reuses convertView and refills
     * it through setData.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SaveItem item = mData.get(position);
        final int itemType = getItemViewType(position);

        if (convertView == null) {
            ViewHolderSaveList viewHolderSaveList;
            if (itemType == 0) {
                viewHolderSaveList = new ViewHolderSaveList();
                convertView = mLayoutInflater.inflate(R.layout.save_list0, null);
                viewHolderSaveList.mViewBG = convertView.findViewById(R.id.save_list0_bg);
                viewHolderSaveList.mTextViewTitle = convertView.findViewById(R.id.save_list0_title);
                viewHolderSaveList.mTextViewSubTitle = convertView.findViewById(R.id.save_list0_sub_title);
                viewHolderSaveList.mImgViewClick = convertView.findViewById(R.id.save_list0_image_view);
                viewHolderSaveList.mBtnClick = convertView.findViewById(R.id.save_list0_button);
                viewHolderSaveList.mBtnClick.setOnClickListener(this);
                viewHolderSaveList.mTipViewBG = convertView.findViewById(R.id.save_list0_tip_bg);

                setData(viewHolderSaveList, item);
                convertView.setTag(R.id.save_item_list0, viewHolderSaveList);
            } else {
                viewHolderSaveList = new ViewHolderSaveList();
                convertView = mLayoutInflater.inflate(R.layout.save_list1, null);
                viewHolderSaveList.mViewBG = convertView.findViewById(R.id.save_list1_bg);
                viewHolderSaveList.mTextViewTitle = convertView.findViewById(R.id.save_list1_title);
                viewHolderSaveList.mTextViewSubTitle = convertView.findViewById(R.id.save_list1_sub_title);
                viewHolderSaveList.mImgViewClick = convertView.findViewById(R.id.save_list1_image_view);
                viewHolderSaveList.mBtnClick = convertView.findViewById(R.id.save_list1_button);
                viewHolderSaveList.mBtnClick.setOnClickListener(this);

                // Only type 1 buttons carry a tag, which is the position plus 2000 as a string.
                // For example, position 4 gives "2004", and onClick subtracts 2000. A recycled row
                // gets the tag of its new position below.
                viewHolderSaveList.mBtnClick.setTag(position + 2000 + "");

                setData(viewHolderSaveList, item);
                convertView.setTag(R.id.save_item_list1, viewHolderSaveList);
            }
        } else {
            if (itemType == 0) {
                setData((ViewHolderSaveList) convertView.getTag(R.id.save_item_list0), item);
            } else {
                ViewHolderSaveList viewHolderSaveList = (ViewHolderSaveList) convertView.getTag(R.id.save_item_list1);
                viewHolderSaveList.mBtnClick.setTag(position + 2000 + "");
                setData(viewHolderSaveList, item);
            }
        }

        return convertView;
    }

    /**
     * The tip banner exists only in type 0 rows; it is hidden first and shown again only when the
     * item is type 0 with mTipEnable set, so a recycled row never keeps an old banner.
     */
    private void setData(ViewHolderSaveList viewHolder, SaveItem item) {
        if (viewHolder.mTipViewBG != null) {
            viewHolder.mTipViewBG.setVisibility(View.INVISIBLE);
            if (item.mType == 0 && item.mTipEnable) {
                viewHolder.mTipViewBG.setVisibility(View.VISIBLE);
            }
        }

        viewHolder.mTextViewTitle.setText(item.mTitle);
        viewHolder.mTextViewSubTitle.setText(item.mSubTitle);
        // mIsClick picks the selected or unselected image.
        if (item.mIsClick) {
            viewHolder.mImgViewClick.setImageResource(R.drawable.save_item_click);
        } else {
            viewHolder.mImgViewClick.setImageResource(R.drawable.save_item_unclick);
        }
        // mImgIndex 1 to 3 picks the matching background; any other value, including the default
        // 0, uses print_list_bg0.
        if (item.mImgIndex == 1) {
            viewHolder.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg1));
        } else if (item.mImgIndex == 2) {
            viewHolder.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg2));
        } else if (item.mImgIndex == 3) {
            viewHolder.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg3));
        } else {
            viewHolder.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg0));
        }

        // Texts set above are overwritten with converted versions when traditional characters are
        // on.
        if (DTUtils.isTraditionalChineseCharacters()) {
            viewHolder.mTextViewTitle.setText(ChineseHelper.convertToTraditionalChinese(item.mTitle));
            viewHolder.mTextViewSubTitle.setText(ChineseHelper.convertToTraditionalChinese(item.mSubTitle));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the type 1 button is handled; any other id, including the type 0 button, is
        // ignored.
        if (id == R.id.save_list1_button) {
            // Example: tag "2004" gives position 4.
            int position = Integer.parseInt((String) view.getTag()) - 2000;
            mSaveInterface.saveListClick(position);
        }
    }

    // 本界面点击抽象接口
    public interface SaveInterface {
        /**
         * pos is the adapter position decoded from the button tag.
         */
        void saveListClick(int pos);
    }
}
