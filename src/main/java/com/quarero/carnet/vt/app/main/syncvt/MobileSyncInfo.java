/*
 * Holds phone-side sync details and round-trips them as one JSON string stored under
 * mobileSyncInfo in the "carnet" preferences. The details are OS and model data, a device id,
 * dealer ("4S") shop name, phone, province and city, and vt app name, package, version, file path
 * and change log. The Context constructor loads that string through parseJson, and saveInfo writes
 * toJson's output back to the same key. toJson drops null or empty fields and writes the dealer
 * shop name, phone and city only as a complete group. parseJson sets only the keys present.
 * mergeInfo copies the four dealer fields from another instance unless this one already has both a
 * shop name and a sale phone.
 */
package com.quarero.carnet.vt.app.main.syncvt;

import android.content.Context;

import com.blankj.utilcode.util.SPUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileSyncInfo {

    private String mType;
    private String mVersion;
    private String mOsType;
    private String mOsVersion;
    private String mModelType;
    private String mManufacturer;
    private String mDeviceId;
    private String mShopName;
    private String m4SSaleTel;
    private String m4SProvince;
    private String m4SCity;
    private String mVtAppName;
    private String mVtPackageName;
    private String mVtVersion;
    private String mVtFilePath;
    private String mVtChangeLog;

    private final String APKTYPE = "MOBILE";

    /**
     * Preference key in the "carnet" file under which saveInfo writes and the Context constructor
     * reads the whole JSON string.
     */
    public static final String TIMA_MOBILEINFO_KEY = "mobileSyncInfo";

    /**
     * JSON field names shared by toJson and parseJson; renaming one breaks reading of strings
     * saved with the old name.
     */
    public static final String TIMA_MOBILEINFO_KEY_TYPE = "type";
    public static final String TIMA_MOBILEINFO_KEY_VERSION = "version";
    public static final String TIMA_MOBILEINFO_KEY_OSTYPE = "osType";
    public static final String TIMA_MOBILEINFO_KEY_OSVERSION = "osVersion";
    public static final String TIMA_MOBILEINFO_KEY_MODELTYPE = "modelType";
    public static final String TIMA_MOBILEINFO_KEY_MANUFACTURER = "manufacturer";
    public static final String TIMA_MOBILEINFO_KEY_DEVICEID = "deviceId";

    /**
     * Dealer fields, which toJson writes together and mergeInfo replaces together.
     */
    public static final String TIMA_MOBILEINFO_KEY_4S_SHOP_NAME = "4SShopName";
    public static final String TIMA_MOBILEINFO_KEY_4S_SALE_PHONE = "4SSaleTel";
    public static final String TIMA_MOBILEINFO_KEY_4S_PROVINCE = "4SProvince";
    public static final String TIMA_MOBILEINFO_KEY_4S_CITY = "4SCity";

    public static final String TIMA_MOBILEINFO_KEY_VT_APPNAME = "VtAppName";
    public static final String TIMA_MOBILEINFO_KEY_VT_PACKAAGENAME = "VtPackageName";
    public static final String TIMA_MOBILEINFO_KEY_VT_VERSION = "VtVersion";
    public static final String TIMA_MOBILEINFO_KEY_VT_FILEPATH = "VtFilePath";
    public static final String TIMA_MOBILEINFO_KEY_VT_CHANGELOG = "VtChangeLog";

    /**
     * Leaves every field null, so toJson on a fresh instance returns "{}".
     */
    public MobileSyncInfo(){
    }

    /**
     * A null or empty stored string makes parseJson return at once, leaving every field null.
     */
    public MobileSyncInfo(Context context) {
        String mobileInfoJson = SPUtils.getInstance("carnet").getString(TIMA_MOBILEINFO_KEY);
        parseJson(mobileInfoJson);
    }

    public String getType(){
        return mType;
    }

    public void setType(String type){
        mType = type;
    }

    public String getVersion(){
        return mVersion;
    }

    public void setVersion(String version){
        mVersion = version;
    }

    public String getOsType(){
        return mOsType;
    }

    public void setOsType(String osType){
        mOsType = osType;
    }

    public String getOsVersion(){
        return mOsVersion;
    }

    public void setOsVersion(String osVer){
        mOsVersion = osVer;
    }

    public String getModelType(){
        return mModelType;
    }

    public void setModelType(String modelType){
        mModelType = modelType;
    }

    public String getManufacturer(){
        return mManufacturer;
    }

    public void setManufacturer(String manufacturer){
        mManufacturer = manufacturer;
    }

    public String getDeviceId(){
        return mDeviceId;
    }

    public void setDeviceId(String deviceId){
        mDeviceId = deviceId;
    }

    public String getShopName(){
        return mShopName;
    }

    public void setShopName(String shopName){
        mShopName = shopName;
    }

    public String get4SSaleTel(){
        return m4SSaleTel;
    }

    public void set4SSaleTel(String saletel){
        m4SSaleTel = saletel;
    }

    public String get4SProvince(){
        return m4SProvince;
    }

    public void set4SProvince(String province){
        m4SProvince = province;
    }

    public String get4SCity(){
        return m4SCity;
    }

    public void set4SCity(String city){
        m4SCity = city;
    }

    public String getVtAppName(){
        return mVtAppName;
    }

    public void setVtAppName(String appName){
        mVtAppName = appName;
    }

    public String getVtPackageName(){
        return mVtPackageName;
    }

    public void setVtPackageName(String packageName){
        mVtPackageName = packageName;
    }

    public String getVtVersion(){
        return mVtVersion;
    }

    public void setVtVersion(String vtVersion){
        mVtVersion = vtVersion;
    }

    public String getVtFilePath(){
        return mVtFilePath;
    }

    public void setVtFilePath(String vtFilePath){
        mVtFilePath = vtFilePath;
    }

    /**
     * Backs the VtChangeLog JSON field even though the method name omits the Vt prefix.
     */
    public String getChangeLog(){
        return mVtChangeLog;
    }

    public void setChangeLog(String changeLog){
        mVtChangeLog = changeLog;
    }

    /**
     * Each plain field is written only when non-null and non-empty. For example, with only the
     * type set to "A", the result is {"type":"A"}, and parseJson of that restores just the type.
     */
    public String toJson(){
        JSONObject jsonObj = new JSONObject();

        try {
            if(mType != null && !mType.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_TYPE, mType);
            }

            if(mVersion != null && !mVersion.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_VERSION, mVersion);
            }

            if(mOsType != null && !mOsType.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_OSTYPE, mOsType);
            }

            if(mOsVersion != null && !mOsVersion.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_OSVERSION, mOsVersion);
            }

            if(mModelType != null && !mModelType.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_MODELTYPE, mModelType);
            }

            if(mManufacturer != null && !mManufacturer.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_MANUFACTURER, mManufacturer);
            }

            if(mDeviceId != null && !mDeviceId.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_DEVICEID, mDeviceId);
            }

            // Province is written on its own here; the dealer block below may put it again with
            // the same value, which simply overwrites it.
            if(m4SProvince != null && !m4SProvince.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_4S_PROVINCE, m4SProvince);
            }

            // The city, shop name and phone go out only when all four dealer fields are non-empty.
            // For example, city "X" with an empty phone writes none of the three, though a
            // non-empty province is still written above.
            if (m4SCity != null && !m4SCity.isEmpty()) {
                if (m4SProvince != null && !m4SProvince.isEmpty()
                        && mShopName != null && !mShopName.isEmpty()
                        && m4SSaleTel != null && !m4SSaleTel.isEmpty()) {
                    jsonObj.put(TIMA_MOBILEINFO_KEY_4S_SHOP_NAME, mShopName);

                    jsonObj.put(TIMA_MOBILEINFO_KEY_4S_SALE_PHONE, m4SSaleTel);

                    jsonObj.put(TIMA_MOBILEINFO_KEY_4S_CITY, m4SCity);

                    jsonObj.put(TIMA_MOBILEINFO_KEY_4S_PROVINCE, m4SProvince);
                }
            }

            if(mVtAppName != null && !mVtAppName.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_VT_APPNAME, mVtAppName);
            }

            if(mVtPackageName != null && !mVtPackageName.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_VT_PACKAAGENAME, mVtPackageName);
            }

            if(mVtVersion != null && !mVtVersion.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_VT_VERSION, mVtVersion);
            }

            if(mVtFilePath != null && !mVtFilePath.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_VT_FILEPATH, mVtFilePath);
            }

            if(mVtChangeLog != null && !mVtChangeLog.isEmpty()) {
                jsonObj.put(TIMA_MOBILEINFO_KEY_VT_CHANGELOG, mVtChangeLog);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Absent keys leave the current values untouched, so calling this on a filled instance
     * overlays only the fields present in the JSON.
     */
    public void parseJson(String json){
        if(json == null || json.isEmpty()) {
            return;
        }
        try {
            // Text that is not a JSON object throws here, and the catch below leaves every field
            // as it was.
            JSONObject jsonObj = new JSONObject(json);
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_TYPE)){
                mType = jsonObj.getString(TIMA_MOBILEINFO_KEY_TYPE);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_VERSION)){
                mVersion = jsonObj.getString(TIMA_MOBILEINFO_KEY_VERSION);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_OSTYPE)){
                mOsType = jsonObj.getString(TIMA_MOBILEINFO_KEY_OSTYPE);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_OSVERSION)){
                mOsVersion = jsonObj.getString(TIMA_MOBILEINFO_KEY_OSVERSION);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_MODELTYPE)){
                mModelType = jsonObj.getString(TIMA_MOBILEINFO_KEY_MODELTYPE);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_MANUFACTURER)){
                mManufacturer = jsonObj.getString(TIMA_MOBILEINFO_KEY_MANUFACTURER);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_DEVICEID)){
                mDeviceId = jsonObj.getString(TIMA_MOBILEINFO_KEY_DEVICEID);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_4S_SHOP_NAME)){
                mShopName = jsonObj.getString(TIMA_MOBILEINFO_KEY_4S_SHOP_NAME);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_4S_SALE_PHONE)){
                m4SSaleTel = jsonObj.getString(TIMA_MOBILEINFO_KEY_4S_SALE_PHONE);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_4S_PROVINCE)){
                m4SProvince = jsonObj.getString(TIMA_MOBILEINFO_KEY_4S_PROVINCE);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_4S_CITY)){
                m4SCity = jsonObj.getString(TIMA_MOBILEINFO_KEY_4S_CITY);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_VT_APPNAME)){
                mVtAppName = jsonObj.getString(TIMA_MOBILEINFO_KEY_VT_APPNAME);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_VT_PACKAAGENAME)){
                mVtPackageName = jsonObj.getString(TIMA_MOBILEINFO_KEY_VT_PACKAAGENAME);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_VT_VERSION)){
                mVtVersion = jsonObj.getString(TIMA_MOBILEINFO_KEY_VT_VERSION);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_VT_FILEPATH)){
                mVtFilePath = jsonObj.getString(TIMA_MOBILEINFO_KEY_VT_FILEPATH);
            }
            if(jsonObj.has(TIMA_MOBILEINFO_KEY_VT_CHANGELOG)){
                mVtChangeLog = jsonObj.getString(TIMA_MOBILEINFO_KEY_VT_CHANGELOG);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole stored entry, so fields that are empty now are gone from storage
     * afterwards.
     */
    public void saveInfo(Context context) {
        String mobileInfoJson = toJson();
        SPUtils.getInstance("carnet").put(TIMA_MOBILEINFO_KEY, mobileInfoJson);
    }

    /**
     * Returns early only when both shop name and sale phone are non-empty. Otherwise all four
     * dealer fields are overwritten, even with nulls. For example, shop "A" with an empty phone
     * takes the other instance's shop, city, province and phone. Non-dealer fields are never
     * merged.
     */
    public void mergeInfo(MobileSyncInfo updatedInfo){
        if(mShopName != null && !mShopName.isEmpty() && m4SSaleTel != null && !m4SSaleTel.isEmpty()){
            return;
        }
        mShopName = updatedInfo.mShopName;
        m4SCity = updatedInfo.m4SCity;
        m4SProvince = updatedInfo.m4SProvince;
        m4SSaleTel = updatedInfo.m4SSaleTel;
    }
}
