package com.belnelin.uniplugin.bleprintweight.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Unicode2charUtil {

    public static String decode2(String unicodeStr) {

        StringBuilder retBuf = new StringBuilder(unicodeStr.length());

        char[] maybeEscapeChar = unicodeStr.toCharArray();

        for (int i=0; i<maybeEscapeChar.length; ++i) {
            char ch = maybeEscapeChar[i];
            char tmp;
            // A backslash with fewer than five characters after it is copied as is.
            if ((ch == '\\') && (i + 5 < maybeEscapeChar.length) &&(maybeEscapeChar[i+1] == 'u')) {
                tmp = 0;

                for (int i2=0; i2<4; ++i2) {
                    char ch2 = Character.toLowerCase(maybeEscapeChar[i + 2 + i2]);

                    if ( !(('0' <= ch2 && ch2 <= '9') || ('a' <= ch2 && ch2 <= 'f'))) {
                        tmp = 0;
                        break;
                    }

                    tmp |= Character.digit(ch2, 16) << ((3 - i2) * 4);
                }
                if (tmp > 0) {
                    i += 5;
                } else {
                    tmp = ch;
                }
            } else {
                tmp = ch;
            }

            retBuf.append(tmp);
        }

        return retBuf.toString();
    }

    public static String getFixStr(String printDataStr) {
        Pattern pt =Pattern.compile("(\\\\u.{4})");
        Matcher mc=pt.matcher(printDataStr);
        String hexStr="",chinaStr="",returnStr=printDataStr;
        while (mc.find())
        {
            hexStr=mc.group(0);
            chinaStr=decode2(hexStr);
            // Every occurrence of the same escape is replaced at once. When decode2 hands the
            // escape back unchanged, the replace does nothing.
            returnStr=returnStr.replace(hexStr,chinaStr);
        }
        return returnStr;
    }

}
