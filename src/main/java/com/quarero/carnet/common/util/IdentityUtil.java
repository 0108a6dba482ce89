/*
 * Builds one identification string for the app. It joins a software type letter, a product type
 * letter, a system code, a chip code, a solution provider id, the platform and factory constants,
 * and a version. System and chip codes come from parallel static lists that loadIdentifyXml fills
 * lazily from the identify.xml asset. The provider id is resolved once per process from shared
 * preferences, a hidden text file in the app's SD folder, or manifest meta-data, and is written
 * back so those stores stay in step. getDeviceID works apart from this, hashing build fields and a
 * device identifier into an MD5 hex string. Nothing here resets the cached lists or the cached
 * provider.
 */
package com.quarero.carnet.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quarero.carnet.common.config.BaseConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Only static members are used; the public constructor creates an instance with no state of its
 * own.
 */
public class IdentityUtil {
    // 厂商
    public static final String FACTORYCODE = "M000";

    // 软件类型:插件、终端
    public static final String SOFTWARETYPE_PLUGIN = "M";
    public static final String SOFTWARETYPE_TERMINAL = "V";

    // 产品类型
    public static final String PRODUCTTYPE_VT = "V";
    public static final String PRODUCTTYPE_DR = "R";
    public static final String PRODUCTTYPE_RM = "B";
    /**
     * Each plugin product type shares its letter with the matching terminal type, so the product
     * letter alone cannot tell plugin from terminal; the software type letter passed first in
     * getIdentify does that.
     */
    public static final String PRODUCTTYPE_DRPLUGIN = "R";
    public static final String PRODUCTTYPE_VTPLUGIN = "V";
    public static final String PRODUCTTYPE_RMPLUGIN = "B";


    // 平台代码
    public static final String SOLUTIONPLATFORM = "00";

    // 系统代码
    private static List<String> systemIds = new ArrayList<>();
    /**
     * systemIds and systemCodes are parallel lists: the code at index i belongs to the id at index
     * i, so both must be appended together, as loadIdentifyXml does.
     */
    private static List<String> systemCodes = new ArrayList<>();
    // 芯片
    private static List<String> chipIds = new ArrayList<>();
    /**
     * Same pairing for chips: chipIds holds model names and chipCodes holds the code at the same
     * index.
     */
    private static List<String> chipCodes = new ArrayList<>();

    /**
     * Defaults to FACTORYCODE and changes only through setManufacturer; getIdentify appends
     * FACTORYCODE directly, so a value set here does not reach the identification string.
     */
    private static String manufacturer = FACTORYCODE;
    /**
     * Null until getSolutionProvider resolves it, then returned unchanged for the rest of the
     * process; getIcChipCode's parameter of the same name hides this field inside that method.
     */
    private static String solutionProvider = null;

    public IdentityUtil() {
    }

    /**
     * 获取系统代码
     *
     * @param context
     * @param systemId
     * @return
     */
    public static String getSystemCode(Context context, String systemId) {
        // The asset is parsed only while no system entries are known; if a parse yields none,
        // every later call reads the asset again.
        if (systemIds.isEmpty()) {
            loadIdentifyXml(context);
        }
        if (!systemIds.isEmpty()) {
            for (int i = 0; i < systemIds.size(); i++) {
                // Ids match case-insensitively and the first match wins, so a systemId of
                // "android" finds an entry whose id is "ANDROID".
                if (systemIds.get(i).equalsIgnoreCase(systemId)) {
                    return systemCodes.get(i);
                }
            }
            // An unknown id and an empty table both fall back to "A00".
            return "A00";
        } else {
            return "A00";
        }
    }

    /**
     * 获取芯片代码
     *
     * @param context
     * @param modelName
     * @param solutionProvider 方案商，芯片型号为空时用于生成芯片代码
     * @return
     */
    public static String getIcChipCode(Context context, String modelName, String solutionProvider) {
        // The load check looks at the system list, so the chip lists are filled as a side effect
        // of the same parse.
        if (systemIds.isEmpty()) {
            loadIdentifyXml(context);
        }
        // Returned when a model name matches no chip entry, or when there is no model name and the
        // provider fits none of the branches below, a null provider included.
        String code = "0000";
        if (!TextUtils.isEmpty(modelName)) {
            if (chipIds.isEmpty()) {
                // With an empty chip table the model name itself is returned, whatever its length,
                // and it then stands in place of a code in getIdentify's output.
                return modelName;
            } else {
                for (int i = 0; i < chipIds.size(); i++) {
                    if (modelName.equalsIgnoreCase(chipIds.get(i))) {
                        code = chipCodes.get(i);
                        break;
                    }
                }
            }
        } else {
            // Without a model name the chip code is chosen from the provider id. The checks up to
            // the PROVIDER_JN group ignore case, and those from PROVIDER_ST on do not. So "d012"
            // yields "MT81", but "d030" falls through to "0000" while "D030" yields "MT82".
            if (PROVIDER_CARIT.equalsIgnoreCase(solutionProvider)) {
                return "FS6Q";
            } else if (PROVIDER_DINGWEI.equalsIgnoreCase(solutionProvider)) {
                return "QZRG";
            } else if (PROVIDER_ZHANGXUN.equalsIgnoreCase(solutionProvider)) {
                // PROVIDER_ZHANGXUN is also the fallback that resolveSolutionProvider picks, so a
                // device with no stored or manifest provider and no model name gets "MT83".
                return "MT83";
            } else if (PROVIDER_HECHI.equalsIgnoreCase(solutionProvider)) {
                return "COA6";
            } else if (PROVIDER_NOWADA.equalsIgnoreCase(solutionProvider)) {
                return "RORK";
            } else if (PROVIDER_YS.equalsIgnoreCase(solutionProvider) || PROVIDER_ZXW.equalsIgnoreCase(solutionProvider) || PROVIDER_KSW.equalsIgnoreCase(solutionProvider) || PROVIDER_YCL.equalsIgnoreCase(solutionProvider)) {
                return "RKP3";
            } else if (PROVIDER_ZS.equalsIgnoreCase(solutionProvider)) {
                return "ROSO";
            } else if (PROVIDER_YJL.equalsIgnoreCase(solutionProvider)) {
                return "QZA3";
            } else if (PROVIDER_RXTX.equalsIgnoreCase(solutionProvider) || PROVIDER_YKT.equalsIgnoreCase(solutionProvider) || PROVIDER_ZHP.equalsIgnoreCase(solutionProvider)) {
                return "MT67";
            } else if (PROVIDER_ZHONGHONG.equalsIgnoreCase(solutionProvider)) {
                return "MT81";
            } else if (PROVIDER_JN.equalsIgnoreCase(solutionProvider) || PROVIDER_BFS.equalsIgnoreCase(solutionProvider) || PROVIDER_TZ.equalsIgnoreCase(solutionProvider) || PROVIDER_BDCZ.equalsIgnoreCase(solutionProvider) || PROVIDER_QR.equalsIgnoreCase(solutionProvider)) {
                return "QZT3";
            } else if (PROVIDER_ST.equals(solutionProvider)) {
                return "MT82";
            } else if (PROVIDER_FANGYITONG.equals(solutionProvider)) {
                return "6666";
            } else if (PROVIDER_ENGLISH.equals(solutionProvider)) {
                return "6666";
            } else if (PROVIDER_HP_EN.equals(solutionProvider)) {
                return "6666";
            } else if (PROVIDER_ZX_EN.equals(solutionProvider)) {
                return "6666";
            } else if (PROVIDER_FANGYITONG_EN.equals(solutionProvider)) {
                return "6666";
            } else if (PROVIDER_JP.equals(solutionProvider) || PROVIDER_JP_EN.equals(solutionProvider)
                    || PROVIDER_HC_EN.equals(solutionProvider)) {
                return "MT83";
            }
        }
        return code;
    }

    /**
     * 获取方案商id
     *
     * @param context
     * @return solutionProvider
     */
    public static String getSolutionProvider(Context context) {
        // Once resolved, the value is reused, so later changes to preferences or to the SD file
        // are not seen until the process restarts.
        if (solutionProvider != null) {
            return solutionProvider;
        }
        String manifestProvider = null;
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; the resulting exception is caught
            // below and manifestProvider stays null.
            String fullProvider = appInfo.metaData.getString("solutionProvider");
            LogUtil.d("manifestProvider = " + fullProvider);
            if (!TextUtils.isEmpty(fullProvider)) {
                // Only the part before the first underscore is kept, e.g. a meta-data value
                // "D012_cn" becomes "D012".
                manifestProvider = fullProvider.contains("_") ? fullProvider.split("_")[0] : fullProvider;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resolution runs even when the manifest read failed, since preferences or the SD file may
        // still hold a value.
        solutionProvider = resolveSolutionProvider(context, manifestProvider);
        return solutionProvider;
    }

    /**
     * 解析方案商
     *
     * @param context
     * @param manifestProvider
     * @return
     */
    private static String resolveSolutionProvider(Context context, String manifestProvider) {
        // Precedence is preferences, then the SD file, then the manifest value, then the fixed
        // "D007". Whichever store supplies the value refills the other. A preferences value is
        // rewritten to the file on each resolve, a file value is copied into preferences, and a
        // newly chosen value goes into both.
        String provider = PreferencesUtils.getString(context,
                "solutionProvider", "");
        String sdProvider = readSdProvider();
        LogUtil.d("xxx solutionProvider = " + provider + " sdProvider = " + sdProvider);
        if (TextUtils.isEmpty(provider)) {
            if (TextUtils.isEmpty(sdProvider)) {
                if (manifestProvider == null) {
                    provider = "D007";
                } else {
                    provider = manifestProvider;
                }
                PreferencesUtils.putString(context,
                        "solutionProvider", provider);
                writeSdProvider(provider);
            } else {
                PreferencesUtils.putString(context, "solutionProvider", sdProvider);
                provider = sdProvider;
            }
        } else {
            writeSdProvider(provider);
        }
        LogUtil.d("xxx return  provider = " + provider);
        return provider;
    }

    /**
     * 读取SD卡中的方案商
     *
     * @return
     */
    private static String readSdProvider() {
        // The dot-prefixed file in BaseConfig.CARNET_SD_FOLDER is read whether or not external
        // storage is reported as mounted.
        File file = new File(BaseConfig.CARNET_SD_FOLDER + File.separator + ".solutionProvider.txt");
        if (!file.exists()) {
            return "";
        }
        try {
            InputStream instream = new FileInputStream(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(instream));
            String lineTxt;
            StringBuilder build = new StringBuilder();
            // Lines are joined with no separator, so a trailing newline is dropped: "D012\n" reads
            // back as "D012".
            while ((lineTxt = bufferedReader.readLine()) != null) {
                build.append(lineTxt);
            }
            instream.close();
            return build.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any read failure yields "", which resolveSolutionProvider treats the same as a missing
        // file.
        return "";
    }

    /**
     * 写入SD卡中
     */
    private static void writeSdProvider(String provider) {
        // SD CARD判断
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            // Writing happens only when external storage is mounted; otherwise the call does
            // nothing and the provider stays only in preferences.
            File fileDir = new File(BaseConfig.CARNET_SD_FOLDER);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // 创建一个FileOutputStream对象
            FileOutputStream outputStream;
            try {
                String path = fileDir.toString() + File.separator + ".solutionProvider.txt";
                // The stream is opened without append, so each write replaces the whole file with
                // just the provider id, with no newline, in the platform default charset.
                outputStream = new FileOutputStream(path);
                // 写入byte[]数据
                outputStream.write(provider.getBytes());
                // 建议显式刷新,将缓冲输出流中的数据全部写出到底层输出流中
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                // Failures are only printed, so callers cannot tell whether the file was written.
                e.printStackTrace();
            }
        }
    }

    // 方案商
    public static final String PROVIDER_Common = "D000";
    public static final String PROVIDER_PUBLIC = "D000";
    public static final String PROVIDER_NOWADA = "D001";
    public static final String PROVIDER_FORWORD = "D003";
    public static final String PROVIDER_SHENGLONG = "D004";
    public static final String PROVIDER_HECHI = "D005";
    public static final String PROVIDER_DINGWEI = "D006";
    public static final String PROVIDER_ZHANGXUN = "D007";
    public static final String PROVIDER_PINGWANG = "D008";
    public static final String PROVIDER_RXTX = "D009";
    public static final String PROVIDER_FANGYITONG = "D010";
    public static final String PROVIDER_XIAOJING = "D011";
    public static final String PROVIDER_ZHONGHONG = "D012";
    public static final String PROVIDER_YJL = "D013";
    public static final String PROVIDER_YS = "D014";
    public static final String PROVIDER_ZS = "D015";
    public static final String PROVIDER_QC = "D016";
    public static final String PROVIDER_BS = "D018";
    public static final String PROVIDER_BFS = "D025";
    public static final String PROVIDER_TZ = "D026";
    public static final String PROVIDER_BDCZ = "D027";
    public static final String PROVIDER_QR = "D028";
    public static final String PROVIDER_ZXW = "D029";
    public static final String PROVIDER_ST = "D030";
    public static final String PROVIDER_KSW = "D032";
    public static final String PROVIDER_YCL = "D033";
    public static final String PROVIDER_YKT = "D035";
    public static final String PROVIDER_ZHP = "D036";
    public static final String PROVIDER_FANGYITONG_EN = "D044";
    public static final String PROVIDER_ZX_EN = "D052";
    public static final String PROVIDER_JP = "D053";
    public static final String PROVIDER_JP_EN = "D054";
    public static final String PROVIDER_HC_EN = "D055";
    public static final String PROVIDER_HP_EN = "D063";
    public static final String PROVIDER_ENGLISH = "D666";
    public static final String PROVIDER_CARIT = "DM01";
    public static final String PROVIDER_JN = "DM02";
    public static final String PROVIDER_FULL_FUNCTION = "DEV0";

    /**
     * 加载Identify
     *
     * @param context
     */
    private static void loadIdentifyXml(Context context) {

        // Expects the root's element children to carry an id attribute naming a category, "system"
        // or "chip". Their element children carry an id key and hold the code as text. For
        // example, a child with id "ANDROID" and text "X1" under the "system" element adds that
        // pair to the system lists. Other categories are read but ignored.
        try (InputStream is = context.getResources().getAssets().open("identify.xml")) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            if (root != null) {
                NodeList itemNodeList = root.getChildNodes();
                if (itemNodeList != null) {
                    for (int i = 0; i < itemNodeList.getLength(); i++) {
                        Node node = itemNodeList.item(i);
                        if (node != null) {
                            // The ELEMENT_NODE checks skip the whitespace text nodes that sit
                            // between elements.
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                // An element without an id attribute makes getNamedItem return
                                // null; the NullPointerException that follows is not among the
                                // caught types, so it reaches the caller with the entries read so
                                // far left in the lists.
                                String catgory = node.getAttributes()
                                        .getNamedItem("id").getNodeValue();
                                NodeList childNodeList = node.getChildNodes();
                                if (childNodeList != null) {
                                    for (int j = 0; j < childNodeList.getLength(); j++) {
                                        Node childNode = childNodeList.item(j);
                                        if (childNode != null) {
                                            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                                                String key = childNode.getAttributes()
                                                        .getNamedItem("id").getNodeValue();

                                                // Only the first child node's value is taken,
                                                // untrimmed, so whitespace around a code is kept and
                                                // would appear in getIdentify's output.
                                                String value = childNode.getFirstChild()
                                                        .getNodeValue();
                                                if ("system".equals(catgory)) {
                                                    systemIds.add(key);
                                                    systemCodes.add(value);
                                                } else if ("chip".equals(catgory)) {
                                                    chipIds.add(key);
                                                    chipCodes.add(value);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Each caught exception can only arise while opening or parsing, before traversal adds
            // anything, so these failures leave the lists as they were.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    public static String getManufacturer() {
        return manufacturer;
    }

    public static void setManufacturer(String manufacturer) {
        IdentityUtil.manufacturer = manufacturer;
    }

    /**
     * 获取识别码
     *
     * @param context
     * @param type
     * @param productType
     * @param systemId
     * @return
     */
    public static String getIdentify(Context context, String type,
                                     String productType, String systemId, String modelName, String version) {
        // The provider is resolved first, which also writes it back to preferences and the SD
        // file. Parts are joined with no separators. With all optional arguments empty, no
        // matching system entry, provider "D007" and version code 12, the result is
        // "M"+"V"+"A00"+"MT83"+"D007"+"00"+"M000"+"12" = "MVA00MT83D00700M00012". Field positions
        // hold only while each part has its usual width.
        String provider = getSolutionProvider(context);
        return new StringBuffer().append(TextUtils.isEmpty(type) ? "M" : type).append(
                TextUtils.isEmpty(productType) ? "V" : productType).append(
                TextUtils.isEmpty(systemId) ? getSystemCode(context, "ANDROID")
                        : getSystemCode(context, systemId)).append(getIcChipCode(context, modelName, provider)).append(provider)
                .append(SOLUTIONPLATFORM).append(FACTORYCODE).append(
                        TextUtils.isEmpty(version) ? buildVersionCode(context) : version)
                .toString();
    }

    // 生成版本号
    private static String buildVersionCode(Context context) {
        // Uses the version code as text; only if that text is empty does it fall back to the
        // version name with dots removed. That name is cut to its first 9 characters when 10 or
        // longer, and "1.2.3" gives "123".
        String versionCode = String.valueOf(PackageUtil.getAppVersionCode(context));
        if (TextUtils.isEmpty(versionCode)) {
            versionCode = PackageUtil.getAppVersionName(context).replace(".", "");
            if (versionCode.length() >= 10) {
                versionCode = versionCode.substring(0, 9);
            }
        }
        return versionCode;
    }

    /**
     * Serializes build fields and a device id into JSON and returns the 32-character MD5 hex of
     * that text. The telephony device id is used when non-empty, otherwise ANDROID_ID. Any
     * exception, such as one from getDeviceId, makes the result "". Adding, removing or renaming a
     * JSON key changes every device's id.
     */
    public static String getDeviceID(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("product", Build.PRODUCT);
            json.put("model", Build.MODEL);
            json.put("serial", Build.SERIAL);
            json.put("brand", Build.BRAND);
            json.put("id", Build.ID);
            json.put("manufacturer", Build.MANUFACTURER);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", deviceId);
            return md5Hex(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Produces lowercase hex, two characters per digest byte, 32 characters in all for MD5.
     */
    private static String md5Hex(String value) {
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so these wrappers turn checked
            // exceptions that cannot normally occur into unchecked ones.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        }

        byte[] result;
        try {
            result = sha.digest(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hexEncoded = new StringBuilder(2 * result.length);
        for (byte each : result) {
            // Masking maps a negative byte into 0..255, e.g. (byte) -1 becomes 255, written "ff".
            int i = each & 0xFF;
            // Values below 16 give a single hex digit, so a zero is prepended: 10 becomes "0a".
            if (i < 16) {
                // Append leading zero.
                hexEncoded.append("0");
            }
            hexEncoded.append(Integer.toHexString(i));
        }
        return hexEncoded.toString();
    }
}
