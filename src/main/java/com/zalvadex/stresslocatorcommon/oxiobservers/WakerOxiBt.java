/*
 * Runs a background thread that reads bytes from an oximeter input stream, splits them into
 * packets that begin with a byte whose high bit is set, and publishes each completed packet to
 * observers as an OxiBtData sample. The thread starts in the constructor in the stopped state.
 * oxiStart and oxiStop flip a flag that the loop polls, and oxiExit sets the exit flag and waits
 * briefly for the loop to end. The HrvControl given to addListener is started, stopped and exited
 * alongside, so it must be set before those calls.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.util.Log;

import com.zalvadex.stresslocatorcommon.sensors.BluetoothDeviceLocator;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorcommon.utils.CalendarTime;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;

/** Reads oximeter data packets from an input stream and notifies observers.
 */

public class WakerOxiBt extends Observable implements IOxiObserver, Runnable {
	private Thread thread;
	private boolean isStop;
	private boolean exit;
	private InputStream mmInputStream;
	
	private static boolean DATA_LOG;
	
	/**
	 * Seconds added to the sample clock for each received byte. DELTA_TIME2 applies when the
	 * previous packet spacing was 5 bytes, and DELTA_TIME applies otherwise.
	 */
	private static double DELTA_TIME = 0.00242; // seconds
	private static double DELTA_TIME2 = 0.002;  // seconds
	private final int sourceType;
	/**
	 * Counts every parsed byte, not packets, and is copied into each sample. oxiStart resets it to
	 * 0.
	 */
	private long readCounter = 0;
	private int ad;
	private int signalStrength;
	private int bar;
	private int pulse;
	private int spO2;
	
	/**
	 * Wall-clock milliseconds of the last successful read, taken in either the stopped or the
	 * running state.
	 */
	public long getLastReceiveDataTime() { return lastTime; }
	private long lastTime;
	private int nRead;
	public int getNReadData() { return nRead; }
	
	private double time = 0;
	private int count;
	private boolean isInitialed = false;

	private String logDirectory = "";
	
	/**
	 * sourceType 0 reads one byte per call and 1 reads blocks of up to 1024 bytes. The stream may
	 * be null here and set later through setInputStream, because run waits for it.
	 */
	public WakerOxiBt(final InputStream istream, int systemType, String logDir) {
		super();
		
		logDirectory = logDir; 
		
		setExit(false);
		setStop(true);
    	DATA_LOG = Settings.DATA_LOG;
        this.sourceType = systemType;
		mmInputStream = istream;
		
		// The thread starts with isStop true, so nothing is parsed or published until oxiStart.
		thread = new Thread(this);
		thread.start();
    	
    }

	public void oxiStart() {
    	if (isStop()) {
			Log.d("STLOC-WAKER", "start");
			// The log is opened before the stop flag clears, so the first parsed byte can already
			// be written to it.
			initDataLog(logDirectory);
			readCounter = 0;
        	setStop(false);
			hrvControl.hrvStart();
		}
    }
    
	public void oxiStop() {
    	if (!isStop()) {
			Log.d("STLOC-WAKER", "stop");
    		setStop(true);
			hrvControl.hrvStop();
			closeDataLog();
    	}
    }
    
	public void oxiExit() {
		Log.d("STLOC-WAKER", "exit");
		setExit(true);
		
		hrvControl.hrvExit();
		
		closeDataLog();
		
		try {
			// Waits at most 100 ms. A loop blocked inside read only sees the exit flag after that
			// read returns.
			thread.join(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

	public void addOxiObserver(OxiResponseHandler observer) {
		addObserver(observer);
	}

	
	private  HrvControl hrvControl;
	public void addListener(HrvControl listener){
		hrvControl = listener;
	}

	public void run() {
    	byte[] 	  buffer;
    	
    	int nPacket = 0;          // bytes since the last packet start
    	int lastPacketLen = 7;    // length of the previous packet
    	boolean syncFound = false;
    	int packet_len = 0;       // position inside the current packet
		
		byte byteExamine;
		int previousByte = 0;

		while (!isExit()) {
			
			// Polls every 5 ms until a stream is set or exit is requested.
			while (!isExit() && mmInputStream == null) {
				try {Thread.sleep(5);} catch (InterruptedException e) {e.printStackTrace();	}
			}
			
			// Stopped: incoming data is discarded
			if (isStop()) {
				
				try {Thread.sleep(5);} catch (InterruptedException e) {e.printStackTrace();	}

				// Block sources are drained while stopped, so bytes queued during the pause are
				// not parsed after a restart. An IOException here ends the thread by setting exit.
				if (sourceType == 1) {
					InputStream stream = mmInputStream;
					if (stream != null) {
						buffer = new byte[1024];
						try {
							nRead = stream.read(buffer);
							isInitialed = true;
							lastTime = System.currentTimeMillis(); 
						} catch (IOException e) {
							setExit(true);
							Log.d("STLOC-IOException", e.getMessage());
						}
					}
				}
			}
			
			if (!isStop()) {
				
				
				if (sourceType == 0) {
					try {Thread.sleep(1);} catch (InterruptedException e) {e.printStackTrace();	}
				} else {
					try {Thread.sleep(1);} catch (InterruptedException e) {e.printStackTrace();	}
				}
				
				int nBytes;
				try {
					buffer = new byte[1024];
					if (sourceType == 0) {
						// one byte per read
						buffer[0] =  (byte)mmInputStream.read();
						isInitialed = true;
						lastTime = System.currentTimeMillis(); 
						nBytes = 1;
					} else {
						// block read
						nBytes = mmInputStream.read(buffer);
						isInitialed = true;
						lastTime = System.currentTimeMillis(); 
						nRead = nBytes;
					}
				} catch (IOException e1) {
					// repeated read failures are treated as a lost Bluetooth connection
					count++;
					// count only grows, so every failure after the tenth closes the Bluetooth
					// locator again and sends observers a null argument as the disconnect notice.
					if (count > 10) {
						Log.d("STLOC-INFO", "BT disconnected");
						BluetoothDeviceLocator.getInstance().close();
						setChanged();
						notifyObservers(null);
					}
					continue;
				}
				// parsing buffer
				for (int i = 0; i < nBytes && i < buffer.length; i++) {
					byteExamine = buffer[i];
					
					nPacket++; 
	                   
		      // Example: after a packet spacing of 5 bytes, the next five bytes add 5 × 0.002 =
		      // 0.010 s. Any other spacing adds 0.00242 s per byte.
		      if (lastPacketLen == 5)
		      {
		    	 time += DELTA_TIME2;
		      }
		      else
		      { 
		    	 time += DELTA_TIME;
		      }
									
					readCounter = readCounter + 1;
					
					if (DATA_LOG == true && bw != null) {
						try {
							bw.write(byteExamine);
						} catch ( IOException e) {
							e.printStackTrace();
						}
					}
					
					// a byte with the high bit set starts a packet
					if ((byteExamine & 0x80) == 0x80) {
						syncFound = true;
					} else {
						// The first non-sync byte after a sync byte opens a packet. nPacket counts
						// from the previous packet's second byte up to this one and becomes
						// lastPacketLen, which is 5 for back-to-back five-byte packets. packet_len
						// restarts at 1 so that the switch sees 2.
						if (syncFound) {
							lastPacketLen = nPacket;
							packet_len = 1;
							nPacket = 0;
						}
						if (packet_len > 0) {
							packet_len++;
							// Positions 2 to 5 are the data bytes. The sync byte's low 3 bits give
							// signal strength, followed by ad, bar (low 4 bits), pulse and spO2
							// (low 7 bits). Only position 5 publishes, using the values held in
							// the fields.
							switch (packet_len) {
							case 2:
								signalStrength = (previousByte & 7);
								ad = byteExamine;
								break;
							case 3:
								bar = (byteExamine & 0x0F);
								break;
							case 4:
								pulse = (byteExamine & 0x7F);
								break;
							case 5:
								spO2 =(byteExamine & 0x7F); 
								setChanged();
								OxiBtData dt = new OxiBtData();
								dt.signalStrenght = signalStrength;
								dt.time = this.time;
								dt.ad = this.ad;
								dt.sar = this.bar;
								dt.pulse = this.pulse;
								dt.spO2 = this.spO2;
								dt.readCounter = this.readCounter;
								notifyObservers(dt);
								break;
							}
								
							// Bytes past position 5 are ignored until the next sync byte arrives.
							if (packet_len > 5 ) {
								continue;
				            }
						}
						syncFound = false;
					}
					previousByte = byteExamine; 
					
				}
			}
		}
    	
	}		
	/**
	 * Null until initDataLog opens a file. The reader thread writes each parsed byte to it.
	 */
	BufferedOutputStream bw;
	
	/**
	 * When opening fails, bw keeps its old value, null at first, and the byte logging above then
	 * skips while it is null. The raw bytes are written as they came.
	 */
	public void initDataLog(String logDirectory ) {
		if (DATA_LOG == true ) {
			try {
				new File(logDirectory).mkdirs();
				bw = new BufferedOutputStream(new FileOutputStream(Settings.getUserDirectory() + "/OxiData_" + CalendarTime.getActualDate() + ".dat"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Flush and close are tried separately, so a failed flush still closes the file.
	 */
	public void closeDataLog() {
		if (Settings.DATA_LOG) {
			if (bw == null) {
				return;
			}
			try {
				bw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isStop() {
		return isStop;
	}


	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}


	public boolean isExit() {
		return exit;
	}


	public void setExit(boolean exit) {
		this.exit = exit;
	}

	public void setInputStream(InputStream inputStream ) {
		mmInputStream  = inputStream;
	}
	public boolean isInitialed() {
		return isInitialed;
	}
	
	/**
	 * Publishes a sample without parsing, stepping the clock by a fixed 0.02 s and counting one
	 * read per call. Signal strength, bar and spO2 are 0.
	 */
	void update(int ad, int pulse) {
    	OxiBtData dt = new OxiBtData();
    	dt.signalStrenght = 0;
		time += 0.02;
		dt.time = time;
		dt.ad = ad;
		dt.sar = 0;
		dt.pulse = pulse;
		dt.spO2 = 0 ;
		dt.readCounter = readCounter++;
		setChanged();
		notifyObservers(dt);
	}

	@Override
	public void updateRR(int ad, int pulse) {
	}

	@Override
	public void updateOxiData(OxiBtData data) {
	}

}
