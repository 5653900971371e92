/*
 * Central constants for the app. Nested classes pair each backend table with the string keys of
 * its columns. A run of URLs is built by appending endpoint paths to MAINURL, followed by
 * user-facing error texts and a feed count. MAINURL and PING are read from system properties once,
 * when the class is initialised, and fall back to built-in defaults, so setting a property later
 * leaves these fields unchanged. Every URL constant concatenates MAINURL, so it must stay declared
 * below it, because Java rejects that forward reference.
 */
package com.peltevan.tswifi.untils;

/**
 * 服务器网络接口和常用变量集合
 */
public class MyKeys {
    /**
     * Unlike the other constants this one is not final, so any class can reassign it at runtime.
     */
    public static String LOG = "log";   //调试log
    //----------------临时数据库—————————————
    public final class TsWifi_User {
        public final static String username = "user_name";
        public final static String user_pwd = "user_pwd";
        public final static String email = "user_email";
        public final static String moblePhoneNumber = "mobilePhoneNumber";
        public final static String user_address = "user_address";
        public final static String user_sign = "user_sign";
        public final static String user_img = "user_img";
        public final static String user_head = "user_head";
        public final static String user_sex = "user_sex";
        public final static String user_age = "user_age";
        public final static String user_adressobject = "user_adressobject";
        public final static String user_school = "user_school";
        public final static String user_level = "user_level";
    }
    /**
     * WifiScanReceiver's query spells out the table tswifi_wifi and the column wifi_ssid as
     * literals in its query string, so changing a value here does not change that query.
     */
    public final class TsWifi_WIFI {
        /**
         * WifiScanReceiver also uses this as the pointer column on an unlock row, and follows it
         * to read the linked wifi's SSID and password.
         */
        public final static String wifi_id = "wifi_id";
        public final static String tswifi_wifi_table = "tswifi_wifi";
        public final static String user_id = "user_id";
        public final static String wifi_ssid = "wifi_ssid";
        public final static String wifi_mac = "wifi_mac";
        public final static String wifi_pwd = "wifi_pwd";
        public final static String wifi_adressobject = "wifi_adressobject";
        public final static String wifi_img = "wifi_img";
        public final static String wifi_background = "wifi_background";
        public final static String wifi_name = "wifi_name";
        public final static String wifi_state = "wifi_state";
        public final static String wifi_share = "wifi_share";
    }
    /**
     * Links a user to a wifi entry they have unlocked; WifiScanReceiver filters this table by
     * user_id and follows wifi_id to the wifi row.
     */
    public final class TsWifi_Unlockwifi{
        public final static String wifi_id = "wifi_id";
        public final static String tswifi_unlockwifi_table = "tswifi_unlockwifi";
        public final static String user_id = "user_id";
        public final static String unlockwifi_id = "unlockwifi_id";
    }
    public final class TsWifi_Sharebeans{
        public final static String sharebeans_id = "sharebeans_id";
        public final static String sharebeans_table = "tswifi_sharebeans";
        public final static String user_id = "user_id";
        public final static String sharebeans_isget = "sharebeans_isget";
        public final static String sharebeans_time = "sharebeans_time";
        public final static String sharebeans_count = "sharebeans_count";
    }
    public final class TsWifi_groupmember{
        public final static String group_id = "group_id";
        public final static String tswifi_groupmember_table = "tswifi_groupmember";
        public final static String user_id = "user_id";
    }
    public final class TsWifi_FeedBack{
        public final static String feedback_id = "feedback_id";
        public final static String tswifi_feedback_table = "tswifi_feedback";
        public final static String user_id = "user_id";
        public final static String feedback_content = "feedback_content";
    }
    public final class TsWifi_group{
        /**
         * The value is groupid without an underscore, while TsWifi_groupmember and
         * TsWifi_groupManager use group_id, so the same Java name maps to different keys across
         * these classes.
         */
        public final static String group_id = "groupid";
        public final static String group_name = "group_name";
        public final static String group_notice = "group_notice";
        public final static String tswifi_group_table = "tswifi_group";
        public final static String wifi_id = "wifi_id";
    }
    public final class TsWifi_beans{
        public final static String beans_id = "beans_id";
        public final static String tswifi_beans_table = "tswifi_beans";
        public final static String beans_count = "beans_count";
        public final static String user_id = "user_id";
    }
    /**
     * Each row pairs user_id with fans_user; the class defines no id key of its own.
     */
    public final class TsWifi_fans{
        public final static String tswifi_fans_table = "tswifi_fans";
        public final static String user_id = "user_id";
        public final static String fans_user = "fans_user";
    }
    public final class TsWifi_groupManager{
        public final static String tswifi_groupmanager_table = "tswifi_groupmanager";
        public final static String user_id = "user_id";
        public final static String group_id = "group_id";
        public final static String state = "state";
    }
    /**
     * The wifi reference column here is mywifi_id, not the wifi_id used by the other wifi-linked
     * tables.
     */
    public final class TsWifi_Followwifi{
        public final static String followwifi_table = "tswifi_followwifi";
        public final static String user_id = "user_id";
        public final static String mywifi_id = "mywifi_id";
    }
    /**
     * The value FRESH_WIFI differs from the field name, so code that matches it must use this
     * constant rather than the word REFRESH.
     */
    public static final String REFRESH = "FRESH_WIFI";
    public static final String BEANTAG = "YOUR_BEAN_TAG_KEY";
    public static final String PSD = "YOUR_PSD_KEY";
    //----------主服务器入口------------------
    public static final String MAINURL = System.getProperty("tswifi.server", "http://www.tswifi-server.example/tswifi/index.php/Home");
    //主地址，根据不同功能页面请对应访问url
    public static final String PING = System.getProperty("tswifi.ping", "61.135.169.125");
    //检测网络时ping的地址
    public static final String Huanxin = MAINURL + "/Huanxin/registerUser";
    //环信
    //---------------------------登录注册获取相关数据url-----------------------------------
    public static final String GETBEAN = MAINURL + "/Index/getbean";
    //获取自己所能得到的天神豆数据
    public static final String GREAT_GROUP = MAINURL + "/Index/creategroup";
    //创建圈子接口
    public static final String MYCODE = MAINURL + "/Index/getappdownload";
    //我的二维码
    public static final String LOOKPSD = MAINURL+"/Index/view_wifi_pwd";
    //查看WIFI密码
    public static final String SHARE_WIFI = MAINURL+"/Index/sharewifi";
    //分享WIFI接口
    public static final String DEL_MEMBER = MAINURL+"/Index/delgroupmember";
    //圈子删除圈成员
    public static final String INVATE_MEMBER = MAINURL+"/Index/invitegogroup";
    //邀请加入圈子
    public static final String GET_GROUP_MEM = MAINURL+"/Huanxin/get_group_member";
    //获取圈子成员
    public static final String GETMS = MAINURL+"/Index/get_ms_view";
    //获取取消息界面数据
    public static final String EMAIL = MAINURL+"/Huanxin/sendMail";
    //发了邮件

    public final class  Caches{
        /**
         * Holds the same string as TsWifi_User.email, so the cached field and the stored user
         * field share one key.
         */
        public  final static String user_email = "user_email";
    }
    //---------------------------返回状态----------------------------------------
    public static final String ERROR_ALLNULL = "手机或密码不能为空！";
    public static final String ERROR_PHONE = "手机号码格式不正确！";
    public static final String ERROR_CODE = "验证码错误！";
    public static final String ERROR_READ = "请确定已阅读用户协议！";
    public static final String ERROR_NET = "验证码发送失败！";
    public static final String ERROR_NULL = "不能为空！";
    /**
     * ERROR_NET holds the text for a failed verification-code send, while this one holds the
     * network-fault text, so choose by value, not by name.
     */
    public static final String ERROR_NETR = "网络故障！";
    public static final String ERROR_PSD = "密码重置失败！";
    public static final String ERROR_USERPSD = "密码错误";
    public static final String ERROR_USER = "用户不存在！";
    public static final String UNKOWN = "未知！";
    //---------------------------新鲜事数量----------------------------------------
    public static final int NEWSHEADS = 25;//显示的新鲜事的数目

}
