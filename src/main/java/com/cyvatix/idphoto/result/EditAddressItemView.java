/*
 * Inflates the edit_address_item layout into this LinearLayout and exposes its title, edit field
 * and button as public fields. The activity sets, tags and reads these fields directly.
 */
package com.cyvatix.idphoto.result;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.idphoto.R;

public class EditAddressItemView extends LinearLayout {
    public TextView mTextViewTitle;
    public EditText mEditText;
    public Button mButton;

    public EditAddressItemView(Context context) {
        super(context);
        View view = inflate(getContext(), R.layout.edit_address_item, this);

        mTextViewTitle = view.findViewById(R.id.edit_address_item_title);
        mEditText = view.findViewById(R.id.edit_address_item_edit_text);
        mButton = view.findViewById(R.id.edit_address_button_item);
    }
}
