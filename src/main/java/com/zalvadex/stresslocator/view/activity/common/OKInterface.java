package com.zalvadex.stresslocator.view.activity.common;

/**
 * Single-method callback, so it can be passed as an anonymous class.
 */
public interface OKInterface {
    /**
     * Here go code after user accept the License Agreement
     *
     */
    void EULAAccepted();
}
