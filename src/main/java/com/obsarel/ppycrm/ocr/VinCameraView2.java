/*
 * Shows a live camera preview on a SurfaceView and, when a capture is armed, saves a cropped strip
 * of one preview frame and hands both the path and the bitmap to a listener. Surface callbacks
 * drive the lifecycle: surfaceCreated opens the camera on a dedicated HandlerThread and waits for
 * it, startPreview picks a preview size, computes the crop rectangle for horizontal or vertical
 * mode and registers for frames, and surfaceDestroyed releases the camera. Frames are handled
 * directly in onPreviewFrame on the camera thread, gated by isStop and isPhotograph, so after one
 * capture no other happens until setOeStop(false) and photograph() are both called. setType,
 * setScreenWidth and setFullHeight must come before surface creation.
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
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obsarel.ppycrm.CargoApp;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VinCameraView2 extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback{
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private CameraHandlerThread cameraThread;
    private ProcessWithThreadPool processFrameThreadPool;
    public int preWidth = 0;
    public int preHeight = 0;
    /**
     * Current crop mode. startPreview passes it back into setIsVerticalRecog, so a mode chosen
     * earlier survives surface restarts.
     */
    private boolean isVertical = true;
    private boolean isStopRecog = false;
    private boolean isPhotograph = false;
    private OnVinProcessListener mListener;
    /**
     * Crop rectangle {x1, y1, x2, y2} in unrotated frame coordinates; in vertical mode
     * onPreviewFrame reads it with the axes swapped.
     */
    private int[] borders;
    private boolean isCar = false;
    private int orientation; // 0 -- 横 1 -- 竖

    private int screenWidth;
    private int fullHeight;

    /**
     * Built once when the class is loaded, so CargoApp.instance must already be set by then;
     * captures are written under saveImgPath.
     */
    public static String saveImgPath = CargoApp.instance.getExternalCacheDir() +"/alpha/VinCode/"; // 保存照片路径
    public static String showImgPath = CargoApp.instance.getExternalCacheDir()+"/Pictures"; // 展示照片路径

    /**
     * Set by onPreviewFrame when a capture starts and cleared only through setOeStop(false), so at
     * most one frame is saved each time it is cleared.
     */
    private  boolean isStop = false;

    public VinCameraView2(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs, defStyle);
        mHolder = getHolder();
        mHolder.addCallback(this);
        processFrameThreadPool = new ProcessWithThreadPool();
    }


    public VinCameraView2(Context context) {
        this(context, null);
    }


    public VinCameraView2(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }




    /**
     * Arms a capture: the next frame that arrives while isStop is false is cropped and saved.
     */
    public void photograph(){
        this.isPhotograph = true;
    }




    /**
     * Runs on the camera HandlerThread. Any exception while opening the camera or probing its
     * parameters releases it and leaves mCamera null.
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
        getCameraInstance();
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    /**
     * Opens the camera only if none is held. The lock on the new thread object is held while the
     * request is posted, so the camera thread's notify waits for wait() to release it. The result
     * is null if opening failed.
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
     * Needs an open camera. Chooses the preview size from screenWidth and fullHeight through
     * CameraManager, rebuilds borders for the current mode, applies format, scene, focus and
     * rotation, registers for frames and starts the preview. If the size lookup returns null, the
     * previous preWidth and preHeight are used (0 on the first run).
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
               // Reapplies the current mode so that borders match the new preview size.
               if(isVertical){  //垂直分辨率
                   setIsVerticalRecog(true);//相机顺时针旋转了90°( 即相机本来是横的，现在变成竖着， 不能是竖着的preWidth>preHeight，以后都不能用preHeight * preWidth)
               }else{
                   setIsVerticalRecog(false);//相机顺时针旋转了90°( 即相机本来是横的，现在变成竖着， 不能是竖着的preWidth>preHeight，以后都不能用preHeight * preWidth)
               }

            }

            params.setPictureFormat(ImageFormat.JPEG);
            params.setPreviewSize(preWidth, preHeight);  //相机preview的长宽（宽>高）
            params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);//场景模式,自动模式

            // Continuous-video focus is set without a support check whenever continuous-picture is
            // missing; a failing setParameters falls through to the retry below.
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // Only the displayed image is rotated; frame data stays unrotated, which is why the
            // vertical crop swaps axes.
            Configuration configuration = this.getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) { //竖直
                mCamera.setDisplayOrientation(90);
            } else {  //横屏
                mCamera.setDisplayOrientation(0);
            }
            mCamera.setPreviewCallback(this);  //添加当前视频留callback接口， 回调onPreviewFrame
            mCamera.setParameters(params);

            mCamera.startPreview();
        } catch (Exception e) {
            // The retry keeps the camera's current parameters, dropping the chosen size, scene and
            // focus mode. If this also fails, the camera is released and mCamera left null.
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
    public void setType(boolean isCar) {
        this.isCar = isCar;
    }

    /**
     * 后续调用: 摄像头已经经过旋转的预览尺寸
     * rect[0] --左下x坐标
     * rect[1] --左下y坐标
     * rect[2] --右上x坐标
     * rect[3] --右上y坐标
     */
    public void setIsVerticalRecog(boolean isVertical ) {
          // Vertical mode spans the full preHeight and takes a band of preWidth. Horizontal mode
          // centres its band vertically, because y2 = preHeight - y1. For a 1920 by 1080 preview
          // with isCar, vertical gives {0, 710, 1080, 1017} (the int casts truncate 710.4 and
          // 1017.6).
          this.isVertical = isVertical;
          if(isVertical){
              this.orientation = 1;
              int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
              if(isCar){
                  // 垂直识别
                  x1 = 0;
                  y1 = (int)(preWidth *0.37);
                  x2 = preHeight;
                  y2 = (int)(preWidth * 0.53);
              }else{
                  // 垂直识别
                  x1 = 0;
                  // Without isCar and a 1920 by 1080 preview this gives {0, 748, 1080, 921}, a
                  // band 173 pixels wide.
                  y1 = (int)(preWidth *0.39);
                  x2 = preHeight;
                  y2 = (int)(preWidth * 0.48);
              }
              borders = new int[]{x1,y1,x2,y2};
          }else{
              this.orientation = 0;
              int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
              if(isCar){
                  // 水平识别
                  x1 = (int)(preWidth *0.26);
                  y1 = (int)(preHeight * 0.33);
                  x2 = (int)(preWidth *0.72);
                  y2 =  preHeight - y1;
              }else{
                  // 水平识别
                  x1 = (int)(preWidth *0.12);
                  y1 = (int)(preHeight * 0.4);
                  x2 = (int)(preWidth *0.77);
                  y2 =  preHeight - y1;
              }
              borders = new int[]{x1,y1,x2,y2};
          }
    }

    /**
     * 聚焦
     */
    public void focus(){
        if(mCamera != null)
            mCamera.autoFocus(null);
    }
    /**
     * 改变配置
     *
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each surface change restarts the preview with a full reconfiguration, recomputing the
        // size and borders; it does nothing if the camera is not open.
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
     * The preview callback is cleared before stopping so no more frames reach onPreviewFrame;
     * quitSafely lets the camera thread finish messages already queued.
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
        // Returns true only when the device reports a flash and the torch or off mode was set. The
        // camera's parameters are read before that check, so the camera must be open.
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
     * 拍照时将当前帧裁剪并保存
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Runs on the camera thread for each frame, and does the conversion, crop and file write
        // right there, so the next frame is not delivered until this returns. isStop is set before
        // the work, so no second frame is captured until setOeStop(false).
        if(isStop) return;
        if(!isPhotograph) return;
        isStop = true;
        // This timestamp and the one after saving bracket the conversion, crop and save.
        Log.i("VinCameraView2",System.currentTimeMillis()+"");
        // 构建Bitmap    NV21ToARGBUtil.convertYUV420_NV21toARGB8888   preWidth  preHeight是竖着的 +++++
        Bitmap bitmap = Bitmap.createBitmap(new NV21ToARGBUtil().convertYUV420_NV21toARGB8888(data, preWidth,preHeight),preWidth,preHeight, Bitmap.Config.RGB_565);
        Bitmap imageBitmap;
        String filePath="";
        if (orientation == 0) {
            // 水平横向
            imageBitmap = Bitmap.createBitmap(bitmap, borders[0], borders[1], borders[2] - borders[0], borders[3] - borders[1]);
            // Only the full frame is recycled; the crop is kept because it is handed to the
            // listener.
            bitmap.recycle(); //回收不再使用的那个
            filePath = new StreamUtil().saveBitmapOeFile(imageBitmap, saveImgPath, "VIN_Y");
        } else {
            // 竖向
            imageBitmap = Bitmap.createBitmap(bitmap, borders[1], borders[0], borders[3] - borders[1], borders[2] - borders[0]);
            bitmap.recycle();
            filePath = new StreamUtil().saveBitmapOeFile2(imageBitmap, saveImgPath, "VIN_Y");
        }

        Log.i("VinCameraView2",System.currentTimeMillis()+"");

        if(isPhotograph){
            // Disarming here means a later setOeStop(false) alone does not capture again;
            // photograph() must be called as well.
            isPhotograph = false; // 停止拍照
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100L);
            // Called on the camera thread with the saved path and the cropped bitmap.
            mListener.onOeProcess(filePath,imageBitmap,true);
        }


    }


    /**
     * Passing false lets the next armed frame be captured.
     */
    public void setOeStop(boolean isStop){
        Log.i("VinCameraView2",System.currentTimeMillis()+"");
        this.isStop = isStop;
    }

    /**
     * Looper thread that owns the camera; the constructor starts it so getLooper() returns a ready
     * looper for mHandler.
     */
    private class CameraHandlerThread extends HandlerThread {
        Handler mHandler = null;
        CameraHandlerThread(String name){
            super(name);
            start();
            mHandler = new Handler(getLooper());
        }

        /**
         * The caller must hold this object's monitor, because wait() requires it. A swallowed
         * interrupt can return before the camera is open.
         */
        void openCamera(){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Opening the camera on this thread delivers camera callbacks, including
                    // onPreviewFrame, on its looper instead of the UI thread, so the thread runs
                    // until release().
                    openCameraOriginal();
                    notifyCameraOpened();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {}
        }

        /**
         * Synchronized so notify() holds the monitor; it runs only after the caller's wait() has
         * released it.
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
            workQueue = new LinkedBlockingQueue<Runnable>();
            // With an unbounded queue the executor never grows past the core size. Core threads do
            // not time out here, because allowCoreThreadTimeOut is not set.
            mThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES,       // 初始池大小
                    NUMBER_OF_CORES*2,       // 线程池的最大大小
                    KEEP_ALIVE_TIME,         // 线程的生命周期
                    TIME_UNIT,
                    workQueue);
        }

        public synchronized void post(final byte[] data) {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    processFrame(data);
                }
            });
        }


        private void processFrame(final byte[] data) {

            // The check and the set are not done under a lock, so two tasks can both see the flag
            // clear.
            if(isStopRecog) return;
            isStopRecog = true;

        }

    }

    //自定义回调接口
    public interface OnVinProcessListener {
        /**
         * Called from onPreviewFrame after a capture, on the camera thread; the shown call site
         * always passes true for isSuccess.
         */
        void onOeProcess(String path,Bitmap imageBitmap,boolean isSuccess);
        void onVinProcess(String vinPath,String vin,String pvin,Bitmap imageBitmap);
    }

    public void setOnVinProcessListener(OnVinProcessListener listener) {
        this.mListener = listener;
    }

    public void setIsStopRecog(boolean stopRecog){
        // Read only by the pool's processFrame; onPreviewFrame does not consult this flag.
        this.isStopRecog = stopRecog;
    }


}
