/*
 * Defines four integer codes, 0 through 3, for detection states.
 */
package com.zalvadex.stresslocator.view;

public class DetectingState {
    public static final int OK          = 0;
    public static final int DETECTING   = 1;
    public static final int ERRORDATA   = 2;
    public static final int RESETCOUNTER= 3;
}
