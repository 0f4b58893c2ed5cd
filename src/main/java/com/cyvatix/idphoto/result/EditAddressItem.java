package com.cyvatix.idphoto.result;

/**
 * The default mType of 0 matches no adapter branch, so only title, hint and content apply.
 */
public class EditAddressItem {
    int mType; // 1 for text, 2 for num, 3 for area
    String mTitle;
    String mHint;
    String mContent;

    public EditAddressItem() {
        mType = 0;
        mTitle = "";
        mHint = "";
        mContent = "";
    }
}
