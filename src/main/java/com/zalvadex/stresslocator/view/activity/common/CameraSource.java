/*
 * Opens a camera on a background task, turns on the torch and sets the smallest supported NV21
 * preview size. Frames go to WakerOxiCam.previewCallback through a single preallocated buffer. The
 * volatile cameraStarting flag is shared between that task and cameraStop. cameraStop polls the
 * flag for up to about three seconds before it stops the observer and releases the camera. The
 * surface callbacks are empty, so the preview display is attached only during start.
 */
package com.zalvadex.stresslocator.view.activity.common;

import java.util.List;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiCam;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;

public class CameraSource {
	private Camera camera;
	private SurfaceView preview;
	private SurfaceHolder previewHolder;
	private Object cameraId;
	private IOxiObserver cameraOxi;
	private Activity activity;
	/**
	 * Volatile so that cameraStop, on the caller's thread, sees the background task clear the
	 * flag.
	 */
	private volatile boolean cameraStarting = false;
	
	public CameraSource(IOxiObserver oxi, Activity activity) {
		this.activity = activity;
		cameraOxi = oxi;
		
		preview=(SurfaceView)(this.activity.findViewById(R.id.surfaceView1));
        previewHolder=preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // SURFACE_TYPE_PUSH_BUFFERS is the surface type that older Android versions needed for
        // camera previews; newer versions ignore setType.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	/**
	 * Opens a camera and starts the preview in a background task
	 */
	public synchronized void cameraStart() {
		// Lets cameraStop wait while the task below has yet to open and configure the camera.
		cameraStarting = true;
		// cameraStart returns as soon as the task is queued, so the camera field may still be null
		// or unconfigured when it returns.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... cameraobjectnull) {
				Camera c = null;
				Camera.CameraInfo info = new Camera.CameraInfo();

				// open the first camera that can be opened
				int numberOfCameras = Camera.getNumberOfCameras();
				// Each index is tried in order. A failed open is logged and the next index is
				// tried, and the loop stops at the first success.
				for (int i = 0; i < numberOfCameras; i++) {
					Camera.getCameraInfo(i, info);
					Log.d("STLOC-CAMERA", "camIdx = " + i);

					try {
						c = Camera.open(i);

					} catch (RuntimeException e) {
						Log.e("STLOC-CAMERA", "Camera failed to open: " + e.getLocalizedMessage());
					}
					if (c != null)
						break;
				}

				if(c == null) {
					Log.d("STLOC-CAMERA", "No Camera available");
					cameraStarting = false;
					return null;
				} else {
					camera = c;
				}
				

				Log.d("STLOC-CAMERA", "camera = " + camera);

				// enable flash
				try {
					Camera.Parameters p = null;
					p = camera.getParameters();

					// Torch mode keeps the flash lit for the whole preview. If it fails, the
					// failure is logged and setup continues without light.
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(p);
				} catch(Exception e) {
					Log.d("STLOC-CAMERA", "No Flash available");
				}

				//setup config
				Camera.Parameters p = null;
				Camera.Size s = null;

				try{
					p = camera.getParameters();
					s = getSmallestPreviewSize(p);
					p.setPreviewSize(s.width, s.height);
					Log.d("STLOC-CAMERA", "Using width=" + s.width + " height=" + s.height);
					p.setPreviewFormat(ImageFormat.NV21);
					camera.setParameters(p);
				} catch (Exception e) {
					Log.d("STLOC-CAMERA", "(1)" + e.toString() +"s="+s+",p="+p+",c="+camera);
				}

				try{
					Camera.Parameters parameters = camera.getParameters();
					int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
					Camera.Size previewSize = parameters.getPreviewSize();
					// Buffer size for one frame; for example 176x144 in NV21 at 12 bits per pixel
					// gives 176*144*12/8 = 38016 bytes.
					int frameBytes = (previewSize.width*previewSize.height*bitsPerPixel)/8;

					System.out.println("bits/pix"+bitsPerPixel);
					System.out.println("size"+frameBytes);
					System.out.println("1");
					camera.setPreviewDisplay(previewHolder);
					// Rotates the displayed preview by 90 degrees for a portrait layout.
					camera.setDisplayOrientation(90);
					// In buffer mode, frames arrive only while a queued buffer is free. After the
					// single buffer added below is used, later frames need the buffer returned
					// through addCallbackBuffer.
					camera.setPreviewCallbackWithBuffer(WakerOxiCam.previewCallback);
					byte[] cbuffer = new byte[frameBytes];
					camera.addCallbackBuffer(cbuffer);
					System.out.println("2");
					camera.startPreview();
					cameraStarting = false;
				} catch (Exception e) {
				}
				// Cleared on every way out of the task, including when the setup above throws, so
				// cameraStop never waits the full timeout on a finished task.
				cameraStarting = false;
				return null;
			}
		}.execute();
	}
	
	public synchronized void cameraStop() {
		// 300 sleeps of 10 ms cap the wait at about three seconds; after that, stopping goes ahead
		// even if the task is still running.
		int timeout = 300;
		while (timeout-- > 0 && cameraStarting) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		
		try {
			cameraOxi.oxiStop();
			if(camera != null) {
				// The callback is removed before stopping and releasing, so no frame is delivered
				// to a camera being torn down.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};
	
	/**
	 * Returns smallest possible resolution for preview in camera parameters
	 * Tries to use resolution with lowest w+h sum
	 */
	private static Camera.Size getSmallestPreviewSize(Camera.Parameters params) {
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		Camera.Size smallest = null;
		int minsum = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			Log.d("STLOC-CAMERA", "w:" + size.width +  "h:" + size.height);
			if (size.width + size.height < minsum) {
				smallest = size;
				minsum = size.width + size.height;
			}
		}
		return smallest;
	}
}
