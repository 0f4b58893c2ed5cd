/*
 * Binds a list of print orders to list rows, one row per order, showing a nested item list, a
 * thumbnail, the order number, time, price, status texts and pay, save and copy buttons. getView
 * reuses rows through a ViewHolder kept in the row's tag, then stamps each button's tag with the
 * row position as a string. onClick reads that tag back and passes the position to the listener
 * given by setListener. Row data comes from mList, which the constructor takes and onDataChange
 * replaces before asking the list to redraw. setListener must be called before any button is
 * tapped, because onClick calls mListener without a null check.
 */
package com.cyvatix.idphoto.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.order.model.OrderPrintModel;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.IDListView;
import com.cyvatix.idphoto.util.ReqManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderPrintAdapter extends ArrayAdapter<OrderPrintModel> implements View.OnClickListener {

    // 接口，实现自定义的回调事件
    interface OrderPrintButtonOnClickListener {
        /**
         * Each callback receives the tapped button and the adapter position parsed from that
         * button's tag.
         */
        void btnSaveClick(View view, int position);
        void btnPayClick(View view, int position);
        void btnCopyClick(View view, int position);
    }

    /**
     * Layout resource inflated once for each new row in getView.
     */
    private int mResourceID;
    private ArrayList<OrderPrintModel> mList;
    /**
     * Stays null until setListener is called.
     */
    private OrderPrintButtonOnClickListener mListener;

    public void setListener(OrderPrintButtonOnClickListener l) { mListener = l;}

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated, not on
     * every bind.
     */
    static class ViewHolder {
        IDListView mListView;
        ImageView mImgView;
        TextView mTextViewOrderID;
        TextView mTextViewTime;
        TextView mTextViewState0;
        TextView mTextViewState1;
        TextView mTextViewInfo;
        TextView mTextViewPrice;
        Button mBtnSave;
        Button mBtnPay;
        Button mBtnCopy;
    }

    OrderPrintAdapter(Context context, int resourceID, List<OrderPrintModel> objects) {
        super(context, resourceID, objects);
        // The cast requires an ArrayList; any other List type throws ClassCastException here. Row
        // count and getItem both read mList.
        mList = (ArrayList<OrderPrintModel>)objects;
        mResourceID = resourceID;
    }

    /**
     * Replaces mList, which getCount and getItem read.
     */
    void onDataChange(ArrayList<OrderPrintModel> newList){
        // Keeps the caller's list reference itself rather than a copy, so later edits to that list
        // show up at the next redraw.
        mList = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // getCount and getItem are overridden so both read mList; after onDataChange they follow
        // the new list rather than the list handed to super.
        return mList.size();
    }

    @Override
    public OrderPrintModel getItem(final int position) {
        return mList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderPrintModel orderPrintModel = getItem(position);
        View view;
        ViewHolder mViewHolder;
        if(convertView == null) {
            // Inflating with a null parent drops the layout params declared on the layout's root
            // view.
            view = LayoutInflater.from(getContext()).inflate(mResourceID, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mListView = view.findViewById(R.id.order_print_list);
            mViewHolder.mImgView = view.findViewById(R.id.order_print_image);
            mViewHolder.mTextViewOrderID = view.findViewById(R.id.order_print_order_id);
            mViewHolder.mTextViewTime = view.findViewById(R.id.order_print_time);
            mViewHolder.mTextViewState0 = view.findViewById(R.id.order_print_state0);
            mViewHolder.mTextViewState1 = view.findViewById(R.id.order_print_state1);
            mViewHolder.mTextViewInfo = view.findViewById(R.id.order_print_info);
            mViewHolder.mTextViewPrice = view.findViewById(R.id.order_print_price);
            mViewHolder.mBtnPay = view.findViewById(R.id.order_print_pay);
            mViewHolder.mBtnSave = view.findViewById(R.id.order_print_save);
            mViewHolder.mBtnCopy = view.findViewById(R.id.order_print_copy);

            // Storing the holder in the row's tag lets the recycled branch below fetch the cached
            // views without looking them up again.
            view.setTag(mViewHolder);
        } else {
            view = convertView;
            mViewHolder = (ViewHolder) view.getTag();
        }

        // 给view添加tag（position）,传递给button的监听函数
        mViewHolder.mBtnPay.setTag(String.valueOf(position));
        // All three buttons share this adapter as their listener, and onClick tells them apart by
        // view id. The tags are set again on every bind because a recycled row's buttons still
        // carry the previous position.
        mViewHolder.mBtnPay.setOnClickListener(this);

        mViewHolder.mBtnSave.setTag(String.valueOf(position));
        mViewHolder.mBtnSave.setOnClickListener(this);

        mViewHolder.mBtnCopy.setTag(String.valueOf(position));
        mViewHolder.mBtnCopy.setOnClickListener(this);


        // When the item is null, the row keeps whatever a recycled view last showed, and only the
        // button tags are refreshed.
        if(orderPrintModel != null) {
            // A new nested adapter is built on every bind over the order's otherData.data items.
            OrderPrintListAdapter listAdapter = new OrderPrintListAdapter(getContext(), R.layout.order_print_list, orderPrintModel.otherData.data);
            mViewHolder.mListView.setAdapter(listAdapter);

            // The URL is the image host string with the small-image path appended directly, so any
            // separator must come from one of the two parts.
            String imgPath = ReqManager.getInstance().imgHost() + orderPrintModel.otherData.imgUrlSmall;
            Glide.with(getContext())
                    .load(imgPath)
                    .into(mViewHolder.mImgView);

            mViewHolder.mTextViewOrderID.setText(getContext().getString(R.string.id_order_num) + ": " + orderPrintModel.orderID);

            // time holds whole seconds since the epoch and is multiplied by 1000 for Date; for
            // example "60" gives 60000 ms. A non-numeric string throws NumberFormatException.
            long current = Long.parseLong(orderPrintModel.time);

            Date date = new Date(current * 1000L);

            // Formats in the device's default locale and time zone, with two spaces between the
            // date and the time.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
            String orderTime = sf.format(date);
            mViewHolder.mTextViewTime.setText(orderTime);

            // money is in hundredths of the currency unit. "1234" gives 12.34, which formats as
            // "12.34", and "5" gives 0.05, which formats as "0.05" because the pattern keeps one
            // integer digit and two decimals.
            String price = new DecimalFormat("#0.00").format(Double.parseDouble(orderPrintModel.money) / 100);
            mViewHolder.mTextViewPrice.setText(getContext().getString(R.string.id_order_price) + ":  " + orderPrintModel.moneyType + price);

            // Integer.parseInt throws NumberFormatException if status is not a plain integer.
            int status = Integer.parseInt(orderPrintModel.status);

            // Each case sets both visibility and text because a recycled row still holds the last
            // order's state. Status 3 renders the same as 1. The default case hides both buttons.
            switch (status){
                case 1:{// 待付款
                    mViewHolder.mTextViewState0.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewState1.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewInfo.setVisibility(View.INVISIBLE);
                    mViewHolder.mBtnPay.setVisibility(View.VISIBLE);
                    mViewHolder.mBtnSave.setVisibility(View.INVISIBLE);

                    mViewHolder.mTextViewState0.setText("");
                    mViewHolder.mTextViewState1.setText("等待付款");
                    mViewHolder.mTextViewInfo.setText("");
                }break;
                // Cases 2, 4 and 6 hide pay and show save, while cases 1 and 3 do the reverse.
                case 2:{// 已付款，待发货
                    mViewHolder.mTextViewState0.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewState1.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewInfo.setVisibility(View.VISIBLE);
                    mViewHolder.mBtnPay.setVisibility(View.INVISIBLE);
                    mViewHolder.mBtnSave.setVisibility(View.VISIBLE);

                    mViewHolder.mTextViewState0.setText("已付款，");
                    mViewHolder.mTextViewState1.setText("待发货");
                    mViewHolder.mTextViewInfo.setText("物流信息: 无");
                }break;
                case 3:{// 待付款
                    mViewHolder.mTextViewState0.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewState1.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewInfo.setVisibility(View.INVISIBLE);
                    mViewHolder.mBtnPay.setVisibility(View.VISIBLE);
                    mViewHolder.mBtnSave.setVisibility(View.INVISIBLE);

                    mViewHolder.mTextViewState0.setText("");
                    mViewHolder.mTextViewState1.setText("等待付款");
                    mViewHolder.mTextViewInfo.setText("");
                }break;
                // The info line shows the order's remark text after a fixed prefix.
                case 4: {// 已付款，订单异常
                    mViewHolder.mTextViewState0.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewState1.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewInfo.setVisibility(View.VISIBLE);
                    mViewHolder.mBtnPay.setVisibility(View.INVISIBLE);
                    mViewHolder.mBtnSave.setVisibility(View.VISIBLE);

                    mViewHolder.mTextViewState0.setText("已付款，");
                    mViewHolder.mTextViewState1.setText("订单异常");
                    mViewHolder.mTextViewInfo.setText("异常: " + orderPrintModel.remark);
                }break;
                case 6:{ // 已付款，已发货
                    mViewHolder.mTextViewState0.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewState1.setVisibility(View.VISIBLE);
                    mViewHolder.mTextViewInfo.setVisibility(View.VISIBLE);
                    mViewHolder.mBtnPay.setVisibility(View.INVISIBLE);
                    mViewHolder.mBtnSave.setVisibility(View.VISIBLE);

                    // Case 6 puts its whole status text in State0 and clears State1, unlike cases
                    // 2 and 4, which split their text across the two views.
                    mViewHolder.mTextViewState0.setText("已付款，已发货");
                    mViewHolder.mTextViewState1.setText("");
                    mViewHolder.mTextViewInfo.setText("物流信息: " + orderPrintModel.expressCompany + "   " + orderPrintModel.expressNum);
                }break;

                default:{
                    mViewHolder.mTextViewState0.setVisibility(View.INVISIBLE);
                    mViewHolder.mTextViewState1.setVisibility(View.INVISIBLE);
                    mViewHolder.mTextViewInfo.setVisibility(View.INVISIBLE);
                    mViewHolder.mBtnPay.setVisibility(View.INVISIBLE);
                    mViewHolder.mBtnSave.setVisibility(View.INVISIBLE);

                    mViewHolder.mTextViewState0.setText("");
                    mViewHolder.mTextViewState1.setText("");
                    mViewHolder.mTextViewInfo.setText("");
                }break;
            }

            // Converts the text the switch just set, so it covers every case, including empty
            // strings. The order number, time and price texts are never converted.
            if(DTUtils.isTraditionalChineseCharacters()){
                mViewHolder.mTextViewState0.setText(ChineseHelper.convertToTraditionalChinese(mViewHolder.mTextViewState0.getText().toString()));
                mViewHolder.mTextViewState1.setText(ChineseHelper.convertToTraditionalChinese(mViewHolder.mTextViewState1.getText().toString()));
                mViewHolder.mTextViewInfo.setText(ChineseHelper.convertToTraditionalChinese(mViewHolder.mTextViewInfo.getText().toString()));
            }
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // The tag was stored as a String in getView, so the cast and parse recover the row
        // position. A view whose id matches none of the three buttons is ignored.
        int position = Integer.parseInt((String)v.getTag());
        int id = v.getId();
        if (id == R.id.order_print_save) {
            mListener.btnSaveClick(v, position);
        } else if (id == R.id.order_print_pay) {
            mListener.btnPayClick(v, position);
        } else if (id == R.id.order_print_copy) {
            mListener.btnCopyClick(v, position);
        }
    }
}
