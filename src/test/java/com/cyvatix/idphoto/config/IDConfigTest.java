/*
 * Checks that IDConfig loads the bundled config and that a cached .config.json in the external
 * files directory replaces it only when complete. Each case resets the singleton so that the next
 * getInstance reads the files again.
 */
package com.cyvatix.idphoto.config;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class IDConfigTest {

    @Before
    public void setUp() {
        TestSupport.resetSingleton(IDConfig.class);
    }

    @Test
    public void bundledConfigLoads() {
        IDConfigData data = IDConfig.getInstance().mConfigData;

        assertEquals("10001", data.appID);
        assertEquals("152", data.printSizeWidth);
        assertEquals("1004", data.goodsPayID);
        assertEquals("http://img.idphoto.example", data.imgHost);
    }

    @Test
    public void cachedConfigIsUsedOnlyWhenComplete() throws IOException {
        // Read before any cache file is written, so this is the bundled value.
        String bundled = IDConfig.getInstance().mConfigData.appID;
        File dir = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED)[0];

        // 缺少 goodTime 的缓存被拒绝
        write(new File(dir, ".config.json"), "{\"appID\":\"cached\",\"printTip0\":\"t\"}");
        TestSupport.resetSingleton(IDConfig.class);
        // The incomplete cache is ignored, and appID falls back to the bundled one.
        assertEquals(bundled, IDConfig.getInstance().mConfigData.appID);

        // 完整的缓存被采用
        String full = new com.google.gson.Gson().toJson(IDConfig.getInstance().mConfigData)
                .replace("\"appID\":\"" + bundled + "\"", "\"appID\":\"cached\"");
        // The text is the loaded config serialised by Gson with only appID changed, so every field
        // is present.
        write(new File(dir, ".config.json"), full);
        TestSupport.resetSingleton(IDConfig.class);
        assertEquals("cached", IDConfig.getInstance().mConfigData.appID);
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
