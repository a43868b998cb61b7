/*
 * Starts one loopback Jetty server with the example handler, plus a listener that always throws
 * and a second path that adds a Content-Encoding header. The tests then drive it with
 * DefaultHttpClient and with hand-signed forms posted through HttpClientUtil.doPost. All tests
 * share the static server, url and client, which are set up once in start and torn down in stop,
 * so no test may rely on another's order or leftovers. The checks cover typed and raw answers, the
 * handler's refusal codes, listener errors, header handling and connection release.
 */
package io.nirvana.gcp.sdk;

import static io.nirvana.gcp.sdk.example.HelloExample.APP_SECRET;
import static io.nirvana.gcp.sdk.example.HelloExample.CALLER_APP_KEY;
import static io.nirvana.gcp.sdk.example.HelloExample.HELLO_METHOD;
import static io.nirvana.gcp.sdk.example.HelloExample.PROVIDER_APP_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.nirvana.gcp.sdk.api.GcpBaseParam;
import io.nirvana.gcp.sdk.api.GcpBaseResult;
import io.nirvana.gcp.sdk.example.HelloExample;
import io.nirvana.gcp.sdk.example.HelloExample.HelloRequest;
import io.nirvana.gcp.sdk.example.HelloExample.HelloResponse;
import io.nirvana.gcp.sdk.exception.ApiException;
import io.nirvana.gcp.sdk.exception.ApiRuleException;
import io.nirvana.gcp.sdk.util.GcpUtil;
import io.nirvana.gcp.sdk.util.HttpClientUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DefaultHttpClient against GcpReceiveHandler served by the example's Jetty servlet on loopback. */
public class RoundTripTest {

    /**
     * Shared by every test; started in start and stopped in stop.
     */
    private static Server server;
    private static String url;
    private static DefaultHttpClient client;

    @BeforeClass
    public static void start() throws Exception {
        final GcpReceiveHandler handler = HelloExample.newHandler();
        // This listener throws an unchecked exception, which
        // handlerReportsUnregisteredMethodAndListenerErrors expects back as result code B0024
        // rather than as a client-side exception.
        handler.registerReceiveListener("example.broken", new GcpReceiveListener<HelloRequest, HelloResponse>() {
            @Override
            public HelloResponse execute(HelloRequest request) {
                throw new IllegalStateException("broken");
            }
        });
        // startProvider has already started the server, so the extra servlet below is added to a
        // running context.
        server = HelloExample.startProvider(handler);
        url = HelloExample.urlOf(server);
        // the same handler behind a servlet whose answers carry "Content-Encoding: identity"
        ((ServletContextHandler) server.getHandler()).addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                // Set before delegating so the header is already on the response when the handler
                // writes its body.
                resp.setHeader("Content-Encoding", "identity");
                handler.handle(req, resp);
            }
        }), "/identity");
        // Uses the same secret as the handler; the caller and provider keys must match what the
        // handler checks.
        client = new DefaultHttpClient(url, CALLER_APP_KEY, APP_SECRET, PROVIDER_APP_KEY);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HelloRequest hello(String name) {
        HelloRequest request = new HelloRequest();
        request.setName(name);
        return request;
    }

    /**
     * biz_data is built by string concatenation, so a name containing a quote or backslash would
     * break the JSON; the tests pass plain names only.
     */
    private static GcpBaseParam param(String method, String name) throws ApiException {
        return new GcpBaseParam.Builder().setMethod(method).setBizData("{\"name\":\"" + name + "\"}").build();
    }

    /** A complete form signed by hand, as a caller without DefaultHttpClient would send it. */
    private static Map<String, String> signed(String targetAppKey, long timeMillis) {
        // A HashMap is fine because the signature sorts keys, so insertion order does not matter.
        Map<String, String> params = new HashMap<>();
        params.put("app_key", CALLER_APP_KEY);
        params.put("target_app_key", targetAppKey);
        params.put("method", HELLO_METHOD);
        // Formatted at second precision in the JVM's default time zone. The stale test passes a
        // time 11 minutes back to fall outside the window the handler accepts.
        params.put("timestamp", DateFormatUtils.format(new Date(timeMillis), "yyyy-MM-dd HH:mm:ss"));
        params.put("format", "json");
        params.put("sign_method", "sha1");
        // The empty value is still sent and signed, matching what GcpUtilTest pins down.
        params.put("from_test", "");
        // The "&" must reach the handler as part of the value and not split the form.
        // handSignedFormThroughDoPost checks this through the echoed greeting.
        params.put("biz_data", "{\"name\":\"Dee & co\"}");
        // Signed last, over every other entry. Any change to params afterwards, as in the tamper
        // test, makes the sign mismatch.
        params.put("sign", GcpUtil.signGcpRequest(params, APP_SECRET, "sha1"));
        return params;
    }

    /**
     * doPost returns the response body as text, which is parsed as one JSON object.
     */
    private static JSONObject post(Map<String, String> params) throws ApiException {
        return JSON.parseObject(HttpClientUtil.doPost(url, params));
    }

    private static void assertFailure(String code, GcpBaseResult<?> result) {
        assertEquals(false, result.isSuccess());
        assertEquals(code, result.getCode());
    }

    @Test
    public void typedRequestGetsTypedBizResult() throws ApiException {
        GcpBaseResult<HelloResponse> result = client.execute(hello("Ann"));
        assertTrue(result.isSuccess());
        assertEquals("Hello, Ann!", result.getBizResult().getGreeting());
    }

    @Test
    public void handBuiltParamGetsResponseClass() throws ApiException {
        GcpBaseResult<HelloResponse> result = client.execute(param(HELLO_METHOD, "Bo"), HelloResponse.class);
        assertEquals("Hello, Bo!", result.getBizResult().getGreeting());
        // The result also reports the URL it was sent to, which must equal the client's configured
        // URL.
        assertEquals(url, result.getRequestUrl());
    }

    @Test
    public void handBuiltParamGetsRawJson() throws ApiException {
        // The single-argument execute returns the raw JSON text, whose fields use snake_case names
        // such as biz_result.
        JSONObject answer = JSON.parseObject(client.execute(param(HELLO_METHOD, "Cy")));
        assertEquals(true, answer.getBoolean("success"));
        assertEquals("Hello, Cy!", answer.getJSONObject("biz_result").getString("greeting"));
    }

    @Test
    public void handSignedFormThroughDoPost() throws ApiException {
        JSONObject answer = post(signed(PROVIDER_APP_KEY, System.currentTimeMillis()));
        assertEquals("Hello, Dee & co!", answer.getJSONObject("biz_result").getString("greeting"));
    }

    @Test
    public void handlerRefusesMissingFields() throws ApiException {
        // Each pair gives a field to drop and the code expected back. Each form is signed with the
        // field present and then has it removed. Getting the field's own code rather than B0003
        // shows that the missing-field checks run before the sign check.
        String[][] fieldCodes = {{"app_key", "B0011"}, {"target_app_key", "B0012"}, {"method", "B0015"},
                {"timestamp", "B0013"}, {"format", "B0014"}, {"sign_method", "B0010"}};
        for (String[] fieldCode : fieldCodes) {
            Map<String, String> params = signed(PROVIDER_APP_KEY, System.currentTimeMillis());
            params.remove(fieldCode[0]);
            // The field name serves as the assertion message, so a failure names the field.
            assertEquals(fieldCode[0], fieldCode[1], post(params).getString("code"));
        }
    }

    @Test
    public void handlerRefusesStaleTimestampForeignTargetAndWrongSign() throws ApiException {
        assertEquals("B0020", post(signed(PROVIDER_APP_KEY, System.currentTimeMillis() - 11 * 60 * 1000L)).getString("code"));

        // The form is correctly signed but names another target. The handler reports this as B0011
        // with an "Inconsistent appKey" message, not as a sign error.
        JSONObject foreign = post(signed("other-app", System.currentTimeMillis()));
        assertEquals("B0011", foreign.getString("code"));
        assertTrue(foreign.getString("msg").startsWith("Inconsistent appKey"));

        Map<String, String> params = signed(PROVIDER_APP_KEY, System.currentTimeMillis());
        // biz_data is replaced after signing, so the handler's recomputed sign differs and it
        // answers B0003.
        params.put("biz_data", "{\"name\":\"Eve\"}");
        JSONObject tampered = post(params);
        assertEquals("B0003", tampered.getString("code"));
        assertEquals("sign invalid!", tampered.getString("msg"));
    }

    @Test
    public void handlerReportsUnregisteredMethodAndListenerErrors() throws ApiException {
        assertFailure("B0023", client.execute(param("example.none", "Fay"), HelloResponse.class));

        // An empty name passes HelloRequest.check, which refuses only null, and reaches
        // HelloListener. Its ApiException code and message come back in the result.
        GcpBaseResult<HelloResponse> own = client.execute(hello(""));
        assertFailure("E1001", own);
        assertEquals("name is empty", own.getMsg());

        assertFailure("B0024", client.execute(param("example.broken", "Gus"), HelloResponse.class));
    }

    @Test
    public void failedCheckIsNeverSent() throws ApiException {
        // hello(null) fails HelloRequest.check on the client. The rule exception, not a connection
        // error, must surface from this address.
        DefaultHttpClient nowhere = new DefaultHttpClient("http://127.0.0.1:1/gcp", CALLER_APP_KEY, APP_SECRET, PROVIDER_APP_KEY);
        try {
            nowhere.execute(hello(null));
            fail();
        } catch (ApiRuleException e) {
            assertEquals("name cannot be null", e.getErrorMessage());
        }
    }

    @Test
    public void answerWithContentEncodingIsReadInItsCharset() throws ApiException {
        // The /identity path is served by the same handler, only with the extra header.
        String identityUrl = url.replace("/gcp", "/identity");
        DefaultHttpClient identityClient = new DefaultHttpClient(identityUrl, CALLER_APP_KEY, APP_SECRET, PROVIDER_APP_KEY);
        assertEquals("Hello, Ann!", identityClient.execute(hello("Ann")).getBizResult().getGreeting());
        // DefaultHttpClient and the plain doPost path must both decode the body despite the
        // header.
        JSONObject answer = JSON.parseObject(HttpClientUtil.doPost(identityUrl, signed(PROVIDER_APP_KEY, System.currentTimeMillis())));
        assertEquals("Hello, Dee & co!", answer.getJSONObject("biz_result").getString("greeting"));
    }

    @Test
    public void clientReleasesItsConnections() throws Exception {
        client.execute(hello("Hal"));
        // The first connector is the only one startProvider adds.
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];
        // Polls up to 50 times at 100 ms, about five seconds, for the server to see closed
        // connections. Any endpoint still open at the end, from this or another client, fails the
        // test.
        for (int i = 0; i < 50 && !connector.getConnectedEndPoints().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, connector.getConnectedEndPoints().size());
    }
}
