/*
 * Plays the bundled tutorial video and loops it until the close button finishes the activity.
 * onCreate inflates the layout and then calls initUI, which sets a black status bar, hides the
 * action bar and starts playback. initEvent runs last and wires the close button.
 */
package com.cyvatix.idphoto;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.VideoView;

import java.util.Objects;

public class VideoActivity extends BaseActivity implements View.OnClickListener {

    private VideoView mVideoView;
    private ImageButton btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        initUI();
        initData();
        initEvent();
    }

    private void initUI() {

        //android6.0需要手动设置状态栏字体颜色模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the helper clears the light-status-bar flag, so the status bar
            // icons draw light on the black background it sets.
            setLightStatusBar(this.getWindow());
        }

        // requireNonNull throws if the theme supplies no action bar, so this screen needs a theme
        // that has one.
        Objects.requireNonNull(getSupportActionBar()).hide();

        btnClose = findViewById(R.id.id_video_close);
        mVideoView = findViewById(R.id.id_video_view);
        this.setupVideo();

    }

    private void setLightStatusBar(Window window) {

        View decorView = window.getDecorView();
        int vis = decorView.getSystemUiVisibility();

        // Clearing this bit requests light icons to suit the black colour set below.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
        vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#000000"));

        decorView.setSystemUiVisibility(vis);

    }

    private void initEvent() {
        btnClose.setOnClickListener(this);
    }

    private void initData() {

    }

    private void setupVideo() {
        // 播放应用内的视频资源，结束后循环播放
        Uri uri = Uri.parse("android.resource://"+this.getPackageName()+"/"+R.raw.video_tutorial);
        mVideoView.setVideoURI(uri);
        mVideoView.start();
        // After the first playback ends, the listener restarts it and turns on looping. From then
        // on the player repeats the video itself and does not report completion again.
        mVideoView.setOnCompletionListener(mp -> {
            mp.start();
            mp.setLooping(true);
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.id_video_close) backAction();
    }

    private void backAction() {
        Log.d("action", "back");
        this.finish();
    }

}
