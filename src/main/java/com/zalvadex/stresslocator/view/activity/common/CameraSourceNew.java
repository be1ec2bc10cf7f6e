/*
 * Opens the default camera when constructed and attaches the preview display and
 * WakerOxiCam.previewCallback once the surface is valid. It applies the smallest preview size once
 * per opened camera and starts the preview only after that size is set. Either cameraStart or
 * surfaceChanged can trigger setup, whichever runs while the surface is valid. cameraStop resets
 * both state flags, so the next start configures the camera again.
 */
package com.zalvadex.stresslocator.view.activity.common;

import java.util.List;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiCam;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;

@SuppressWarnings("deprecation")
public class CameraSourceNew {
	private Camera camera = null;
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Object cameraId;
	/**
	 * True only after startPreview has run; cameraStop uses it to decide whether stopPreview is
	 * needed.
	 */
	private boolean inPreview = false;
	/**
	 * Set once the preview size has been applied; startPreview does nothing until it is true.
	 */
	private boolean cameraConfigured = false;
	private IOxiObserver cameraOxi;
	private Activity activity; 

	public CameraSourceNew(IOxiObserver oxi, Activity activity)
	{
		this.activity = activity;
		cameraOxi = oxi;
		
		preview=(SurfaceView)(this.activity.findViewById(R.id.surfaceView1));
        previewHolder=preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The camera opens before the surface is ready, so startPreview does nothing here until
        // surfaceChanged has configured the camera. A later cameraStart configures it at once.
        cameraStart();
	}
	/**
	 * Opens the default camera and starts the preview
	 */
	public synchronized void cameraStart() {
		// Camera.open() with no argument opens the first back-facing camera and returns null when
		// there is none. In that case the two calls below skip all their work.
		camera = Camera.open();
		initPreview();
		startPreview();
	}
	
	/**
	 * Needs a camera opened by cameraStart, since release is called on the field without a null
	 * check.
	 */
	public synchronized void cameraStop() {
		cameraOxi.oxiStop();
		if (inPreview)
		{
			camera.stopPreview();
		}
		camera.release();
		camera = null;
		inPreview = false;
		// Clearing this makes the next cameraStart choose and apply a preview size again.
		cameraConfigured = false;
	}

	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			// Runs on every size or format change of the surface, reattaching the display and
			// trying to start the preview.
			initPreview();
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Ignore
		}
	};
	
	/**
	 * Keeps the size with the lowest width plus height; on a tie, the first listed size wins.
	 */
	private Camera.Size getSmallestPreviewSize(Camera.Parameters params) {
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		Camera.Size smallest = null;
		int minsum = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			System.out.println("w:" + size.width +  "h:" + size.height);
			if (size.width + size.height < minsum) {
				smallest = size;
				minsum = size.width + size.height;
			}

		}
		return smallest;
	}
	private void initPreview()
	{
		System.out.println("init");
		// Without an open camera and a valid surface nothing happens and cameraConfigured stays
		// false.
		if (camera != null && previewHolder.getSurface() != null && previewHolder.getSurface().isValid()) {
			try {
				camera.setPreviewDisplay(previewHolder);
				camera.setPreviewCallback(WakerOxiCam.previewCallback);
			} catch (Throwable t) {
				Log.d("STLOC-PreviewDemo-surfaceCallback",
						"Exception in setPreviewDisplay()", t);
			}
			// The size is chosen once per opened camera; later surface changes only reattach the
			// display and callback.
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = getSmallestPreviewSize(parameters);
				// Null only when no sizes are listed. Then cameraConfigured stays false and the
				// preview never starts.
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					camera.setParameters(parameters);
					cameraConfigured = true;
				}
			}
		}
	}
	
	private void startPreview() {
		System.out.println("status" + cameraConfigured);
		if (cameraConfigured && camera != null) {		
			camera.startPreview();
			System.out.println("ok");
			inPreview = true;
		}
	}
}
