/*
 * Sends form-encoded HTTP POST requests and returns the response body as a string. Non-200
 * statuses and I/O failures are turned into ApiException with codes from ErrorCodeEnum. Both post
 * methods share one static RequestConfig, build a fresh client per call and close it in a finally
 * block, so nothing is pooled between calls. doPostSSL differs by building its client from
 * getSSLContext with host-name verification and by rejecting a response with no entity.
 */
package io.nirvana.gcp.sdk.util;

import com.alibaba.fastjson.JSON;

import io.nirvana.gcp.sdk.constant.ErrorCodeEnum;
import io.nirvana.gcp.sdk.exception.ApiException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @描述: httpClient工具类
 */
public class HttpClientUtil {

    private static final Logger log = LoggerFactory.getLogger(HttpClientUtil.class);

    // 默认连接超时时间 15秒
    private static final int DEFAULT_CONNECT_TIME_OUT = 15000;
    
    private static final String DEFAULT_CHARSET_UTF_8 = "UTF-8";

    // 设置连接超时时间,连接请求超时时间,数据请求超时时间
    private static RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(DEFAULT_CONNECT_TIME_OUT)
            .setSocketTimeout(DEFAULT_CONNECT_TIME_OUT).setConnectionRequestTimeout(DEFAULT_CONNECT_TIME_OUT)
            .setStaleConnectionCheckEnabled(true).build();
    
    /**
     * 发送HTTP POST请求,以默认设置发送连接请求:连接超时时间、连接请求超时时间、数据请求超时时间；
     *  编码:UTF-8
     * @throws ApiException 
     */
    public static String doPost(String uri, Map<String,String> paramsMap) throws ApiException {
        // Uses no extra headers and UTF-8 for the form body; paramsMap must not be null because
        // its entries are iterated.
        return doPost(uri, paramsMap, null, DEFAULT_CHARSET_UTF_8);
    }
    
    /**
     * 发送HTTP POST请求,以默认设置发送连接请求:连接超时时间、连接请求超时时间、数据请求超时时间；
     * @param paramsMap 参数键值对
     * @param headerParamsMap 头部参数集合
     * @param charset 参数编码
     * @throws ApiException 
     */
    public static String doPost(String uri, Map<String,String> paramsMap, Map<String,String> headerParamsMap, String charset) throws ApiException {
        log.debug("httpClient request uri:{}; \n request params: {} ", uri, JSON.toJSONString(paramsMap));
        // 设置编码
        if(StringUtils.isEmpty(charset)){
            // An empty or null charset falls back to UTF-8 for encoding the form parameters.
            charset = DEFAULT_CHARSET_UTF_8;
        }
        // 连接请求超时,连接超时,数据接收超时
        HttpPost httpPost = new HttpPost(uri);
        // The shared config applies 15000 ms to the connect, socket read and connection-request
        // timeouts.
        httpPost.setConfig(requestConfig);
        // 设置请求header
        if (headerParamsMap != null && !headerParamsMap.isEmpty()) {
            for (Map.Entry<String, String> entry : headerParamsMap.entrySet()) {
                // addHeader appends rather than replaces, so each map entry becomes its own header
                // line.
                httpPost.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // 设置参数
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            // Null keys and values become empty strings, so the form body still carries the pair,
            // e.g. "key=".
            String key = entry.getKey() == null ? "" : entry.getKey();
            String value = entry.getValue() == null ? "" : entry.getValue();
            postParams.add(new BasicNameValuePair(key, value));
        }
        // Charset.forName throws an unchecked exception for an unknown charset name, before any
        // connection is opened.
        httpPost.setEntity(new UrlEncodedFormEntity(postParams, Charset.forName(charset)));
        // 返回结果
        String responseBody = null;
        // A new client per call means no connection reuse across requests; it is closed in the
        // finally block.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            Charset contentCharset = ContentType.getLenientOrDefault(entity).getCharset();
            // The caller's charset only encodes the request; the response is decoded with the
            // Content-Type charset if present, otherwise UTF-8.
            charset = DEFAULT_CHARSET_UTF_8;
            if (contentCharset != null) {
                charset = contentCharset.name();
            }
            // The body is read before the status check so an error response's content can be
            // logged.
            String responseString = EntityUtils.toString(entity, charset);
            int code = response.getStatusLine().getStatusCode();
            if(code != HttpStatus.SC_OK){
                log.error("httpClient response error,  response code:{}, response content: {}", code, responseString);
                // ApiException is not an IOException, so it skips the catch below and reaches the
                // caller after the finally block closes resources.
                throw new ApiException(ErrorCodeEnum.SERVICE_ERROR.getAlias(), "httpClient response error, response code:{" + code + "}");
            }
            log.debug("httpClient response body : {}", response);
            responseBody = responseString;
        } catch (IOException e) {
            log.error("httpClient IO Exception!", e);
            // Timeouts and connection failures surface here with the HTTP_CLIENT_IO_ERROR alias
            // and the I/O message text.
            throw new ApiException(ErrorCodeEnum.HTTP_CLIENT_IO_ERROR.getAlias(), e.getMessage());
        } finally {
            // response stays null when execute failed, so only a received response is closed;
            // close errors are logged and swallowed so they do not replace the result or the
            // exception already in flight.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    log.error("response close error!", e);
                }
            }
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error("httpClient close error!", e);
            }
        }
        // Reached only after a 200 response; every other outcome leaves by exception.
        return responseBody;
    }

    /**
     * 发送HTTP SSL POST请求,以默认设置发送连接请求:连接超时时间、连接请求超时时间、数据请求超时时间；
     * @param paramsMap 参数键值对
     * @param headerParamsMap 头部参数
     * @param charset 编码
     */
    public static String doPostSSL(String uri, Map<String,String> paramsMap, Map<String,String> headerParamsMap, String charset) throws ApiException{
        // 设置编码
        if(StringUtils.isEmpty(charset)){
            charset = DEFAULT_CHARSET_UTF_8;
        }
        HttpPost hp = new HttpPost(uri);
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        String responseBody = null;
        try {
            // 设置请求header
            if (headerParamsMap != null && !headerParamsMap.isEmpty()) {
                for (Map.Entry<String, String> entry : headerParamsMap.entrySet()) {
                    hp.addHeader(entry.getKey(), entry.getValue());
                }
            }
            // The client trusts certificates from getSSLContext and checks that the certificate
            // matches the host name; a failure while building the context throws an unchecked
            // exception that is not caught here.
            httpClient = HttpClients.custom().setSSLContext(getSSLContext())
                    .setSSLHostnameVerifier(new DefaultHostnameVerifier()).build();
            // 设置连接超时时间,连接请求超时时间,数据请求超时时间
            hp.setConfig(requestConfig);

            // 设置参数
            List<NameValuePair> pairList = new ArrayList<NameValuePair>(paramsMap.size());
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                String key = entry.getKey() == null ? "" : entry.getKey();
                String value = entry.getValue() == null ? "" : entry.getValue();
                pairList.add(new BasicNameValuePair(key, value));
            }
            hp.setEntity(new UrlEncodedFormEntity(pairList, Charset.forName(charset)));
            response = httpClient.execute(hp);
            HttpEntity entity = response.getEntity();
            // 返回结果
            if (entity != null) {
                // Unlike doPost, a response without a Content-Type charset is decoded with the
                // request charset rather than forced to UTF-8.
                Charset contentCharset = ContentType.getLenientOrDefault(entity).getCharset();
                if (contentCharset != null) {
                    charset = contentCharset.name();
                }
                String responseString = EntityUtils.toString(entity, charset);
                int code = response.getStatusLine().getStatusCode();
                if(code != HttpStatus.SC_OK){
                    log.error("httpClient response error,  response code:{}, response content: {}",code, responseString);
                    throw new ApiException(ErrorCodeEnum.SERVICE_ERROR.getAlias(), "httpClient response error, response code:{" + code + "}");
                }
                log.debug("httpClient response body : {}", response);
                responseBody =  responseString;
            } else {
                // A missing entity is treated as a service error, since there is no body to
                // return.
                throw new ApiException(ErrorCodeEnum.SERVICE_ERROR.getAlias(), "httpClient response error, response HttpEntity is null!");
            }
        } catch (IOException e) {
            log.error("httpClient IO Exception!", e);
            throw new ApiException(ErrorCodeEnum.HTTP_CLIENT_IO_ERROR.getAlias(), e.getMessage());
        } finally {
            if (response != null) {
                try {
                    // consume reads any remaining content and closes the entity stream so the
                    // connection is released before the client is closed.
                    EntityUtils.consume(response.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // httpClient is still null when building the client threw, so only a built client is
            // closed.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    log.error("httpClient close error!", e);
                }
            }
        }
        return responseBody;
    }

    /**
     * 使用默认信任库校验证书
     * @return SSLContext
     */
    private static SSLContext getSSLContext() {
        SSLContext sslContext = null;
        try {
            // Passing a null KeyStore makes the builder use the JVM's default trust managers, so
            // server certificates are checked against the default trust store.
            sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null).build();
        } catch (NoSuchAlgorithmException e) {
            // Each checked exception is logged with its stack trace and rethrown as an unchecked
            // RuntimeException without the cause, so doPostSSL callers see it outside
            // ApiException.
            log.error("SSLContextBuilder builder error: NoSuchAlgorithmException {}", ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("httpClient builder ssl context error!");
        } catch (KeyManagementException e) {
            log.error("SSLContextBuilder builder error: KeyManagementException {}", ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("httpClient builder ssl context error!");
        } catch (KeyStoreException e) {
            log.error("SSLContextBuilder builder error: KeyStoreException {}", ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("httpClient builder ssl context error!");
        }
        return sslContext;
    }
}
