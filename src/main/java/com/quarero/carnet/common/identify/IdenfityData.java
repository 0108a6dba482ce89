/*
 * Mutable holder for one dictionary row (id, type, code, name), with a getter and setter per field
 * and no checks on the values. IdentifyManager.insertDataList reads only type and code from each
 * instance when writing rows.
 */
package com.quarero.carnet.common.identify;

/**
 * 
 * 识别码数据
 *
 */
public class IdenfityData {
    /**
     * 序列ID
     */
    private int id;
    /**
     * 代码类型
     */
    private String type;
    /**
     * 代码
     */
    private String code;
    /**
     * 说明
     */
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
