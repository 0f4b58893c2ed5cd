/*
 * Immutable menu entry that MineAdapter reads: an icon resource id, a title, and whether the row
 * shows a right arrow.
 */
package com.cyvatix.idphoto.mine;

class MineItem {
    private int imageID;
    private String title;
    private boolean hasRight; //右箭头

    MineItem(int imageID, String title, boolean hasRight) {
        this.imageID = imageID;
        this.title = title;
        this.hasRight = hasRight;
    }

    int getImageID() {
        return imageID;
    }

    String getTitle() {
        return title;
    }

    boolean isHasRight() {
        return hasRight;
    }
}
