/*
 * Pulls the ad list from the server and mirrors it into the local ad table. getAdInfo reads the
 * stored token and posts it as JSON. The asynchronous response is handed to parseAdInfoList, which
 * purges non-PREVIEW rows, upserts each received ad through AdinfoDao and finally raises the
 * "new_message" preference flag. The token and the flag share the "carnet" SharedPreferences file.
 */
package com.quarero.carnet.vt.app.main.message.getad;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.common.okhttp.OkCallback;
import com.quarero.carnet.common.okhttp.OkHttp;
import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.vt.app.main.config.TimaConfig;
import com.quarero.carnet.vt.app.main.message.db.bean.Adinfo;
import com.quarero.carnet.vt.app.main.message.db.dao.AdinfoDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdInfo {

    private Context context;
    private AdinfoDao adinfoDao;
    private final static String adInfoListPath = "/tcn-vg/m/telematics/vg/getAdInfoList";

    public GetAdInfo(Context context) {
        this.context = context;
        adinfoDao = new AdinfoDao(context);
    }

    public void getAdInfo() {
        LogUtil.d("getAdInfo begin.");
        String token = SPUtils.getInstance("carnet").getString("token");

        // Without a token no request is sent at all, and the stored ads stay as they are.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // The endpoint is built on HOST_VG_BASE, a different host constant from the HOST_VG used
        // by the Retrofit client.
        String url = TimaConfig.hosts().HOST_VG_BASE + adInfoListPath;

        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtil.d("getAdInfo url : " + url);
        OkHttp.doPost(context, url, json.toString(), null, new OkCallback() {
            @Override
            public void onFailure(String state, String msg) {
                LogUtil.e("getAdInfo onFailure state:" + state + " msg:" + msg);
            }

            @Override
            public void onResponse(String jsonStr) {
                LogUtil.d("getAdInfo onResponse: " + jsonStr);
                // Empty bodies are ignored and leave the table untouched; failures are only
                // logged.
                if (!TextUtils.isEmpty(jsonStr)) {
                    parseAdInfoList(jsonStr);
                }
            }
        });
    }

    private void parseAdInfoList(String jsonStr) {

        adinfoDao.getMessageList();    // 获取所有待显示消息

        try {
            JSONObject json = new JSONObject(jsonStr);
            // getJSONArray throws when "adinfoList" is missing, which skips the delete below and
            // setting the new-message flag, so a reply without the list keeps the stored ads.
            JSONArray adinfoArray = json.getJSONArray("adinfoList");
            // The delete runs only after the list is found, so PREVIEW rows survive and are
            // updated in place if the same id arrives again.
            adinfoDao.delAll();    //删除所有非待发布的广告信息
            int length = adinfoArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject adinfoJson = adinfoArray.getJSONObject(i);

                //解析消息
                Adinfo info = new Adinfo();
                // optString yields "" for missing keys, so absent fields are stored as empty
                // strings rather than null; the server's "id" becomes adId, not the row key, and
                // "date" becomes updateDate.
                info.adId = adinfoJson.optString("id");
                info.title = adinfoJson.optString("title");
                info.startTime = adinfoJson.optString("startTime");
                info.endTime = adinfoJson.optString("endTime");
                info.status = adinfoJson.optString("status");
                info.displayTime = adinfoJson.optString("displayTime");
                info.location = adinfoJson.optString("location");
                info.adUrl = adinfoJson.optString("adUrl");
                info.describe = adinfoJson.optString("describe");
                info.downloadUrl = adinfoJson.optString("downloadUrl");
                info.updateDate = adinfoJson.optString("date");

                saveAdInfo(info);

            }

            //标记有新消息，显示小红点
            SPUtils.getInstance("carnet").put("new_message", true);
            notifyNewMessage(true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private long saveAdInfo(Adinfo info) {
        return adinfoDao.addAdInfo(info);
    }

    private void notifyNewMessage(boolean show) {
        LogUtil.d("notifyEvent called, should show a red dot on Message ICON");
    }
}
