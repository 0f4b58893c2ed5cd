/*
 * Supplies MineActivity's menu rows from a list of MineItem, drawing each one with the row layout
 * id passed to the constructor. getView reuses a recycled row whenever the ListView offers one. It
 * reads that row's child views from a ViewHolder stored in the view's tag instead of looking them
 * up again.
 */
package com.cyvatix.idphoto.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyvatix.idphoto.R;

import java.util.List;

public class MineAdapter extends ArrayAdapter<MineItem> {

    /**
     * The row layout that getView inflates itself. The base adapter also receives it.
     */
    private int resourceID;

    MineAdapter(Context context, int textViewResourceId, List<MineItem> objects) {
        super(context, textViewResourceId, objects);
        resourceID = textViewResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        MineItem mine = getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceID, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = view.findViewById(R.id.mine_imgView);
            viewHolder.textView = view.findViewById(R.id.mine_textView);
            viewHolder.imgViewRight = view.findViewById(R.id.mine_imgRight);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.imageView.setImageResource(mine.getImageID());
        viewHolder.textView.setText(mine.getTitle());
        // Visibility is set both ways on every call, because a recycled row may still carry the
        // previous item's arrow state. INVISIBLE keeps the arrow's space, so titles stay aligned.
        if (mine.isHasRight()) {
            viewHolder.imgViewRight.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgViewRight.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView textView;
        ImageView imgViewRight;
    }
}
