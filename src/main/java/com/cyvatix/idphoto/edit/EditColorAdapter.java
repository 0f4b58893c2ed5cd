/*
 * Binds a horizontal list of colour choices, each shown as a round image with a label coloured
 * from its item. The selected position, first given by the constructor, shows the viewClick
 * marker. A tap moves the marker, rebinds all rows and passes the new index to
 * mEditColorInterface, which the owner must set before any tap.
 */
package com.cyvatix.idphoto.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.util.ColorItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * 编辑界面——切换修边颜色适配器
 */
public class EditColorAdapter extends RecyclerView.Adapter<EditColorAdapter.VH>{

    EditColorInterface mEditColorInterface;

    ArrayList<ColorItem> mDatas;
    /**
     * Position of the highlighted item. It is not checked against the list size, so an
     * out-of-range value shows no marker.
     */
    int mClickIndex;

    private Context mContext;

    EditColorAdapter(Context context, ArrayList<ColorItem> datas, int index){
        this.mContext = context;
        this.mClickIndex = index;
        this.mDatas = datas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {

        if (position == mClickIndex){
            holder.viewClick.setVisibility(View.VISIBLE);
        } else {
            holder.viewClick.setVisibility(View.INVISIBLE);
        }

        ColorItem data = mDatas.get(position);
        // mImage is passed as a drawable resource ID. mTextColor goes straight to setTextColor, so
        // it must be a colour value and not a resource ID.
        holder.imgView.setImageDrawable(ContextCompat.getDrawable(mContext,data.mImage));
        holder.textView.setText(data.mText);
        holder.textView.setTextColor(data.mTextColor);

        // Each bind attaches a new listener that captures position. After a tap,
        // notifyDataSetChanged rebinds every row and attaches listeners with current positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickIndex = position;
                notifyDataSetChanged();
                mEditColorInterface.callBack(mClickIndex);
            }
        });

    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_color_item, parent, false);
        return new VH(view);

    }

    static class VH extends RecyclerView.ViewHolder {
        TextView viewClick;
        CircleImageView imgView;
        TextView textView;

        VH(@NonNull View itemView) {
            super(itemView);
            viewClick = itemView.findViewById(R.id.edit_color_item_click);
            imgView = itemView.findViewById(R.id.edit_color_item_image);
            textView = itemView.findViewById(R.id.edit_color_item_text);

        }

    }
    public interface EditColorInterface {
        void callBack(int index);
    }
}
