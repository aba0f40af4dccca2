// Stand-in for the DU ad SDK, which is not served: an ad load error.
package com.duapps.ad;

public class a_2 {
    private final int code;
    private final String message;

    public a_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "a_2(" + code + ", " + message + ")";
    }
}
