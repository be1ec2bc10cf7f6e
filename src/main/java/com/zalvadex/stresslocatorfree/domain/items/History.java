/*
 * Holds one constant string identifier, SKU, for the history item.
 */
package com.zalvadex.stresslocatorfree.domain.items;

public class History {
    public static final String SKU = "com.zalvadex.stresslocatorfree.history";
}
