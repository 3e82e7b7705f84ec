/*
 * Takes one screenshot through MediaProjection. The constructor starts a background looper thread,
 * and its Handler receives every virtual display, image and projection callback. After the user
 * grants the request made by requestCapturePermission, captureScreen passes the grant to
 * startProjection, which mirrors the default display into an RGBA ImageReader through a
 * VirtualDisplay. The first frame that arrives is cropped into a Bitmap and handed to
 * ScreenshotSaver, and the projection is stopped. ProjectionCallback.onStop then releases
 * everything and ends the thread, while OrientationWatcher rebuilds display and reader whenever
 * the rotation changes.
 */
package cn.m4399.operate.screenshot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;

import cn.m4399.operate.OperateSession;

import java.nio.ByteBuffer;

/**
 * 截图
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture {

    private Activity activity;

    private MediaProjectionManager projectionManager;
    /**
     * Static, so the projection created by the most recent ScreenCapture replaces the one any
     * earlier instance points to; stopCapture and ProjectionCallback act on whichever is current.
     */
    private static MediaProjection sMediaProjection;

    private VirtualDisplay virtualDisplay; //屏幕录制屏幕

    private ImageReader imageReader;
    private ImageReader.OnImageAvailableListener imageListener;

    private int screenWidth;  // 截屏宽度
    private int screenHeight; // 截屏高度
    private int densityDpi; // 截屏视图的像素密度

    /**
     * Holds a Display.getRotation value from 0 to 3. As an int field it starts at 0, so the first
     * orientation event while the screen is already turned triggers a rebuild.
     */
    private int lastRotation; // 屏幕上一次旋起的角度，以便切换竖屏横屏时重新截图
    private Display display;

    private OrientationWatcher orientationWatcher; // 检测屏幕是否反转

    /**
     * Assigned on the background thread started in the constructor, so it stays null until that
     * thread has run; all capture callbacks and the cleanup run on its looper.
     */
    private Handler handler; // 用于执行 Runnable

    /**
     * More frames can arrive before the stop takes effect, so this flag lets the listener process
     * only the first one.
     */
    private boolean captured; // 是否截到图片

    public ScreenCapture(Activity activity) {
        this.activity = activity;

        // 获取系统截屏服务
        projectionManager = (MediaProjectionManager) activity.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);

        new Thread() {
            @Override
            public void run() {
                // Looper.prepare must come before new Handler() so the handler binds to this
                // thread's looper; loop() then blocks until ProjectionCallback quits it.
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Needs display and sMediaProjection already set, as startProjection does before calling it.
     * The size is read afresh on each call, so after a quarter turn width and height swap, e.g.
     * 1080x1920 becomes 1920x1080.
     */
    private void setupVirtualDisplay() {
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // At most two images are held; acquireLatestImage in the listener takes the newest and
        // discards older queued ones.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight,
                PixelFormat.RGBA_8888, 2);

        virtualDisplay = sMediaProjection.createVirtualDisplay("screencap",
                screenWidth, screenHeight, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(), null, handler);

        imageReader.setOnImageAvailableListener(imageListener, handler);
    }

    private void startProjection(int resultCode, Intent data,
            final ImageReader.OnImageAvailableListener imageAvailableListener) {
        // Returns null unless the permission result was RESULT_OK; then nothing is set up, no
        // frame ever arrives and the screenshot callback is never called.
        sMediaProjection = projectionManager.getMediaProjection(resultCode,
                data);
        imageListener = imageAvailableListener;

        if (sMediaProjection != null) {
            DisplayMetrics displayMetrics = activity.getResources()
                    .getDisplayMetrics();
            densityDpi = displayMetrics.densityDpi;

            display = activity.getWindowManager().getDefaultDisplay();

            // 虚拟屏幕，并设置虚拟屏幕的取景内容
            setupVirtualDisplay();

            // 旋转手机的时候重新创建虚拟屏幕和 ImageReader
            orientationWatcher = new OrientationWatcher(activity);
            if (orientationWatcher.canDetectOrientation()) {
                orientationWatcher.enable();
            }

            sMediaProjection.registerCallback(new ProjectionCallback(), handler);
        }
    }

    /**
     * 第一步：申请截屏权限
     */
    public void requestCapturePermission(Activity activity) {
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        // Request code 10086 comes back in the activity's onActivityResult, and the resultCode and
        // Intent delivered there are what captureScreen needs.
        activity.startActivityForResult(captureIntent, 10086);
    }

    /**
     * 停止截屏
     */
    public void stopCapture() {
        // Posted to the capture thread; stopping the projection makes the system call
        // ProjectionCallback.onStop, which does the cleanup.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sMediaProjection != null) {
                    sMediaProjection.stop();
                }
            }
        });
    }

    /**
     * 第二步：申请截屏之后，创建一个虚拟显示对象进行录屏捕获
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void captureScreen(int resultCode, Intent data,
            final ScreenshotController.ScreenshotCallback callback) {
        captured = false;

        startProjection(resultCode, data,
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        if (captured) {
                            return;
                        }

                        // 不停止捕获，则会一直不断地获取图片
                        stopCapture();

                        Image image = reader.acquireLatestImage();
                        int width = image.getWidth();
                        int height = image.getHeight();
                        final Image.Plane[] planes = image.getPlanes();
                        final ByteBuffer buffer = planes[0].getBuffer();

                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // A buffer row can be longer than width pixels. E.g. width 1080,
                        // pixelStride 4 and rowStride 4352 give rowPadding 4352 - 4320 = 32 bytes,
                        // i.e. 8 extra pixels, so the bitmap below is 1088 wide to match the
                        // buffer layout for copyPixelsFromBuffer.
                        int rowPadding = rowStride - pixelStride * width;

                        // create bitmap
                        Bitmap bitmap = Bitmap.createBitmap(
                                width + rowPadding / pixelStride, height,
                                Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);

                        // Crops the padding columns off, back to width x height.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
                                height);
                        image.close();

                        if (bitmap != null) {
                            // Runs on the capture thread, so the callback is invoked there too;
                            // ScreenshotController moves the result to the main thread.
                            ScreenshotSaver.saveBitmap(
                                    OperateSession.getInstance().getContext(),
                                    bitmap, callback);
                        }

                        captured = true;
                    }
                });
    }

    /**
     * Registered on the capture handler. onStop posts the teardown there, unregisters itself and
     * quits the looper; after that, posts to handler are no longer run, so one instance serves a
     * single capture.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.e("ScreenCapture", "stopping projection.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }

                    if (imageReader != null) {
                        // The listener is cleared before closing so no callback reaches a closed
                        // reader.
                        imageReader.setOnImageAvailableListener(null, null);
                        imageReader.close();
                    }

                    if (orientationWatcher != null) {
                        orientationWatcher.disable();
                    }

                    sMediaProjection.unregisterCallback(
                            ProjectionCallback.this);
                    // 截屏结束，退出截屏线程
                    handler.getLooper().quit();
                }
            });
        }
    }

    /**
     * 检测屏幕是否反转
     */
    private class OrientationWatcher extends OrientationEventListener {

        OrientationWatcher(Context context) {
            super(context);
        }

        /**
         * Called for every small angle change from the sensor; comparing Display.getRotation with
         * lastRotation limits the rebuild to real quarter-turn changes of the display.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            int rotation = display.getRotation();
            if (rotation != lastRotation) {
                lastRotation = rotation;
                try {

                    // destroy
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }

                    if (imageReader != null) {
                        imageReader.setOnImageAvailableListener(null, null);
                        imageReader.close();
                    }

                    setupVirtualDisplay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
