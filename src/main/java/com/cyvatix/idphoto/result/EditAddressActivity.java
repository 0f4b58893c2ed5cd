/*
 * Builds an address form from EditAddressItemView rows tagged "0" to "3", plus an email row tagged
 * "4" when UserIDManager's mUserIDType is 0. The rows are prefilled from ReqManager.lastAddress,
 * then validated and submitted on save. The region row is filled only through a three-level picker
 * whose province, city and district lists are parsed on a background thread from the province.json
 * asset. mHandler carries the load result back and then opens the picker. Province, city and
 * district are held in fields shared by the picker, the prefill callbacks and saveAction, which
 * checks those fields rather than the region row's text. With a zero type, saving first creates a
 * user id from the email, then looks up the address id, then syncs the address.
 */
package com.cyvatix.idphoto.result;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cyvatix.idphoto.BaseActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.result.bean.JsonBean;
import com.cyvatix.idphoto.util.DMKeyboardUtils;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.ReqManager;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EditAddressActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Message codes for mHandler: a load request, a finished load, an asset parse failure, and a
     * failed request from either save path.
     */
    private static final int MSG_LOAD_DATA = 0x0001;
    private static final int MSG_LOAD_SUCCESS = 0x0002;
    private static final int MSG_LOAD_FAILED = 0x0003;
    private static final int MSG_NETWORK_FAILURE = 0x9998;

    /**
     * Worker thread that fills the picker lists. It is set once and never cleared, so later load
     * requests start no second thread and the lists are filled at most once.
     */
    private Thread thread;

    private ImageButton mBtnBack;
    private LinearLayout mLinearLayout;
    private ImageButton mBtnSave;

    /**
     * Sent with every editAddress call. It is replaced by the lastAddress result when that request
     * reports success, and the zero-type save path resets it to "0" when its lookup fails.
     */
    private String mAddressID = "0"; // Keeps the default ID

    /**
     * Read by saveAction's region check, where any of the three being empty blocks saving. They
     * are set only by setAddress and the lastAddress callbacks.
     */
    private String mProvince = ""; // Province
    private String mCity = ""; // City
    private String mDistrict = ""; // District

    // Picker data
    private List<JsonBean> options1Items = new ArrayList<>();
    /**
     * Parallel to options1Items: entry i holds the city names of province i. Entry i of
     * options3Items holds each of those cities' district names, in the same order, so the picker
     * indexes all three lists with the same positions.
     */
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    /**
     * Becomes true once MSG_LOAD_SUCCESS arrives. Until then a region tap asks mHandler to start
     * the load instead of opening the picker.
     */
    private boolean isLoaded = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages already queued, such as a finished load that would otherwise open the
        // picker on a destroyed activity.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        // The views must exist before initData adds rows to mLinearLayout.
        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.edit_address_button_back);
        mLinearLayout = findViewById(R.id.edit_address_linear_layout);
        mBtnSave = findViewById(R.id.edit_address_button_save);
    }

    private void initData() {
        // A non-zero type builds four rows. Zero builds five, adding an email row that saveAction
        // requires.
        if (UserIDManager.getInstance().mUserIDType != 0) { // one-off user id
            initData0();
        } else { // original user
            initData1();
        }
    }

    private void initData0() {
        // Each entry holds a tag, title, hint and button flag; only "1" shows the row's button,
        // which here is the region row.
        String[][] infoArray = {
                {"0", getString(R.string.id_recipient), getString(R.string.id_recipient_tip), "0"},
                {"1", getString(R.string.id_phone_num), getString(R.string.id_phone_num_tip), "0"},
                {"2", getString(R.string.id_region), getString(R.string.id_region_tip), "1"},
                {"3", getString(R.string.id_address), getString(R.string.id_address_tip), "0"}
        };

        for (int i=0; i<4; i++) {
            String[] item = infoArray[i];
            EditAddressItemView view = new EditAddressItemView(this);
            // The string tag lets later code find the row with findViewWithTag. The row itself is
            // checked before its button, which carries the same tag, so the lookup returns the
            // EditAddressItemView and the casts hold.
            view.setTag(item[0]);
            view.mTextViewTitle.setText(item[1]);
            view.mEditText.setHint(item[2]);
            if (item[3].equals("0")) {
                // INVISIBLE hides the button but keeps its space in the layout.
                view.mButton.setVisibility(View.INVISIBLE);
            } else {
                view.mButton.setVisibility(View.VISIBLE);
            }
            @SuppressLint("SetTextI18n")
            String tag = item[0];
            view.mButton.setTag(tag);
            // Every button shares the activity as its listener, and onClick tells them apart by
            // tag.
            view.mButton.setOnClickListener(this);

            mLinearLayout.addView(view);
        }

        // Prefill: on success the region parts are stored as well as shown, so saving without
        // opening the picker still passes the region check. On failure the rows stay empty and
        // mAddressID stays "0".
        ReqManager.getInstance().lastAddress((flag, address) -> {
            if (flag) {
                // default address ID
                mAddressID = address.addressID;
                // These values are kept until they are changed
                mProvince = address.province; // default province
                mCity = address.city; // default city
                mDistrict = address.district; // default district

                EditAddressItemView view0 = mLinearLayout.findViewWithTag("0");
                EditAddressItemView view1 = mLinearLayout.findViewWithTag("1");
                EditAddressItemView view2 = mLinearLayout.findViewWithTag("2");
                EditAddressItemView view3 = mLinearLayout.findViewWithTag("3");
                view0.mEditText.setText(address.userName);
                view1.mEditText.setText(address.phone);
                // Joined without separators, the same form setAddress writes.
                String area = address.province + address.city + address.district;
                view2.mEditText.setText(area);
                view3.mEditText.setText(address.address);
            }
        });
    }

    private void initData1() {
        // The same rows as initData0 plus the email row tagged "4".
        String[][] infoArray = {
                {"0", getString(R.string.id_recipient), getString(R.string.id_recipient_tip), "0"},
                {"1", getString(R.string.id_phone_num), getString(R.string.id_phone_num_tip), "0"},
                {"2", getString(R.string.id_region), getString(R.string.id_region_tip), "1"},
                {"3", getString(R.string.id_address), getString(R.string.id_address_tip), "0"},
                {"4", getString(R.string.id_email), getString(R.string.id_email_tip), "0"}
        };

        for (int i=0; i<5; i++) {
            String[] item = infoArray[i];
            EditAddressItemView view = new EditAddressItemView(this);
            view.setTag(item[0]);
            view.mTextViewTitle.setText(item[1]);
            view.mEditText.setHint(item[2]);
            if (item[3].equals("0")) {
                view.mButton.setVisibility(View.INVISIBLE);
            } else {
                view.mButton.setVisibility(View.VISIBLE);
            }
            @SuppressLint("SetTextI18n")
            String tag = item[0];
            view.mButton.setTag(tag);
            view.mButton.setOnClickListener(this);

            mLinearLayout.addView(view);
        }

        // Email
        EditAddressItemView view4 = mLinearLayout.findViewWithTag("4");
        // The email row is filled from the cache at once, while the other rows wait for the
        // lastAddress reply.
        view4.mEditText.setText(UserIDManager.getInstance().getEmailCacheInfo());

        ReqManager.getInstance().lastAddress((flag, address) -> {
            if (flag) {
                // default address ID
                mAddressID = address.addressID;
                // These values are kept until they are changed
                mProvince = address.province; // default province
                mCity = address.city; // default city
                mDistrict = address.district; // default district

                EditAddressItemView view0 = mLinearLayout.findViewWithTag("0");
                EditAddressItemView view1 = mLinearLayout.findViewWithTag("1");
                EditAddressItemView view2 = mLinearLayout.findViewWithTag("2");
                EditAddressItemView view3 = mLinearLayout.findViewWithTag("3");
                view0.mEditText.setText(address.userName);
                view1.mEditText.setText(address.phone);
                String area = address.province + address.city + address.district;
                view2.mEditText.setText(area);
                view3.mEditText.setText(address.address);
            }
        });
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_address_button_back) {
            backAction();
        } else if (id == R.id.edit_address_button_item) {
            // Hides the keyboard before the picker appears.
            DMKeyboardUtils.hideSoftInput(EditAddressActivity.this);
            String tag = (String) v.getTag();
            // Only the region row's button is visible, so this is the only tag acted on.
            if (tag.equals("2")) { // region picker
                if (!isLoaded) { // data not loaded
                    // The first tap starts the load. When the load finishes, mHandler sets
                    // isLoaded and opens the picker itself, so the user need not tap again.
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA);
                } else { // data loaded
                    // region picker button tapped
                    showPickerView();
                }
            }
        } else if (id == R.id.edit_address_button_save) {
            saveAction();
        }
    }

    private void backAction() {
        finish();
    }

    @SuppressLint("SetTextI18n")
    private void saveAction() {
        // Row "2" is not read here; the region check uses mProvince, mCity and mDistrict instead.
        EditAddressItemView view0 = mLinearLayout.findViewWithTag("0");
        EditAddressItemView view1 = mLinearLayout.findViewWithTag("1");
        EditAddressItemView view3 = mLinearLayout.findViewWithTag("3");

        String name = view0.mEditText.getText().toString();
        String phone = view1.mEditText.getText().toString();
        String address = view3.mEditText.getText().toString();

        // Checks run in order and stop at the first failure, each with its own toast: name, phone
        // present, phone format, region, address, then for a zero type email present and email
        // format.
        if (name.equals("")) {
            Toast.makeText(this, getString(R.string.id_please_fill_name), Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone.equals("")) {
            Toast.makeText(this, getString(R.string.id_please_fill_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!DTUtils.checkMobileNumber(phone)) {
            Toast.makeText(this, getString(R.string.id_wrong_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mProvince.equals("") || mCity.equals("") || mDistrict.equals("")) {
            Toast.makeText(this, getString(R.string.id_please_select_area), Toast.LENGTH_SHORT).show();
            return;
        }
        if (address.equals("")) {
            Toast.makeText(this, getString(R.string.id_please_fill_address), Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("editAddress", "saveAction: " + name + phone + mProvince + mCity + mDistrict + address);

        // One-off user id
        if (UserIDManager.getInstance().mUserIDType != 0) {
            // Sync the address
            KProgressHUD hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.id_please_wait))
                    .setDimAmount(0.5f);
            // The HUD is dismissed in the callback on both outcomes.
            hud.show();
            ReqManager.getInstance().editAddress(mAddressID, name, mProvince, mCity, mDistrict, address, phone, (code -> {
                hud.dismiss();
                if (code) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    // The result carries an empty bundle, so RESULT_OK is the only signal to the
                    // caller.
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Failures go through mHandler, so the toast is shown on the handler's thread.
                    mHandler.sendEmptyMessage(MSG_NETWORK_FAILURE);
                }
            }));
        } else { // Original user
            // The email is checked only on this path, after the shared checks have passed.
            String email = ((EditAddressItemView)mLinearLayout.findViewWithTag("4")).mEditText.getText().toString();
            if (email.equals("")) {
                Toast.makeText(this, getString(R.string.id_please_fill_email), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!DTUtils.checkEmailString(email)) {
                Toast.makeText(this, getString(R.string.id_wrong_email), Toast.LENGTH_SHORT).show();
                return;
            }

            // HUD
            KProgressHUD hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.id_please_wait))
                    .setDimAmount(0.5f);
            hud.show();
            // One-off user id creation
            UserIDManager.getInstance().emailUserID(email, new UserIDManager.EmailUserIDInterface() {
                @Override
                public void callback(boolean flag, String userID) {
                    if (flag) {
                        Log.e("UserIDManager", "emailUserID - " + userID);
                        // Flag: registered on its own
                        SharedPreferences.Editor editor = EditAddressActivity.this.getSharedPreferences("address", Context.MODE_PRIVATE).edit();
                        // Stores false under key "flag" in the private "address" preferences.
                        editor.putBoolean("flag", false);
                        editor.apply();
                        // Save the email
                        UserIDManager.getInstance().setEmailInfo(email);
                        // Set the temporary id flag
                        UserIDManager.getInstance().mTempUserIDFlag = 1;
                        UserIDManager.getInstance().mTempUserID = userID;
                        PYManager.getInstance().mUserID = userID;

                        // Fetch the address to get the address ID
                        ReqManager.getInstance().lastAddress((lastFlag, model) -> {
                            if (lastFlag) {
                                mAddressID = model.addressID;
                            } else {
                                // Falls back to "0", the same value mAddressID starts with.
                                mAddressID = "0";
                            }

                            // Sync the address
                            ReqManager.getInstance().editAddress(mAddressID, name, mProvince, mCity, mDistrict, address, phone, (code) -> {
                                hud.dismiss();
                                if (code) {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    mHandler.sendEmptyMessage(MSG_NETWORK_FAILURE);
                                }
                            });
                        });
                    } else {
                        Log.e("UserIDManager", "emailUserID - no");
                        hud.dismiss();
                        // A failed id creation ends the chain, so no address request is sent.
                        mHandler.sendEmptyMessage(MSG_NETWORK_FAILURE);
                    }
                }
            });
        }
    }

    @SuppressLint("SetTextI18n")
    private void setAddress(String province, String city, String district) {
        // Spaces are removed from each part before it is stored, so for example "A B" is kept as
        // "AB". The region row then shows the three parts joined with nothing between them.
        mProvince = province.replaceAll(" ", ""); // remove spaces
        mCity = city.replaceAll(" ", ""); // remove spaces
        mDistrict = district.replaceAll(" ", ""); // remove spaces
        String area = mProvince + mCity + mDistrict;
        EditAddressItemView view2 = mLinearLayout.findViewWithTag("2");
        view2.mEditText.setText(area);
    }

    private void showPickerView() {

        // The lambda receives the picked index in each of the three lists.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            // The returned values are the picked entries of the three lists
            String province = options1Items.size() > 0 ? options1Items.get(options1).getPickerViewText() : "";  //Province
            String city = "";
            // A province with no cities gives an empty city, and saveAction then rejects the
            // region because mCity is empty.
            if (options2Items.size() > 0 && options2Items.get(options1).size() > 0) { // city
                city = options2Items.get(options1).get(options2);
            }
            String area = "";
            // The same guard one level down: a city with no districts leaves the district empty,
            // which also fails the region check on save.
            if (options2Items.size() > 0 && options3Items.get(options1).size() > 0
                    && options3Items.get(options1).get(options2).size() > 0) { // district
                area = options3Items.get(options1).get(options2).get(options3);
            }
            setAddress(province, city, area);
        })
                .setTitleText(getString(R.string.id_city_select)) // title
                .setDividerColor(Color.BLACK) // divider colour
                .setTextColorCenter(Color.BLACK) // selected text colour
                .setContentTextSize(20) // text size
                .build();

        // The three lists must share indices as initJsonData builds them, because the picker looks
        // up cities and districts by the selected province and city positions.
        pvOptions.setPicker(options1Items, options2Items, options3Items);
        pvOptions.show();
    }

    private void initJsonData1() {

        // Parse the JSON document into JsonBean entries
        String JsonData = new GetJsonDataUtil().getJson(this, "province.json");

        ArrayList<JsonBean> jsonBean = parseData(JsonData);//Gson -> objects

        /**
         * Fill the province, city and district lists.
         */
        options1Items = jsonBean;

        for (int i=0; i<jsonBean.size(); i++) {//all provinces
            ArrayList<String> cityList = new ArrayList<>();//cities of the province
            ArrayList<ArrayList<String>> province_AreaList = new ArrayList<>();//districts of every city of the province

            for (int c=0; c<jsonBean.get(i).getCityList().size(); c++) {//all cities
                String cityName = jsonBean.get(i).getCityList().get(c).getName();
                cityList.add(cityName);

                ArrayList<String> city_AreaList = new ArrayList<>();

                city_AreaList.addAll(jsonBean.get(i).getCityList().get(c).getArea());
                province_AreaList.add(city_AreaList);
            }

            options2Items.add(cityList);

            options3Items.add(province_AreaList);
        }

        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
    }

    /**
     * Runs on the worker thread started by MSG_LOAD_DATA. It only fills the lists and reports
     * through mHandler, leaving all view work to the handler.
     */
    private void initJsonData() {

        // Parse the JSON document into JsonBean entries
        String JsonData = new GetJsonDataUtil().getJson(this, "province.json");

        ArrayList<JsonBean> jsonBean = parseData(JsonData);//Gson -> objects

        // 0-0 filter out provinces
        for (int i=jsonBean.size()-1; i>=0; i--) {
            JsonBean bean = jsonBean.get(i);
            if (bean.getName().equals("台湾省") || bean.getName().equals("澳门") || bean.getName().equals("香港")) {
                jsonBean.remove(i);
            }
        }
        // 0-1 fill the province, city and district lists

        options1Items = jsonBean;

        for (int i=0; i<jsonBean.size(); i++) {//all provinces
            ArrayList<String> cityList = new ArrayList<>();//cities of the province
            ArrayList<ArrayList<String>> province_AreaList = new ArrayList<>();//districts of every city of the province

            for (int c=0; c<jsonBean.get(i).getCityList().size(); c++) {//all cities
                String cityName = jsonBean.get(i).getCityList().get(c).getName();
                // 0-2 filter out cities
                if (!cityName.equals("其他")) {
                    cityList.add(cityName);
                }

                ArrayList<String> city_AreaList = new ArrayList<>();

                city_AreaList.addAll(jsonBean.get(i).getCityList().get(c).getArea());

                // Walks backwards for the same reason, removing districts whose names match the
                // listed ones.
                for (int ii=city_AreaList.size()-1; ii>=0; ii--) {
                    String areaName = city_AreaList.get(ii);
                    // 0-3 filter out districts
                    if (areaName.equals("其他") || areaName.equals("郊  区") || areaName.equals("城  区")) {
                        city_AreaList.remove(ii);
                    }
                }

                // Only the kept cities get an area list, so both lists keep the same indices.
                if (!cityName.equals("其他")) {
                    province_AreaList.add(city_AreaList);
                }
            }

            options2Items.add(cityList);

            options3Items.add(province_AreaList);
        }

        // Always sent at the end. After a parse failure it follows MSG_LOAD_FAILED, and the picker
        // opens with whatever entries were parsed.
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
    }

    /**
     * Converts the asset text into one JsonBean per array element through Gson. An unparsable
     * string yields an empty list. A non-object element ends the loop, keeping the entries read so
     * far. Either failure queues MSG_LOAD_FAILED.
     */
    public ArrayList<JsonBean> parseData(String result) {
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
        return detail;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    // Guards against a second load when the region button is tapped again before
                    // the first load finishes.
                    if (thread == null) { // not loaded yet
                        thread = new Thread(EditAddressActivity.this::initJsonData);
                        thread.start();
                    }
                    break;

                case MSG_LOAD_SUCCESS:
                    isLoaded = true;
                    showPickerView();
                    break;

                case MSG_LOAD_FAILED:
                    Toast.makeText(EditAddressActivity.this, getString(R.string.id_load_city_failure), Toast.LENGTH_SHORT).show();
                    break;

                case MSG_NETWORK_FAILURE:
                    Toast.makeText(EditAddressActivity.this, getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
