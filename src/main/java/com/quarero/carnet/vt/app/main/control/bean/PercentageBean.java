/*
 * Progress of one file as a JSON message. fromJson returns a new bean, or null when parsing fails.
 */
package com.quarero.carnet.vt.app.main.control.bean;

import com.google.gson.Gson;

public class PercentageBean {
    public int percentage;
    public String file;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public PercentageBean fromJson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, PercentageBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
