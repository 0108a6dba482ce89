/*
 * Gathers server endpoint strings and chooses between production and test hosts. Every getter
 * tests the single USE_PRODUCT flag and joins a base address with the caller's action name,
 * without adding or removing separators. Nested classes group the endpoints of separate services,
 * each with its own production and test pair. Because the flag is a compile-time false constant,
 * each getter returns its test variant.
 */
package com.quarero.carnet.common.config;

public class HttpConfig {
    /**
     * Action names meant to be appended to a base address through getActionUrl or a similar
     * getter.
     */
    public static final String CheckUpgradeInfo = "checkUpgradeInfo";
    public static final String NewCheckUpgradeInfo = "checkUpgradeInfoForMainFrameworksAndPlugins";
    //执行行车记录仪升级检测时使用
    public static final String CheckDRUpgradeInfo = "checkUpgradeInfoForTachograph";
    //获取配置文件
    public static final String GetDRProfile = "getProfileForPlugin";
    /**
     * Switch read by every getter here: true selects the production hosts and false the test
     * hosts. Being a static final constant, it is inlined into callers, so changing it needs those
     * callers rebuilt.
     */
    public static final boolean USE_PRODUCT = false;

    //联调测试服务器环境
    //4G
    public static final String TEST_BASEURL = "http://integration.devhost.example:8888/tcn-mg/m/telematics/mg/";
    //VG
    public static final String TEST_AVNBASEURL = "http://integration.devhost.example:8888/tcn-vg/m/telematics/vg/";
    //TG
    public static final String TEST_MIRRORBASEURL = "http://integration.devhost.example:8888/tcn-tg/m/telematics/tg/";
    //RM
    public static final String TEST_RMBASEURL = "http://integration.devhost.example:8888/tcn-rg/m/telematics/rg/";
    //上传日志服务器地址
    public static final String TEST_actionUploadUrl = "http://integration.devhost.example:8888/tcn-fg/m/telematics/fglog/sendLogFile";
    /**
     * Same address as the upload entry above; no getter here reads either upload address.
     */
    public static final String TEST_actionUploadUrlVt = "http://integration.devhost.example:8888/tcn-fg/m/telematics/fglog/sendLogFile";

    //正式产品外网地址
    //4G
    public static final String BASEURL = "http://mg.vehiclehub.example/tcn-mg/m/telematics/mg/";
    //VG
    public static final String AVNBASEURL = "http://vg.vehiclehub.example/tcn-vg/m/telematics/vg/";
    //TG
    public static final String MIRRORBASEURL = "http://tg.vehiclehub.example/tcn-tg/m/telematics/tg/";
    //RM
    public static final String RMBASEURL = "http://rg.vehiclehub.example/tcn-rg/m/telematics/rg/";
    //上传日志服务器地址
    public static final String actionUploadUrl = "http://fg.vehiclehub.example/tcn-fg/m/telematics/fglog/sendLogFile";
    public static final String actionUploadUrlVt = "http://fg.vehiclehub.example/tcn-fg/m/telematics/fglog/sendLogFile";

    /************************ [GET_PROFILE_V3协议地址]★★★★★★GET_PROFILE_V3协议地址 *********************************/
    public static class GetProfileV3Url {
        //正式产品外网地址
        public static final String PRODUCE_URL = "http://mg2.vehiclehub.example/platform/sc/mg/";
        //联调测试服务器环境地址
        public static final String TEST_URL = "http://mg.test.labhost.example/platform/sc/mg/";

        /**
         * Returns the whole base address with nothing appended; callers add their own path.
         */
        public static String getUrl() {
            if (USE_PRODUCT) {
                return PRODUCE_URL;
            }
            return TEST_URL;
        }
    }

    /************************ [MG_VG协议地址]★★★★★★MG_VG协议地址 *********************************/
    public static class MonitorHost {
        //正式产品外网地址域名
        public static final String PRODUCE_HOST_URL = "http://mg2.vehiclehub.example";

        //联调测试服务器环境地址域名
        public static final String TEST_HOST_URL = "http://mg.test.labhost.example";

        /**
         * The host has no trailing slash, so actionUrl should start with "/"; for example "/x"
         * gives TEST_HOST_URL followed by "/x" while the flag is false.
         */
        public static String getActionUrl(String actionUrl) {
            if (USE_PRODUCT) {
                return PRODUCE_HOST_URL + actionUrl;
            }
            return TEST_HOST_URL + actionUrl;
        }
    }

    /************************ [GetProfile_vg协议地址]★★★★★★GetProfile_vg协议地址 *********************************/
    public static class GetProfileUrl {
        //正式产品外网地址
        public static final String PRODUCE_HOST_URL = "http://vg2.vehiclehub.example:8102/platform/sc/vg/";
        //联调测试服务器环境地址
        public static final String TEST_HOST_URL = "http://vg.test.labhost.example/platform/sc/vg/";

        /**
         * Unlike MonitorHost, this base already ends in a slash, so actionUrl is passed without a
         * leading one.
         */
        public static String getActionUrl(String actionUrl) {
            if (USE_PRODUCT) {
                return PRODUCE_HOST_URL + actionUrl;
            }
            return TEST_HOST_URL + actionUrl;
        }
    }

    /************************ [免责申明地址]★★★★★★免责申明地址 *********************************/
    public static class DisclaimerHost {
        //正式产品外网地址
        public static final String PRODUCE_HOST_URL = "http://pay.vehiclehub.example/bs_pay/disclaimer.html";
        //联调测试服务器环境地址
        public static final String TEST_HOST_URL = "http://pay.test.labhost.example/bs_pay/disclaimer.html";

        /**
         * Returns a full page address rather than a base; nothing is appended.
         */
        public static String getDisclaimerUrl() {
            if (USE_PRODUCT) {
                return PRODUCE_HOST_URL;
            }
            return TEST_HOST_URL;
        }
    }

    /**
     * Appends to the 4G base; for example CheckUpgradeInfo yields TEST_BASEURL followed by
     * "checkUpgradeInfo" while USE_PRODUCT is false. A null argument becomes the text "null"
     * through string concatenation.
     */
    public static String getActionUrl(String actionUrl) {
        if (USE_PRODUCT) {
            return BASEURL + actionUrl;
        }
        return TEST_BASEURL + actionUrl;
    }

    /**
     * Same pattern as getActionUrl, but over the VG base pair.
     */
    public static String getAVNActionUrl(String actionUrl) {
        if (USE_PRODUCT) {
            return AVNBASEURL + actionUrl;
        }
        return TEST_AVNBASEURL + actionUrl;
    }
}
