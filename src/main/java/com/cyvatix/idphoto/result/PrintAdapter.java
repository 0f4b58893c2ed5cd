/*
 * Feeds a ListView with the rows of a print order, building one of five layouts per row from the
 * PrintItem's mType: address (0), courier choice (1), two print-count lists (2 and 3) and a cover
 * image (4). getView inflates a layout, caches its views in a holder stored as a keyed tag, then
 * fills it through the matching setData overload, while recycled rows skip inflation and are only
 * refilled. Buttons on courier and list rows carry their position encoded in a string tag and
 * share this adapter as listener. onClick decodes that position and forwards the action to
 * mPrintInterface, which must be set before any such button is pressed.
 */
package com.cyvatix.idphoto.result;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.util.DTUtils;

import java.util.List;

/*

打印订单的适配器

 */
public class PrintAdapter extends ArrayAdapter<PrintItem> implements View.OnClickListener {
    /**
     * Same list handed to the superclass; getCount, getItem and getItemViewType all read it
     * directly.
     */
    private List<PrintItem> mData;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Receiver of all button actions; onClick calls it without a null check, so it has to be set
     * before any courier or list button is pressed.
     */
    public PrintInterface mPrintInterface = null;


    /**
     * textViewResourceId only reaches the superclass; every row here is inflated from its own
     * layout in getView.
     */
    public PrintAdapter(Context context, int textViewResourceId, List<PrintItem> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mData = objects;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Cached views of the address row (type 0), found once at inflation so that refills avoid
     * findViewById.
     */
    static class ViewHolderAddress {
        TextView mTextViewEdit;
        LinearLayout mAddressBG;
        TextView mTextViewName, mTextViewPhone, mTextViewAddress;
    }
    /**
     * Cached views of the courier row (type 1): a background and a name/description pair for each
     * of the free and urgent options, plus their two buttons.
     */
    static class ViewHolderCourier {
        RelativeLayout mFreeBG;
        TextView mTextViewFreeName, mTextViewFreeDesc;
        RelativeLayout mUrgentBG;
        TextView mTextViewUrgentName, mTextViewUrgentDesc;
        Button mBtnFree, mBtnUrgent;
    }
    /**
     * Shared by both list layouts (types 2 and 3), which differ only in the view ids looked up.
     */
    static class ViewHolderPrintList {
        TextView mTextViewTitle;
        TextView mTextViewSubTitle;
        TextView mTextViewDesc;
        TextView mTextViewNum;
        ImageButton mImgBtnSubtract, mImgBtnAdd;

    }
    /**
     * Cached image view of the cover row (type 4).
     */
    static class ViewHolderCover {
        ImageView mImgViewCover;
    }

    /**
     * Must match the five mType values 0 to 4 that getView handles; ListView recycles views only
     * within the same type, which is what lets the keyed tags below be cast without checks.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * The row type is the mType stored in the item itself, so each PrintItem must carry a value
     * from 0 to 4 that matches the payload it was built with.
     */
    @Override
    public int getItemViewType(int position) {
        return mData.get(position).mType;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public PrintItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a layout for a new row or reuses convertView, then fills it through the setData
     * overload for the row type. Each holder is stored under a tag key of its own type, and a
     * recycled view always comes from the same type, so the matching key is present on reuse.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PrintItem item = mData.get(position);
        final int itemType = getItemViewType(position);
        if (convertView == null) {
            ViewHolderAddress viewHolderAddress;
            ViewHolderCourier viewHolderCourier;
            ViewHolderPrintList viewHolderList;
            ViewHolderCover viewHolderCover;
            // Each case looks up its views once, wires button tags and listeners, fills the row
            // and stores the holder under its own tag key.
            switch (itemType) {
                case 0:
                    viewHolderAddress = new ViewHolderAddress();
                    convertView = mLayoutInflater.inflate(R.layout.print_address, null);
                    viewHolderAddress.mTextViewEdit = convertView.findViewById(R.id.print_address_text_edit);
                    viewHolderAddress.mAddressBG = convertView.findViewById(R.id.print_address_bg);
                    viewHolderAddress.mTextViewName = convertView.findViewById(R.id.print_address_text_name);
                    viewHolderAddress.mTextViewPhone = convertView.findViewById(R.id.print_address_text_phone);
                    viewHolderAddress.mTextViewAddress = convertView.findViewById(R.id.print_address_text_address);

                    setData(viewHolderAddress, item);

                    convertView.setTag(R.id.print_item_address, viewHolderAddress);
                    break;
                case 1:
                    viewHolderCourier = new ViewHolderCourier();
                    convertView = mLayoutInflater.inflate(R.layout.print_courier, null);
                    viewHolderCourier.mFreeBG = convertView.findViewById(R.id.print_courier_free_bg);
                    viewHolderCourier.mTextViewFreeName = convertView.findViewById(R.id.print_courier_free_name);
                    viewHolderCourier.mTextViewFreeDesc = convertView.findViewById(R.id.print_courier_free_desc);
                    viewHolderCourier.mUrgentBG = convertView.findViewById(R.id.print_courier_urgent_bg);
                    viewHolderCourier.mTextViewUrgentName = convertView.findViewById(R.id.print_courier_urgent_name);
                    viewHolderCourier.mTextViewUrgentDesc = convertView.findViewById(R.id.print_courier_urgent_desc);
                    viewHolderCourier.mBtnFree = convertView.findViewById(R.id.print_courier_btn_free);
                    viewHolderCourier.mBtnUrgent = convertView.findViewById(R.id.print_courier_btn_urgent);

                    // Tags encode the position: the free button gets position plus 1000 and the
                    // urgent button position plus 2000, as strings. The int sum is formed before
                    // the string join, so position 3 gives "1003" and "2003"; onClick subtracts
                    // the same offset.
                    viewHolderCourier.mBtnFree.setTag(position + 1000 + "");
                    viewHolderCourier.mBtnUrgent.setTag(position + 2000 + "");
                    viewHolderCourier.mBtnFree.setOnClickListener(this);
                    viewHolderCourier.mBtnUrgent.setOnClickListener(this);

                    setData(viewHolderCourier, item);

                    convertView.setTag(R.id.print_item_courier, viewHolderCourier);
                    break;
                case 2:
                    viewHolderList = new ViewHolderPrintList();
                    convertView = mLayoutInflater.inflate(R.layout.print_list0, null);
                    viewHolderList.mTextViewTitle = convertView.findViewById(R.id.print_list0_title);
                    viewHolderList.mTextViewSubTitle = convertView.findViewById(R.id.print_list0_sub_title);
                    viewHolderList.mTextViewDesc = convertView.findViewById(R.id.print_list0_desc);
                    viewHolderList.mTextViewNum = convertView.findViewById(R.id.print_list0_num);
                    viewHolderList.mImgBtnSubtract = convertView.findViewById(R.id.print_list0_subtract);
                    viewHolderList.mImgBtnAdd = convertView.findViewById(R.id.print_list0_add);

                    // Same scheme as the courier buttons: subtract gets position plus 1000 and add
                    // gets position plus 2000, so position 5 gives "1005" and "2005".
                    viewHolderList.mImgBtnSubtract.setTag(position + 1000 + "");
                    viewHolderList.mImgBtnAdd.setTag(position + 2000 + "");
                    viewHolderList.mImgBtnSubtract.setOnClickListener(this);
                    viewHolderList.mImgBtnAdd.setOnClickListener(this);

                    setData(viewHolderList, item);

                    convertView.setTag(R.id.print_item_list0, viewHolderList);
                    break;
                case 3:
                    viewHolderList = new ViewHolderPrintList();
                    convertView = mLayoutInflater.inflate(R.layout.print_list1, null);
                    viewHolderList.mTextViewTitle = convertView.findViewById(R.id.print_list1_title);
                    viewHolderList.mTextViewSubTitle = convertView.findViewById(R.id.print_list1_sub_title);
                    viewHolderList.mTextViewDesc = convertView.findViewById(R.id.print_list1_desc);
                    viewHolderList.mTextViewNum = convertView.findViewById(R.id.print_list1_num);
                    viewHolderList.mImgBtnSubtract = convertView.findViewById(R.id.print_list1_subtract);
                    viewHolderList.mImgBtnAdd = convertView.findViewById(R.id.print_list1_add);

                    viewHolderList.mImgBtnSubtract.setTag(position + 1000 + "");
                    viewHolderList.mImgBtnAdd.setTag(position + 2000 + "");
                    viewHolderList.mImgBtnSubtract.setOnClickListener(this);
                    viewHolderList.mImgBtnAdd.setOnClickListener(this);

                    setData(viewHolderList, item);

                    convertView.setTag(R.id.print_item_list1, viewHolderList);
                    break;
                case 4:
                    viewHolderCover = new ViewHolderCover();
                    convertView = mLayoutInflater.inflate(R.layout.print_cover, null);
                    viewHolderCover.mImgViewCover = convertView.findViewById(R.id.print_cover_image_view);

                    // The cover has no setData overload; the drawable id from the item is applied
                    // directly here and again on reuse.
                    viewHolderCover.mImgViewCover.setImageResource(item.mPrintItemCover.mImageID);

                    convertView.setTag(R.id.print_item_cover, viewHolderCover);
                    break;
                default:
                    break;
            }
        } else {
            // Reuse path: no inflation, the holder is taken from the tag key of this type and
            // refilled from the current item.
            switch (itemType) {
                case 0:
                    setData((ViewHolderAddress) convertView.getTag(R.id.print_item_address), item);
                    break;
                case 1:
                    setData((ViewHolderCourier) convertView.getTag(R.id.print_item_courier), item);
                    break;
                case 2:
                    setData((ViewHolderPrintList) convertView.getTag(R.id.print_item_list0), item);
                    break;
                case 3:
                    // Add-print rows are recycled among several positions, so their buttons get
                    // the new position's tags.
                    ViewHolderPrintList viewHolderList = (ViewHolderPrintList) convertView.getTag(R.id.print_item_list1);
                    viewHolderList.mImgBtnSubtract.setTag(position + 1000 + "");
                    viewHolderList.mImgBtnAdd.setTag(position + 2000 + "");
                    setData(viewHolderList, item);
                    break;
                case 4:
                    ViewHolderCover viewHolderCover = (ViewHolderCover) convertView.getTag(R.id.print_item_cover);
                    viewHolderCover.mImgViewCover.setImageResource(item.mPrintItemCover.mImageID);
                    break;
            }
        }

        return convertView;
    }

    /**
     * Shows the name, phone and address when mAddressFlag is set; otherwise hides that block and
     * shows the edit prompt instead.
     */
    private void setData(ViewHolderAddress viewHolder, PrintItem item) {
        PrintItemAddress itemAddress = item.mPrintItemAddress;
        if (itemAddress.mAddressFlag) {
            viewHolder.mAddressBG.setVisibility(View.VISIBLE);
            viewHolder.mTextViewEdit.setVisibility(View.INVISIBLE);
            viewHolder.mTextViewName.setText(itemAddress.mName);
            viewHolder.mTextViewPhone.setText(itemAddress.mPhone);
            viewHolder.mTextViewAddress.setText(itemAddress.mAddress);
        } else {
            // INVISIBLE keeps the block's space in the layout, so the row keeps the same height
            // whether or not an address is set.
            viewHolder.mAddressBG.setVisibility(View.INVISIBLE);
            viewHolder.mTextViewEdit.setVisibility(View.VISIBLE);
            viewHolder.mTextViewName.setText("");
            viewHolder.mTextViewPhone.setText("");
            viewHolder.mTextViewAddress.setText("");
        }
    }

    /**
     * Highlights whichever option mFreeFlag selects: the chosen one gets the accent color as
     * background and name color, the other a white background and a gray name. Both names and
     * descriptions are set in either branch.
     */
    private void setData(ViewHolderCourier viewHolder, PrintItem item) {
        PrintItemCourier itemCourier = item.mPrintItemCourier;

        if (itemCourier.mFreeFlag) {
            viewHolder.mFreeBG.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
            viewHolder.mUrgentBG.setBackgroundColor(Color.WHITE);
            viewHolder.mTextViewFreeName.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            viewHolder.mTextViewFreeName.setText(itemCourier.mFreeName);
            viewHolder.mTextViewFreeDesc.setText(itemCourier.mFreeDesc);
            viewHolder.mTextViewUrgentName.setTextColor(Color.parseColor("#777777"));
            viewHolder.mTextViewUrgentName.setText(itemCourier.mUrgentName);
            viewHolder.mTextViewUrgentDesc.setText(itemCourier.mUrgentDesc);
        } else {
            viewHolder.mFreeBG.setBackgroundColor(Color.WHITE);
            viewHolder.mUrgentBG.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
            viewHolder.mTextViewFreeName.setTextColor(Color.parseColor("#777777"));
            viewHolder.mTextViewFreeName.setText(itemCourier.mFreeName);
            viewHolder.mTextViewFreeDesc.setText(itemCourier.mFreeDesc);
            viewHolder.mTextViewUrgentName.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            viewHolder.mTextViewUrgentName.setText(itemCourier.mUrgentName);
            viewHolder.mTextViewUrgentDesc.setText(itemCourier.mUrgentDesc);
        }

        // With traditional characters on, all four texts are overwritten with converted versions
        // of the same fields, while the colors set above are kept.
        if (DTUtils.isTraditionalChineseCharacters()) {
            viewHolder.mTextViewFreeName.setText(ChineseHelper.convertToTraditionalChinese(itemCourier.mFreeName));
            viewHolder.mTextViewFreeDesc.setText(ChineseHelper.convertToTraditionalChinese(itemCourier.mFreeDesc));
            viewHolder.mTextViewUrgentName.setText(ChineseHelper.convertToTraditionalChinese(itemCourier.mUrgentName));
            viewHolder.mTextViewUrgentDesc.setText(ChineseHelper.convertToTraditionalChinese(itemCourier.mUrgentDesc));
        }

    }

    /**
     * Fills title, subtitle, description and count, and picks the subtract icon by mSubtractFlag:
     * black when set, gray otherwise.
     */
    private void setData(ViewHolderPrintList viewHolder, PrintItem item) {
        final PrintItemList itemList = item.mPrintItemList;

        viewHolder.mTextViewTitle.setText(itemList.mTitle);
        viewHolder.mTextViewSubTitle.setText(itemList.mSubTitle);
        viewHolder.mTextViewDesc.setText(itemList.mDesc);
        // mNum is a String, so it is shown as given; setText with an int would be taken as a
        // resource id instead.
        viewHolder.mTextViewNum.setText(itemList.mNum);
        // Only the icon changes; the button keeps its listener either way, so a press still
        // reaches printListSubtract.
        if (itemList.mSubtractFlag) {
            viewHolder.mImgBtnSubtract.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_subtract_black));
        } else {
            viewHolder.mImgBtnSubtract.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_subtract_gray));
        }

        // The count is left as it is; only the three descriptive texts are converted.
        if (DTUtils.isTraditionalChineseCharacters()) {
            viewHolder.mTextViewTitle.setText(ChineseHelper.convertToTraditionalChinese(itemList.mTitle));
            viewHolder.mTextViewSubTitle.setText(ChineseHelper.convertToTraditionalChinese(itemList.mSubTitle));
            viewHolder.mTextViewDesc.setText(ChineseHelper.convertToTraditionalChinese(itemList.mDesc));

        }

    }

    /**
     * Dispatches by view id, recovers the position by subtracting the offset used when the tag was
     * set, and forwards to mPrintInterface. Clicks from views with any other id are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.print_courier_btn_free) {
            Log.d("print", "free");
            // Example: tag "1003" gives position 3, reported with true for the free option; the
            // urgent button below reports false.
            int position = Integer.parseInt((String) view.getTag()) - 1000;
            mPrintInterface.courierBtnAction(position, true);
        } else if (id == R.id.print_courier_btn_urgent) {
            Log.d("print", "urgent");
            int position = Integer.parseInt((String) view.getTag()) - 2000;
            mPrintInterface.courierBtnAction(position, false);
        } else if (id == R.id.print_list0_subtract) {
            Log.d("print", "first subtract");
            int position = Integer.parseInt((String) view.getTag()) - 1000;
            mPrintInterface.printListSubtract(position);
        } else if (id == R.id.print_list0_add) {
            Log.d("print", "first add");
            int position = Integer.parseInt((String) view.getTag()) - 2000;
            mPrintInterface.printListAdd(position);
        } else if (id == R.id.print_list1_subtract) {
            Log.d("print", "subtract - " + view.getTag());
            int position = Integer.parseInt((String) view.getTag()) - 1000;
            mPrintInterface.printListSubtract(position);
        } else if (id == R.id.print_list1_add) {
            Log.d("print", "add - " + view.getTag());
            int position = Integer.parseInt((String) view.getTag()) - 2000;
            mPrintInterface.printListAdd(position);
        }
    }

    /**
     * Callbacks for row buttons; pos is the adapter position decoded from the button tag.
     */
    public interface PrintInterface {
        /**
         * flag is true for the free button and false for the urgent one.
         */
        void courierBtnAction(int pos, boolean flag);
        void printListSubtract(int pos);
        void printListAdd(int pos);
    }
}
