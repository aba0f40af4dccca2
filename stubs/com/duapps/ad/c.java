// Stand-in for the DU ad SDK, which is not served: the native ad listener.
package com.duapps.ad;

public interface c {
    /** The load failed. */
    void a(e ad, a_2 error);

    /** The ad loaded. */
    void a(e ad);

    /** The ad was clicked. */
    void b(e ad);
}
