/*
 * Collects the running app's and device's identity into one serializable holder. That covers
 * package name and version, brand plus model, device serial numbers, dealer shop details from
 * MobileSyncInfo, and solution provider, chip and manufacturer from IdentifyManager. It converts
 * the holder to and from a flat JSON object keyed by the TIMA_VTINFO_KEY_* constants, and saveInfo
 * stores that JSON in the "carnet" preferences. toJson and parseJson are lenient in opposite
 * directions: writing skips null or empty fields, and reading replaces only the fields whose keys
 * are present.
 */
package com.quarero.carnet.vt.app.main.syncvt;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.common.identify.IdentifyManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VtSyncInfo implements Serializable {

    /**
     * Preference key under which saveInfo stores the whole JSON string; the other constants name
     * fields inside that JSON.
     */
    public static final String TIMA_VTINFO_KEY = "vtSyncInfo";
    public static final String TIMA_VTINFO_KEY_MANUFACTURER = "manufacturer";
    public static final String TIMA_VTINFO_KEY_MODELTYPE = "modelType";
    public static final String TIMA_VTINFO_KEY_TYPE = "type";
    public static final String TIMA_VTINFO_KEY_VERSION = "version";
    public static final String TIMA_VTINFO_KEY_PACKAGENAME = "packageName";
    public static final String TIMA_VTINFO_KEY_OSTYPE = "osType";
    public static final String TIMA_VTINFO_KEY_DEVICEID = "deviceId";
    public static final String TIMA_VTINFO_KEY_SOLUTIONPROVIDER = "solutionProvider";

    public static final String TIMA_VTINFO_KEY_4S_SHOP_NAME = "4SShopName";
    public static final String TIMA_VTINFO_KEY_4S_SALE_PHONE = "4SSaleTel";
    public static final String TIMA_VTINFO_KEY_4S_PROVINCE = "4SProvince";
    public static final String TIMA_VTINFO_KEY_4S_CITY = "4SCity";
    public static final String TIMA_VTINFO_KEY_ICCHIP = "icChip";

    public static final String TIMA_VTINFO_KEY_4S_FIX_PHONE = "4SFixTel";

    /**
     * Default for mType, set by both constructors, so toJson writes "type":"AVN" unless setType or
     * parseJson replaces it.
     */
    private final String APKTYPE = "AVN";

    private String mType = APKTYPE;
    private String mVersion;
    private String mPackageName;
    private String mManufacturer;
    private String mModelType;
    private String mSolutionProvider;
    private String mIcChip;
    private String mOsType;
    private String mDeviceId;
    private String mShopName;
    private String mSaleTel;
    private String mProvince;
    private String mCity;
    /**
     * 新版唯一序列号
     */
    private String mDeviceIdNew;

    /**
     * Leaves every field except mType null, which suits parseJson: it fills only keys found in the
     * input, so absent keys stay null and are later skipped by toJson.
     */
    public VtSyncInfo(){
        mType = APKTYPE;
    }

    /**
     * Reads the values from the live system. mManufacturer is assigned twice, and the value from
     * IdentifyManager.getManufacturer() near the end replaces the Build.MANUFACTURER set first.
     */
    public VtSyncInfo(Context context) {
        super();
        mType = APKTYPE;
        mManufacturer = Build.MANUFACTURER;
        // mPackageName is assigned before getPackageInfo, so if the lookup throws the package name
        // is kept while mVersion stays null, and toJson then omits "version".
        try {
            PackageManager pm = context.getPackageManager();
            mPackageName = context.getPackageName(); // 获得包名
            PackageInfo info = pm.getPackageInfo(mPackageName, 0); // 获得包的信息
            mVersion = info.versionName; // 获得版本信息
        } catch (Exception e) {
            e.printStackTrace();
        }
        //操作系统类型
        mOsType = "ANDROID";
        // Brand and model are joined with no separator, e.g. brand "acme" and model "X1" give
        // "acmeX1".
        mModelType = Build.BRAND + Build.MODEL;
        //唯一序列号
        mDeviceId = IdentifyManager.getDeviceSeriesNo(context);
        // Stored separately from mDeviceId and read back through getDeviceIdNew.
        mDeviceIdNew = IdentifyManager.getDeviceSeriesNoNew(context);
        // The dealer shop name, sales phone, province and city come from a MobileSyncInfo built
        // from the same context.
        MobileSyncInfo mobileSyncInfo = new MobileSyncInfo(context);
        mShopName = mobileSyncInfo.getShopName();
        mSaleTel = mobileSyncInfo.get4SSaleTel();
        mProvince = mobileSyncInfo.get4SProvince();
        mCity = mobileSyncInfo.get4SCity();
        IdentifyManager identifyManager = new IdentifyManager(context);
        mSolutionProvider = identifyManager.getSolutionProvider();
        mManufacturer = IdentifyManager.getManufacturer();
        mIcChip = identifyManager.getICChip();
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getModelType() {
        return mModelType;
    }

    public void setModelType(String modeltype) {
        mModelType = modeltype;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String manufacturer) {
        mManufacturer = manufacturer;
    }

    public String getSolutionProvider() {
        return mSolutionProvider;
    }

    public void setSolutionProvider(String solutionprovider) {
        mSolutionProvider = solutionprovider;
    }

    public String getIcChip() {
        return mIcChip;
    }

    public void setIcChip(String icChip) {
        mIcChip = icChip;
    }

    public String getOsType() {
        return mOsType;
    }

    public void setOsType(String osType) {
        this.mOsType = osType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceIdNew() {
        return mDeviceIdNew;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getShopName() {
        return mShopName;
    }

    public void setShopName(String shopName) {
        this.mShopName = shopName;
    }

    public String getSaleTel() {
        return mSaleTel;
    }

    public void setSaleTel(String saleTel) {
        mSaleTel = saleTel;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    /**
     * Writes a field only when it is non-null and non-empty, so an empty string disappears rather
     * than appearing as "". For example, a default instance with only mType set gives
     * {"type":"AVN"}. A JSONException is only logged, and whatever was already put is still
     * returned.
     */
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            if (mType != null && !mType.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_TYPE, mType);
            }
            if (mVersion != null && !mVersion.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_VERSION, mVersion);
            }
            if (mPackageName != null && !mPackageName.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_PACKAGENAME, mPackageName);
            }
            if (mModelType != null && !mModelType.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_MODELTYPE, mModelType);
            }
            if (mManufacturer != null && !mManufacturer.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_MANUFACTURER, mManufacturer);
            }
            if (mSolutionProvider != null && !mSolutionProvider.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_SOLUTIONPROVIDER, mSolutionProvider);
            }
            if (mIcChip != null && !mIcChip.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_ICCHIP, mIcChip);
            }
            if (mOsType != null && !mOsType.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_OSTYPE, mOsType);
            }
            if (mDeviceId != null && !mDeviceId.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_DEVICEID, mDeviceId);
            }
            if (mProvince != null && !mProvince.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_4S_PROVINCE, mProvince);
            }
            if (mCity != null && !mCity.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_4S_CITY, mCity);
            }
            if (mShopName != null && !mShopName.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_4S_SHOP_NAME, mShopName);
            }
            if (mSaleTel != null && !mSaleTel.isEmpty()) {
                object.put(TIMA_VTINFO_KEY_4S_SALE_PHONE, mSaleTel);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Gives "{}" when every field is null or empty.
        return object.toString();
    }

    /**
     * Null input is ignored, and a key missing from the input leaves that field's current value
     * untouched. Text that is not a JSON object makes the JSONObject constructor throw; the
     * exception is caught and logged, so no field changes.
     */
    public void parseJson(String json) {
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                if (object.has(TIMA_VTINFO_KEY_TYPE)) {
                    mType = object.getString(TIMA_VTINFO_KEY_TYPE);
                }
                if (object.has(TIMA_VTINFO_KEY_VERSION)) {
                    mVersion = object.getString(TIMA_VTINFO_KEY_VERSION);
                }
                if (object.has(TIMA_VTINFO_KEY_PACKAGENAME)) {
                    mPackageName = object.getString(TIMA_VTINFO_KEY_PACKAGENAME);
                }
                if (object.has(TIMA_VTINFO_KEY_MODELTYPE)) {
                    mModelType = object.getString(TIMA_VTINFO_KEY_MODELTYPE);
                }
                if (object.has(TIMA_VTINFO_KEY_MANUFACTURER)) {
                    mManufacturer = object.getString(TIMA_VTINFO_KEY_MANUFACTURER);
                }
                if (object.has(TIMA_VTINFO_KEY_SOLUTIONPROVIDER)) {
                    mSolutionProvider = object.getString(TIMA_VTINFO_KEY_SOLUTIONPROVIDER);
                }
                if (object.has(TIMA_VTINFO_KEY_ICCHIP)) {
                    mIcChip = object.getString(TIMA_VTINFO_KEY_ICCHIP);
                }
                if (object.has(TIMA_VTINFO_KEY_OSTYPE)) {
                    mOsType = object.getString(TIMA_VTINFO_KEY_OSTYPE);
                }
                if (object.has(TIMA_VTINFO_KEY_DEVICEID)) {
                    mDeviceId = object.getString(TIMA_VTINFO_KEY_DEVICEID);
                }
                if (object.has(TIMA_VTINFO_KEY_4S_SHOP_NAME)) {
                    mShopName = object.getString(TIMA_VTINFO_KEY_4S_SHOP_NAME);
                }
                if (object.has(TIMA_VTINFO_KEY_4S_SALE_PHONE)) {
                    mSaleTel = object.getString(TIMA_VTINFO_KEY_4S_SALE_PHONE);
                }
                if (object.has(TIMA_VTINFO_KEY_4S_PROVINCE)) {
                    mProvince = object.getString(TIMA_VTINFO_KEY_4S_PROVINCE);
                }
                if (object.has(TIMA_VTINFO_KEY_4S_CITY)) {
                    mCity = object.getString(TIMA_VTINFO_KEY_4S_CITY);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serializes through toJson and puts the result under "vtSyncInfo" in the SPUtils instance
     * named "carnet", replacing any string saved there before.
     */
    public void saveInfo(Context context) {
        String syncInfo = this.toJson();
        SPUtils.getInstance("carnet").put(TIMA_VTINFO_KEY, syncInfo);
    }

    /**
     * Builds one space-separated, human-readable line of Build fields, each prefixed by a Chinese
     * label.
     */
    private String getDeviceInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("主板:" + android.os.Build.BOARD);
        sb.append(" 系统启动程序版本号:" + android.os.Build.BOOTLOADER);
        sb.append(" 系统定制商:" + android.os.Build.BRAND);
        sb.append(" cpu指令集:" + android.os.Build.CPU_ABI);
        sb.append(" cpu指令集2:" + android.os.Build.CPU_ABI2);
        sb.append(" 设置参数:" + android.os.Build.DEVICE);
        sb.append(" 显示屏参数:" + android.os.Build.DISPLAY);
        sb.append(" 无线电固件版本:" + android.os.Build.getRadioVersion());
        sb.append(" 硬件识别码:" + android.os.Build.FINGERPRINT);
        sb.append(" 硬件名称:" + android.os.Build.HARDWARE);
        sb.append(" HOST:" + android.os.Build.HOST);
        sb.append(" 修订版本列表:" + android.os.Build.ID);
        sb.append(" 硬件制造商:" + android.os.Build.MANUFACTURER);
        sb.append(" 版本:" + android.os.Build.MODEL);
        sb.append(" 硬件序列号:" + android.os.Build.SERIAL);
        sb.append(" 手机制造商:" + android.os.Build.PRODUCT);
        sb.append(" 描述Build的标签:" + android.os.Build.TAGS);
        sb.append(" TIME:" + android.os.Build.TIME);
        sb.append(" builder类型:" + android.os.Build.TYPE);
        sb.append(" USER:" + android.os.Build.USER);
        return sb.toString();
    }
}
