/*
 * Checks that DefaultHttpClient and GcpBaseParam.Builder reject a missing secret, an unaccepted
 * charset or sign method, a missing method name and a non-json format. Each rejection is an
 * ApiRuleException or ApiException with a fixed error code, and for the client also a fixed
 * message.
 */
package io.nirvana.gcp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.nirvana.gcp.sdk.api.GcpBaseParam;
import io.nirvana.gcp.sdk.exception.ApiException;
import io.nirvana.gcp.sdk.exception.ApiRuleException;

import org.junit.Test;

/** Settings and params that are refused before anything is sent (nothing listens on the URL). */
public class ClientRulesTest {

    private static final String URL = "http://127.0.0.1:1/gcp";

    /**
     * Executes a minimal param for example.hello. A normal return fails the test, and the
     * ApiRuleException must carry exactly the given code and message. Any other ApiException
     * propagates and errors the test.
     */
    private static void assertRefused(DefaultHttpClient client, String code, String msg) throws ApiException {
        try {
            client.execute(new GcpBaseParam.Builder().setMethod("example.hello").build());
            fail("sent despite: " + msg);
        } catch (ApiRuleException e) {
            assertEquals(code, e.getErrorCode());
            assertEquals(msg, e.getErrorMessage());
        }
    }

    @Test
    public void clientRefusesBadSettings() throws ApiException {
        assertRefused(new DefaultHttpClient(URL, "caller", null, "provider"), "B0002", "appSecret cannot be null!");
        // The sixth argument is the sign method and the seventh the charset. A null sign method is
        // not what gets reported here; only the ISO-8859-1 charset is refused, with B0003.
        assertRefused(new DefaultHttpClient(URL, "caller", "s", "provider", null, null, "ISO-8859-1"),
                "B0003", "charset invalid!");
        assertRefused(new DefaultHttpClient(URL, "caller", "s", "provider", null, "sha256", null),
                "B0003", "signMethod invalid!");
    }

    @Test
    public void builderRefusesMissingMethodAndNonJsonFormat() throws ApiException {
        try {
            // No setMethod call, so build itself throws B0002, the same code used for the missing
            // secret.
            new GcpBaseParam.Builder().build();
            fail();
        } catch (ApiRuleException e) {
            assertEquals("B0002", e.getErrorCode());
        }
        try {
            // setFormat refuses a non-json value at once, before build is reached. The catch is
            // the broader ApiException, so any subclass carrying B0003 passes.
            new GcpBaseParam.Builder().setFormat("xml");
            fail();
        } catch (ApiException e) {
            assertEquals("B0003", e.getErrorCode());
        }
    }
}
