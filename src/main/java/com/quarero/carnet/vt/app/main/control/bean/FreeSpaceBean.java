/*
 * Pair of free and total space values sent as JSON. fromJson is an instance method: it returns a
 * new bean, or null on a parse failure, and leaves this one unchanged.
 */
package com.quarero.carnet.vt.app.main.control.bean;

import com.google.gson.Gson;

public class FreeSpaceBean {
    public long freeSpace;
    public long totalSpace;

    public FreeSpaceBean(long freeSpace, long totalSpace) {
        this.freeSpace = freeSpace;
        this.totalSpace = totalSpace;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public FreeSpaceBean fromJson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, FreeSpaceBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
