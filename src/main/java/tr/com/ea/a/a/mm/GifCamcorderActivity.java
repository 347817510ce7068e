/*
 * Takes a burst of still camera pictures while the record button is held and turns them into a
 * clip. A daemon Timer ticks every 500 ms and, on the UI thread, takes a picture when capturing is
 * set; the callback decodes it into frames, restarts the preview and sets capturing again.
 * Releasing the button, reaching maxFrames, a camera error or running out of memory sets
 * captureStopped and leads to startProcessing. processVideo then saves each frame as a numbered
 * PNG and passes that pattern, fps and a rotation to VideoCommands.imagesToVideo.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import melterix.util.CameraPreview;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;

public class GifCamcorderActivity extends BaseVideoActivity {


    private Camera camera;
    private Camera.PictureCallback pictureCallback;
    private CameraPreview cameraPreview;
    private Context context;
    ImageButton backCameraButton;
    ImageButton frontCameraButton;
    ImageButton recordButton;
    /**
     * True only while no picture is in flight: the timer clears it before takePicture, and the
     * picture callback sets it again.
     */
    private boolean capturing;
    /**
     * Once set, every later touch on the record button is ignored. It is reset only in onCreate,
     * so each activity instance records a single burst.
     */
    private boolean captureStopped;
    /**
     * Rotation returned by CameraPreview.attachCamera. processVideo passes it unchanged for the
     * back camera and as 360 minus it for the front camera.
     */
    private int cameraRotation;
    Timer captureTimer;
    TimerTask captureTask;
    /**
     * Chooses the camera that setupCamera and onResume open. findFrontCameraId and
     * findBackCameraId also overwrite it whenever they find a match.
     */
    private boolean useFrontCamera = true;
    /**
     * Decoded frames in capture order. processVideo saves and then clears them, and onBackClick
     * discards them.
     */
    private List<Bitmap> frames = new ArrayList<Bitmap>();
    NumberPicker fpsPicker;
    NumberPicker framePicker;
    /**
     * fps is the frame rate given to imagesToVideo, and maxFrames is the frame count at which the
     * timer stops capture. Both are updated only through the two NumberPicker listeners.
     */
    int fps=5;
    int maxFrames=10;

    /**
     * Returns the index of the first back-facing camera, or -1 if there is none. As a side effect,
     * a match sets useFrontCamera to false.
     */
    private int findBackCameraId() {
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                useFrontCamera = false;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Mirror of findBackCameraId for front-facing cameras; a match sets useFrontCamera to true.
     */
    private int findFrontCameraId() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                useFrontCamera = true;
                break;
            }
        }
        return cameraId;
    }


    /**
     * Builds the JPEG callback that appends each frame. setupCamera and openCamera create a new
     * one for every camera they open.
     */
    private Camera.PictureCallback createPictureCallback() {
        return new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    Bitmap bitmap;
                    // Null picture data adds no frame, but the preview is still restarted and
                    // capture goes on.
                    if (data != null) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        frames.add(bitmap);
                    }
                    cameraPreview.setBackgroundResource(R.drawable.unselectedborder);
                    // Taking a picture stops the preview, and the next picture needs it running.
                    camera.startPreview();
                    capturing = true;
                } catch (OutOfMemoryError ex) {
                    // Decoding a frame can run out of memory. Capture then ends, and processing
                    // starts with the frames already held.
                    captureStopped = true;
                    startProcessing();
                    cameraPreview.setBackgroundResource(R.drawable.unselectedborder);
                }
            }
        };
    }


    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA))
            return true;
        else
            return false;
    }


    /**
     * Opens the front camera at startup without the 640 sizes and JPEG quality that setupCamera
     * applies. A RuntimeException from opening or attaching is reported with a toast.
     */
    private void openCamera() {
        //get the camera
        try {
            cameraPreview = findViewById(R.id.cameraView);
            int cameraId = findFrontCameraId();
            camera = Camera.open(cameraId);
            cameraRotation = cameraPreview.attachCamera(camera, this,cameraId);
            pictureCallback = createPictureCallback();
            cameraPreview.switchCamera(camera);
        } catch (RuntimeException ex) {
            Toast.makeText(context, "Fail to connect to camera service!", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Does nothing when no camera is held. Nulling the field is what onResume checks to decide
     * whether to reopen.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public int getVideoDuration() {
        // One 100-unit step for setup plus one per frame: 10 frames give 1100.
        return (frames.size() + 1) * 100;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onProcessingStarted() {
        // Adds a further 100 per frame for the imagesToVideo stage: 10 frames give 1100 + 1000 =
        // 2100.
        processingDialog.setMax(getVideoDuration() + frames.size() * 100);
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        // Each run has its own prefix (day of year, minute and millisecond), as in
        // GifCreateFromPicturesActivity, so that no older run's frames continue the numbering.
        String prefix = "img-melterix" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + Calendar.getInstance().get(Calendar.MINUTE) + Calendar.getInstance().get(Calendar.MILLISECOND);
        for (int i = 0; i < frames.size(); i++) {
            // Names run prefix0.png, prefix1.png and so on without padding, matching the %d
            // pattern passed to imagesToVideo.
            String filePath = StorageUtils.saveBitmapAs(frames.get(i), prefix + i + ".png", this);
            FfmpegHelper.addTempFile(filePath);
            // With 10 frames, frame 0 sets 200 and frame 9 sets 1100, which equals
            // getVideoDuration.
            processingDialog.setProgress(100 * (i + 2));
        }
        // The front camera's rotation is mirrored, so 90 becomes 270; the back camera's rotation
        // is passed unchanged.
        VideoCommands.imagesToVideo(this, processingDialog, this, StorageUtils.getPicturesDir(this)+"/" + prefix + "%d.png", fps, useFrontCamera?360-cameraRotation:cameraRotation, getVideoDuration());
        // Cleared only after imagesToVideo has received getVideoDuration, which depends on the
        // frame count.
        frames.clear();
    }

    @Override
    protected boolean canStartProcessing() {
        // Requires at least one captured frame.
        return frames.size()>0;
    }

    /**
     * Swaps the two buttons and releases the current camera before setupCamera opens the back one,
     * so the device is free to open.
     */
    public void onBackCameraClick(View view) {
        backCameraButton.setVisibility(View.GONE);
        frontCameraButton.setVisibility(View.VISIBLE);
        useFrontCamera=false;
        releaseCamera();
        setupCamera();
    }

    /**
     * Leaving discards captured frames and frees the camera before navigating up.
     */
    public void onBackClick(View view) {
        frames.clear();
        releaseCamera();
        androidx.core.app.NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_camcorder_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startPlayback(this, false, true, false);
        context = this;
        backCameraButton = findViewById(R.id.back_camera_button);
        frontCameraButton = findViewById(R.id.front_camera_button);
        recordButton = findViewById(R.id.record_button);
        captureStopped=false;
        recordButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // After capture has stopped, touches are consumed and ignored.
                if (captureStopped) return true;
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The first tick runs at once, then one every 500 ms.
                        captureTimer.schedule(captureTask, 0, 500);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing the button ends capture and starts processing with the frames
                        // taken so far.
                        captureTimer.cancel();
                        capturing = false;
                        captureStopped = true;
                        startProcessing();
                        break;
                }
                return true;
            }
        });

        // Lets the first tick take a picture.
        capturing = true;
        frames.clear();

        useFrontCamera=true;
        openCamera();

        captureTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked before each picture: with maxFrames 10, the first tick after the
                        // tenth frame arrives stops capture. It also completes a stop set by the
                        // takePicture failure below. After this, capturing is false, so no picture
                        // follows.
                        if(frames.size()>= maxFrames || captureStopped){
                            captureTimer.cancel();
                            capturing=false;
                            captureStopped = true;
                            startProcessing();
                        }
                        // Clearing capturing first keeps a second picture from starting until the
                        // callback sets it again.
                        if (capturing) {
                            capturing = false;
                            cameraPreview.setBackgroundResource(R.drawable.camera_recording_border);
                            try {
                                camera.takePicture(null, null, pictureCallback);
                            } catch (Exception e) {
                                // No picture can be taken: the next tick stops capture and uses
                                // the frames taken so far.
                                captureStopped = true;
                                Toast.makeText(context, "Fail to connect to camera service!", Toast.LENGTH_LONG)
                                        .show();
                            }

                        }
                    }
                });
            }
        };

        // Daemon timer, so its thread does not keep the process alive. Its task posts to the UI
        // thread because it changes views.
        captureTimer = new Timer(true);
        fpsPicker = (NumberPicker) findViewById(R.id.camera_fps);
        fpsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fps=newVal;
            }
        });
        framePicker = (NumberPicker) findViewById(R.id.camera_frame);
        framePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                maxFrames=newVal;
            }
        });
        // fps runs from 2 to 10 and starts at 5. The frame limit runs from 5 to 10 and starts at
        // 10.
        fpsPicker.setMinValue(2);
        fpsPicker.setMaxValue(10);
        fpsPicker.setValue(fps);
        fpsPicker.clearFocus();
        fpsPicker.setWrapSelectorWheel(true);
        framePicker.setMinValue(5);
        framePicker.setMaxValue(10);
        framePicker.setValue(maxFrames);
        framePicker.clearFocus();
        framePicker.setWrapSelectorWheel(true);
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    public void onFrontCameraClick(View view) {
        backCameraButton.setVisibility(View.VISIBLE);
        frontCameraButton.setVisibility(View.GONE);
        useFrontCamera=true;
        releaseCamera();
        setupCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // when on Pause, release camera in order to be used from other
        // applications
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!hasCamera(context)) {
                Toast toast = Toast.makeText(context, "Sorry, your phone does not have a camera!",
                        Toast.LENGTH_LONG);
                toast.show();
                finish();

            }
            // Reopens only after onPause or a switch has released the camera, using the facing
            // last chosen. If no camera of that facing exists, only a toast is shown.
            if (camera == null) {
                if((useFrontCamera ? findFrontCameraId() : findBackCameraId())>=0){
                    releaseCamera();
                    setupCamera();
                }else{
                    Toast toast = Toast.makeText(context, "Sorry, your phone has only one camera!",
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } catch (Exception e) {
            // Any failure while checking or reopening sends the user to the menu.
            Intent menuIntent = new Intent(this, MenuActivity.class);
            this.startActivity(menuIntent);
        }
    }

    /**
     * Opens and configures the camera chosen by useFrontCamera. It returns without opening
     * anything when no camera of that facing exists.
     */
    public void setupCamera(){
        int cameraId;
        Camera.Parameters parameters;
        List<Camera.Size> sizes;
        if(!useFrontCamera){
            cameraId = findBackCameraId();
            if (cameraId >= 0) {
                //get the back camera
                camera = Camera.open(cameraId);
                parameters = camera.getParameters();
                sizes = parameters.getSupportedPreviewSizes();
                Camera.Size defPreview = parameters.getPreviewSize();
                // Takes the first supported preview size whose width or height is exactly 640. If
                // none matches, the current preview size is kept.
                for(Camera.Size s:sizes){
                    if(s.width==640 || s.height==640){
                        defPreview=s;
                        break;
                    }
                }
                parameters.setPreviewSize(defPreview.width, defPreview.height);
                sizes = parameters.getSupportedPictureSizes();
                Camera.Size defPicture = parameters.getPictureSize();
                // Same rule for the picture size: the first size with a 640 side, otherwise the
                // current one.
                for(Camera.Size s:sizes){
                    if(s.width==640 || s.height==640){
                        defPicture=s;
                        break;
                    }
                }
                parameters.setPictureSize(defPicture.width, defPicture.height);
            }else{
                return;
            }
        }else{
            // The front branch applies the same 640 size choice as the back branch.
            cameraId = findFrontCameraId();
            if (cameraId >= 0) {
                //open the camera
                camera = Camera.open(cameraId);
                parameters = camera.getParameters();
                sizes = parameters.getSupportedPreviewSizes();
                Camera.Size defPreview = parameters.getPreviewSize();
                for(Camera.Size s:sizes){
                    if(s.width==640 || s.height==640){
                        defPreview=s;
                        break;
                    }
                }
                parameters.setPreviewSize(defPreview.width, defPreview.height);
                sizes = parameters.getSupportedPictureSizes();
                Camera.Size defPicture = parameters.getPictureSize();
                for(Camera.Size s:sizes){
                    if(s.width==640 || s.height==640){
                        defPicture=s;
                        break;
                    }
                }
                parameters.setPictureSize(defPicture.width, defPicture.height);
            }else{
                return;
            }
        }
        // Quality 40 keeps each JPEG small before it is decoded into frames.
        parameters.setJpegQuality(40);
        // attachCamera supplies the rotation that processVideo uses later.
        cameraRotation = cameraPreview.attachCamera(camera, this, cameraId);
        camera.setParameters(parameters);
        pictureCallback = createPictureCallback();
        cameraPreview.switchCamera(camera);
    }
}
