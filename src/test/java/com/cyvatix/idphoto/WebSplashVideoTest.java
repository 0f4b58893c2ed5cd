/*
 * Checks the web page screen, the start splash and the tutorial video. showPage builds WebActivity
 * in steps: right after create, the page must come from the assets. The test then waits until the
 * activity has stored the page host's copy in the external files directory and loaded that file,
 * and compares the stored bytes with a direct fetch. The splash test writes a cached config with
 * the splash flag on before the home screen starts. The video test fakes the clip's end to see
 * playback restart.
 */
package com.cyvatix.idphoto;

import static com.cyvatix.idphoto.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.VideoView;

import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.web.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebSplashVideoTest {
    /**
     * The app's external files directory, where it keeps downloaded pages and looks for the cached
     * .config.json.
     */
    private File mFiles;

    @Before
    public void setUp() {
        // Only IDConfig is reset, so the config file the splash test writes is read afresh.
        TestSupport.resetSingleton(IDConfig.class);
        mFiles = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED)[0];
    }

    /** The page shows from the assets, then the copy downloaded from the page host replaces it. */
    private WebActivity showPage(Intent intent, String name) throws Exception {
        // Only create runs at first, so the asset URL loaded there is seen before the download,
        // which arrives on the main looper, can replace it.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).create();
        WebView view = controller.get().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/" + name, shadowOf(view).getLastLoadedUrl());
        WebActivity web = controller.start().resume().visible().get();
        try (InputStream in = web.getAssets().open(name)) {
            assertTrue(in.readAllBytes().length > 0);
        }
        File file = new File(mFiles, name);
        // Polls until the view's last load is the stored copy's file URL; this fails after 15 s if
        // the download never lands.
        await(() -> ("file://" + file.getAbsolutePath()).equals(shadowOf(view).getLastLoadedUrl()));
        // The stored file must match, byte for byte, what the host serves when fetched through the
        // test proxy.
        assertArrayEquals(TestSupport.get("http://web.idphoto.example/" + name), Files.readAllBytes(file.toPath()));
        return web;
    }

    @Test
    public void privacyAndAgreementPagesShowThenUpdate() throws Exception {
        Intent intent = new Intent(MyApplication.mContext, WebActivity.class);
        WebActivity web = showPage(intent, "privacy_cn.html");
        web.findViewById(R.id.web_back).performClick();
        assertTrue(web.isFinishing());
        // A copy of the intent carries the agreement extra, which leaves the original without it
        // for the privacy visit below.
        showPage(new Intent(intent).putExtra("type", "agreement"), "user_agreement_cn.html");

        // next visit: the stored copy shows first
        WebView again = Robolectric.buildActivity(WebActivity.class, intent).create().get().findViewById(R.id.web_view);
        // The privacy copy stored by the first visit is loaded during create, ahead of the asset.
        assertEquals("file://" + new File(mFiles, "privacy_cn.html").getAbsolutePath(), shadowOf(again).getLastLoadedUrl());
    }

    @Test
    public void splashAtStartClosesAfterThreeSecondsNotOnBack() throws Exception {
        String config = DTUtils.getJson("id_config.json", MyApplication.mContext);
        // The replace flips the flag only if the bundled text has exactly one space after the
        // colon; otherwise the written config keeps it at 0 and the next assertion fails.
        Files.write(new File(mFiles, ".config.json").toPath(),
                config.replace("\"splashFlag\": \"0\"", "\"splashFlag\": \"1\"").getBytes(StandardCharsets.UTF_8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // the splash measures its 3 s from real time, part of which a busy machine spends in setup
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After the back presses and 2500 ms the splash is still open, so back does not close it
        // early.
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The extra 600 ms makes 3100 ms, past the 3 s mark, so the splash must now be finishing.
        assertTrue(splash.isFinishing());
        assertFalse(main.isFinishing());
        // It closes on its own: the home screen stays and the splash starts nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void tutorialVideoPlaysBundledClipAndLoops() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_video).performClick();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.id_video_view));
        // The clip plays from a raw resource of the app's package, addressed by its numeric id.
        assertEquals("android.resource://com.cyvatix.idphoto/2131623936", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals("raw", video.getResources().getResourceTypeName(2131623936));
        // The first eight bytes must hold the tag ftyp at offset 4, so an empty or truncated clip
        // fails here.
        try (InputStream in = video.getResources().openRawResource(2131623936)) {
            byte[] head = new byte[8];
            assertEquals(8, in.read(head));
            assertEquals("ftyp", new String(head, 4, 4, StandardCharsets.US_ASCII));
        }

        // at the clip's end the player starts it again, looping
        Uri clip = Uri.parse(player.getVideoURIString());
        // The shadow player can only be created for a data source with registered media info; this
        // entry gives a 3000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video, clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer mp = MediaPlayer.create(video, clip);
        shadowOf(mp).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        // Calls the listener the activity set on the video view, with the player already in the
        // completed state; the player must then be playing again with looping on.
        player.getOnCompletionListener().onCompletion(mp);
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());

        video.findViewById(R.id.id_video_close).performClick();
        assertTrue(video.isFinishing());
    }
}
