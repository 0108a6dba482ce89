/*
 * Builds a device identification string by joining fixed segments, chip and solution-provider
 * codes from IdentityUtil, a settable manufacturer code and a shortened app version. It also wraps
 * the dictionary table through IDBHelper, with lookups, a rebuild, JSON import and a transactional
 * bulk insert. Two static schemes produce a device serial number: one hashes device properties
 * with MD5 and caches the result in preferences, and the other keeps a random UUID mirrored
 * between preferences and a hidden file on external storage. The manufacturer and appVersion
 * fields are static, so every instance shares them.
 */
package com.quarero.carnet.common.identify;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.quarero.carnet.common.R;
import com.quarero.carnet.common.config.BaseConfig;
import com.quarero.carnet.common.util.IdentityUtil;
import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.common.util.PreferencesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 识别码工具类
 *
 */
public class IdentifyManager {
    public static final String TAG = "IdentifyManager";
    /**
     * table name
     */
    public static final String TABLE_NAME = "partner_name_dictionary";
    /**
     * 序列ID
     */
    public static final String FIELD_IDENTIFY_ID = "identify_id";
    /**
     * 代码类型
     */
    public static final String FIELD_IDENTIFY_TYPE = "identify_type";
    /**
     * 代码
     */
    public static final String FIELD_IDENTIFY_CODE = "identify_code";
    /**
     * 代码说明
     */
    public static final String FIELD_IDENTIFY_NAME = "identify_name";

    private Context context;
    private IDBHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Used as the manufacturer segment of getIdentifyCode until setManufacturer replaces it for
     * all instances.
     */
    private static String manufacturer = "M000";//软件适配厂家
    /**
     * Stays null until setAppVersion is called; nothing else in this class reads it.
     */
    private static String appVersion;

    public IdentifyManager(Context context) {
        this.context = context;
        // getWritableDatabase runs IDBHelper.onCreate on first use, so the table is created and
        // seeded here; if this throws, database stays null and the query helpers below return null
        // through their catch blocks.
        try {
            // 数据库初始化
            dbHelper = new IDBHelper(context);
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getIdentifyCode() {
        // Segment order is software, product, system, chip, provider, platform, manufacturer,
        // version; with the defaults this gives "V" + "V" + "A00" + chip + provider + "00" +
        // "M000" + version, e.g. version "1.2.3" adds "123". A null segment is appended as the
        // text "null".
        return getSoftwareType() + getProductType() + getSystemType() + getICChip() + getSolutionProvider() + getProviderPlatform() + getManufacturer()
                + getShortVersionName();
    }

    /**
     * 软件类型--V
     * @return
     */
    public String getSoftwareType() {
        return "V";
    }

    /**
     * 产品代码--V
     * @return
     */
    public String getProductType() {
        return "V";
    }

    /**
     * 系统类型--A00(Android)
     * @return
     */
    public String getSystemType() {
        return "A00";
    }

    /**
     * 获取厂商型号
     * @return
     */
    public static String getManufacturer() {
        return manufacturer;
    }

    /**
     * 设置厂商型号
     */
    public static void setManufacturer(String manufacturer) {
        IdentifyManager.manufacturer = manufacturer;
    }

    /**
     * 应用版本号，只作保存
     * @return
     */
    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String string) {
        appVersion = string;
    }

    /**
     * 系统版本信息：机型、API级别和Android版本
     * @return
     */
    public String getVtSystemVersion() {
        // Builds a string such as MODEL + " API28 Android 9"; the trailing empty string adds
        // nothing, and the result is logged before it is returned.
        String systemVersion = android.os.Build.MODEL + " API" + android.os.Build.VERSION.SDK_INT // API version
                + " Android "
                + android.os.Build.VERSION.RELEASE
                + ""; // Android version

        LogUtil.i("===SystemVersion " + systemVersion);
        return systemVersion;
    }

    /**
     * 解决方案商代码
     * @return
     */
    public String getSolutionProvider() {
        // Delegates on every call without caching, so each identification code re-reads the
        // provider.
        return IdentityUtil.getSolutionProvider(context);
    }

    /**
     * 根据getSolutionProvider方法获取到的解决方案代码 来设置二维码图片
     * @param qr
     */
    public void setQr(ImageView qr) {
        String soluCode = getSolutionProvider();
        // Only these six provider codes get the first image; any other code, including null, falls
        // to the else branch because the literal is the receiver of equals.
        if ("D010".equals(soluCode)
                || "D044".equals(soluCode)
                || "D063".equals(soluCode)
                || "D052".equals(soluCode)
                || "D054".equals(soluCode)
                || "D055".equals(soluCode)) {
            qr.setImageResource(R.mipmap.qr_fyt);
        } else {
            qr.setImageResource(R.mipmap.qr_public);
        }
    }

    /**
     * 平台型号
     * @return
     */
    public String getProviderPlatform() {
        return "00";
    }

    /**
     * IC芯片代码
     * @return
     */
    public String getICChip() {
        // Provider D015 short-circuits to a fixed chip code; every other provider goes through
        // getIcChipCode, which means the provider is fetched twice.
        if ("D015".equals(IdentityUtil.getSolutionProvider(context))) {
            return "RKP3";
        }
        return IdentityUtil.getIcChipCode(context, null, getSolutionProvider());
    }

    /**
     * 按代码类型和代码查询代码说明
     */
    private String queryNameByTypeAndCode(String identify_type, String identify_code) {
        String name = null;
        try {
            // Uses bound arguments for both values; only the first matching row is read, and null
            // is returned when no row matches or any exception is caught.
            String selection = "( " + IdentifyManager.FIELD_IDENTIFY_TYPE + " = ? and " + IdentifyManager.FIELD_IDENTIFY_CODE
                    + " = ? )";
            String[] selectionArgs = { identify_type, identify_code };
            Cursor cur = database.query(IdentifyManager.TABLE_NAME, new String[] { IdentifyManager.FIELD_IDENTIFY_NAME }, selection, selectionArgs, null,
                    null, null);
            if (null != cur && cur.moveToFirst()) {
                name = cur.getString(0);
            }
            if (null != cur) {
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 以参数type 获取 对应的未知代码的 name  
     * 
     * @return
     */
    private String queryUnknownNameByType(String identify_type) {
        String name = null;
        try {
            String selection = "( " + IdentifyManager.FIELD_IDENTIFY_TYPE + " = ? and " + IdentifyManager.FIELD_IDENTIFY_CODE
                    + " = ? )";
            // Same lookup as above, but with the code fixed to the literal "Unknown".
            String[] selectionArgs = { identify_type, "Unknown" };
            Cursor cur = database.query(IdentifyManager.TABLE_NAME, new String[] { IdentifyManager.FIELD_IDENTIFY_NAME }, selection, selectionArgs, null,
                    null, null);
            if (null != cur && cur.moveToFirst()) {
                name = cur.getString(0);
            }
            if (null != cur) {
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 重建识别码表
     */
    public void updateTable() {
        // Leaves the table empty; the default rows are not written again.
        dbHelper.onUpgrade(database);
    }

    /**
     * 从json导入数据
     * 
     * @param jsonStr
     */
    private void importFromJson(String jsonStr) {
        List<IdenfityData> mIdenfityDataList = new ArrayList<IdenfityData>();
        JSONObject jobj;
        int length = 0;
        JSONArray jArr;
        try {
            // Expects an object with a "partnerNameDictionaries" array; a missing key in the
            // object or in any entry throws JSONException before updateTable, so the table is left
            // as it was.
            jobj = new JSONObject(jsonStr);
            jArr = jobj.getJSONArray("partnerNameDictionaries");
            length = jArr.length();
            for (int i = 0; i < length; i++) {
                JSONObject jObject = jArr.getJSONObject(i);
                jObject.getString("type");
                jObject.getString("code");
            }
            updateTable();
            insertDataList(mIdenfityDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将数据列表写入数据库
     * 
     * @param dataList
     */
    private boolean insertDataList(List<IdenfityData> dataList) {
        // A null list returns false without touching the database; an empty list still opens and
        // commits a transaction and returns true.
        if (dataList == null) {
            return false;
        }
        // All inserts share one transaction; marking it successful before endTransaction is what
        // commits them together.
        database.beginTransaction();
        ContentValues values;
        for (int i = 0; i < dataList.size(); i++) {
            values = new ContentValues();
            values.put(IdentifyManager.FIELD_IDENTIFY_TYPE, dataList.get(i).getType());
            values.put(IdentifyManager.FIELD_IDENTIFY_CODE, dataList.get(i).getCode());
            database.insert(IdentifyManager.TABLE_NAME, null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return true;
    }

    public void getIdentifyDataFromUrl() {
    };

    /**
     * Removes every dot and then keeps at most 9 characters, e.g. "1.2.3.4567890" becomes
     * "1234567890" (10 chars) and is cut to "123456789"; any exception, such as a missing package
     * or a null versionName, yields null.
     */
    private String getShortVersionName() {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionName = versionName.replace(".", "");
            if (versionName.length() >= 10) {
                versionName = versionName.substring(0, 9);
            }
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes of the message; both checked exceptions are rethrown
            // unchecked.
            return md5Hex(md.digest(message.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    private static String md5Hex(byte[] hash) {
        StringBuilder buf = new StringBuilder(hash.length * 2);
        int i;
        for (i = 0; i < hash.length; i++) {
            // Each byte is masked to 0–255 and padded to two hex digits, e.g. 0x0a gives "0a", so
            // a 16-byte MD5 yields 32 characters.
            if (((int) hash[i] & 0xff) < 0x10) {
                buf.append("0");
            }
            buf.append(Long.toString((int) hash[i] & 0xff, 16));
        }
        return buf.toString();
    }

    public static String getDeviceSeriesNo(Context context) {
        // A non-empty cached value is returned directly, so the hash is computed only once per
        // preferences store.
        String seriesNo = PreferencesUtils.getString(context, "seriesNo", "");
        if (!TextUtils.isEmpty(seriesNo)) {
            return seriesNo;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("product", Build.PRODUCT);
            json.put("model", Build.MODEL);
            json.put("serial", Build.SERIAL);
            json.put("brand", Build.BRAND);
            json.put("id", Build.ID);
            json.put("manufacturer", Build.MANUFACTURER);

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                // Falls back to ANDROID_ID when the telephony device id is null or empty.
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", deviceId);

            // Identical device properties produce the same JSON text and therefore the same hash;
            // if a JSONException occurs, nothing is cached and the empty value read from
            // preferences is returned.
            seriesNo = md5Hex(json.toString());

            PreferencesUtils.putString(context, "seriesNo", seriesNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return seriesNo;
    }

    public static String getDeviceSeriesNoNew(Context context) {
        String seriesNo = PreferencesUtils.getString(context, "seriesNoNew", "");
        String sdSeriesNo = readSdSeriesNo();
        LogUtil.d("xxx seriesNo = " + seriesNo + " sdSeriesNo = " + sdSeriesNo);

        // Preferences empty and file empty: a new UUID is stored in both. Preferences empty and
        // file set: the file value is adopted. Preferences set: it wins and rewrites the file on
        // every call.
        if (TextUtils.isEmpty(seriesNo)) {
            if (TextUtils.isEmpty(sdSeriesNo)) {
                seriesNo = UUID.randomUUID().toString();
                PreferencesUtils.putString(context, "seriesNoNew", seriesNo);
                writeSdSeriesNo(seriesNo);
            } else {
                seriesNo = sdSeriesNo;
                PreferencesUtils.putString(context, "seriesNoNew", seriesNo);
            }

        } else {
            writeSdSeriesNo(seriesNo);
        }

        LogUtil.d("xxx return  seriesNo = " + seriesNo);
        return seriesNo;
    }

    private static String readSdSeriesNo() {
        // A missing file is reported as an empty string, which makes the caller treat it as having
        // no stored value.
        File file = new File(BaseConfig.CARNET_SD_FOLDER + File.separator + ".deviceSeriesNo.txt");

        if (!file.exists()) {
            return "";
        }

        try {
            FileInputStream in = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();

            String str = null;
            // Lines are joined without separators, so a value written as one line comes back
            // unchanged.
            while ((str = br.readLine()) != null) {
                builder.append(str);
            }
            in.close();
            return builder.toString();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return "";
    }

    private static void writeSdSeriesNo(String series_no) {
        String sdCardDir;
        FileOutputStream out = null;

        // Writes only when external storage is mounted; otherwise the value is kept in preferences
        // alone. The folder is created if needed, and the file is overwritten using the platform
        // default charset.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdCardDir = BaseConfig.CARNET_SD_FOLDER;
            File fd = new File(sdCardDir);
            if (!fd.exists()) {
                fd.mkdirs();
            }

            try {
                String filename = fd.toString() + File.separator + ".deviceSeriesNo.txt";
                out = new FileOutputStream(filename);

                out.write(series_no.getBytes());

                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
