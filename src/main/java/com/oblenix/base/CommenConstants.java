/*
 * Holds the server base addresses, relative endpoint paths, read-type codes, cache keys and log
 * tags shared across the program. Every member is public static and not final, so any class can
 * reassign one at runtime and all readers then see the new value.
 */
package com.oblenix.base;

public class CommenConstants {
    /**
     * The endpoint paths below have no leading slash and both bases end in one, so joining a base
     * and a path by plain concatenation gives a single separator, e.g. URL_BASE_1 + URL_FINDBUS.
     */
    public static String URL_BASE_1 = "https://api.school-bus.example/";
    public static String URL_BASE_2 = "https://pc.school-bus.example/";

    public static String URL_GETACCREDIT = "teacherPc/terminal/getOssAuthentication";
    /**
     * The three read codes are distinct bits (1, 2 and 4), so they can be combined with OR into
     * one mask, e.g. 1 | 2 = 3 for card plus face.
     */
    public static int Read_Card_Type = 1;
    public static int Read_Face_Type = 2;
    public static int Read_HADN_Type = 4;
    public static String A3_PAD_CARD_BATCH = "a3_pad_card_batch";
    public static String Oss_STS_EXEC = "a3_oss_sts";//缓存OSS 密钥


    // TAG 统一接口
    public static String TAG_OSS = "OSS管理";
    public static String TAG_FIND_CONFIG = "获取配置信息";
    public static String TAG_KEE_LIVE = "保活方案->";
    public static String TAG_FACE = "人脸识别日志->";
    public static String TAG_ALL_CAR = "校车定位相关";
    public static String TAG_LOCATION_UP = "校车定位";
    public static String TAG_CAR_LINES = "线路相关";
    public static String TAG_ALL_USER = "获取所有用户";
    public static String TAG_UP_ATT = "上传->";
    public static String TAG_UP_ATT_IMG = "图片上传->";

    public static String TAG_DEVICE_ID = "设备ID";
    public static String TAG_BLUETOOTH = "蓝牙刷卡日志";
    public static String TAG_RECORD = "记录日志";
    public static String TAG_TIMER_UP_ATT = "自动逻辑";
    public static String TAG_HAND_LOG = "手动打卡日志";

    /**** 交通接口****/
    public static String URL_FINDCONFIG = "terminal/terminalBusConfig/findConfig";//判断是否开启配置
    public static String URL_FINDPARENTS = "terminal/schoolMember/findParents";//上下车推送
    public static String URL_FINDBUS = "terminal/terminalBus/findBus";//获取绑定的校车
    public static String URL_FINDBUSSTATIONS = "terminal/station/findBusStations";//查询校车站点/站点打卡学生列表
    public static String URL_FINDBUSPOSITION = "terminal/busPosition/saveBusPosition";//校车放行（位置变化才提交）
    public static String URL_FINDPOSITIONPATH = "terminal/terminalBusPath/findPositionPath";//查地图规划路线，缓存
    public static String URL_TERMINALBUSPATH = "terminal/terminalBusPath/schoolId";//查地图规划路线，缓存

    //终端获取所有的用户（走新接口）
    public static String URL_FIDALLPADUSER_NEW = "terminal/issue/issuePersonnel";
    /**
     * The path without the _NEW suffix; both user-list constants stay defined, so a caller chooses
     * which endpoint it hits.
     */
    public static String URL_FIDALLPADUSER = "teacherPc/terminal/fidAllPadUser";

    public static String URL_SEND_STUDENT_ATTENDANCE = "terminal/attendance/send_student_attendance";

}
