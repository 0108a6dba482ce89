/*
 * Holds one string key constant shared by other classes.
 */
package com.quarero.carnet.common.constants;

public class VtConstants {
    public static final String VTADSPKEY = "vt_ad_sp_key";


}
