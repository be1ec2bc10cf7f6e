package com.zalvadex.stresslocatorcommon.sensors;

/**
 * Reads the HxM heart-rate, speed and distance packet (message 0x26) as NewConnectedListener
 * indexes it: battery at 10, heart rate at 11, heart beat number at 12, the 15 beat timestamps
 * from 13, and the instantaneous speed (1/256 m/s, little-endian) at 51.
 */
public class HRSpeedDistPacketInfo {
	public byte GetHeartRate(byte[] packet) {
		return packet.length > 11 ? packet[11] : 0;
	}

	public byte GetBatteryChargeInd(byte[] packet) {
		return packet.length > 10 ? packet[10] : 0;
	}

	public double GetInstantSpeed(byte[] packet) {
		if (packet.length < 53) return 0;
		return (((packet[52] & 0xff) << 8) + (packet[51] & 0xff)) / 256.0;
	}
}
