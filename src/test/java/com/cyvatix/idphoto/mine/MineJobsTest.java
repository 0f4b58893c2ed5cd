/*
 * Robolectric tests of the mine screen, reached from the home screen's mine button. Before each
 * test the IDConfig and LocalOrderUtil singletons are reset, the PYManager user id is cleared and
 * a fresh MainActivity is built. openMine clicks the home button and builds MineActivity from the
 * intent that click started. clickRow then clicks a list row, drains the main looper and returns
 * the next intent the mine screen started, or null when it started none. One test checks the
 * version text, what each row opens and the back button; the other checks the feedback post, first
 * with the request unable to connect and then with it getting through.
 */
package com.cyvatix.idphoto.mine;

import static com.cyvatix.idphoto.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.idphoto.MainActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.TestSupport;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.OrderActivity;
import com.cyvatix.idphoto.order.model.OrderLocalItem;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.LocalOrderUtil;
import com.cyvatix.idphoto.web.WebActivity;
import com.cyvatix.pymanager.PYManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {
    /**
     * Home screen that setUp builds fresh for each test; openMine clicks on it, so every test
     * depends on setUp having run.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        // Resetting these singletons keeps configuration and stored local orders from one test out
        // of the next.
        TestSupport.resetSingleton(IDConfig.class, LocalOrderUtil.class);
        // Starting from an empty id lets the feedback test tell when start-up has set a real one,
        // by awaiting a non-empty value.
        PYManager.getInstance().mUserID = "";
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Home, mine button: the mine screen. */
    private MineActivity openMine() {
        // The click only records the started intent in Robolectric; the assertion checks it
        // targets MineActivity before that same intent is used to build and set up the screen.
        mMain.findViewById(R.id.main_mine).performClick();
        Intent next = shadowOf(mMain).getNextStartedActivity();
        assertEquals(MineActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MineActivity.class, next).setup().get();
    }

    /**
     * The position serves as both adapter position and id, and the child is looked up by that
     * index, so the row must be laid out with the first row at child zero. Idling lets work posted
     * by the click run before the started intent is read. A null return means the row started
     * nothing.
     */
    private static Intent clickRow(MineActivity mine, int position) {
        ListView rows = mine.findViewById(R.id.mine_list);
        rows.performItemClick(rows.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mine).getNextStartedActivity();
    }

    @Test
    public void mineShowsVersionAndRowsOpenTheirScreens() {
        // Storing 1 under the getApp key makes the version text carry a second line with the
        // support e-mail; the end of the test stores 0 to show the other case.
        mMain.getSharedPreferences("getApp", 0).edit().putInt("getApp", 1).commit();
        MineActivity mine = openMine();
        assertEquals("v1.3\n客服邮箱: support@mail.example", ((TextView) mine.findViewById(R.id.mine_version)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mine.isFinishing());
        assertEquals(0, ((ViewGroup) mine.findViewById(R.id.mine_ad_bg)).getChildCount());

        assertEquals(OrderActivity.class.getName(), clickRow(mine, 0).getComponent().getClassName());

        // With no activity able to handle the market intent, the rate row starts nothing and only
        // shows the unable-to-open toast.
        assertNull(clickRow(mine, 1));
        assertEquals(mine.getString(R.string.id_unable_open_app_market), ShadowToast.getTextOfLatestToast());
        // Registering a resolver for exactly the ACTION_VIEW intent on DTUtils.marketUri() makes
        // the package manager report a market app, so the same row now starts an intent carrying
        // that URI.
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "market.example";
        market.activityInfo.name = "market.example.Details";
        shadowOf(mine.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, DTUtils.marketUri()), market);
        assertEquals(DTUtils.marketUri(), clickRow(mine, 1).getData());

        // The share row starts a chooser that wraps a plain-text ACTION_SEND, and the check covers
        // only the prefix of its text.
        Intent chooser = clickRow(mine, 2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("美颜证件照"));

        // Row 3 posts feedback over the network and is covered by the other test.
        assertEquals(WebActivity.class.getName(), clickRow(mine, 4).getComponent().getClassName());

        mine.findViewById(R.id.mine_back).performClick();
        assertTrue(mine.isFinishing());

        // any other stored code: the version alone
        mMain.getSharedPreferences("getApp", 0).edit().putInt("getApp", 0).commit();
        // openMine on the same home screen builds a new mine screen, which reads the changed
        // preference and shows only the version.
        assertEquals("v1.3", ((TextView) openMine().findViewById(R.id.mine_version)).getText().toString());
    }

    /**
     * Stores a local order through LocalOrderUtil with two goods names and a fixed title, size and
     * white background. The id is also used as the image name base, so callers pass ids that are
     * unique per run. The version lets one order use the current version and another an older one,
     * and feedback formats each of them differently.
     */
    private static OrderLocalItem addOrder(String id, String version) {
        OrderLocalItem item = new OrderLocalItem();
        item.initData();
        item.setMVersion(version);
        item.setMOrderID(id);
        item.setMImgName(id);
        item.setMImgNameJpg(id + ".jpg");
        item.setMImgNamePng(id + ".png");
        item.setMGoodsNameArr(Arrays.asList("一寸", "二寸"));
        item.setMTitle("小一寸");
        item.setMWidth(22);
        item.setMHeight(32);
        item.setMWhiteBG(true);
        LocalOrderUtil.getInstance().addLocalOrder(item);
        return item;
    }

    @Test
    public void feedbackSendsInfoToServerElseNetworkToast() throws Exception {
        // The posted feedback must carry the user id, so the test waits for start-up to replace
        // the empty one.
        await(() -> !PYManager.getInstance().mUserID.isEmpty());
        // The nanoTime suffix makes this run's order easy to find among any other feedback entries
        // the stub holds; the 1.2 order shows the older line format.
        OrderLocalItem now = addOrder("FB-" + System.nanoTime(), "1.3");
        OrderLocalItem old = addOrder(now.getMOrderID() + "-old", "1.2");
        MineActivity mine = openMine();

        // feedback host down
        String port = System.getProperty("http.proxyPort");
        // The proxy port is pointed at a port that was free a moment ago and is closed again when
        // this block ends. Requests that use the proxy setting then fail to connect, which should
        // produce the network failure toast.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
        }
        try {
            clickRow(mine, 3);
            await(() -> mine.getString(R.string.id_network_failure).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restoring the previous port in finally lets the second click's request get through,
            // even if the await above fails.
            System.setProperty("http.proxyPort", port);
        }

        // This click succeeds. The test waits for the "call yes" log under the feedback tag before
        // it reads what the stub received.
        clickRow(mine, 3);
        await(() -> ShadowLog.getLogsForTag("feedback").stream().anyMatch(l -> l.msg.equals("call yes")));
        // The stub's record is read as UTF-8 JSON; its feedback array holds each posted info as a
        // JSON string.
        JSONArray posted = new JSONObject(new String(TestSupport.get("http://stub.example/stub/"), StandardCharsets.UTF_8))
                .getJSONArray("feedback");
        JSONObject info = null;
        // Picks the entry that contains this run's order id; if several match, the last one wins.
        for (int i = 0; i < posted.length(); i++)
            if (posted.getString(i).contains(now.getMOrderID()))
                info = new JSONObject(posted.getString(i));
        String uid = PYManager.getInstance().mUserID;
        // A user_type of "0" means the id is expected under user_id_temp; any other value means
        // user_id_current.
        assertEquals(uid, info.getString(info.getString("user_type").equals("0") ? "user_id_temp" : "user_id_current"));
        assertEquals("证件照", info.getString("app_name"));
        assertEquals("1.3", info.getString("app_version_name"));
        assertEquals("1080x2340", info.getString("screen_size"));
        assertEquals("no", info.getString("wx_installed"));
        // local_order holds one segment per stored order, each ending in "; ", with the current
        // order first. The 1.3 order lists its two goods names joined by ", " plus its colour
        // flag. The 1.2 order lists its title, width 22, height 32 and white background instead.
        assertEquals(" ----- orderID = " + now.getMOrderID() + ", payType = 0, pay = false, time = " + now.getMTime()
                + ", title = 一寸, 二寸, colorFlag = 0; "
                + " ----- orderID = " + old.getMOrderID() + ", payType = 0, pay = false, time = " + old.getMTime()
                + ", title = 小一寸, width = 22, height = 32, whiteBG = true; ", info.getString("local_order"));
    }
}
