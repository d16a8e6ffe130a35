/*
 * Shows a live camera preview on a SurfaceView and, on request, saves a cropped strip of one
 * preview frame to disk. Surface callbacks drive the lifecycle: surfaceCreated opens the camera on
 * a dedicated HandlerThread and waits for it, startPreview picks a preview size, computes the crop
 * rectangle in borders and registers this view for frames, and surfaceDestroyed releases the
 * camera. Every frame is posted to an internal thread pool, where the isStopRecog flag lets one
 * frame through at a time. Once photograph() has set isPhotograph, the frame that gets through is
 * converted from NV21, cropped, saved and reported to the listener. setType, setScreenWidth and
 * setFullHeight must be called before the surface is created, because startPreview reads them.
 */
package com.obsarel.ppycrm.ocr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VinCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback{
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private CameraHandlerThread cameraThread;
    private ProcessWithThreadPool processFrameThreadPool;
    /**
     * Preview size chosen in startPreview, in the camera's own unrotated frame layout; both stay 0
     * until a size has been chosen, and the NV21 conversion, the bitmap size and the crop
     * rectangle are all derived from them.
     */
    public int preWidth = 0;
    public int preHeight = 0;
    /**
     * Gate shared by the pool threads: true while a frame is being processed, and left true after
     * a capture, so later frames are dropped until resetPhotograph or setIsStopRecog(false) clears
     * it.
     */
    private boolean isStopRecog = false;
    private boolean isPhotograph = false;
    private OnVinProcessListener mListener;
    /**
     * Crop rectangle {x1, y1, x2, y2} computed by setIsVerticalRecog from the preview size;
     * processFrame reads it with the axes swapped in vertical mode.
     */
    private int[] borders;
    private boolean isPark = false;
    private int orientation; // 0 -- 横 1 -- 竖

    /**
     * Passed to CameraManager.getAdapterPreviewSize when the preview size is chosen; they stay 0
     * unless the setters run before startPreview.
     */
    private int screenWidth;
    private int fullHeight;

    private String imagePath;


    /**
     * Each constructor ends here. Registering as the holder callback ties opening and closing the
     * camera to the surface lifecycle, and the pool is built up front so onPreviewFrame can post
     * from the very first frame.
     */
    public VinCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs, defStyle);
        mHolder = getHolder();
        mHolder.addCallback(this);
        processFrameThreadPool = new ProcessWithThreadPool();
    }


    public VinCameraView(Context context) {
        this(context, null);
    }


    public VinCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }




    /**
     * Arms a capture: the next frame that passes the isStopRecog gate in processFrame is saved
     * instead of discarded.
     */
    public void photograph(){
        this.isPhotograph = true;
    }

    /**
     * Clears both flags so frames flow through processFrame again; a finished capture leaves
     * isStopRecog set, so this call is needed before another one can happen.
     */
    public void resetPhotograph(){
        this.isStopRecog = false;
        this.isPhotograph = false;
    }




    /**
     * Runs on the camera HandlerThread. Camera.open() takes the first back-facing camera; reading
     * and writing back its own parameters probes it, and any exception releases the camera and
     * leaves mCamera null, which surfaceCreated checks before starting the preview.
     */
    private void openCameraOriginal() {
        try {
            mCamera = Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            return;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Blocks until the camera thread has finished trying to open the camera.
        getCameraInstance();
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    /**
     * Opens the camera only when none is held, creating a new HandlerThread each time. The lock on
     * cameraThread is taken before the open request is posted, so notifyCameraOpened on the camera
     * thread cannot run until wait() inside openCamera releases the monitor, and the wake-up
     * cannot be missed. Returns mCamera, which is null if opening failed.
     */
    public Camera getCameraInstance() {
        if (mCamera == null) {
            cameraThread = new CameraHandlerThread("camera thread");
            synchronized (cameraThread) {  //锁定本实例
                cameraThread.openCamera();
            }
        }
        return mCamera;
    }


    /**
     * Requires a non-null mCamera. Binds the preview to the holder, asks CameraManager for a size
     * from screenWidth and fullHeight, recomputes borders from that size, then sets format, scene,
     * focus and display rotation before registering for frames and starting the preview. If no
     * size is returned, preWidth and preHeight keep their earlier values (0 on the first run).
     */
    public void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
            CameraManager cameraManager = new CameraManager();
            Camera.Size previewSize = cameraManager.getAdapterPreviewSize(supportedPreviewSizes, screenWidth, fullHeight);
            if (null != previewSize) {
                this.preWidth = previewSize.width;
                this.preHeight = previewSize.height;
                setIsVerticalRecog();  //相机顺时针旋转了90°( 即相机本来是横的，现在变成竖着， 不能是竖着的preWidth>preHeight，以后都不能用preHeight * preWidth)
            }

            params.setPictureFormat(ImageFormat.JPEG);
            params.setPreviewSize(preWidth, preHeight);  //相机preview的长宽（宽>高）
            params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);//场景模式,自动模式

            // Continuous-picture focus is preferred; otherwise continuous-video is set without a
            // support check, and an exception from setParameters sends control to the retry branch
            // below.
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // setDisplayOrientation only rotates what is shown on screen; the frames given to
            // onPreviewFrame keep the camera's unrotated layout, which is why the vertical crop
            // swaps the axes of borders.
            Configuration configuration = this.getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) { //竖直
                mCamera.setDisplayOrientation(90);
            } else {  //横屏
                mCamera.setDisplayOrientation(0);
            }

            // The callback is registered before startPreview so the first preview frame already
            // reaches onPreviewFrame.
            mCamera.setPreviewCallback(this);  //添加当前视频留callback接口， 回调onPreviewFrame
            mCamera.setParameters(params);

            mCamera.startPreview();
        } catch (Exception e) {
            // The retry keeps the camera's current parameters, so the chosen size, scene and focus
            // mode are dropped. If this also fails, the camera is released and mCamera left null.
            try {
                Camera.Parameters params = mCamera.getParameters();
                Configuration configuration = this.getResources().getConfiguration();
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mCamera.setDisplayOrientation(90);
                } else {
                    mCamera.setDisplayOrientation(0);
                }
                mCamera.setParameters(params);
                mCamera.startPreview();
                focus();
            } catch (Exception e1) {
                e.printStackTrace();
                e1.printStackTrace();
                mCamera.release();
                mCamera = null;
            }
        }
    }

    // 设置识别框类型
    public void setType(boolean isPark) {
        // Read only by setIsVerticalRecog, so it must be set before startPreview (or a later
        // surfaceChanged) for the chosen strip to take effect.
        this.isPark = isPark;
    }

    /**
     * 后续调用: 摄像头已经经过旋转的预览尺寸
     * rect[0] --左下x坐标
     * rect[1] --左下y坐标
     * rect[2] --右上x坐标
     * rect[3] --右上y坐标
     */
    public void setIsVerticalRecog() {
        // Always selects vertical mode. The strip spans the full preHeight on one axis and a band
        // of preWidth on the other. For a 1920 by 1080 preview, isPark gives {0, 710, 1080, 1017}
        // (1920*0.37 = 710.4 and 1920*0.53 = 1017.6, truncated by the int casts), and otherwise
        // {0, 691, 1080, 883}.
        this.orientation = 1;
        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        if (isPark) {
            x1 = 0;
            y1 = (int)(preWidth *0.37);
            x2 = preHeight;
            y2 = (int)(preWidth * 0.53);

        } else {
            x1 = 0;
            y1 = (int)(preWidth * 0.36);
            x2 = preHeight;
            y2 = (int)(preWidth * 0.46);
        }
        borders = new int[]{x1,y1,x2,y2};
    }

    /**
     * 聚焦
     */
    public void focus(){
        // Starts a one-shot autofocus with no callback; startPreview calls it after the fallback
        // preview start.
        if(mCamera != null)
            mCamera.autoFocus(null);
    }
    /**
     * 改变配置
     *
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each surface change restarts the preview with a full reconfiguration, so the size and
        // borders are recomputed; nothing happens if the camera failed to open.
        if (mCamera != null) {
            mCamera.stopPreview();
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        /**
         * 释放
         **/
        release();

    }
    /**
     * Clears the preview callback first so no further frames are posted to the pool, then stops
     * and releases the camera. quitSafely lets the camera thread finish messages already queued
     * before its looper exits.
     */
    private void release() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (cameraThread != null) cameraThread.quitSafely();
    }

    /**
     * 设置闪光灯开关
     */
    public boolean alterFlash(boolean isOpen) {
        // Switches between torch and off only when the device reports a flash, and returns whether
        // the mode was applied. The camera's parameters are read first, so the camera must be
        // open.
        Camera.Parameters mParameters = mCamera.getParameters();
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Turn on the flash
            mParameters.setFlashMode(isOpen ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
            return true;
        }
        return false;
    }

    public void setFullHeight(int fullHeight) {
        this.fullHeight = fullHeight;

    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }



    /**
     * 相机preview回调接口
     * 识别模型 =》 byte[]数据   ==> Bitmap       ExecutorService 线程池
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Runs on the camera thread's looper. Handing the frame to the pool keeps that thread free
        // for the next frame, while the gate in processFrame drops frames that arrive during
        // processing.
        processFrameThreadPool.post(data);
    }

    /**
     * Looper thread that owns the camera; the constructor starts it at once so that getLooper()
     * returns a ready looper for mHandler.
     */
    private class CameraHandlerThread extends HandlerThread {
        Handler mHandler = null;
        CameraHandlerThread(String name){
            super(name);
            start();
            mHandler = new Handler(getLooper());
        }

        /**
         * Must be called while holding this thread object's monitor, as getCameraInstance does,
         * because wait() needs it. An interrupt is swallowed and the method returns, possibly
         * before the camera has been opened.
         */
        void openCamera(){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Opening the camera on this thread ties its callbacks, including
                    // onPreviewFrame, to this thread's looper rather than the UI thread, so the
                    // thread runs until release().
                    openCameraOriginal();
                    notifyCameraOpened();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {}
        }

        /**
         * Synchronized because notify() needs the monitor; it can only enter after the caller's
         * wait() has released it.
         */
        synchronized void notifyCameraOpened() {
            notify();
        }
    }

    //内部线程池
    private class ProcessWithThreadPool {
        private final String TAG = "ThreadPool";
        private ThreadPoolExecutor mThreadPool;
        private BlockingQueue<Runnable> workQueue;

        private static final int KEEP_ALIVE_TIME = 10;
        private final TimeUnit TIME_UNIT = TimeUnit.SECONDS;

        public ProcessWithThreadPool() {
            int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
            // With an unbounded queue the executor never grows past the core size; extra frames
            // wait in the queue. Core threads too end after KEEP_ALIVE_TIME without frames.
            workQueue = new LinkedBlockingQueue<Runnable>();
            mThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES,       // 初始池大小
                    NUMBER_OF_CORES*2,       // 线程池的最大大小
                    KEEP_ALIVE_TIME,         // 线程的生命周期
                    TIME_UNIT,
                    workQueue);
            mThreadPool.allowCoreThreadTimeOut(true);
        }

        /**
         * Synchronized on the pool object. Each frame becomes one task, so frames waiting in the
         * queue are only filtered when their task runs.
         */
        public synchronized void post(final byte[] data) {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    processFrame(data);
                }
            });
        }


        /**
         * Check-and-set under the pool object's lock, so only one task at a time gets past and the
         * rest return without doing any work. With no pending capture, the flag is cleared at the
         * end, reopening the gate. With a pending capture, the flag stays set so no further frame
         * is processed, and the listener is called on this pool thread rather than the UI thread.
         */
        private void processFrame(final byte[] data) {

            synchronized (this) {
                if(isStopRecog) return;
                isStopRecog = true;
            }
            if(isPhotograph){
                isStopRecog = true; // 停止识别
                isPhotograph = false;
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100L);
                String filePath = "";
                File vinDir = new File(ConstantConfig.saveImgPath);
                // If the directory cannot be created, nothing is saved and the listener receives
                // the empty filePath.
                if (!vinDir.exists() || !vinDir.isDirectory()) {
                    vinDir.mkdirs();
                }
                if(vinDir.exists() && vinDir.isDirectory()){
                    // 构建Bitmap    NV21ToARGBUtil.convertYUV420_NV21toARGB8888   preWidth  preHeight是竖着的 +++++
                    Bitmap copyArgb = Bitmap.createBitmap(new NV21ToARGBUtil().convertYUV420_NV21toARGB8888(data, preWidth,preHeight),preWidth,preHeight, Bitmap.Config.RGB_565);
                    StreamUtil streamUtil = new StreamUtil();
                    if (orientation == 0) {
                        Bitmap bitmap = Bitmap.createBitmap(copyArgb, borders[0], borders[1], borders[2] - borders[0], borders[3] - borders[1]);
                        copyArgb.recycle(); //回收不再使用的那个
                        filePath = streamUtil.saveBitmapFile(bitmap,  ConstantConfig.saveImgPath, "VIN_Y");
                    } else {
                        // Vertical mode swaps the axes. With borders {0, 710, 1080, 1017} this
                        // crops x from 710 to 1017 over the full 1080 height of the unrotated
                        // frame, giving a 307 by 1080 bitmap.
                        Bitmap bitmap = Bitmap.createBitmap(copyArgb, borders[1], borders[0], borders[3] - borders[1], borders[2] - borders[0]);
                        copyArgb.recycle();
                        filePath = streamUtil.saveBitmapFile2(bitmap, ConstantConfig.saveImgPath, "VIN_Y");
                    }
                }
                if(mListener != null){
                    mListener.onVinProcess(filePath);
                }

            }else{
                isStopRecog = false;
            }
        }

    }

    //自定义回调接口
    public interface OnVinProcessListener {
        /**
         * Receives the saved image path, or an empty string when nothing was written; it is called
         * on a pool thread.
         */
        void onVinProcess(String path);
    }

    public void setOnVinProcessListener(OnVinProcessListener listener) {
        this.mListener = listener;
    }

    /**
     * Passing false reopens frame processing without touching isPhotograph; passing true stops it
     * until it is cleared again.
     */
    public void setIsStopRecog(boolean stopRecog){
        this.isStopRecog = stopRecog;
    }


}
