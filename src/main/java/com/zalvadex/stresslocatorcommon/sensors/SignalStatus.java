/*
 * Four states of a sensor signal, from unknown and waiting to detected and lost.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public enum SignalStatus {
	UNKNOWN, WAITING, DETECTED, LOST_SIGNAL
}
