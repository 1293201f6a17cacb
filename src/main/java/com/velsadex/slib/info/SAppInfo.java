/*
 * Answers static queries about the running app. It returns the label, version name and package
 * name from PackageManager, and maps the default locale to one of a fixed set of lowercase
 * hyphenated tags. It also reads application meta-data from the manifest: a group number, two app
 * ids, a secret, and base server addresses chosen by that group. The methods that query
 * PackageManager catch the lookup failure and return a fallback value instead of throwing.
 */
package com.velsadex.slib.info;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

/** APP相关信息查询
 *
 */

public class SAppInfo {

    private static final String TAG = "SAppInfo";
    private static final boolean DEBUG = false;

    /** 获取指定类的应用名
     * @param activity 当前类
     * @return 应用名
     */
    public static String getName(Activity activity) {
        // The label is looked up through the application context. An empty string is returned when
        // the lookup fails.
        String name = "";
        try {
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            name = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /** 获取指定类的应用版本号
     * @param activity 当前类
     * @return 应用版本号
     */
    public static String getVer(Activity activity) {

        String verName = "";

        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getApplication().getPackageName(), 0);
            // The version name is returned as stored, which can be null when the package declares
            // none.
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return verName;
    }

    /** 获取指定类的包名
     * @param activity 当前类
     * @return 包名
     */
    public static String getPackageName(Activity activity) {
        String name = "";
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getApplication().getPackageName(), 0);
            name = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return name;
    }

    /** 获取语言
     * @return 语言
     */
    public static String getLang() {
        // Locale.toString yields forms like "zh_CN" or "pt_BR" with optional suffixes, and only
        // the first five characters are kept. For "es_MX", the two-letter code "es" matches the
        // first switch and gives "es-es". For "zh_CN", the code "zh" falls through to the inner
        // switch, which matches the full "zh_CN" and gives "zh-cn". A bare "pt" gives "pt-pt".
        // Anything unmatched, such as "en_GB", gives "en-us".
        Locale locale = Locale.getDefault();
        String localeName = locale.toString();
        String lang = localeName.substring(0, Math.min(5, localeName.length()));

        // languages mapped by language code only, the rest by language and region
        String langCode = lang.substring(0, Math.min(2, lang.length()));

        log("lang " + lang);

        switch (langCode) {
            case "es_ES":
            case "es":
                lang = "es-es";
                break;
            case "in_ID":
            case "in":
                lang = "in-id";
                break;
            case "ru":
                lang = "ru-ru";
                break;
            case "ja_JP":
            case "ja":
                lang = "ja-jp";
                break;
            default:
                switch (lang) {
                    case "zh_TW":
                    case "zh_HK":
                        lang = "zh-tw";
                        break;
                    case "zh_CN":
                        lang = "zh-cn";
                        break;
                    case "pt_BR":
                        lang = "pt-br";
                        break;
                    case "pt_PT":
                    case "pt":
                        lang = "pt-pt";
                        break;
                    default:
                        lang = "en-us";
                        break;
                }
                break;
        }

        return lang;
    }

    public static String getGroupId(Context context) {
        int group = 1;
        String groupId = "1";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the meta-data bundle is missing, the call throws, the exception is caught, and
            // "1" is returned. If the bundle exists but lacks the key, Bundle.getInt yields 0, so
            // "0" is returned.
            group = applicationInfo.metaData.getInt("slightfun.GROUP_ID");
            groupId = "" + group;
        } catch (Exception e) {
            log(e.getMessage());
        }

        return groupId;
    }

    public static String getWxAppId(Context context) {
        String wxAppId = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Bundle.getString returns null for an absent key, so the result can be null. The
            // fallback empty string comes only from a thrown exception, such as a missing
            // meta-data bundle.
            wxAppId = applicationInfo.metaData.getString("slightfun.WX_APP_ID");
        } catch (Exception e) {
            log(e.getMessage());
        }

        return wxAppId;
    }

    public static String getWxAppSecret(Context context) {
        String wxAppSecret = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // The null and empty-string fallbacks here follow the same rule as getWxAppId.
            wxAppSecret = applicationInfo.metaData.getString("slightfun.WX_APP_SECRET");
        } catch (Exception e) {
            log(e.getMessage());
        }

        return wxAppSecret;
    }

    public static String getQQAppId(Context context) {
        String qqAppId = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String rawAppId = applicationInfo.metaData.getString("slightfun.QQ_APP_ID");
            // The first seven characters are dropped, so a ten-character value keeps its last
            // three. A value shorter than seven characters, or a null one, throws, and the caught
            // exception leaves an empty string.
            qqAppId = rawAppId.substring(7);
        } catch (Exception e) {
            log(e.getMessage());
        }

        return qqAppId;
    }

    public static String getWebUrl(Context context) {
        String server = "http://www.team-one.example/#/";

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            int group = applicationInfo.metaData.getInt("slightfun.GROUP_ID");
            // Group 2 or 3 selects another base address. Any other group, an absent key read as 0,
            // or a failed lookup keeps the default.
            switch (group) {
                case 2:
                    server = "http://www.team-two.example/#/";
                    break;
                case 3:
                    server = "http://www.team-three.example/#/";
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        return server;
    }

    public static String getResUrl(Context context, String url) {
        // A url that starts with "http" gets an empty string back at once. A null or any other url
        // gets a base address chosen by the same group rule as getWebUrl.
        if ((url != null) && (url.indexOf("http") == 0)) {
            return "";
        }

        String server = "http://www.team-one.example/";

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            int group = applicationInfo.metaData.getInt("slightfun.GROUP_ID");
            switch (group) {
                case 2:
                    server = "http://www.team-two.example/";
                    break;
                case 3:
                    server = "http://www.team-three.example/";
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        return server;
    }

    private static void log(String msg) {}

}
