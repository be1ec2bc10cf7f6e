/*
 * Declares an empty class with no members.
 */
package com.zalvadex.stresslocatorcommon.utils;

public class Tools {
}
