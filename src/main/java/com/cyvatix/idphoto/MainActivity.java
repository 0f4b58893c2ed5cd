/*
 * Home screen of the app: onCreate wires the pick, mine and video buttons, may open SplashActivity
 * over itself, and passes the config URLs on to IDConfig, ClothesManager and ProjectManager.
 * Tapping pick asks the system for any image. onActivityResult decodes the chosen image, scales it
 * to screen width and puts it in ImageManager as both the camera and the edit bitmap, then opens
 * EditActivity.
 */
package com.cyvatix.idphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.edit.EditActivity;
import com.cyvatix.idphoto.mine.MineActivity;
import com.cyvatix.idphoto.util.DMImageUtils;
import com.cyvatix.idphoto.util.DMScreenUtils;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.idphoto.util.clothes.ClothesManager;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * 首页
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    public static final String CONFIG_URL = "http://conf.idphoto.example/config.json";
    public static final String CLOTHES_URL = "http://conf.idphoto.example/clothesConfig.json";
    /**
     * Request code that onActivityResult matches, so results from any other request are ignored.
     */
    private static final int REQUEST_PICK = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_pick).setOnClickListener(this);
        findViewById(R.id.main_mine).setOnClickListener(this);
        findViewById(R.id.main_video).setOnClickListener(this);

        // 开屏广告：盖在首页上，关闭后回到首页
        if (savedInstanceState == null && "1".equals(IDConfig.getInstance().mConfigData.splashFlag))
            startActivity(new Intent(this, SplashActivity.class));

        // 用户ID、远程配置、服装、商品
        UserIDManager.getInstance().requestUserID((type, id) -> PYManager.getInstance().mUserID = id);
        // The splash check above reads mConfigData before this call, so it sees only the config
        // IDConfig holds at that moment.
        IDConfig.getInstance().loadRemoteConfig(CONFIG_URL);
        ClothesManager.getInstance().loadRemoteConfig(CLOTHES_URL);
        ProjectManager.getInstance().loadRemoteData();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_pick) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK);
        } else if (v.getId() == R.id.main_mine) {
            startActivity(new Intent(this, MineActivity.class));
        } else if (v.getId() == R.id.main_video) {
            startActivity(new Intent(this, VideoActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No image chosen, or a result without a Uri, ends here with no message.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;

        // 按屏幕宽度缩放：编辑页按1:1把触摸映射到图片上
        Bitmap bitmap = decodeToScreenWidth(data.getData());
        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
            return;
        }
        // Both fields get the same Bitmap object, not copies.
        ImageManager.getInstance().mBitmapCamera = bitmap;
        ImageManager.getInstance().mBitmapEdit = bitmap;
        startActivity(new Intent(this, EditActivity.class));
    }

    private Bitmap decodeToScreenWidth(Uri uri) {
        // try-with-resources closes the stream on both the success and the failure path.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                return null;

            int width = DMScreenUtils.getScreenWidth();
            // Height keeps the aspect ratio, and the float cast avoids integer division: a
            // 3000x4000 photo on a 1080-wide screen becomes 1080x1440.
            return DMImageUtils.scale(bitmap, width, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
