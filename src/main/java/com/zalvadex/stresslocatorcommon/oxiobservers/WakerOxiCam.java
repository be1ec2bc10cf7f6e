/*
 * Turns camera preview frames into a brightness signal for observers. The static previewCallback
 * stores a copy of each frame and the preview size in static fields and raises a flag. The worker
 * thread started by the constructor polls that flag every 2 ms while running. For each new frame
 * it averages sampled pixels and publishes the result with the seconds elapsed since oxiStart.
 * Because the frame, size, flag and thread are static, every instance shares the latest frame.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.hardware.Camera;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;

import java.util.Observable;

/** Derives a signal from camera preview frames and notifies observers.
 */

public class WakerOxiCam extends Observable implements IOxiObserver, Runnable {
	public static byte[] dataL;
	private static Thread thread;
	private boolean isStop = true;
	private boolean exit = false;
	private long systemStartTime = 0;
	private double time = 0;
	public static Camera camL;
	private static boolean nextdata = false;
	private static boolean cameraSet = false;
	private static Camera.Size size;
	

	public WakerOxiCam () {
		setExit(false);
		setStop(true);
    	
		thread = new Thread(this);
		thread.start();
    	
    }

	public void oxiStart() {
    	if (isStop()) {
			systemStartTime = System.currentTimeMillis();
        	setStop(false);
			hrvControl.hrvStart();
		}
    }
    
	public void oxiStop() {
    	if (!isStop()) {
    		setStop(true);
			hrvControl.hrvStop();
    	}
    }
    
	public void oxiExit() {
		setExit(true);
		hrvControl.hrvExit();
		
		try {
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


	public static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		public void onPreviewFrame(byte[] data, Camera camera) {
			// The preview size is read once, on the first frame where the call succeeds. The run
			// loop processes nothing until it is set.
			if (cameraSet == false) {
				try {
					size = camera.getParameters().getPreviewSize();
					cameraSet = true;
				} catch (Exception e) {
				}
			}
			// The clone keeps dataL intact after the buffer is handed back to the camera for reuse
			// on the next line.
			dataL = data.clone();
			camL = camera;
			nextdata = true;
			camera.addCallbackBuffer(data);
		}
	};

	
	public void run() {

		while (!isExit()) {
			if (isStop()) {
				try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();	}
			}
			
			if (!isStop()) {
					try {Thread.sleep(2);} catch (InterruptedException e) {e.printStackTrace();	}
					// Frames arriving between polls overwrite dataL, so only the latest one is
					// processed.
					if (nextdata && cameraSet) {
						nextdata = false;
						time  = (System.currentTimeMillis() - systemStartTime) * 0.001;  // sec
						processFrame();
					}
			}
		}
		
	}

	private void processFrame() {
		if (dataL == null) {
			throw new NullPointerException();
		}
		
		if (size == null) {
			throw new NullPointerException();
		}

		// average of the inverted brightness over a sparse grid of the frame
		int n = 0;

		int a;
		long r = 0, b;
		int col;
		// Samples every fifth row and column starting at (1,1), reading one byte per pixel from
		// the first width × height bytes.
		for (int i = 1; i < size.height; i+=5) {
			for (int j = 1; j <size.width; j+=5) {
				a = 0xFF000000;
				col = dataL[i * size.width + j] & 0xFF;
				// The byte is packed into an opaque grey ARGB int, which is negative, and then
				// negated. Col 0 gives 0xFF000000 → 16777216 and col 255 gives -1 → 1, so darker
				// pixels give larger values.
				a = a | (col << 16) | (col << 8) | col;
				b = a * (-1);
				
				r = r + b;
				n++;
			}
		}
		OxiBtData dt = new OxiBtData();
		dt.time = this.time;
		// Only time and ad are set. The other fields keep OxiBtData's defaults.
		dt.ad = (int)(r / n);
		setChanged();
		notifyObservers(dt);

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

	@Override
	public void updateRR(int rr, int opt) {
		
	}

	@Override
	public void updateOxiData(OxiBtData data) {
	}

}
