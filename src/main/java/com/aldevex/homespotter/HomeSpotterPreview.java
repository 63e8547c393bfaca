/*
 * Hosts a camera preview on a SurfaceView and reports the camera's view angles to a listener. The
 * surface callbacks drive the lifecycle: surfaceCreated opens the camera on a dedicated handler
 * thread while the caller waits, then surfaceChanged starts the preview, sets the display
 * orientation and reports the angles. The Camera is held in a static field, so every instance of
 * this view shares one open camera, and releaseCamera must be called to free it. The deprecation
 * warning is suppressed because the whole flow uses the old android.hardware.Camera API.
 */
package com.aldevex.homespotter;

import android.Manifest;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.Logger;
import com.aldevex.util.PermissionHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Preview for a camera feed.
 */
@SuppressWarnings("deprecation")
public class HomeSpotterPreview extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
	
	protected final static String TAG = HomeSpotterPreview.class.getSimpleName();
	
	/**
	 * onViewAnglesReady receives the vertical angle first, then the horizontal one; onError and
	 * onPermissionDenied report the two ways opening the camera can fail.
	 */
	public interface HomeSpotterPreviewListener {
		void onViewAnglesReady(float verticalAngle, float horizontalAngle);
        void onError(String errorMessage);
		void onPermissionDenied();
	}
	
	/**
	 * Null means no camera is open. Because the field is static, an open camera survives this
	 * view, and the next open calls reconnect on it instead of Camera.open.
	 */
	static Camera camera;
    
	SurfaceHolder holder;
	HomeSpotterPreviewListener listener;
    /**
     * Field initializers run before the constructor body, so the thread and its handler already
     * exist when init registers the surface callbacks.
     */
    final CameraThread cameraThread = new CameraThread();
	
	public HomeSpotterPreview(Context context) {
		super(context);
		init(context);
	}
	public HomeSpotterPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public HomeSpotterPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public void setHomeSpotterPreviewListener(HomeSpotterPreviewListener listener) {
		this.listener = listener;
	}
	
	private void init(Context context) {
		SurfaceView surfaceView = new SurfaceView(context);
		surfaceView.setZOrderMediaOverlay(true);
		this.addView(surfaceView);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setKeepScreenOn(true);
		// setType is deprecated and is among the calls covered by the class-level warning
		// suppression.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * Stops at the first back-facing camera it finds, and returns false when the device reports
	 * zero cameras.
	 */
	public static boolean hasBackCamera()
	{
		boolean hasBackCamera = false;

		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		for (int i = 0; i < numberOfCameras; ++i)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				hasBackCamera = true;
				break;
			}
		}
		return hasBackCamera;
	}
	
	/**
	 * Does nothing until a camera is open. It takes whichever preview size the device lists first,
	 * so the resolution depends on the device's ordering.
	 */
	public void startPreview() {
		if(camera != null) {
			
			Camera.Parameters p = camera.getParameters();
			
			// set preview image size
			final List<Camera.Size> sizes = p.getSupportedPreviewSizes();
			final Camera.Size size = sizes.get(0);
			p.setPreviewSize(size.width, size.height);
			
			p.setPictureFormat(PixelFormat.JPEG);
			camera.setParameters(p);
	
			// In buffer mode, frames arrive only in buffers queued with addCallbackBuffer;
			// onPreviewFrame puts each buffer back so the camera can fill it again.
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
		}
	}
	
	public void releaseCamera() {
		// Setting the field to null afterward makes the next open use Camera.open rather than
		// reconnect on a released camera.
		if(camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			Logger.info(TAG, "Camera was release!");
		}
	}
	
	public void openCamera() {
        // wait() in openCameraOnThread needs the caller to own cameraThread's monitor. wakeUp is
        // synchronized on the same object, so the handler thread cannot notify until the caller
        // has begun waiting, and the signal is not lost.
        synchronized (cameraThread) {
            cameraThread.openCameraOnThread();
        }
	}
	
	protected void setCameraDisplayOrientation(int cameraId) {
		if(camera != null) {
			WindowManager wm = (WindowManager)BaseApplication.getService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
		    int rotation = display.getRotation();
		    int degrees = 0;
		    
		    switch (rotation) {
		        case Surface.ROTATION_0: degrees = 0; break;
		        case Surface.ROTATION_90: degrees = 90; break;
		        case Surface.ROTATION_180: degrees = 180; break;
		        case Surface.ROTATION_270: degrees = 270; break;
		    }
		    
		    Camera.CameraInfo info = new Camera.CameraInfo();
		    Camera.getCameraInfo(cameraId, info);
		    int result;
		    
		    int orientation = info.orientation;
		    Camera.Parameters params = camera.getParameters();
		    // models whose camera orientation is computed with a different formula
		    final String[] weirdModels = { "KFAPWA", "KFSOWI", "KFTHWA", "KFAPWI", "KFJWI", "KFJWA", "KFTHWI"};
		    List<String> weirdList = Arrays.asList(weirdModels);
		    boolean weirdDefaults = weirdList.contains(android.os.Build.MODEL);
		    
		    // Java's % keeps the sign of the dividend. Listed models: a sensor orientation of 90
		    // with rotation 90 gives abs((90-90-180)%360) = 180. Otherwise: 90 with rotation 90
		    // gives (90-90+360)%360 = 0, and 90 with rotation 0 gives 90.
		    if (weirdDefaults) {
		    	orientation = Math.abs((orientation - degrees - 180) % 360);
		    }
		    else {
		    	orientation = (orientation - degrees + 360) % 360;
		    }
		    result = orientation;
		    
		    // Older releases have no setDisplayOrientation, so rotation and orientation are passed
		    // as raw parameter strings instead.
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
		    	camera.setDisplayOrientation(result);
		    }
		    else {
		        params.set("rotation", result);
	            if (result == 90 || result == 270) {
	                params.set("orientation", "portrait");
	            }
	            else {
	                params.set("orientation", "landscape");
	            }
	            camera.setParameters(params);
		    }
		}
	   
	}
	
	/**
	 * Returns 45 when no camera is open, or when reading the parameter throws a
	 * NullPointerException.
	 */
	private float horizontalViewAngle(Camera camera) {
		float angle = 45;
		if(camera != null) {
			Camera.Parameters param = camera.getParameters();
			try {
				angle = param.getHorizontalViewAngle();
			}
			catch(NullPointerException e) {
				// fall back to the default angle
				angle = 45;
			}
		}
		return angle;
	}
	
	private float verticalViewAngle(Camera camera) {
		float angle = 45;
		if(camera != null) {
			Camera.Parameters param = camera.getParameters();
			try {
				angle = param.getVerticalViewAngle();
			}
			catch(NullPointerException e) {
				// fall back to the default angle
				angle = 45;
			}
		}
		return angle;
	}
	
	public void notifyViewAngles() {
		float verticalAngle = verticalViewAngle(camera);
		float horizVertAngle = horizontalViewAngle(camera);
		if(listener != null) {
			listener.onViewAnglesReady(verticalAngle, horizVertAngle);
		}
	}
	
	// Camera.PreviewCallback
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
        // hand the buffer back to the camera for reuse
        camera.addCallbackBuffer(data);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.info(TAG, "surfaceCreated() was called");
		openCamera();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Opening is already finished by this point because openCamera blocks until the handler
		// thread has tried to open. The preview is then started before orientation and angles are
		// applied.
		Logger.info(TAG, "surfaceChanged() was called");
		startPreview();
		setCameraDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK);
		notifyViewAngles();
		
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.info(TAG, "surfaceDestroyed() was called");
		// Only stops the preview; the camera stays open until releaseCamera.
		if(camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The camera thread goes with the view; a new preview starts its own.
		cameraThread.quit();
	}

    /**
     * A looper thread that is started in the constructor. Its handler runs posted work on this
     * thread rather than on the caller's.
     */
    class CameraThread extends HandlerThread {
        Handler handler = null;

        public CameraThread() {
            super("CameraHandlerThread");
            start();
            handler = new Handler(getLooper());
        }

        protected synchronized void wakeUp() {
            notify();
        }

        /**
         * Precondition: the caller holds this object's monitor, which openCamera provides. When
         * the permission check fails, the method returns before posting anything, so the caller
         * does not wait.
         */
        public void openCameraOnThread() {
            
            // check for permissions first
            try {
                PermissionHelper.checkPermissions(new String[] { Manifest.permission.CAMERA });
            }
            catch(PermissionDeniedException e) {
                if (listener != null) {
                    listener.onPermissionDenied();
                }
                return;
            }

            handler.post(new Runnable() {

                @Override
                public void run() {

                    try {
                        // reconnect reuses a camera left open in the shared static field;
                        // Camera.open opens the default camera.
                        if(camera != null) {
                            camera.reconnect();
                        } else{
                            camera = Camera.open();
                        }
                        camera.setPreviewDisplay(holder);
                        setCameraDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK);
                    } 
                    catch(RuntimeException e) {
                        Logger.reportError(TAG, "Error opening camera", e);
                        if(listener != null) {
                            listener.onError("Error opening camera. Please ensure your device has a rear-facing camera.");
                        }
                    }
                    catch(IOException e) {
                        Logger.reportError(TAG, "Error opening camera", e);
                    }

                    // Runs after both the success and the caught-failure paths, so the waiting
                    // caller is released in each of them.
                    wakeUp();
                }

            });


            try {
                wait();
            } catch (InterruptedException e) {
                Logger.warn(TAG, "wait was interrupted");
            }
        }
    }

}
