/*
 * Holds strings describing a head-unit connection: model, link mode, system version, chip,
 * provider, manufacturer, app versions and a result. It converts these to and from JSON with Gson.
 * Gson maps the private fields directly, so the JSON keys are the field names such as "mMModel",
 * not the getter names. Renaming a field therefore changes the JSON format.
 */
package com.quarero.carnet.common.screenprofile;

import com.google.gson.Gson;

public class ScreenProfileInfo {

    private String mMModel;     // 车型名称
    private String mLinkMode;   // 接入模式
    private String mMSysVersion;    // 系统版本号
    private String mIcChip;     // 芯片
    private String mSolutionProvider;  // 方案提供商
    private String mManufacture;    // 厂商
    private String mVtSystemInfo;   // 系统中互联应用的版本
    private String mVtAppVersion;   // 互联应用的版本
    private String mResult;     // 连接结果

    public String getSolutionProvider() {
        return mSolutionProvider;
    }

    public void setSolutionProvider(String mSolutionProvider) {
        this.mSolutionProvider = mSolutionProvider;
    }

    public String getManufacture() {
        return mManufacture;
    }

    public void setManufacture(String mManufacture) {
        this.mManufacture = mManufacture;
    }

    public String getIcChip() {
        return mIcChip;
    }

    public void setIcChip(String mIcChip) {
        this.mIcChip = mIcChip;
    }

    public String getVtSystemInfo() {
        return mVtSystemInfo;
    }

    public void setVtSystemInfo(String mVtSystemInfo) {
        this.mVtSystemInfo = mVtSystemInfo;
    }

    public String getVtAppVersion() {
        return mVtAppVersion;
    }

    public void setVtAppVersion(String mVtAppVersion) {
        this.mVtAppVersion = mVtAppVersion;
    }

    public String getLinkMode() {
        return mLinkMode;
    }

    public void setLinkMode(String mLinkMode) {
        this.mLinkMode = mLinkMode;
    }

    public String getMModel() {
        return mMModel;
    }

    public void setMModel(String mMModel) {
        this.mMModel = mMModel;
    }

    public String getMSysVersion() {
        return mMSysVersion;
    }

    public void setMSysVersion(String mMSysVersion) {
        this.mMSysVersion = mMSysVersion;
    }


    public String getResult() {
        return mResult;
    }

    public void setResult(String mResult) {
        this.mResult = mResult;
    }

    /**
     * A parse failure such as malformed JSON is printed and replaced by a new instance with every
     * field null, so callers get no exception. Gson returns null rather than throwing for null or
     * empty input, so the result can still be null.
     */
    public static ScreenProfileInfo fromJson(String json){
        ScreenProfileInfo result;
        try{
            Gson gson = new Gson();
            result = gson.fromJson(json, ScreenProfileInfo.class);
        }catch (Exception e){
            result = new ScreenProfileInfo();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gson skips null fields by default, so values that were never set are absent from the output
     * instead of appearing as null.
     */
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
