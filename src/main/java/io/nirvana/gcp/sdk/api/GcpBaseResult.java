/*
 * Carries the outcome of a call: a success flag (false by default), an error code and message, and
 * a typed business payload. Static factories build success results or error results from
 * exceptions, from ErrorCodeEnum constants or from raw strings. requestUrl is kept alongside but
 * is not part of the serialized form.
 */
package io.nirvana.gcp.sdk.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.nirvana.gcp.sdk.constant.ErrorCodeEnum;
import io.nirvana.gcp.sdk.exception.ApiException;
import io.nirvana.gcp.sdk.exception.ApiRuleException;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class GcpBaseResult<T> implements Serializable {

    private static final long serialVersionUID = 6530585579926359314L;

    protected boolean success = false;
    protected String  code;
    protected String  msg;
    /**
     * With fastjson this field reads and writes under the JSON key "biz_result".
     */
    @JSONField(name = "biz_result")
    private   T       bizResult;

    /**
     * transient keeps it out of Java serialization.
     */
    private transient String requestUrl;

    public GcpBaseResult() {

    }

    /**
     * Returns a raw type with no payload. Use the generic overload to keep T.
     */
    public static GcpBaseResult success() {
        GcpBaseResult response = new GcpBaseResult();
        response.setSuccess(Boolean.TRUE);
        return response;
    }

    public static <T> GcpBaseResult<T> success(T result) {
        GcpBaseResult<T> baseResult = new GcpBaseResult<>();
        baseResult.setSuccess(Boolean.TRUE);
        baseResult.setBizResult(result);
        return baseResult;
    }

    /**
     * Takes the message from getErrorMessage(), while the ApiException overload uses getMessage().
     */
    public static <T> GcpBaseResult<T> error(ApiRuleException e) {
        GcpBaseResult<T> response = new GcpBaseResult<>();
        response.setSuccess(Boolean.FALSE);
        response.setCode(e.getErrorCode());
        response.setMsg(e.getErrorMessage());
        return response;
    }

    public static <T> GcpBaseResult<T> error(ErrorCodeEnum errorCodeEnum) {
        GcpBaseResult<T> response = new GcpBaseResult<>();
        response.setSuccess(Boolean.FALSE);
        response.setCode(errorCodeEnum.getAlias());
        response.setMsg(errorCodeEnum.getDesc());
        return response;
    }

    public static <T> GcpBaseResult<T> error(ErrorCodeEnum errorCodeEnum, String errorMsg) {
        GcpBaseResult<T> response = new GcpBaseResult<>();
        response.setSuccess(Boolean.FALSE);
        response.setCode(errorCodeEnum.getAlias());
        response.setMsg(errorMsg);
        return response;
    }

    public static <T> GcpBaseResult<T> error(String errorCode, String errorMsg) {
        GcpBaseResult<T> response = new GcpBaseResult<>();
        response.setSuccess(Boolean.FALSE);
        response.setCode(errorCode);
        response.setMsg(errorMsg);
        return response;
    }

    /**
     * With a null exception, only the failure flag is set and code and msg stay null.
     */
    public static <T> GcpBaseResult<T> error(ApiException e) {
        GcpBaseResult<T> response = new GcpBaseResult<>();
        response.setSuccess(Boolean.FALSE);
        if (e != null) {
            response.setCode(e.getErrorCode());
            response.setMsg(e.getMessage());
        }
        return response;
    }

    /**
     * A blank errorMsg leaves msg null instead of falling back to the exception's message.
     */
    public static <T> GcpBaseResult<T> error(ApiException e, String errorMsg) {
        GcpBaseResult<T> response = new GcpBaseResult<>();
        response.setSuccess(Boolean.FALSE);
        if (e != null) {
            response.setCode(e.getErrorCode());
        }
        if (StringUtils.isNotBlank(errorMsg)) {
            response.setMsg(errorMsg);
        }
        return response;
    }

    /**
     * Sets only the flag and leaves code and msg unset.
     */
    public static <T> GcpBaseResult<T> valueOf(Boolean result) {
        GcpBaseResult<T> response = new GcpBaseResult<>();
        response.setSuccess(result);
        return response;
    }

    public GcpBaseResult setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    public GcpBaseResult(ErrorCodeEnum errorCodeEnum) {
        this.success = false;
        this.code = errorCodeEnum.getAlias();
        this.msg = errorCodeEnum.getDesc();
    }

    /**
     * Joins the enum text and the detail with a colon, so ARGUMENTS_INVALID with "x" gives
     * "arguments invalid:x".
     */
    public GcpBaseResult(ErrorCodeEnum errorCodeEnum, String msg) {
        this.success = false;
        this.code = errorCodeEnum.getAlias();
        this.msg = errorCodeEnum.getDesc() + ":" + msg;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getBizResult() {
        return bizResult;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setBizResult(T bizResult) {
        this.bizResult = bizResult;
    }
}
