/*
 * Panel with two seek bars whose values are sent, scaled by 1/100, to an EditFilterViewInterface
 * as brightness and saturation. The values are reported only when a drag ends, not while the thumb
 * is moving.
 */
package com.cyvatix.idphoto.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.cyvatix.idphoto.R;

public class EditFilterView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public EditFilterViewInterface mEditFilterViewInterface;
    private SeekBar seekBar0, seekBar1;

    public EditFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_filter, this);

        seekBar0 = findViewById(R.id.edit_filter_seek_bar0);
        seekBar1 = findViewById(R.id.edit_filter_seek_bar1);

        seekBar0.setOnSeekBarChangeListener(this);
        seekBar1.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends both bars together whenever either one is released, so the receiver always gets the
     * current pair; for example progress 50 and 120 become 0.5f and 1.2f.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mEditFilterViewInterface.callBack((float)seekBar0.getProgress()/100,
                (float)seekBar1.getProgress()/100);
    }

    public interface EditFilterViewInterface {
        void callBack(float brightness, float saturation);
    }
}
