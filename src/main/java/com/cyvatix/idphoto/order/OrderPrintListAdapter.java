/*
 * Binds each OrderPrintListModel to a list row inflated from the layout given to the constructor,
 * and reuses recycled rows through a ViewHolder stored in the view's tag. The model's isUrgent
 * field picks the row style: either sheet count, quantity and price with the image shown, or only
 * the price with the image hidden. After the texts are set, all four are converted to Traditional
 * Chinese when DTUtils reports that setting. Every row reports itself disabled, so the list only
 * displays items.
 */
package com.cyvatix.idphoto.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.order.model.OrderPrintListModel;
import com.cyvatix.idphoto.util.DTUtils;

import java.util.List;

class OrderPrintListAdapter extends ArrayAdapter<OrderPrintListModel> {

    /**
     * Row layout that getView inflates whenever no recycled view is passed in; the same id is also
     * handed to ArrayAdapter.
     */
    private int resourceID;

    OrderPrintListAdapter(Context context, int textViewResourceID, List<OrderPrintListModel> objects) {
        super(context, textViewResourceID, objects);
        resourceID = textViewResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderPrintListModel model = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // Only a fresh row looks up its child views; the holder is kept as the tag so recycled
            // rows skip findViewById.
            convertView = LayoutInflater.from(getContext()).inflate(resourceID, null);
            viewHolder = new ViewHolder();
            viewHolder.mImgView = convertView.findViewById(R.id.order_print_list_image);
            viewHolder.mTextViewTitle = convertView.findViewById(R.id.order_print_list_title);
            viewHolder.mTextView0 = convertView.findViewById(R.id.order_print_list_tv0);
            viewHolder.mTextView1 = convertView.findViewById(R.id.order_print_list_tv1);
            viewHolder.mTextView2 = convertView.findViewById(R.id.order_print_list_tv2);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (model != null) {
            // Only the exact string "0" gives the full layout, e.g. printNum 4 and number 2 show
            // "每版4张" and "数量:2"; any other value takes the price-only branch.
            if (model.isUrgent.equals("0")) {
                viewHolder.mTextViewTitle.setText(model.title);
                viewHolder.mTextView0.setText("每版" + model.printNum + "张");
                viewHolder.mTextView1.setText("数量:" + model.number);
                viewHolder.mTextView2.setText("价格:" + model.priceType + model.priceNum);
                viewHolder.mImgView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTextViewTitle.setText(model.title);
                viewHolder.mTextView0.setText(model.priceType + model.priceNum);
                // These are cleared rather than skipped, because a recycled row can still hold the
                // previous item's text.
                viewHolder.mTextView1.setText("");
                viewHolder.mTextView2.setText("");
                viewHolder.mImgView.setVisibility(View.INVISIBLE);
            }
            // Runs after either branch and reads the text back from the views, so it converts
            // whatever was just set, empty strings included.
            if (DTUtils.isTraditionalChineseCharacters()) {
                viewHolder.mTextViewTitle.setText(ChineseHelper.convertToTraditionalChinese(viewHolder.mTextViewTitle.getText().toString()));
                viewHolder.mTextView0.setText(ChineseHelper.convertToTraditionalChinese(viewHolder.mTextView0.getText().toString()));
                viewHolder.mTextView1.setText(ChineseHelper.convertToTraditionalChinese(viewHolder.mTextView1.getText().toString()));
                viewHolder.mTextView2.setText(ChineseHelper.convertToTraditionalChinese(viewHolder.mTextView2.getText().toString()));
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Together with areAllItemsEnabled, this makes every row ignore taps and show no
        // selection.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    static class ViewHolder {
        ImageView mImgView;
        TextView mTextViewTitle;
        TextView mTextView0;
        TextView mTextView1;
        TextView mTextView2;
    }
}
