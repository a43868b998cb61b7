/*
 * Pins the output of GcpUtil.signGcpRequest for fixed params and secret under md5, SHA1 and hmac,
 * plus an overload taking an extra body argument. It also requires an unrecognised sign method to
 * throw a RuntimeException.
 */
package io.nirvana.gcp.sdk.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GcpUtilTest {

    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("method", "m");
        params.put("app_key", "k");
        params.put("from_test", ""); // an empty value still signs its key
        return params;
    }

    @Test
    public void signsSortedKeysAndValuesBetweenTheSecretWithEachMethod() {
        assertEquals("93e507cbd000c5706607bca6316ff38f", GcpUtil.signGcpRequest(params(), "s", "md5"));
        // SHA1 is given in upper case, while the md5 and hmac names are lower case.
        assertEquals("368d2fc27d71c3fc4e148974443a0b6ea1540085", GcpUtil.signGcpRequest(params(), "s", "SHA1"));
        assertEquals("402ca9a5be6d54978b8c4de962e453a0", GcpUtil.signGcpRequest(params(), "s", "hmac"));
        // The extra body argument yields a different md5 digest from the three-argument form with
        // the same params and secret.
        assertEquals("2e6b1e42df11bf71bea7b24cdf960b36", GcpUtil.signGcpRequest(params(), "body", "s", "md5"));
    }

    @Test(expected = RuntimeException.class)
    public void unknownSignMethodThrows() {
        // sha256 is not one of the accepted methods, matching DefaultHttpClient's refusal of it.
        GcpUtil.signGcpRequest(params(), "s", "sha256");
    }
}
