// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

/** Its message is the JSON {"code":N,"error":"..."} that the screens show. */
public class AVException extends Exception {

    public AVException(int code, String error) {
        super("{\"code\":" + code + ",\"error\":\"" + escape(error) + "\"}");
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
