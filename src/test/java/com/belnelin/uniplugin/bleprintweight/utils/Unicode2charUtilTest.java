package com.belnelin.uniplugin.bleprintweight.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Unicode2charUtilTest {

    @Test
    public void getFixStrDecodesEveryEscape() {
        // Mixes two escapes, plain ASCII text and an escape for an ASCII letter.
        assertEquals("测试 kg A", Unicode2charUtil.getFixStr("\\u6d4b\\u8bd5 kg \\u0041"));
        // The input holds a backslash-u followed by non-hex letters, and it must come back
        // unchanged.
        assertEquals("C:\\users", Unicode2charUtil.getFixStr("C:\\users"));
    }
}
