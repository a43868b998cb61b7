/*
 * Computes request signatures from a parameter map. Keys are sorted, and each key and its value
 * are concatenated between two copies of the secret. The resulting string is hashed with MD5,
 * SHA-1 or HMAC-MD5 into lowercase hex. The second overload also appends a request body just
 * before the closing secret.
 */
package io.nirvana.gcp.sdk.util;

import io.nirvana.gcp.sdk.constant.ErrorCodeEnum;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**  
 * @描述: 签名工具类
 */
public abstract class GcpUtil {
    private static final Logger log = LoggerFactory.getLogger(GcpUtil.class);

    /**
     * 生成签名，参数不包含请求body体
     * 
     * @param params 请求业务参数
     * @param secret 签名秘钥
     * @param signMethod 签名方法
     */
    public static String signGcpRequest(Map<String, String> params, String secret, String signMethod) {
        // Keys are sorted in natural String order so the signature does not depend on map
        // iteration order; e.g. secret "s" and {b=2, a=1} give "sa1b2s".
        String[] keys = params.keySet().toArray(new String[] {});
        Arrays.sort(keys);
        StringBuilder query = new StringBuilder(secret);
        for (String key : keys) {
            String value = params.get(key);
            if (StringUtils.isNotEmpty(key)) {
                query.append(key);
            }
            // Empty or null values add nothing, so a key with an empty value contributes only its
            // name.
            if (StringUtils.isNotEmpty(value)) {
                query.append(value);
            }
        }
        query.append(secret);
        String sign = null;
        // sign crypto
        if ("md5".equalsIgnoreCase(signMethod)) {
            sign = DigestUtils.md5Hex(query.toString());
        } else if ("sha1".equalsIgnoreCase(signMethod)) {
            sign = DigestUtils.sha1Hex(query.toString());
        } else if ("hmac".equalsIgnoreCase(signMethod)) {
            sign = HmacUtils.hmacMd5Hex(secret, query.toString());
        } else {
            throw new RuntimeException(ErrorCodeEnum.BASE_SIGN_METHOD_INVALID.getDesc());
        }
        log.debug("sign: {}", sign);
        return sign;
    }

    /**
     * 生成签名，参数包含请求body体
     * 
     * @param params 请求业务参数
     * @param body 请求 body 体
     * @param secret 签名秘钥
     * @param signMethod 签名方法
     */
    public static String signGcpRequest(Map<String, String> params, String body, String secret, String signMethod) {
        String[] keys = params.keySet().toArray(new String[] {});
        Arrays.sort(keys);
        StringBuilder query = new StringBuilder();
        query.append(secret);
        for (String key : keys) {
            String value = params.get(key);
            if (StringUtils.isNotEmpty(key)) {
                query.append(key);
            }
            if (StringUtils.isNotEmpty(value)) {
                query.append(value);
            }
        }
        // The body goes after the last parameter and before the trailing secret, e.g.
        // "sa1b2{json}s"; a null body is appended as the text "null".
        query.append(body).append(secret);
        String sign = null;
        // sign crypto
        if ("md5".equalsIgnoreCase(signMethod)) {
            sign = DigestUtils.md5Hex(query.toString());
        } else if ("sha1".equalsIgnoreCase(signMethod)) {
            sign = DigestUtils.sha1Hex(query.toString());
        } else if ("hmac".equalsIgnoreCase(signMethod)) {
            sign = HmacUtils.hmacMd5Hex(secret, query.toString());
        } else {
            throw new RuntimeException(ErrorCodeEnum.BASE_SIGN_METHOD_INVALID.getDesc());
        }
        return sign;
    }
}
