/*
 * Carries one action message made of a five-letter code plus optional parameters, and turns it to
 * and from a text form of semicolon-separated key:value pairs whose "action" pair names the code.
 * The constants are the codes that system, controller and screen parts send. toString writes
 * "action:" plus the code and a semicolon, then appends the parameter text unchanged. parseString
 * reads that form back by finding the first pair whose key is "action".
 */
package com.quarero.carnet.mr.a.b;

public class ActionBean {

    /**
     * =======================SYSTEM会传递的信息=============
     */
    //WIFI连接事件
    public static final String ALL_WIFI_NONE = "AWNON"; // 初始化默认值
    public static final String ALL_WIFI_STATE_DISCONNECTED = "AWSDI";
    public static final String ALL_WIFI_STATE_CONNECTING = "AWSCT";
    public static final String ALL_WIFI_STATE_CONNECTED = "AWSCO";
    public static final String ALL_WIFI_STATE_IP_OK = "AWAIO";
    public static final String ALL_WIFI_STATE_IP_FAIL = "AWSIF";
    public static final String ALL_WIFI_STATE_PARAMS = "AWSPA";
    //WIFI设备连接
    public static final String ALL_WIFI_STATE_DEVICE_ADD = "AWSDA";
    //WIFI设备断开
    public static final String ALL_WIFI_STATE_DEVICE_REMOVE = "AWSDR";
    //USB设备在线
    public static final String C_USB_DEVICE_ONLINE = "CUDON";
    //USB设备离线
    public static final String C_USB_DEVICE_REMOVED = "CUDRE";
    //USB设备ADB就绪
    public static final String C_USB_VT_ADB_OK = "CUVAO";
    //USB设备ADB失败
    public static final String C_USB_VT_ADB_FAIL = "CUVAF";
    //USB设备未认证
    public static final String C_USB_DEVICE_UNAUTHORIZED = "CUDUN";
    //USB点未插入
    public static final String C_USB_DEVICE_NOT_INSERT = "CUDNI";
    //USB设备添加
    public static final String C_USB_DEVICE_ADD = "CUDAD";

    /**
     * =======================CONTROLLER会传递的信息==========
     */
    public static final String C_WIFI_ACTION_SCREEN_BEGIN = "CWASB";
    public static final String C_WIFI_ACTION_SCREEN_END = "CWASE";
    public static final String C_WIFI_ACTION_DEVICE_BT = "CWADB";
    public static final String C_WIFI_ACTION_CONNECT = "CWACO";
    public static final String C_WIFI_ACTION_DISCONNECT = "CWADI";
    public static final String C_WIFI_ACTION_M_SCREEN_ON = "CWAMS";
    public static final String C_WIFI_ACTION_M_RATE = "CWAMR";
    public static final String C_WIFI_ACTION_AUTH_BEGIN = "CWAAB";
    public static final String C_WIFI_ACTION_AUTH_CANCEL = "CWAAC";
    //认证记录重置
    public static final String C_WIFI_ACTION_RECORD_RESET = "CWARR";
    //终端蓝牙重新浏览
    public static final String C_WIFI_ACTION_DEVICE_REBROWSE = "CWADR";
    public static final String C_USB_BIN_PREPARE = "CUBPR";
    public static final String C_USB_BIN_PARAMS = "CUBPA";
    public static final String C_USB_BIN_FORWARD = "CUBFO";
    public static final String C_USB_BIN_RUN_BEGIN = "CUBRB";
    public static final String C_USB_BIN_RUN_END = "CUBRE";
    public static final String C_USB_BIN_CONNECT = "CUBCO";
    public static final String C_USB_APK_PREPARE = "CUAPR";
    public static final String C_USB_APK_TRANS_BEGIN = "CUATB";
    public static final String C_USB_APK_TRANS_PERCENT = "CUATP";
    public static final String C_USB_APK_TRANS_END = "CUATE";
    public static final String C_USB_APK_TRANS_FAIL = "CUATF";
    public static final String C_USB_APK_INSTALL_BEGIN = "CUAIB";
    public static final String C_USB_APK_INSTALL_END = "CUAIE";
    public static final String C_USB_APK_INSTALL_FAIL = "CUAIF";
    public static final String C_USB_APK_PREPARED = "CUAPD";
    //apk启动开始
    public static final String C_USB_APK_LAUNCH_BEGIN = "CUALB";
    public static final String C_USB_APK_LAUNCH_END = "CUALE";


    /**
     * =======================SCERREN会传递的信息============
     */
    public static final String S_WIFI_STATE_M_SCREEN_ON = "SWSMS";
    public static final String S_WIFI_STATE_SCREEN_SUCCESS = "SWSSS";
    public static final String S_WIFI_STATE_SCREEN_FAIL = "SWSSF";
    public static final String S_WIFI_STATE_AUTH_SUCCESS = "SWSAS";
    public static final String S_WIFI_STATE_AUTH_FAIL = "SWSAF";

    /**
     * Starts as ALL_WIFI_NONE, so a bean built with no arguments, or one whose parsed text holds
     * no action pair, reports that code.
     */
    private String mAction = ALL_WIFI_NONE;
    /**
     * Already-formatted pair text; toString appends it as is, so it should follow the key:value;
     * form.
     */
    private String mParams;

    public ActionBean() {

    }

    public ActionBean(String action) {
        mAction = action;
        mParams = null;
    }

    public ActionBean(String action, String params) {
        mAction = action;
        mParams = params;
    }

    @Override
    public String toString() {
        // action:xxxx;a:b;c:d
        String result = "action:" + mAction +";";

        if (mParams != null) {
            result += mParams;
        }

        return result;
    }

    public String getName() {
        return mAction;
    }

    public void parseString(String ori) {
        String[] args = ori.split(";");

        for (int i=0; i<args.length; ++i) {
            String param = args[i];
            // Splitting on every colon means only the text between the first and second colon is
            // used as the value.
            String[] keyvalues = param.split(":");

            // Segments without a colon are skipped.
            if (keyvalues.length >= 2) {
                String key = keyvalues[0];
                String value = keyvalues[1];

                if (key.equals("action")) {
                    mAction = value;
                    mParams = ori;
                    // Stops at the first action pair; any later pairs are left only inside
                    // mParams.
                    break;
                }
            }
        }
    }
}
