/*
 * Binds EditAddressItem entries to recycled list rows, keeping a ViewHolder in each row's tag.
 * Each bind points the holder at its current item and reconfigures the EditText for the item's
 * type. Types 1 and 2 are editable as text or digits, and type 3 is not focusable and calls
 * mEditAddressInterface.clickAddress when tapped. Typed text reaches the item only when the field
 * loses focus.
 */
package com.cyvatix.idphoto.result;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvatix.idphoto.R;

import java.util.List;

public class EditAddressAdapter extends ArrayAdapter<EditAddressItem> {

    public interface EditAddressInterface {
        void clickAddress();
    }

    /**
     * Must be set before a type 3 row is tapped, because the click listener calls it without a
     * null check.
     */
    EditAddressInterface mEditAddressInterface;
    private int resourceID;

    EditAddressAdapter(Context context, int textViewResourceID, List<EditAddressItem> objects) {
        super(context, textViewResourceID, objects);
        resourceID = textViewResourceID;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EditAddressItem item = getItem(position);
        View view;
        final ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent. The holder is built once per new row and reused when the
            // row is recycled.
            view = LayoutInflater.from(getContext()).inflate(resourceID, null);
            viewHolder = new ViewHolder();
            viewHolder.mTextViewTitle = view.findViewById(R.id.edit_address_item_title);
            viewHolder.mEdieText = view.findViewById(R.id.edit_address_item_edit_text);
            // Gaining focus moves the cursor to the end. Losing focus copies the text into the
            // item the row shows now, the only place edits reach the model.
            viewHolder.mEdieText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    viewHolder.mEdieText.setSelection(viewHolder.mEdieText.getText().length()); // Move the cursor to the end of the text
                } else {
                    if (viewHolder.mItem != null) {
                        viewHolder.mItem.mContent = viewHolder.mEdieText.getText().toString();
                    }
                }
            });
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // Updated on every bind, so the focus listener writes into the item now shown rather than
        // the one the row was created for.
        viewHolder.mItem = item;

        if (item != null) {
            // A recycled row may come from another type, so each type sets its own input type,
            // focus and click listener.
            if (item.mType == 1) { // text
                viewHolder.mEdieText.setFocusableInTouchMode(true);
                viewHolder.mEdieText.setInputType(InputType.TYPE_CLASS_TEXT);
                viewHolder.mEdieText.setOnClickListener(null);
            } else if (item.mType == 2) { // num
                viewHolder.mEdieText.setFocusableInTouchMode(true);
                viewHolder.mEdieText.setInputType(InputType.TYPE_CLASS_NUMBER);
                viewHolder.mEdieText.setOnClickListener(null);
            } else if (item.mType == 3) { // address
                // setFocusable(false) keeps the keyboard from opening. The
                // setFocusableInTouchMode(true) calls for types 1 and 2 make a recycled row
                // focusable again.
                viewHolder.mEdieText.setFocusable(false);
                viewHolder.mEdieText.setOnClickListener(listener);
            }
            viewHolder.mTextViewTitle.setText(item.mTitle);
            viewHolder.mEdieText.setHint(item.mHint);
            // Content is copied from the item on every bind, so text not yet committed by a focus
            // loss is replaced.
            viewHolder.mEdieText.setText(item.mContent);
        }

        return view;
    }

    static class ViewHolder {
        TextView mTextViewTitle;
        EditText mEdieText;
        EditAddressItem mItem;
    }

    private View.OnClickListener listener = v -> mEditAddressInterface.clickAddress();
}
