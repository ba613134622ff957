/*
 * Tests Agent_impl's request signing against a locally computed MD5, and checks that a platform
 * init result given before Initialize still reaches the game's callback.
 */
package com.sdk.agent;

import static org.junit.Assert.assertEquals;

import com.sy.framework.platform.SYSDKPlatform;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Agent_implTest {
    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // %032x keeps leading zeros, giving 32 hex digits as most MD5 strings use.
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void signSortsKeysSkipsSignAndNullsAndDropsAmpersands() throws Exception {
        Map<String, String> source = new HashMap<String, String>();
        source.put("b", "2&3");
        source.put("a", "1");
        source.put("sign", "x");
        source.put("signType", "MD5");
        source.put("c", null);
        // Keys are sorted to a, b, c; sign and signType are skipped, c is dropped for its null
        // value, and '&' is removed from values and the key. That leaves "a=1" + "b=23" + "K".
        assertEquals(md5("a=1b=23K"), Agent_impl.sign(source, "K&"));
    }

    @Test
    public void aFailedPlatformInitIsReportedToTheGame() {
        Agent_impl agent = new Agent_impl();
        List<Integer> codes = new ArrayList<Integer>();
        // The init listener is registered through reflection before the platform answers.
        ReflectionHelpers.callInstanceMethod(agent, "setInitSDKListener");
        SYSDKPlatform.getInstance().answer(2, null);
        // The platform answered with code 2 before Initialize was called, and the callback still
        // receives that code exactly once.
        agent.Initialize(false, false, (code, msg) -> codes.add(code));
        assertEquals(Arrays.asList(2), codes);
    }
}
