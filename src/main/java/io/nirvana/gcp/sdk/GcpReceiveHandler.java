/*
 * Receives signed form requests on the servlet side and answers each with one `GcpBaseResult`
 * written as text. `handle` first runs `verifyParam`, which checks required parameters, the
 * timestamp window, the target key and the signature. It then looks up the listener registered for
 * the "method" parameter, deserializes biz_data into that listener's concrete request type and
 * writes the listener's result or an error code. Setup is: construct, call `init` to reject empty
 * credentials, register listeners, then call `handle` per request. Registration and handling share
 * one unsynchronized `HashMap`.
 */
package io.nirvana.gcp.sdk;

import com.alibaba.fastjson.JSONObject;

import io.nirvana.gcp.sdk.api.GcpBaseResult;
import io.nirvana.gcp.sdk.api.GcpRequest;
import io.nirvana.gcp.sdk.api.GcpResponse;
import io.nirvana.gcp.sdk.constant.ErrorCodeEnum;
import io.nirvana.gcp.sdk.exception.ApiException;
import io.nirvana.gcp.sdk.util.GcpUtil;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接收远程请求处理器
 *
 */
public class GcpReceiveHandler {

    private static final Logger log = LoggerFactory.getLogger(GcpReceiveHandler.class);


    /** 应用key*/
    private String appKey;
    /** 应用密钥 */
    private String appSecret;
    /** 响应内容类型 */
    private String responseContentType;
    /** 接收参数监听 */
    private Map<String, GcpReceiveListener> receiveListeners;

    /** 请求时间误差允许最大值（单位：毫秒） 10分钟 */
    private long maxTimeDiff = 10 * 60 * 1000L;

    /**
     * The constructor does no validation; `init` checks the credentials and `handle` never calls
     * it.
     */
    public GcpReceiveHandler(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.responseContentType = "text/html;charset=UTF-8";
        this.receiveListeners = new HashMap<>();
    }

    public void init() {
        if (StringUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("appKey cannot be empty!");
        }
        if (StringUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("appSecret cannot be empty!");
        }
    }

    /***
     * 注册接收参数监听器
     * @param api
     * @param receiveListener
     */
    public void registerReceiveListener(String api, GcpReceiveListener receiveListener) {
        // Registering the same api again replaces the earlier listener. The key must match the
        // request's "method" parameter exactly.
        receiveListeners.put(api, receiveListener);
    }

    /**
     * 处理请求
     * @param request
     * @param response
     * @throws IOException
     */
    public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // 首先校验请求合法性
        GcpBaseResult<GcpResponse> verifyResult = verifyParam(request);
        // `verifyParam` returns null only when every check passes, so a non-null value is the
        // error to send back.
        if(verifyResult != null){
            print(response, verifyResult);
        }else{
            // 获取数据业务数据
            String bizData = request.getParameter("biz_data");
            // 获取请求的方法
            String bizMethod = request.getParameter("method");
            // 获取对应的处理器
            GcpReceiveListener receiveListener = receiveListeners.get(bizMethod);
            // A method with no registered listener gets `METHOD_NOT_LISTEN`.
            if(receiveListener != null){
                // 获取请求数据映射对象
                Class<?> requestClass = null;
                // The first public `execute` parameter whose type is not `GcpRequest` itself is
                // taken as the target type. A listener implementing `GcpReceiveListener<MyReq,
                // MyResp>` has a compiler bridge `execute(GcpRequest)` alongside `execute(MyReq)`,
                // and this loop picks `MyReq`.
                Method[] methods = receiveListener.getClass().getMethods();
                findRequestClass:
                for(Method method : methods){
                    if("execute".equals(method.getName())){
                        Class<?>[] parameterTypes = method.getParameterTypes();
                        for(Class<?> parameterType : parameterTypes){
                            if(!parameterType.getName().equals(GcpRequest.class.getName())){
                                requestClass = parameterType;
                                break findRequestClass;
                            }
                        }
                    }
                }

                // 执行监听器方法
                GcpRequest gcpRequest = null;
                try {
                    // Any failure, including a cast failure, ends the request with
                    // `DESERIALIZE_ERROR` before the listener runs.
                    gcpRequest = (GcpRequest) JSONObject.parseObject(bizData, requestClass);
                } catch (Throwable e) {
                    log.error("Request data deserialize error！", e);
                    print(response, GcpBaseResult.error(ErrorCodeEnum.DESERIALIZE_ERROR));
                    return;
                }

                // 监听器内部执行业务逻辑，如果抛ApiException，需要把ApiException里组装的BaseResult提取并打印；
                // 否则返回LISTENER_INNER_ERROR。
                try {
                    // An `ApiException` becomes an error result built from that exception, and any
                    // other throwable becomes `LISTENER_INNER_ERROR`.
                    GcpResponse result = receiveListener.execute(gcpRequest);
                    print(response, GcpBaseResult.success(result));
                }catch (ApiException e){
                    log.error("Listener internal execute error.");
                    print(response, GcpBaseResult.error(e));
                } catch (Throwable e) {
                    log.error("Listener internal execute error！", e);
                    print(response, GcpBaseResult.error(ErrorCodeEnum.LISTENER_INNER_ERROR));
                }
            }else{
                print(response, GcpBaseResult.error(ErrorCodeEnum.METHOD_NOT_LISTEN));
            }
        }
    }

    /**
     * 验证请求数据合法性
     * @param request
     * @return
     */
    private GcpBaseResult<GcpResponse> verifyParam(HttpServletRequest request) {
        // 首先校验请求合法性
        String appKey = request.getParameter("app_key");
        String targetAppKey = request.getParameter("target_app_key");
        String method = request.getParameter("method");
        String timestamp = request.getParameter("timestamp");
        String format = request.getParameter("format");
        String signMethod = request.getParameter("sign_method");
        String sign = request.getParameter("sign");
        // Required parameters are checked in a fixed order and only the first missing one is
        // reported. "sign" is not checked here; an absent sign simply fails the signature
        // comparison below.
        if(StringUtils.isEmpty(appKey)){
            return GcpBaseResult.error(ErrorCodeEnum.BASE_APP_KEY_INVALID);
        }else if(StringUtils.isEmpty(targetAppKey)){
            return GcpBaseResult.error(ErrorCodeEnum.BASE_TARGET_APP_KEY_INVALID);
        }else if(StringUtils.isEmpty(method)){
            return GcpBaseResult.error(ErrorCodeEnum.BASE_METHOD_INVALID);
        }else if(StringUtils.isEmpty(timestamp)){
            return GcpBaseResult.error(ErrorCodeEnum.BASE_TIMESTAMP_INVALID);
        }else if(StringUtils.isEmpty(format)){
            return GcpBaseResult.error(ErrorCodeEnum.BASE_FORMAT_INVALID);
        }else if(StringUtils.isEmpty(signMethod)){
            return GcpBaseResult.error(ErrorCodeEnum.BASE_SIGN_METHOD_INVALID);
        }else{
            // 时间校验
            try {
                // The timestamp must match yyyy-MM-dd HH:mm:ss and is read in the JVM's default
                // time zone; unparsable text gives `BASE_TIMESTAMP_INVALID`.
                Date dateTime = DateUtils.parseDate(timestamp, "yyyy-MM-dd HH:mm:ss");
                // 调用服务方发送过来的时间与服务方当前时间不能超过最大时间差，否则认为请求无效
                if(Math.abs(System.currentTimeMillis() - dateTime.getTime()) > maxTimeDiff){
                    return GcpBaseResult.error(ErrorCodeEnum.REQUEST_TIME_ERROR);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return GcpBaseResult.error(ErrorCodeEnum.BASE_TIMESTAMP_INVALID);
            }
            // 请求的目标应用key和当前方应用key不一致，认为请求无效
            if(!this.appKey.equals(targetAppKey)){
                return GcpBaseResult.error(ErrorCodeEnum.BASE_APP_KEY_INVALID,
                        "Inconsistent appKey; [consumer] appKey：" + appKey
                                + "，[provider] appKey：" + this.appKey);
            }
        }
        // 验证签名
        Map<String, String> signParamMap = new HashMap<>(10);
        signParamMap.put("app_key", appKey);
        signParamMap.put("target_app_key", targetAppKey);
        signParamMap.put("method", method);
        signParamMap.put("timestamp", timestamp);
        signParamMap.put("format", format);
        signParamMap.put("sign_method", signMethod);
        signParamMap.put("from_test", request.getParameter("from_test"));
        signParamMap.put("biz_data", request.getParameter("biz_data"));
        String reSign = GcpUtil.signGcpRequest(signParamMap, appSecret, signMethod);
        if(!reSign.equals(sign)){
            return GcpBaseResult.error(ErrorCodeEnum.ARGUMENTS_INVALID, "sign invalid!");
        }
        return null;
    }

    /**
     * 输出响应内容
     * @param response
     * @param result
     * @throws IOException
     */
    private void print(HttpServletResponse response, GcpBaseResult result) throws IOException {
        // The writer is closed after one write, so each branch of `handle` emits a single result.
        log.info("Response：{} \n", result.toString());
        response.setHeader("Content-type", responseContentType);
        Writer writer = response.getWriter();
        writer.write(result.toString());
        writer.flush();
        writer.close();
    }






}
