package com.quarero.carnet.vt.app.main.net.request;

/**
 * Request body of the HTTP request
 *
 */

public class SignIn4VehicleRequest {

    public String newDeviceSeriesNo;    //硬件序列号
    public String oldDeviceSeriesNo;    //车机序列号
    public String identificationCode;   //车辆VIN
    public String icChip;   //IC卡序列号
    public String imsi; //车机IMSI
    public String solutionProvider; //方案厂商
    public String manufacturer; //厂商名称
    public String apkVersion;   //vt客户端版本
    public String avnOsType;    //车机系统类型
    public String avnCid;   //车机芯片型号
    public String avnModuleType;    //车机模组类型
    /**
     * Coordinates are carried as strings, not numbers.
     */
    public String latitude; // GPS纬度
    public String longitude; // GPS经度

    /**
     * Leaves every field null until the caller sets the values it has.
     */
    public SignIn4VehicleRequest() {

    }

}
