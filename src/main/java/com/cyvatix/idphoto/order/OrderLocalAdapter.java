/*
 * Binds locally stored order records to list rows and forwards each row's button taps to an
 * outside listener. Each record is shown with one of two layouts, chosen by whether its version
 * string equals "1.3". getView inflates a row or reuses a recycled one and keeps its ViewHolder in
 * a keyed tag. setData fills the row and tags each button with the row position as a string.
 * onClick parses that tag and calls the matching mListener method, so mListener must be assigned
 * before any button can be tapped.
 */
package com.cyvatix.idphoto.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.order.model.OrderLocalItem;
import com.cyvatix.idphoto.order.model.OrderLocalMoreItem;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.IDListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implements View.OnClickListener so that this single adapter instance handles clicks from every
 * button in every row.
 */
public class OrderLocalAdapter extends ArrayAdapter<OrderLocalItem> implements View.OnClickListener {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * getCount, getItem and getItemViewType read this list directly, so it must be the same list
     * the caller changes.
     */
    private List<OrderLocalItem> mData;
    /**
     * Set from outside after construction; onClick calls it with no null check.
     */
    public OrderLocalButtonOnClickListener mListener;

    /**
     * Type 0 rows fill the three list-title fields and leave mListView null; type 1 rows fill
     * mListView and leave those title fields null.
     */
    static class ViewHolder {
        ImageButton mBtnDelete;
        Button mBtnPrint;
        Button mBtnSave;
        Button mBtnCopy;
        Button mBtnPay;
        ImageView mImgView;
        TextView mTextViewOrderID;
        TextView mTextViewTime;
        TextView mTextViewInfo;
        TextView mTextViewListTitle0;
        TextView mTextViewListSubTitle0;
        TextView mTextViewListTitle1;
        IDListView mListView;
    }

    /**
     * The index passed to each method is the adapter position that setData stored as a string tag
     * on the tapped button.
     */
    interface OrderLocalButtonOnClickListener {
        void btnDeleteClick(View v, int index);

        void btnPrintClick(View v, int index);

        void btnSaveClick(View v, int index);

        void btnPayClick(View v, int index);

        void btnCopyClick(View v, int index);
    }

    OrderLocalAdapter(Context context, int resourceID, List<OrderLocalItem> data) {
        super(context, resourceID, data);
        this.mContext = context;
        this.mData = data;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Two view types give ListView separate recycle pools; this count must match the two values (0
     * and 1) that getItemViewType can return.
     */
    @Override
    public int getViewTypeCount() {
        return 2;// 一共有2中typeview
    }

    /**
     * A version of exactly "1.3" selects the nested-list layout (1); any other version selects the
     * single-photo layout (0).
     */
    @Override
    public int getItemViewType(int position) {
        int flag = 0;// 默认为0
        String version = mData.get(position).getMVersion();
        if (version.equals("1.3"))// 版本号为1.3的使用另一种布局
            flag = 1;
        return flag;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public OrderLocalItem getItem(int position) {
        return mData.get(position);
    }

    /**
     * The position itself serves as the ID, so an ID points to whatever record is at that
     * position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        OrderLocalItem item = getItem(position);
        int type = getItemViewType(position);
        // A fresh row is built only when ListView has no recycled view of this type to hand over.
        if (convertView == null) {
            if (type == 0) {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.order_local_item, null);
                holder.mImgView = convertView.findViewById(R.id.order_local_image);
                holder.mTextViewOrderID = convertView.findViewById(R.id.order_local_order_id);
                holder.mTextViewTime = convertView.findViewById(R.id.order_local_time);
                holder.mTextViewInfo = convertView.findViewById(R.id.order_local_info);
                holder.mTextViewListTitle0 = convertView.findViewById(R.id.order_local_list0_title);
                holder.mTextViewListSubTitle0 = convertView.findViewById(R.id.order_local_list0_desc);
                holder.mTextViewListTitle1 = convertView.findViewById(R.id.order_local_list1_title);
                holder.mBtnDelete = convertView.findViewById(R.id.order_local_delete);
                holder.mBtnPrint = convertView.findViewById(R.id.order_local_print);
                holder.mBtnSave = convertView.findViewById(R.id.order_local_save);
                holder.mBtnPay = convertView.findViewById(R.id.order_local_pay);
                holder.mBtnCopy = convertView.findViewById(R.id.order_local_copy);
                setData(holder, item, position);
                // The holder is stored under a key, and the reuse branch below must read it back
                // with the same key for this type.
                convertView.setTag(R.id.order_local_item, holder);
            } else {
                holder = new ViewHolder();
                // The type 1 layout has no list-title fields, so those holder fields stay null.
                convertView = mLayoutInflater.inflate(R.layout.order_local_more_item, null);
                holder.mImgView = convertView.findViewById(R.id.order_local_more_image);
                holder.mTextViewOrderID = convertView.findViewById(R.id.order_local_more_order_id);
                holder.mTextViewTime = convertView.findViewById(R.id.order_local_more_time);
                holder.mTextViewInfo = convertView.findViewById(R.id.order_local_more_info);
                holder.mListView = convertView.findViewById(R.id.order_local_more_list_view);
                holder.mBtnDelete = convertView.findViewById(R.id.order_local_more_delete);
                holder.mBtnPrint = convertView.findViewById(R.id.order_local_more_print);
                holder.mBtnSave = convertView.findViewById(R.id.order_local_more_save);
                holder.mBtnPay = convertView.findViewById(R.id.order_local_more_pay);
                holder.mBtnCopy = convertView.findViewById(R.id.order_local_more_copy);
                setData(holder, item, position);
                convertView.setTag(R.id.order_local_more_item, holder);
            }
        } else {
            // A recycled view always comes from this type's pool, so the tag read with this type's
            // key holds a matching holder; setData then rebinds everything, including the button
            // position tags.
            if (type == 0) {
                holder = (ViewHolder) convertView.getTag(R.id.order_local_item);
                setData(holder, item, position);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.order_local_more_item);
                setData(holder, item, position);
            }
        }
        return convertView;
    }

    /**
     * A null record leaves the row showing whatever a recycled view last held.
     */
    private void setData(ViewHolder holder, OrderLocalItem mItem, int position) {
        if (mItem != null) {
            // Each button carries its row position as a string, for example "3" for the fourth
            // row, which onClick turns back into an int.
            holder.mBtnDelete.setTag(String.valueOf(position));
            holder.mBtnDelete.setOnClickListener(this);
            holder.mBtnPrint.setTag(String.valueOf(position));
            holder.mBtnPrint.setOnClickListener(this);
            holder.mBtnSave.setTag(String.valueOf(position));
            holder.mBtnSave.setOnClickListener(this);
            holder.mBtnPay.setTag(String.valueOf(position));
            holder.mBtnPay.setOnClickListener(this);
            holder.mBtnCopy.setTag(String.valueOf(position));
            holder.mBtnCopy.setOnClickListener(this);
            // This test matches getItemViewType, so this branch runs only on type 0 holders, whose
            // title fields are non-null.
            if (!mItem.getMVersion().equals("1.3")) {
                holder.mTextViewListTitle0.setText(mItem.getMTitle() + "单张照 电子版");
                holder.mTextViewListTitle1.setText(mItem.getMTitle() + "排版照 电子版");
                // For example, a width of 35 and a height of 45 give "(35x45mm)".
                String fontDec = "(" + mItem.getMWidth() + "x" + mItem.getMHeight() + "mm)";
                holder.mTextViewListSubTitle0.setText(fontDec);
                holder.mImgView.setImageBitmap(DTUtils.imageRead(mItem.getMImgName()));
                holder.mTextViewOrderID.setText(getContext().getString(R.string.id_order_num) + ":" + mItem.getMOrderID());
                // The Date constructor treats the stored time as milliseconds since the epoch.
                Date dataOrderItem = new Date(mItem.getMTime());
                // The pattern puts two spaces between the date and the time and uses the device's
                // default locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
                String time = sdf.format(dataOrderItem);
                holder.mTextViewTime.setText(time);
                // A paid order shows Save and hides Pay. INVISIBLE keeps the hidden button's
                // space, so the row layout does not shift.
                if (mItem.getMPay()) {
                    holder.mBtnSave.setVisibility(View.VISIBLE);
                    holder.mBtnPay.setVisibility(View.INVISIBLE);
                } else {
                    holder.mBtnSave.setVisibility(View.INVISIBLE);
                    holder.mBtnPay.setVisibility(View.VISIBLE);
                }
                // Replaces the titles set above with traditional-script versions of the same text
                // when the device calls for them.
                if (DTUtils.isTraditionalChineseCharacters()) {
                    holder.mTextViewListTitle0.setText(ChineseHelper.convertToTraditionalChinese(mItem.getMTitle() + "单张照 电子版"));
                    holder.mTextViewListTitle1.setText(ChineseHelper.convertToTraditionalChinese(mItem.getMTitle() + "排版照 电子版"));
                }
            } else {
                // A new nested adapter is built on every bind. Its rows come from the list that
                // OrderLocalMoreItem builds out of this record.
                OrderLocalMoreItem orderItem = new OrderLocalMoreItem(mItem);
                OrderSaveListAdapter listAdapter = new OrderSaveListAdapter(getContext(), R.layout.order_local_more_list_item, orderItem.mOrderItemLocalList);
                holder.mListView.setAdapter(listAdapter);
                holder.mImgView.setImageBitmap(DTUtils.imageRead(mItem.getMImgName()));
                holder.mTextViewOrderID.setText(getContext().getString(R.string.id_order_num) + ":" + mItem.getMOrderID());
                Date dataOrderItem = new Date(mItem.getMTime());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
                String time = sdf.format(dataOrderItem);
                holder.mTextViewTime.setText(time);
                if (mItem.getMPay()) {
                    holder.mBtnSave.setVisibility(View.VISIBLE);
                    holder.mBtnPay.setVisibility(View.INVISIBLE);
                } else {
                    holder.mBtnSave.setVisibility(View.INVISIBLE);
                    holder.mBtnPay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The two layouts use different button IDs, so each test accepts both the single and the
     * "more" ID for the same action. A click on any other view falls through without calling the
     * listener.
     */
    @Override
    public void onClick(View view) {
        // This reads the position string that setData stored, so a row's click reports the
        // position from its latest bind.
        int position = Integer.parseInt((String) view.getTag());
        int viewID = view.getId();
        if (viewID == R.id.order_local_delete || viewID == R.id.order_local_more_delete) {
            mListener.btnDeleteClick(view, position);
        } else if (viewID == R.id.order_local_print || viewID == R.id.order_local_more_print) {
            mListener.btnPrintClick(view, position);
        } else if (viewID == R.id.order_local_save || viewID == R.id.order_local_more_save) {
            mListener.btnSaveClick(view, position);
        } else if (viewID == R.id.order_local_pay || viewID == R.id.order_local_more_pay) {
            mListener.btnPayClick(view, position);
        } else if (viewID == R.id.order_local_copy || viewID == R.id.order_local_more_copy) {
            mListener.btnCopyClick(view, position);
        }
    }
}
