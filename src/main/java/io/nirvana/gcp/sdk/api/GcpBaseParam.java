/*
 * Holds the parameters of one API call, built through the nested Builder. The Builder checks
 * sign_method and format as they are set, and build() requires a method, turns a null bizData into
 * "" and stamps the current time as the timestamp. getAllParams merges the optional parameters
 * with the fixed keys, and the fixed keys win on a name clash. The sign is stored by setSign after
 * construction and is left out of that map, as are the header parameters.
 */
package io.nirvana.gcp.sdk.api;

import com.alibaba.fastjson.JSON;

import io.nirvana.gcp.sdk.constant.ErrorCodeEnum;
import io.nirvana.gcp.sdk.exception.ApiException;
import io.nirvana.gcp.sdk.exception.ApiRuleException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * desc: 基础请求参数
 */
public class GcpBaseParam {

    private String appKey;
    private String targetAppKey;
    private String method;
    private String timestamp;
    private String signMethod;
    /**
     * Never set by the Builder, so it stays null until setSign is called on the built object.
     */
    private String sign;
    private String format;
    private String bizData;

    /**
     * Values in optParams are already converted to strings. headerParams is kept apart and never
     * enters getAllParams.
     */
    private Map<String, String> optParams = new HashMap<>();
    private Map<String, String> headerParams = new HashMap<>();

    /**
     * putAll copies the Builder's maps into this object's own HashMaps, so adding entries to the
     * Builder after build() does not change this instance.
     */
    private GcpBaseParam(Builder builder) {
        this.appKey = builder.appKey;
        this.bizData = builder.bizData;
        this.format = builder.format;
        this.method = builder.method;
        this.signMethod = builder.signMethod;
        this.targetAppKey = builder.targetAppKey;
        this.timestamp = builder.timestamp;

        this.optParams.putAll(builder.optParams);
        this.headerParams.putAll(builder.headerParams);
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * A null value becomes "". A Date is formatted with the pattern yyyy-MM-dd HH:mm:ss in the JVM
     * default time zone. Anything else uses toString(), so the Integer 5 becomes "5". An existing
     * key is overwritten.
     */
    public void setOptParam(String key, Object value) {
        String strValue;
        if (value == null) {
            strValue = "";
        } else if (value instanceof Date) {
            strValue = DateFormatUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss"); // 时间类型格式转换
        } else {
            strValue = value.toString();
        }
        optParams.put(key, strValue);
    }

    public void setHeader(String key, String value) {
        headerParams.put(key, value);
    }

    /**
     * Starts from a copy of optParams and then puts the seven fixed keys. An optional parameter
     * named "method" is therefore replaced by this.method. Fields that were never set are put as
     * null values, which HashMap accepts.
     */
    public Map<String, String> getAllParams() {
        HashMap<String, String> params = new HashMap<>(this.optParams);

        // 额外添加重要参数
        params.put("app_key", this.appKey);
        params.put("target_app_key", this.targetAppKey);
        params.put("method", this.method);
        params.put("timestamp", this.timestamp);
        params.put("sign_method", this.signMethod);
        params.put("format", this.format);
        params.put("biz_data", this.bizData);

        return params;
    }

    @Override
    public String toString() {
        // fastjson serializes through the public getters, so the output includes the sign and both
        // maps.
        return JSON.toJSONString(this);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public String getMethod() {
        return method;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSignMethod() {
        return signMethod;
    }

    public String getSign() {
        return sign;
    }

    public String getFormat() {
        return format;
    }

    public String getBizData() {
        return bizData;
    }

    /**
     * Returns the live map, so changes made through it show up in later getAllParams results.
     */
    public Map<String, String> getOptParams() {
        return optParams;
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public static class Builder {

        private String appKey;
        private String targetAppKey;
        private String method;
        private String timestamp;
        private String signMethod;
        private String format;
        private String bizData;

        private Map<String, String> optParams = new HashMap<>();
        private Map<String, String> headerParams = new HashMap<>();

        /**
         * @param appKey (客户端) 分配给应用的AppKey
         */
        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * @param targetAppKey (服务端) 分配给应用的AppKey
         */
        public Builder setTargetAppKey(String targetAppKey) {
            this.targetAppKey = targetAppKey;
            return this;
        }

        /**
         * @param method 接口名称
         */
        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        /**
         * @param signMethod 签名方式
         */
        public Builder setSignMethod(String signMethod) throws ApiException {
            // A null or empty value passes. Otherwise only md5, sha1 or hmac are accepted,
            // ignoring case, and the value is stored as given, so "MD5" stays "MD5". Any other
            // value, such as "sha256", throws with the ARGUMENTS_INVALID code.
            if (!StringUtils.isEmpty(signMethod)
                    && !"md5".equalsIgnoreCase(signMethod)
                    && !"sha1".equalsIgnoreCase(signMethod)
                    && !"hmac".equalsIgnoreCase(signMethod)) {
                throw new ApiException(ErrorCodeEnum.ARGUMENTS_INVALID.getAlias(), "param 'sign_method' error!");
            }
            this.signMethod = signMethod;
            return this;
        }

        /**
         * @param format 响应格式
         */
        public Builder setFormat(String format) throws ApiException {
            // A null or empty value passes, and any case of "json" passes. Anything else throws
            // with the ARGUMENTS_INVALID code.
            if (!StringUtils.isEmpty(format) && !"json".equalsIgnoreCase(format)) {
                throw new ApiException(ErrorCodeEnum.ARGUMENTS_INVALID.getAlias(), "param 'format' error!");
            }
            this.format = format;
            return this;
        }

        public Builder setBizData(String bizData) {
            this.bizData = bizData;
            return this;
        }

        /**
         * Applies the same string conversion as the instance method setOptParam.
         */
        public Builder setOptParam(String key, Object value) {
            String strValue;
            if (value == null) {
                strValue = "";
            } else if (value instanceof Date) {
                strValue = DateFormatUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss"); // 时间类型格式转换
            } else {
                strValue = value.toString();
            }
            optParams.put(key, strValue);
            return this;
        }

        public Builder setHeader(String key, String value) {
            headerParams.put(key, value);
            return this;
        }

        /**
         * A null or empty method throws with the ARGUMENTS_MISSING code before any state changes.
         * Otherwise bizData is rewritten in the Builder itself.
         */
        public GcpBaseParam build() throws ApiRuleException {
            if (StringUtils.isEmpty(method)) {
                throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_MISSING.getAlias(), "method cannot be null");
            }
            if (null == bizData) {
                bizData = "";
            }
            // Taken when build() is called, not when the Builder is created. Calling build() twice
            // gives two instances with their own timestamps.
            this.timestamp = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"); // 时间戳
            return new GcpBaseParam(this);
        }
    }
}
