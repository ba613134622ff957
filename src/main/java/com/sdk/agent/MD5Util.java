package com.sdk.agent;

import common.BlendState;

public class MD5Util {
    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String md5(String s) {
        return BlendState.md5(s);
    }
}
