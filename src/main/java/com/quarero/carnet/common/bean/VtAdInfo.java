package com.quarero.carnet.common.bean;

/**
 * The ad the phone sent, stored as JSON under "vt_ad_sp_key": the source file name, PICTURE or a
 * video type, and how many seconds it shows.
 */
public class VtAdInfo {
    public String mediaSource;
    public String mediaType;
    public long duration;
}
