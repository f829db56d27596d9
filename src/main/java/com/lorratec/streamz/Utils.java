package com.lorratec.streamz;

public class Utils {

    /**
     * The text without surrounding blanks.
     */
    public static String trim(String text) {
        return text.trim();
    }
}
