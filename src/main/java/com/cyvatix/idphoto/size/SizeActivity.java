/*
 * Lets the user pick one SizeItem from three lists taken from ProjectManager and hands it back to
 * the calling activity as a result. The style field says which list the ListView shows: 0 is the
 * top list, whose rows with a right icon open list 1 or list 2 by matching the row name, and
 * refreshListView binds a new adapter for the current style. The close button and the back key
 * both go through backAction, which steps from a sub-list back to the top list, or finishes from
 * the top list. onCreate must run initUI first, since initData and initEvent use the views it
 * finds.
 */
package com.cyvatix.idphoto.size;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyvatix.idphoto.BaseActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.util.ProjectManager;

import java.util.Arrays;
import java.util.List;

public class SizeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageButton btnClose;
    private ListView listView;

    private List<SizeItem> sizeList0, sizeList1, sizeList2;
    private int style = 0; // 0 主列表  1 各类证件   2 各类签证

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size);

        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        btnClose = findViewById(R.id.size_close);
        listView = findViewById(R.id.size_list);
    }

    /**
     * XORs each byte of strc with the key byte at the same position modulo the key length, so the
     * key repeats over longer input; both strings become bytes in the platform default charset.
     * The result is the byte array as printed by Arrays.toString, for example a source byte 0x41
     * against key byte 0x01 gives 0x40 and the text "[64]".
     */
    public static String xorEncode(String key, String strc)
    {
        byte[] keys = key.getBytes();//加密、解密的秘钥
        byte[] src = strc.getBytes();//源数据
        byte[] result = new byte[src.length];//异或结果
        for(int i=0;i<src.length;i++)
        {
            result[i]=(byte)(src[i]^keys[i%keys.length]);
        }

        //异或加密后的密文
        return Arrays.toString(result);
    }


    private void initData() {
        // The fields point at the same list objects ProjectManager holds, so refreshListView shows
        // their content as it is at that moment.
        sizeList0 = ProjectManager.getInstance().mSizeList0;
        sizeList1 = ProjectManager.getInstance().mSizeList1;
        sizeList2 = ProjectManager.getInstance().mSizeList2;
        refreshListView();
    }

    private void refreshListView() {
        if(style == 0) {
            SizeAdapter adapter = new SizeAdapter(SizeActivity.this, R.layout.size_item, sizeList0);
            listView.setAdapter(adapter);
        } else if(style == 1) {
            SizeAdapter adapter = new SizeAdapter(SizeActivity.this, R.layout.size_item, sizeList1);
            listView.setAdapter(adapter);
        } else if(style == 2) {
            SizeAdapter adapter = new SizeAdapter(SizeActivity.this, R.layout.size_item, sizeList2);
            listView.setAdapter(adapter);
        }
    }

    private void initEvent() {
        btnClose.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.size_close) {
            backAction();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SizeItem item;
        if(style == 0) {
            item = sizeList0.get(position);
            // A top-list row with a right icon opens a sub-list instead of being returned, and the
            // close button shows the back icon while a sub-list is open.
            if(item.hasRightIcon) {
                btnClose.setImageResource(R.drawable.id_back_black);
                if(item.name.equals("各类证件")) {
                    style = 1;
                    refreshListView();
                } else if(item.name.equals("各类签证")) {
                    style = 2;
                    refreshListView();
                }
                return;
            }
        } else if(style == 1) {
            item = sizeList1.get(position);
        } else {
            item = sizeList2.get(position);
        }
        try {
            Intent intent = new Intent();
            // SizeItem is Serializable, so the caller reads it back from the "sizeItem" extra of
            // the result intent.
            intent.putExtra("sizeItem", item);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            Log.e("size item", "序列化错误");
        }
    }

    private void backAction() {
        Log.d("action", "back");
        if(style == 0) {
            finish();
        } else {
            btnClose.setImageResource(R.drawable.id_close);
            style = 0;
            refreshListView();
        }
    }

    /**
     * Left empty so the default back handling cannot finish the activity; the back key is handled
     * in onKeyUp through backAction instead.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            backAction();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
