package com.sdk.agent;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Agent_implTest {
    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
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
        assertEquals(md5("a=1b=23K"), Agent_impl.sign(source, "K&"));
    }
}
