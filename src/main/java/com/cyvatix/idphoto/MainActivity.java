package com.cyvatix.idphoto;

import android.os.Bundle;

import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.idphoto.util.clothes.ClothesManager;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;

/**
 * 首页
 */
public class MainActivity extends BaseActivity {
    public static final String CONFIG_URL = "http://conf.idphoto.example/config.json";
    public static final String CLOTHES_URL = "http://conf.idphoto.example/clothesConfig.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 用户ID、远程配置、服装、商品
        UserIDManager.getInstance().requestUserID((type, id) -> PYManager.getInstance().mUserID = id);
        IDConfig.getInstance().loadRemoteConfig(CONFIG_URL);
        ClothesManager.getInstance().loadRemoteConfig(CLOTHES_URL);
        ProjectManager.getInstance().loadRemoteData();
    }
}
