/*
 * Maps numeric location error codes to readable messages and carries one code with its message.
 * The class does not extend any Throwable type, so instances are passed around as values rather
 * than thrown. Each public constant is an error code. The constructor resolves the code's text
 * once through buildMessage, and the two getters only read the stored pair. Two constants reuse a
 * value: CANT_CAL_BACK equals PATH_ERROR (404), and WIFI_ZERO and WIFI_NOT_TURN_ON are both 1013.
 * Because of this, each of those pairs gets the same message.
 */
package com.tallano.location;

/**
 * Wayz异常类
 */
public final class WzException {
    /**
     * 参数异常。
     */
    public static final int PARAMS_ERROR = 400;

    /**
     * appkey非法或不存在。
     */
    public static final int APPKEY_ILLEGAL = 401;

    /**
     * appkey的权限不正确。
     */
    public static final int APPKEY_PERMISSION_ERROR = 403;
    /**
     * URL路径异常，未找到该路径。
     */
    public static final int PATH_ERROR = 404;

    /**
     * 与PATH_ERROR相同的代码。
     */
    public static final int CANT_CAL_BACK = PATH_ERROR;

    /**
     * API调用频率超出限制。
     */
    public static final int DATA_ERROR = 429;

    /**
     * 定位客户端启动失败。
     */
    public static final int ERROR_START_CLIENT = 3002;
    /**
     * 服务器异常。
     */
    public static final int SERVER_ERROR = 500;

    /**
     * 网关异常，其实质为服务器异常。
     */
    public static final int SERVER_GATWAY_ERROR = 502;

    /**
     * 无网络异常。
     */
    public static final int NETWORK_UNREACHABLE = 2001;

    /**
     * 定位权限异常。
     */
    public static final int NO_PERMISSON = 1001;
    /**
     * 没有获取任何定位信息。
     */
    public static final int CANT_GET_ANY_INFO = 1002;
    /**
     * 飞行模式下无法获取位置信息。
     */
    public static final int AIR_MODE = 1003;
    /**
     * Wifi无效，只能获取一个wifi，又无基站信息。
     */
    public static final int GOT_ONLY_ONE_WIFI = 1004;
    /**
     * 获取到的请求参数为空。
     */
    public static final int GOT_NULL_PARAM = 1005;
    /**
     * 定位结果被模拟导致定位失败。
     */
    public static final int MOCK_LOCATION = 1006;
    /**
     * 无SIM卡，且WIFI功能被关闭。
     */
    public static final int NO_SIM = 1007;
    /**
     * 未设置AppKey异常
     */
    public static final int NO_APPKEY = 1008;
    /**
     * HTTP 网络层服务超时
     */
    public static final int HTTP_OVERTIME = 1009;
    /**
     * 定位服务返回定位失败。
     */
    public static final int CANT_CAL_POSITON = 1010;
    /**
     * option参数非法。
     */
    public static final int ILLEGAL_DEVICE_ID = 1011;
    /**
     * wifi扫描超时
     */
    public static final int WIFI_SCAN_TIMEOUT = 1012;

    /**
     * Wi-Fi未开启
     */
    public static final int WIFI_ZERO = 1013;

    /**
     * Wi-Fi未开启
     */
    public static final int WIFI_NOT_TURN_ON = 1013;

    /**
     * 没有 WIFI权限
     */
    public static final int WIFI_NO_PERMISSION = 1014;

    /**
     * 定位时无网络无GPS信息。
     */
    public static final int ERROR_NO_GNSS_WIFI = 2003;

    /**
     * 定位时的基站信息错误。
     */
    public static final int ERROR_CELLINFO = 2002;
    /**
     * 定位初始化时出现异常。
     */
    public static final int ERROR_INIT = 3001;

    /**
     * These defaults are always overwritten by the constructor, which is the only one, so a built
     * instance never keeps code 0 with an empty message.
     */
    private int errorCode = 0;
    private String errorMessage = "";

    /**
     * 异常包装类
     *
     * @param errorCode 异常代码
     */
    public WzException(int errorCode) {
        this.errorCode = errorCode;
        // The message is fixed at construction and nothing sets either field later, so code and
        // text cannot drift apart.
        errorMessage = buildMessage(errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String buildMessage(int errorCode) {
        // A code with no matching case falls through to the default and keeps this text.
        String str = "UnknownError";
        switch (errorCode) {
            case NO_PERMISSON:
                str = "没有定位权限。";
                break;
            case CANT_GET_ANY_INFO:
                str = "我们无法获取任何定位信息，请尝试打开WI-FI开关和GPS位置服务。";
                break;
            case AIR_MODE:
                str = "因为您开了飞行模式，我们无法获取位置信息。";
                break;
            case NO_APPKEY : str = "您尚未配置AppKey。";
                break;
            case GOT_ONLY_ONE_WIFI:
                str = "由于仅扫描到单个wifi，且没有基站信息。";
                break;
            case GOT_NULL_PARAM:
                str = "获取到的请求参数为空，可能获取过程中出现异常。";
                break;
            case CANT_CAL_POSITON:
                str = "定位服务返回定位失败。";
                break;
            case ILLEGAL_DEVICE_ID:
                str = "option参数非法";
                break;
            case MOCK_LOCATION:
                str = "定位结果被模拟导致定位失败。";
                break;
            case NO_SIM:
                str = "由于手机没插sim卡且WIFI功能被关闭";
                break;
            case ERROR_INIT:
                str = "定位初始化时出现异常。";
                break;
            case ERROR_START_CLIENT:
                str = "定位客户端启动失败。";
                break;
            case HTTP_OVERTIME:
                str = "网络请求超时";
                break;

            case ERROR_NO_GNSS_WIFI:
                str = "定位时无网络无GPS信息";
                break;

            case NETWORK_UNREACHABLE:
                str = "无网络,请求服务器过程中的异常，多为网络情况差，链路不通导致。";
                break;
            case ERROR_CELLINFO:
                str = "定位时的基站信息错误。";
                break;

            case PARAMS_ERROR:
                str = "参数异常。";
                break;
            case APPKEY_ILLEGAL:
                str = "Appkey非法或不存在";
                break;
            case APPKEY_PERMISSION_ERROR:
                str = "Appkey权限异常";
                break;
            // CANT_CAL_BACK has the same value, so it also resolves here to the URL-path message.
            case PATH_ERROR:
                str = "URL路径异常";
                break;
            // Both 500 and 502 share one server message, because the gateway error is treated as a
            // server error.
            case SERVER_ERROR:
            case SERVER_GATWAY_ERROR:
                str = "服务器异常";
                break;

            // This is the only message in English; the others are in Chinese.
            case DATA_ERROR:
                str = "API rate limit exceeded";
                break;

            case WIFI_SCAN_TIMEOUT:
                str = "Wi-Fi扫描超时";
                break;
			
			// WIFI_NOT_TURN_ON is also 1013, and a switch cannot repeat a constant value, so this
			// single case covers both names.
			case WIFI_ZERO:
				str = "Wi-Fi未开启";
				break;
			
			case WIFI_NO_PERMISSION:
				str = "Wi-Fi扫描无权限";
				break;
            // Every declared constant has a case above, so only undeclared values land here, for
            // example 0 or 999, and they return "UnknownError".
            default:
                break;
        }
        return str;
    }
}
