/*
 * Error report made of a numeric code and a description, converted to and from JSON with Gson.
 * fromJson returns null instead of throwing when parsing fails.
 */
package com.quarero.carnet.vt.app.main.control.bean;

import com.google.gson.Gson;

public class ExceptionBean {
    public int code;
    public String description;

    public ExceptionBean() {
    }

    public ExceptionBean(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }


    public static ExceptionBean fromJson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, ExceptionBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
