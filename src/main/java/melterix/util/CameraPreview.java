/*
 * Shows a camera's live preview on a SurfaceView and keeps it matched to the screen rotation.
 * attachCamera must be called first: it stores the camera, gets the surface holder, registers this
 * view for surface events and sets the display orientation. When the surface is created, the
 * stored camera starts previewing on it. Each later surface change goes through switchCamera,
 * which stops the current preview, stores the camera it is given and restarts the preview on the
 * same holder. The camera and holder fields are the state that these steps share.
 */
package melterix.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the clockwise degrees applied to the camera. For example, a back camera with
     * orientation 90 on a display rotated 90 gives (90 - 90 + 360) % 360 = 0. A front camera with
     * orientation 270 at rotation 0 gives 270 % 360 = 270, then (360 - 270) % 360 = 90.
     */
    public static int setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Stays 0 if the rotation matches none of the four Surface constants.
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int finalResult;

        // A front camera adds the display rotation and then negates modulo 360. A back camera
        // subtracts it, and the +360 keeps the result from going negative.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            finalResult = (info.orientation + degrees) % 360;
            finalResult = (360 - finalResult) % 360;
        } else {
            finalResult = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(finalResult);
        return finalResult;
    }

    public void switchCamera(Camera camera) {
        // holder is assigned only in attachCamera, so this needs attachCamera to have run first.
        if (holder.getSurface() == null){
            return;
        }
        try {
            // Any exception from stopping the old preview is ignored, so the swap and the restart
            // still happen.
            this.camera.stopPreview();
        } catch (Exception e) {
        }

        setCamera(camera);

        try {
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
        } catch (Exception e) {
            Log.d("View", "Error starting camera preview: " + e.getMessage());
        }
    }

    public int attachCamera(Camera camera, Activity activity, int cameraId) {
        this.camera = camera;

        holder = getHolder();
        holder.addCallback(this);
        return setCameraDisplayOrientation(activity, cameraId, camera);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The size or format changed, so the preview restarts on the camera already stored by
        // passing it back in.
        switchCamera(camera);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException e) {
            Log.d("View", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
