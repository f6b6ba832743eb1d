/*
 * Central constants: REST endpoints are built by joining the API host, a version prefix and a
 * path, and web pages hang off the site home. It also holds storage folder names, input regexes,
 * activity request codes, media type codes and a minimum input length.
 */
package com.ralsara.doctoreach.config;

public class Config {
    public static final String URL_HOST = "https://api.medconsult.example";
    public static final String API_PREFIX = "/v1";

    // 网站首页PC地址
    public static final String WEB_HOME = "http://medconsult.example";
    public static final String WEB_FAQ = WEB_HOME + "/faq";
    public static final String WEB_ANDROID_DOWNLOAD = WEB_HOME + "/android";
    public static final String WEB_USAGE = WEB_HOME + "/usage";
    public static final String WEB_AGREEMENT = WEB_HOME + "/agreement";

    // 七牛下载token
    public static final String URL_QINIU_DLTOKEN = URL_HOST + "/qiniu/downloadtoken";
    // 这个是七牛的下载服务器
    public static final String QINIU_SERVER = "https://files.medconsult.example/";

    public static final String URL_SIGNUP = URL_HOST + API_PREFIX + "/signup";
    public static final String URL_AUTH_CODE = URL_HOST + API_PREFIX +"/authcode";
    public static final String URL_LOGIN = URL_HOST + API_PREFIX + "/login";
    public static final String URL_LOGIN_AUTH_CODE = URL_HOST + API_PREFIX +"/loginauthcode";

    public static final String URL_USER_DETAIL = URL_HOST + API_PREFIX + "/user";
    public static final String URL_UPDATE_USER_DETAIL = URL_HOST + API_PREFIX + "/users/confirm";


    public static final String URL_VISIT = URL_HOST + API_PREFIX + "/visits";

    public static final String URL_USERS = URL_HOST + API_PREFIX + "/users";

    public static final String URL_FRIENDS = URL_HOST + API_PREFIX + "/friends";
    public static final String URL_FRIENDS_ACCEPTED = URL_HOST + API_PREFIX + "/friends/accepted";
    public static final String URL_FRIENDS_HANDLE = URL_HOST + API_PREFIX + "/friends/handle";

    public static final String IMAGE_DIRECTORY_NAME = "image";
    public static final String AUDIO_DIRECTORY_NAME = "audio";
    public static final String PDF_DIRECTORY_NAME = "pdf";

    /**
     * Has no anchors, so it demands exactly 11 digits only under whole-string matching such as
     * String.matches; a find-style search also accepts 11 digits inside longer input.
     */
    public static final String REGEX_MOBILE = "[0-9]{11}";
    /**
     * Each domain suffix must be 2 or 3 word characters, and a hyphen is not a word character, so
     * a domain containing a hyphen or ending in a four-letter suffix does not match.
     */
    public static final String REGEX_EMAIL = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w{2,3}){1,3})$";

    /**
     * Distinct request codes 9992 to 9999 let onActivityResult tell which started screen returned.
     */
    public static final int REQUEST_CODE_TEXT_NEW = 9999;
    public static final int REQUEST_CODE_RECORD_NEW = 9998;
    public static final int REQUEST_CODE_CAMERA_NEW = 9997;
    public static final int REQUEST_CODE_SCAN_NEW = 9996;
    public static final int REQUEST_CODE_TEXT_RESULT = 9995;
    public static final int REQUEST_CODE_RECORD_RESULT = 9994;
    public static final int REQUEST_CODE_SELECT_UPPER = 9993;
    public static final int REQUEST_CODE_VISIT_LIST_UPDATE = 9992;

    /**
     * Media type codes 8000 to 8002 do not overlap the request codes 9992 to 9999.
     */
    public static final int MEDIA_TYPE_IMAGE = 8000;
    public static final int MEDIA_TYPE_AUDIO = 8001;
    public static final int MEDIA_TYPE_PDF = 8002;

    // 最小输入长度
    public static final int INPUT_MIN_LENGTH = 6;
}
