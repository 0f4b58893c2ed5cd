/*
 * Turns SizeItem rows into size_item views for the list in SizeActivity, reusing recycled views
 * through a ViewHolder stored in each view's tag. A category row (hasRightIcon) shows its title
 * and right arrow only, while a size row shows title, size text and colour text. When DTUtils
 * reports traditional Chinese, the three texts are converted with jpinyin's ChineseHelper after
 * binding.
 */
package com.cyvatix.idphoto.size;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.util.DTUtils;

import java.util.List;

public class SizeAdapter extends ArrayAdapter<SizeItem> {

    private int resourceID;

    public SizeAdapter(Context context, int resourceID, List<SizeItem> objects) {
        super(context, resourceID, objects);
        this.resourceID = resourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SizeItem item = getItem(position);
        View view;
        ViewHolder viewHolder;
        if(convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceID, null);
            viewHolder = new ViewHolder();
            viewHolder.textViewTitle = view.findViewById(R.id.size_textView_title);
            viewHolder.textViewSize = view.findViewById(R.id.size_textView_size);
            viewHolder.textViewColor = view.findViewById(R.id.size_textView_color);
            viewHolder.imgViewRight = view.findViewById(R.id.size_imgView_Right);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // The tag is a ViewHolder here, since every view this adapter inflates gets one before
            // it is returned.
            viewHolder = (ViewHolder) view.getTag();
        }
        if(item != null) {
            viewHolder.textViewTitle.setText(item.name);
            if(item.hasRightIcon) {
                viewHolder.imgViewRight.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the row layout the same for both row kinds, and
                // the texts are cleared so a recycled view carries no old size or colour.
                viewHolder.textViewSize.setVisibility(View.INVISIBLE);
                viewHolder.textViewColor.setVisibility(View.INVISIBLE);
                viewHolder.textViewSize.setText("");
                viewHolder.textViewColor.setText("");
            } else {
                viewHolder.imgViewRight.setVisibility(View.INVISIBLE);
                viewHolder.textViewSize.setVisibility(View.VISIBLE);
                viewHolder.textViewColor.setVisibility(View.VISIBLE);
                viewHolder.textViewSize.setText(item.getSizeStr());
                viewHolder.textViewColor.setText(item.getColorStr());
            }
            // Runs after the branch above and overwrites the texts it set; on a category row the
            // size and colour views stay invisible whatever text they get.
            if(DTUtils.isTraditionalChineseCharacters()) {
                viewHolder.textViewTitle.setText(ChineseHelper.convertToTraditionalChinese(item.name));
                viewHolder.textViewSize.setText(ChineseHelper.convertToTraditionalChinese(item.getSizeStr()));
                viewHolder.textViewColor.setText(ChineseHelper.convertToTraditionalChinese(item.getColorStr()));
            }
        }
        return view;
    }

    static class ViewHolder {
        TextView textViewTitle;
        TextView textViewSize;
        TextView textViewColor;
        ImageView imgViewRight;
    }
}
