/*
 * Sends signed form-encoded POST requests to a remote service and turns the JSON reply into a
 * typed `GcpBaseResult`. A typed `GcpRequest` goes through `execute(request)`, which builds a
 * `GcpBaseParam`. That passes to `execute(baseParam, clazz)`, then to the raw `execute(baseParam)`
 * that signs and posts, and the reply comes back through `parseBaseResult`. The constructor fixes
 * server URL, keys, secret, format, sign method and charset once. Every call reuses them to fill
 * parameters the caller left empty, to validate and to sign.
 */
package io.nirvana.gcp.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.nirvana.gcp.sdk.api.GcpBaseParam;
import io.nirvana.gcp.sdk.api.GcpBaseResult;
import io.nirvana.gcp.sdk.api.GcpClient;
import io.nirvana.gcp.sdk.api.GcpRequest;
import io.nirvana.gcp.sdk.api.GcpResponse;
import io.nirvana.gcp.sdk.constant.ErrorCodeEnum;
import io.nirvana.gcp.sdk.exception.ApiException;
import io.nirvana.gcp.sdk.exception.ApiRuleException;
import io.nirvana.gcp.sdk.util.GcpUtil;
import io.nirvana.gcp.sdk.util.HttpClientUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gcp服务默认调用客户端
 *
 */
public class DefaultHttpClient implements GcpClient {

    private static final Logger log = LoggerFactory.getLogger(DefaultHttpClient.class);

    /** 服务方请求地址*/
    private String serverUrl;
    /** 应用key*/
    private String appKey;
    /** 应用密钥 */
    private String appSecret;
    /** 目标服务应用key */
    private String targetAppKey;
    /** 请求业务数据的格式。目前只支持JSON格式。*/
    private String format = "json";
    /** 签名算法*/
    private String signMethod = "md5";
    /** 实际采用的编码格式，可以设定的是 GBK 或 UTF-8，暂定UTF-8*/
    private String charset = "UTF-8";
    /** 是否启用 Gzip 压缩*/
    private boolean useGzipEncoding = true;

    /**
     * 构造方法
     * @param serverUrl
     * @param appKey
     * @param appSecret
     * @param targetAppKey
     */
    public DefaultHttpClient(String serverUrl, String appKey, String appSecret, String targetAppKey) {
        // Passing null for format, sign method and charset forwards to the full constructor, where
        // null or empty values leave the field defaults json, md5 and UTF-8 in place.
        this(serverUrl, appKey, appSecret, targetAppKey, null);
    }

    /**
     * 构造方法
     * @param serverUrl
     * @param appKey
     * @param appSecret
     * @param targetAppKey
     * @param format
     */
    public DefaultHttpClient(String serverUrl, String appKey, String appSecret, String targetAppKey, String format) {
        this(serverUrl, appKey, appSecret, targetAppKey, format, null, null);
    }

    /**
     * 构造方法
     * @param serverUrl
     * @param appKey
     * @param appSecret
     * @param targetAppKey
     * @param format
     * @param signMethod
     * @param charset
     */
    public DefaultHttpClient(String serverUrl, String appKey, String appSecret, String targetAppKey,
                          String format, String signMethod, String charset) {
        // Only non-empty arguments override the defaults, so passing "" for charset keeps UTF-8.
        // Nothing is validated here; `checkParams` rejects bad values on every send instead.
        if (StringUtils.isNotEmpty(format)) {
            this.format = format;
        }
        if (StringUtils.isNotEmpty(signMethod)) {
            this.signMethod = signMethod;
        }
        if (StringUtils.isNotEmpty(charset)) {
            this.charset = charset;
        }
        this.serverUrl = serverUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.targetAppKey = targetAppKey;

    }

    @Override
    public <T extends GcpResponse> GcpBaseResult<T> execute(GcpRequest<T> request) throws ApiException {
        // `check()` runs first so a rule failure stops before serialization or any network call.
        // The whole request object is serialized to JSON as the business data, and `getIsTest()`
        // goes along as the optional from_test parameter.
        request.check();
        Class<T> clazz = request.getResponseClass();
        // 封装基础参数
        GcpBaseParam.Builder builder = new GcpBaseParam.Builder()
                .setAppKey(appKey)
                .setFormat(format)
                .setSignMethod(signMethod)
                .setBizData(JSON.toJSONString(request))
                .setMethod(request.getApiMethodName())
                .setTargetAppKey(targetAppKey)
                .setOptParam("from_test", request.getIsTest());
        GcpBaseParam baseParam = builder.build();
        return this.execute(baseParam, clazz);
    }

    @Override
    public <T> GcpBaseResult<T> execute(GcpBaseParam baseParam, Class<T> clazz) throws ApiException {
        // 执行请求
        String response = this.execute(baseParam);
        // 解析请求结果
        GcpBaseResult<T> baseResult = parseBaseResult(response, clazz);
        // The server URL is stamped on every result, including the error results produced while
        // parsing.
        baseResult.setRequestUrl(serverUrl);
        return baseResult;
    }

    /**
     * Never throws: an exception from JSON parsing is logged and becomes a `RESULT_IS_NULL` error,
     * as does a null result from the helper.
     */
    private <T> GcpBaseResult<T> parseBaseResult(String response, Class<T> clazz) {
        try {
            GcpBaseResult<T> baseResult = parseBaseResultFromJson(response, clazz);
            if(baseResult != null){
                return baseResult;
            }
        } catch (Exception e) {
            log.warn("parseBaseResult from json failure", e);
        }
        return GcpBaseResult.error(ErrorCodeEnum.RESULT_IS_NULL);
    }

    private <T> GcpBaseResult<T> parseBaseResultFromJson(String response, Class<T> clazz) {
        // A blank body or a JSON `null` yields `RESULT_IS_NULL` rather than an exception.
        if(StringUtils.isBlank(response)){
            return GcpBaseResult.error(ErrorCodeEnum.RESULT_IS_NULL);
        }
        JSONObject jsonObject = JSON.parseObject(response);
        if(jsonObject == null){
            return GcpBaseResult.error(ErrorCodeEnum.RESULT_IS_NULL);
        }
        // "success" is read as text and passed to `Boolean.valueOf`, so true or "TRUE" gives true,
        // while a missing value, false or any other text such as "yes" gives false.
        GcpBaseResult<T> baseResult = GcpBaseResult.valueOf(jsonObject.get("success") == null ?
                Boolean.FALSE : Boolean.valueOf(jsonObject.get("success").toString()));
        baseResult.setCode(jsonObject.getString("code"));
        baseResult.setMsg(jsonObject.getString("msg"));
        // code and msg are copied as sent and may be null; biz_result is converted to the caller's
        // class.
        baseResult.setBizResult(jsonObject.getObject("biz_result", clazz));
        return baseResult;
    }

    /**
     * Each parameter left empty on `baseParam` is filled from the client's own settings. The map
     * is then validated, signed and posted, in that order.
     */
    @Override
    public String execute(GcpBaseParam baseParam) throws ApiException {
        // 请求头参数
        Map<String, String> headerParams = baseParam.getHeaderParams();
        // 请求参数
        Map<String, String> allParams = baseParam.getAllParams();
        if (StringUtils.isEmpty(baseParam.getAppKey())) {
            allParams.put("app_key", appKey);
        }
        if (StringUtils.isEmpty(baseParam.getTargetAppKey())) {
            allParams.put("target_app_key", targetAppKey);
        }
        if (StringUtils.isEmpty(baseParam.getFormat())) {
            allParams.put("format", StringUtils.isEmpty(format) ? "json" : format);
        }
        if (StringUtils.isEmpty(baseParam.getSignMethod())) {
            allParams.put("sign_method", StringUtils.isEmpty(signMethod) ? "md5" : signMethod);
        }
        // from_test defaults to the string "false", so the value is always present among the
        // signed parameters; the receiver includes from_test when it recomputes the signature.
        if (!allParams.containsKey("from_test")) {
            allParams.put("from_test", Boolean.FALSE.toString());
        }
        // A Content-Type supplied by the caller is kept, and only a missing one gets the form type
        // with this client's charset.
        if (!headerParams.containsKey("Content-Type")) {
            headerParams.put("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
        }
        // 校验请求合法性
        this.checkParams(allParams);
        // 生成签名
        String sign = GcpUtil.signGcpRequest(allParams, appSecret, allParams.get("sign_method"));
        // The signature is computed before "sign" is added, so it covers every other parameter but
        // not itself. It is then both sent in the form and recorded on `baseParam`.
        allParams.put("sign", sign);
        baseParam.setSign(sign);
        // Encoding Common
        if (useGzipEncoding) {
            // Headers are added after signing and are not part of the signed input.
            headerParams.put("Accept-Encoding", "gzip");
        }
        // 执行请求
        return HttpClientUtil.doPostSSL(serverUrl, allParams, headerParams, charset);

    }

    /**
     * 校验请求合法性
     * @param allParams
     * @throws ApiRuleException
     */
    private void checkParams(Map<String, String> allParams) throws ApiRuleException {
        // Client settings are checked before the map values, so a missing server URL is reported
        // ahead of a bad key. Comparisons ignore case: "utf-8" passes while "ISO-8859-1" gives
        // `ARGUMENTS_INVALID`.
        if (StringUtils.isEmpty(serverUrl)) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_MISSING.getAlias(), "serverUrl cannot be null!");
        }
        if (StringUtils.isEmpty(appSecret)) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_MISSING.getAlias(), "appSecret cannot be null!");
        }
        if (StringUtils.isEmpty(charset)) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_MISSING.getAlias(), "charset cannot be null!");
        } else if (!"GBK".equalsIgnoreCase(charset) && !"UTF-8".equalsIgnoreCase(charset)) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_INVALID.getAlias(), "charset invalid!");
        }
        if (StringUtils.isEmpty(allParams.get("app_key"))) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_MISSING.getAlias(), "appKey cannot be null!");
        }
        if (StringUtils.isEmpty(allParams.get("target_app_key"))) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_MISSING.getAlias(), "targetAppKey cannot be null!");
        }
        String format = allParams.get("format");
        if (StringUtils.isEmpty(format)) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_MISSING.getAlias(), "format cannot be null!");
        } else if (!"json".equalsIgnoreCase(format)) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_INVALID.getAlias(), "format invalid!");
        }
        // Sign method must be md5, sha1 or hmac; the same map value is what `execute` passes to
        // the signer.
        String signMethod = allParams.get("sign_method");
        if (StringUtils.isEmpty(signMethod)) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_MISSING.getAlias(), "signMethod cannot be null!");
        } else if (!"md5".equalsIgnoreCase(signMethod)
                && !"sha1".equalsIgnoreCase(signMethod)
                && !"hmac".equalsIgnoreCase(signMethod)) {
            throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_INVALID.getAlias(), "signMethod invalid!");
        }
    }



}
