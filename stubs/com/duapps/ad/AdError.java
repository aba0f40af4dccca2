// Stand-in for the DU ad SDK, which is not served: an ad load error.
package com.duapps.ad;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + message + ")";
    }
}
