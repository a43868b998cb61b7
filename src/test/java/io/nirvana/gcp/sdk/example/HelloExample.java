/*
 * Defines a typed request and response for example.hello, a listener that answers it, and helpers
 * that build the provider handler and serve it on a Jetty servlet at /gcp on a free loopback port.
 * main joins them: it starts the provider, sends one request with the name from its arguments,
 * prints the result and stops the server in finally. RoundTripTest reuses the constants,
 * newHandler, startProvider and urlOf, adding its own listeners and servlets to what they return.
 * The request refuses a null name on the caller's side, while the listener refuses an empty one on
 * the provider's side.
 */
package io.nirvana.gcp.sdk.example;

import io.nirvana.gcp.sdk.DefaultHttpClient;
import io.nirvana.gcp.sdk.GcpReceiveHandler;
import io.nirvana.gcp.sdk.GcpReceiveListener;
import io.nirvana.gcp.sdk.api.GcpBaseResult;
import io.nirvana.gcp.sdk.api.GcpRequest;
import io.nirvana.gcp.sdk.api.GcpResponse;
import io.nirvana.gcp.sdk.constant.ErrorCodeEnum;
import io.nirvana.gcp.sdk.exception.ApiException;
import io.nirvana.gcp.sdk.exception.ApiRuleException;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example: a provider serves GcpReceiveHandler from its servlet on Jetty (127.0.0.1, free port),
 * and a caller sends it one typed request through DefaultHttpClient.
 * Run: mvn -q test-compile exec:java -Dexec.args=Ann
 */
public class HelloExample {

    /**
     * Both sides use these values. The caller and the handler must share APP_SECRET for signatures
     * to match.
     */
    public static final String PROVIDER_APP_KEY = "provider-app";
    public static final String CALLER_APP_KEY = "caller-app";
    public static final String APP_SECRET = "example-secret";
    public static final String HELLO_METHOD = "example.hello";

    /**
     * greeting is the only business field; the tests read it back both from the typed result and
     * from biz_result in raw JSON.
     */
    public static class HelloResponse extends GcpResponse {
        private String greeting;

        public String getGreeting() {
            return greeting;
        }

        public void setGreeting(String greeting) {
            this.greeting = greeting;
        }
    }

    /**
     * The type argument ties the request to HelloResponse, so client.execute(request) returns
     * GcpBaseResult<HelloResponse> without a class argument.
     */
    public static class HelloRequest extends GcpRequest<HelloResponse> {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getApiMethodName() {
            return HELLO_METHOD;
        }

        @Override
        public Class<HelloResponse> getResponseClass() {
            return HelloResponse.class;
        }

        @Override
        public void check() throws ApiRuleException {
            // Only null is refused here, before anything is sent. An empty name passes and is
            // refused later by HelloListener.
            if (name == null) {
                throw new ApiRuleException(ErrorCodeEnum.ARGUMENTS_MISSING.getAlias(), "name cannot be null");
            }
        }
    }

    public static class HelloListener implements GcpReceiveListener<HelloRequest, HelloResponse> {
        @Override
        public HelloResponse execute(HelloRequest request) throws ApiException {
            if (request.getName() == null || request.getName().isEmpty()) {
                // An application code of the listener's own choosing. It returns to the caller as
                // the result's code and msg, not as a thrown exception.
                throw new ApiException("E1001", "name is empty");
            }
            HelloResponse response = new HelloResponse();
            response.setGreeting("Hello, " + request.getName() + "!");
            return response;
        }
    }

    /** The provider's side: the handler with the hello listener, served by one servlet. */
    public static Server startProvider(final GcpReceiveHandler handler) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which urlOf reads back after start.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Only POST is routed to the handler; other HTTP methods get HttpServlet's default
                // refusal.
                handler.handle(req, resp);
            }
        }), "/gcp");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static GcpReceiveHandler newHandler() {
        // init is called before any listener is registered. Callers may register further listeners
        // on the returned handler, as RoundTripTest does.
        GcpReceiveHandler handler = new GcpReceiveHandler(PROVIDER_APP_KEY, APP_SECRET);
        handler.init();
        handler.registerReceiveListener(HELLO_METHOD, new HelloListener());
        return handler;
    }

    public static String urlOf(Server server) {
        // getLocalPort holds the real port only once the server has started; connector 0 is the
        // one startProvider adds.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/gcp";
    }

    public static void main(String[] args) throws Exception {
        Server server = startProvider(newHandler());
        try {
            DefaultHttpClient client = new DefaultHttpClient(urlOf(server), CALLER_APP_KEY, APP_SECRET, PROVIDER_APP_KEY);
            HelloRequest request = new HelloRequest();
            // With no argument the name is empty. It passes check, so the run prints a failure
            // with E1001 instead of throwing.
            request.setName(args.length > 0 ? args[0] : "");
            GcpBaseResult<HelloResponse> result = client.execute(request);
            // bizResult is checked for null so that a failed result still prints its code and
            // message.
            System.out.println("success=" + result.isSuccess() + " code=" + result.getCode() + " msg=" + result.getMsg()
                    + (result.getBizResult() == null ? "" : " greeting=" + result.getBizResult().getGreeting()));
        } finally {
            // Stops the server even when execute throws.
            server.stop();
        }
    }
}
