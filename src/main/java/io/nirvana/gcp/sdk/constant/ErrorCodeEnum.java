/*
 * Error codes, each pairing a short code string such as "B0003" with a description. GcpBaseParam's
 * builder and the GcpBaseResult factories put getAlias() into the result's code. Depending on the
 * factory or constructor, getDesc() becomes the message or its prefix.
 */
package io.nirvana.gcp.sdk.constant;

public enum ErrorCodeEnum {

    APP_KEY_ERROR("B0001", "appKey error!"),
    ARGUMENTS_MISSING("B0002", "arguments missing"),
    ARGUMENTS_INVALID("B0003", "arguments invalid"),
    SERVICE_ERROR("B0004", "service error!"),
    HTTP_CLIENT_IO_ERROR("B0005", "httpClient IO error!"),

    // 基础请求校验
    BASE_SIGN_METHOD_INVALID("B0010", "sign_method error！"),
    BASE_APP_KEY_INVALID("B0011", "appKey error！"),
    BASE_TARGET_APP_KEY_INVALID("B0012", "targetAppKey error！"),
    BASE_TIMESTAMP_INVALID("B0013", "timestamp error！"),
    BASE_FORMAT_INVALID("B0014", "format error！"),
    BASE_METHOD_INVALID("B0015", "method error！"),

    // 安全校验
    REQUEST_TIME_ERROR("B0020", "Request timestamp invalid"),
    SIGN_INVALID("B0021", "sign mismatching!"),


    // 服务器端-序列化校验
    DESERIALIZE_ERROR("B0022", "Param deserialize error！"),
    METHOD_NOT_LISTEN("B0023", "Cannot find receiveListener！"),
    LISTENER_INNER_ERROR("B0024", "Listener internal error！"),

    // 返回结果异常
    RESULT_IS_NULL("B0025", "结果集为空");

    /**
     * alias is the value used as the error code in results and exceptions, and desc is the
     * human-readable text.
     */
    private String alias;
    private String desc;

    ErrorCodeEnum(String alias, String desc) {
        this.alias = alias;
        this.desc = desc;
    }

    public String getAlias() {
        return alias;

    }

    public String getDesc() {
        return desc;

    }
}
