/*
 * Static helpers used across the app: saving bitmaps to the camera folder or to the app's external
 * files directory, converting bitmaps to and from bytes and Base64, reading plain or XOR-masked
 * images, laying out ID photos on a print sheet, and querying installed apps, locale, input
 * formats and package info. Most methods reach the system through the static
 * MyApplication.mContext, while marketUri, the settings jump and the package-info helpers get the
 * Application from getApplicationByReflect instead. processPrintImage depends on
 * idPhotoPrintLayoutData, which reads the sheet size from IDConfig. imageSave, imageRead and
 * imageReadFilePath resolve one shared storage directory, so a name saved by one is found by the
 * others.
 */
package com.cyvatix.idphoto.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.google.gson.Gson;
import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.pymanager.PYGoodsData;
import com.cyvatix.pymanager.PYGoodsItem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
  公共方法集合类
*/
public class DTUtils {

    //保存JPG格式图片到相册
    public static boolean saveImageJpgToGallery(Bitmap bitmap) {
        // 创建目标文件夹
        String storageDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;

        // mkdir creates only the last folder, so this relies on DCIM already existing; its result
        // is not checked, and a failure shows up as an IOException when the stream below is
        // opened.
        File dirFile = new File(storageDirectory);
        if (!dirFile.exists())
            dirFile.mkdir();

        // 创建文件
        String fileName = System.currentTimeMillis() + ".jpg";
        // The name is the current time in milliseconds, so two saves within the same millisecond
        // write to the same file.
        File file = new File(dirFile, fileName);

        boolean isSuccess = true;
        // 保存图片到目标文件
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // The result reports only whether compression succeeded; a false here still reaches
            // the scan broadcast below.
            isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();

            // 保存成功，扫描目标文件夹更新相册
            Uri localUri = Uri.fromFile(file);
            // Asks the media scanner to index the new file so that gallery apps list it without a
            // rescan of the whole storage.
            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
            MyApplication.mContext.sendBroadcast(localIntent);
        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        }

        return isSuccess;
    }

    //保存PNG格式图片到相册
    public static boolean saveImagePngToGallery(Bitmap bitmap) {
        // 创建目标文件夹
        String storageDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;

        File dirFile = new File(storageDirectory);
        if (!dirFile.exists())
            dirFile.mkdir();

        // 创建文件
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(dirFile, fileName);

        boolean isSuccess = true;
        // 保存图片到目标文件
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // Same flow as saveImageJpgToGallery, differing only in format and extension; PNG is
            // lossless, so the quality value of 100 has no effect.
            isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();

            // 保存成功，扫描目标文件夹更新相册
            Uri localUri = Uri.fromFile(file);
            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
            MyApplication.mContext.sendBroadcast(localIntent);
        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        }

        return isSuccess;
    }

    //Bitmap -> byte[]
    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null)
            return null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 matters only for lossy formats such as JPEG; the compress result is ignored,
        // so a failed compression yields an empty array.
        bitmap.compress(format, 100, bos);
        return bos.toByteArray();
    }

    //byte[] -> Bitmap
    public static Bitmap bytesToBitmap(byte[] data) {
        // Null or empty input returns null early; for other bytes decodeByteArray itself returns
        // null when it cannot decode them.
        if (data == null || data.length == 0)
            return null;

        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    //String -> Bitmap
    public static Bitmap stringToBitmap(String string) {
        // Only an empty string returns early; a null string throws NullPointerException at
        // length(). DEFAULT decoding tolerates line breaks in the Base64 text.
        if (string.length() == 0)
            return null;

        byte[] data = Base64.decode(string, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    //图片上部填充空白部分占原图高度比例
    public static float idPhotoTopOffsetProportion() {
        // Returns the share of the image height used as blank padding above the photo, as a
        // fraction from screen-dependent values.
        float wide = DMScreenUtils.getScreenWidth() * 1.0f;
        float heigh = DMScreenUtils.getScreenHeight() * 1.0f;

        // 宽高比大于375:667时按375x667计算
        if (wide / heigh > 0.5622189f) {
            wide = 375.0f;
            heigh = 667.0f;
        }

        // Scales the chosen height as if the width were 1080, keeping the aspect ratio.
        float devWithHeigh = 1080.0f / wide * heigh;

        return (949.5653f - (3018.261f - devWithHeigh) / 2.0f) / devWithHeigh;
    }

    public static ArrayList<PYGoodsItem> getGoodsItem(Context context) {
        // Reads goods.json from assets through getJson and maps it with Gson into PYGoodsData,
        // returning its data list.
        String jsonString = getJson("goods.json", context);
        return new Gson().fromJson(jsonString, PYGoodsData.class).data;
    }

    public static String getJson(String fileName, Context context) {
        //将json数据变成字符串
        StringBuilder stringBuilder = new StringBuilder();

        try {
            //获取assets资源管理器
            AssetManager assetManager = context.getAssets();

            //通过管理器打开文件并读取
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)));

            String line;
            while ((line = bf.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing tolerates; on
                // IOException whatever was read so far is returned, possibly an empty string.
                stringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    //xor，结果长度与pData相同，pKey循环使用
    public static String xorEncode(final String pKey, final String pData) {
        // Empty data returns an empty string at once; pKey must be non-empty, because i %
        // keyBytes.length throws ArithmeticException for a zero-length key.
        if (pData.length() == 0)
            return "";
        byte[] dataBytes = pData.getBytes();
        byte[] keyBytes = pKey.getBytes();
        byte[] mingBytes = new byte[dataBytes.length];
        for (int i = 0; i < dataBytes.length; i++) {
            // The key repeats: with a 3-byte key, data byte 4 is XORed with key byte 1 (index 3 %
            // 3 = 0).
            mingBytes[i] = (byte) (dataBytes[i] ^ keyBytes[i % keyBytes.length]);
        }
        // Both this constructor and getBytes above use the platform default charset.
        String string = new String(mingBytes);

        return string;
    }

    //base64
    public static String base64Decode(String string) {
        // Unlike stringToBitmap, null is accepted here and yields an empty string.
        if (string == null || string.length() == 0)
            return "";

        // NO_WRAP input is expected to have no line breaks; the bytes are read as UTF-8 text.
        byte[] byteArray = Base64.decode(string, Base64.NO_WRAP);
        return new String(byteArray, StandardCharsets.UTF_8);
    }

    //读写应用外部存储目录上文件
    public static boolean imageSave(String name, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null)
            return false;

        // 创建目标文件夹
        File[] file = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);

        File filePath = new File(file[0], name);
        // Any earlier image with the same name is removed before the new one is written.
        if (filePath.exists())
            filePath.delete();

        // 保存图片到目标文件
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            // The compress result is not checked, so the method returns true whenever no exception
            // is thrown, even if nothing was encoded.
            bitmap.compress(format, 100, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static Bitmap imageRead(String name) {
        if (name == null || name.equals(""))
            return null;

        Bitmap bitmap = null;

        File[] cacheFile = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
        File mFile = new File(cacheFile[0], name);
        // A missing file gives null without trying to decode; decodeFile also returns null for a
        // file it cannot read as an image.
        if (mFile.exists()) {
            String path = mFile.getAbsolutePath();
            bitmap = BitmapFactory.decodeFile(path);
        }

        return bitmap;
    }

    public static String imageReadFilePath(String name) {
        if (name == null || name.equals(""))
            return "";

        String path = "";

        File[] cacheFile = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
        File mFile = new File(cacheFile[0], name);
        // The path is returned whether or not the file exists, so callers must check existence
        // themselves.
        path = mFile.getAbsolutePath();

        return path;
    }

    //返回值 -> result[0]判断1.竖排/0.横排 result[1]行数 result[2]列数
    public static ArrayList<String> idPhotoPrintLayoutData(int pWidth, int pHeight) {
        // The print sheet size and spacing come from config as strings; parseInt throws
        // NumberFormatException for non-numeric values.
        int tRealWidth = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeWidth);
        int tRealHeight = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeHeight);
        int spacing = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeSpacing);
        // Spacing is removed from both sides, leaving the usable area.
        tRealWidth = tRealWidth - spacing * 2;
        tRealHeight = tRealHeight - spacing * 2;

        int tWidth;
        int tHeight;
        int tMax;

        //竖排
        tWidth = tRealWidth / pHeight;
        tHeight = tRealHeight / pWidth;
        tMax = tWidth * tHeight;
        int result1 = tMax;

        //横排
        tWidth = tRealWidth / pWidth;
        tHeight = tRealHeight / pHeight;
        tMax = tWidth * tHeight;
        int result2 = tMax;

        // Ties go to the vertical layout. Example: usable 1400x900 and photo 25x35 give vertical
        // 40 * 36 = 1440 and horizontal 56 * 25 = 1400, so the list is ["1", "40", "36"].
        if (result1 >= result2) {
            ArrayList<String> list = new ArrayList<String>();
            list.add("1");
            list.add(String.valueOf(tRealWidth / pHeight));
            list.add(String.valueOf(tRealHeight / pWidth));

            return list;
        } else {
            ArrayList<String> list = new ArrayList<String>();
            list.add("0");
            list.add(String.valueOf(tRealWidth / pWidth));
            list.add(String.valueOf(tRealHeight / pHeight));

            return list;
        }
    }

    //打印图片处理
    public static Bitmap processPrintImage(Bitmap bitmap, int idWidth, int idHeigh, int width, int heigh, boolean showPrintLine) {
        // tRow is the count of cells along x and tLine the count along y, taken from the list
        // built by idPhotoPrintLayoutData.
        ArrayList<String> tList = idPhotoPrintLayoutData(idWidth, idHeigh);
        boolean tVerticalFlag = tList.get(0).equals("1");
        int tRow = Integer.parseInt(tList.get(1));
        int tLine = Integer.parseInt(tList.get(2));

        int xTemp = 0;
        int yTemp = 0;
        // All sizes are scaled by 21 pixels per unit, so a 25x35 photo becomes a 525x735 pixel
        // cell.
        int px21WidthFlag = width * 21;
        int px21HeightFlag = heigh * 21;
        int border = 0;
        int contentWidth = px21WidthFlag - border * 2;
        int contentHeight = px21HeightFlag - border * 2;
        int w = idWidth * 21;
        int h = idHeigh * 21;

        Bitmap tBackground = Bitmap.createBitmap(px21WidthFlag, px21HeightFlag, Bitmap.Config.ARGB_8888);
        Paint mPaint = new Paint();                 //画笔
        mPaint.setColor(Color.WHITE);                   //属性
        Canvas canvas = new Canvas(tBackground);

        if (showPrintLine) {
            // With print lines on, the sheet is filled grey and only the photo cells cover it, so
            // the gaps between cells show as cut guides.
            canvas.drawColor(Color.parseColor("#DCDCDC"));
        } else
            canvas.drawColor(Color.WHITE);

        if (tVerticalFlag) {
            // Spare width is split into tRow + 1 equal gaps. Example: contentWidth 2100, tRow 2, h
            // 735 gives (2100 - 1470) / 3 = 210, placing cells at x = 210 and 1155; if the cells
            // exceed the content size the gap is negative and cells overlap.
            int xInterval = (contentWidth - tRow * h) / (tRow + 1);
            int yInterval = (contentHeight - tLine * w) / (tLine + 1);

            for (int tx = 0; tx < tRow; tx++) {
                for (int ty = 0; ty < tLine; ty++) {
                    xTemp = (xInterval + h) * tx + border + xInterval;
                    yTemp = (yInterval + w) * ty + border + yInterval;
                    Rect tRect = new Rect();
                    tRect.left = xTemp;
                    tRect.right = xTemp + h;
                    tRect.top = yTemp;
                    tRect.bottom = yTemp + w;
                    // Vertical cells are h wide and w tall, so the photo is rotated 90 degrees
                    // before being scaled into the rectangle; the rotation is repeated for every
                    // cell.
                    canvas.drawBitmap(DMImageUtils.rotate(bitmap, 90, 0, 0), null, tRect, mPaint);
                }
            }
        } else {
            int xInterval = (contentWidth - tRow * w) / (tRow + 1);
            int yInterval = (contentHeight - tLine * h) / (tLine + 1);

            for (int tx = 0; tx < tRow; tx++) {
                for (int ty = 0; ty < tLine; ty++) {
                    xTemp = (xInterval + w) * tx + border + xInterval;
                    yTemp = (yInterval + h) * ty + border + yInterval;
                    Rect tRect = new Rect();
                    tRect.left = xTemp;
                    tRect.right = xTemp + w;
                    tRect.top = yTemp;
                    tRect.bottom = yTemp + h;
                    canvas.drawBitmap(bitmap, null, tRect, mPaint);
                }
            }
        }

        return tBackground;
    }

    //检测是否安装支付宝客户端
    public static boolean checkAliPayInstalled() {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Checks for an installed app by asking whether any activity resolves this fixed URI
        // scheme.
        ComponentName componentName = intent.resolveActivity(MyApplication.mContext.getPackageManager());

        return componentName != null;
    }

    //检测是否安装微信客户端
    public static boolean checkWeChatInstalled() {
        PackageManager pm = MyApplication.mContext.getPackageManager();
        List<PackageInfo> packageInfo = pm.getInstalledPackages(0);
        for (int index = 0; index < packageInfo.size(); index++) {
            // Scans every installed package for one fixed package name; the QQ and Sina checks
            // below use the same loop with their own names.
            if (packageInfo.get(index).packageName.equals("com.tencent.mm")) {
                return true;
            }
        }

        return false;
    }

    //检测是否安装QQ客户端
    public static boolean checkQQInstalled() {
        PackageManager pm = MyApplication.mContext.getPackageManager();
        List<PackageInfo> packageInfo = pm.getInstalledPackages(0);
        for (int index = 0; index < packageInfo.size(); index++) {
            String tPackage = packageInfo.get(index).packageName;
            if (tPackage.equalsIgnoreCase("com.tencent.qqlite") || tPackage.equalsIgnoreCase("com.tencent.mobileqq")) {
                return true;
            }
        }

        return false;
    }

    //检测是否安装新浪微博客户端
    public static boolean checkSinaInstalled() {
        PackageManager pm = MyApplication.mContext.getPackageManager();
        List<PackageInfo> packageInfo = pm.getInstalledPackages(0);
        for (int index = 0; index < packageInfo.size(); index++) {
            if (packageInfo.get(index).packageName.equals("com.sina.weibo")) {
                return true;
            }
        }

        return false;
    }

    public static boolean checkMarketInstalled() {
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri());
        PackageManager packageManager = MyApplication.mContext.getPackageManager();
        // True when at least one activity can open the market details URI for this app.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

        return activities.size() > 0;
    }

    public static Uri marketUri() {
        Application application = getApplicationByReflect();
        String packageName = application.getPackageName();
        // The URI holds this app's own package name, taken from getApplicationByReflect, which
        // throws if no Application is available.
        return Uri.parse(String.format("market://details?id=%s", packageName));
    }

    //assets文件夹中加密图片解码读取
    public static Bitmap readClotheBitmap(String fileName, int key) {
        // Key 0 means the asset is stored unmasked and is decoded directly.
        if (key == 0)
            return readAssetsBitmap(fileName);

        Bitmap tBitmap = null;
        List<Byte> mList = new ArrayList<Byte>();
        try (InputStream mInput = MyApplication.mContext.getAssets().open(fileName)) {
            int data = 0;
            while ((data = mInput.read()) > -1) {
                // The cast binds before the XOR, so the read value is sign-extended and then the
                // low 8 bits are kept; only the low byte of key takes effect. Example: 0x89 ^ 0x55
                // = 0xDC.
                data = (byte) data ^ key;
                mList.add((byte) data);
            }

            // The list of boxed Bytes is copied into a primitive array because BitmapFactory needs
            // byte[].
            int count = mList.size();
            byte[] image = new byte[count];
            for (int i = 0; i < count; i++)
                image[i] = mList.get(i);
            tBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tBitmap;
    }

    //sdcard中文件解码读取图片
    public static Bitmap readClotheBitmap(File filePath, int key) {
        // Unlike the asset version there is no key-0 shortcut, but XOR with 0 leaves bytes
        // unchanged, so the result is the same.
        Bitmap tBitmap = null;
        List<Byte> mList = new ArrayList<Byte>();
        try (FileInputStream fis = new FileInputStream(filePath)) {
            int data = 0;
            while ((data = fis.read()) > -1) {
                data = (byte) data ^ key;
                mList.add((byte) data);
            }

            int count = mList.size();
            byte[] image = new byte[count];
            for (int i = 0; i < count; i++)
                image[i] = mList.get(i);
            tBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tBitmap;
    }

    //assets文件夹中未加密图片解码读取
    public static Bitmap readAssetsBitmap(String fileName) {
        Bitmap tBitmap = null;

        AssetManager am = MyApplication.mContext.getAssets();
        try (InputStream inputStream = am.open(fileName)) {
            tBitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tBitmap;
    }

    //检测是否为繁体中文语言设置
    public static boolean isTraditionalChineseCharacters() {
        Locale systemLocale = MyApplication.mContext.getResources().getConfiguration().locale;
        // Only the region is checked, not the language, so any locale set to HK, TW or MO counts
        // as traditional.
        if (systemLocale.getCountry().equals("HK") || systemLocale.getCountry().equals("TW") || systemLocale.getCountry().equals("MO"))
            return true;
        else
            return false;
    }

    //检测手机号码正确性
    public static boolean checkMobileNumber(String mobileNumbers) {
        // Accepts 11 characters starting with 1, a second character from the class, then nine
        // digits; for example 13812345678 matches.
        Pattern p = Pattern.compile("^1[3|4|5|6|7|8|9][0-9]\\d{8}$");
        Matcher m = p.matcher(mobileNumbers);
        if (m.matches())
            return true;
        else
            return false;
    }

    //检测邮箱正确性
    public static boolean checkEmailString(String email) {
        Pattern p = Pattern.compile("^[0-9A-Za-z]+\\w*@([0-9A-Za-z]+\\.)+[0-9A-Za-z]+$");
        Matcher m = p.matcher(email);

        return m.matches();
    }

    public static void jumpAppDetailSettingIntent() {
        try {
            Intent intent = new Intent();
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The two branches cover every API level; the newer one opens the app-details settings
            // screen for this package, and any failure, such as no matching activity, is only
            // logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Application application = DTUtils.getApplicationByReflect();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", application.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                Application application = DTUtils.getApplicationByReflect();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", application.getPackageName());
            }
            MyApplication.mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //反射获得Application
    public static Application getApplicationByReflect() {
        try {
            // Reads the current Application through the hidden ActivityThread class; both a null
            // result and any reflection failure end in a NullPointerException to the caller.
            @SuppressLint("PrivateApi") Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            Object app = activityThread.getMethod("getApplication").invoke(thread);
            if (app == null) {
                throw new NullPointerException("u should init first");
            }
            return (Application) app;
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new NullPointerException("u should init first");
    }

    //获取应用程序版本名称
    public static String getAppVersionName() {
        Application application = getApplicationByReflect();
        String packageName = application.getPackageName();
        return getAppVersionName(packageName);
    }

    public static String getAppVersionName(String packName) {
        if (isSpace(packName))
            return "";

        try {
            Application application = getApplicationByReflect();
            PackageManager pm = application.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packName, 0);
            // A blank name or an unknown package gives an empty string, but a null PackageInfo
            // gives null.
            return pi == null ? null : pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    //获取应用程序版本号
    public static int getAppVersionCode() {
        Application application = getApplicationByReflect();
        String packageName = application.getPackageName();
        return getAppVersionCode(packageName);
    }

    //获取应用程序版本号
    public static int getAppVersionCode(String packName) {
        if (isSpace(packName))
            return -1;

        try {
            Application application = getApplicationByReflect();
            PackageManager pm = application.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packName, 0);

            // -1 marks a blank name, an unknown package or a null PackageInfo.
            return pi == null ? -1 : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * True for null, empty or whitespace-only strings; the public package helpers use it to reject
     * a name before querying.
     */
    private static boolean isSpace(final String s) {
        if (s == null)
            return true;

        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    //获取应用程序的名称
    public static String getAppName() {
        Application application = getApplicationByReflect();
        String packageName = application.getPackageName();
        return getAppName(packageName);
    }

    //获取应用程序的名称
    public static String getAppName(String packageName) {
        if (isSpace(packageName))
            return "";

        try {
            Application application = getApplicationByReflect();
            PackageManager pm = application.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            // The app label comes from the application info and is loaded through the package
            // manager, so it follows the device's current language.
            return pi == null ? null : pi.applicationInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }
}
