/*
 * Chooses camera preview and picture sizes whose short-to-long side ratio is closest to the
 * screen's, preferring bigger sizes among the matches.
 */
package com.obsarel.ppycrm.ocr;

import android.hardware.Camera;

import java.util.List;

public class CameraManager {
    /**
     * 根据屏幕分辨率，动态调整预览尺寸。
     */
    public Camera.Size getAdapterPreviewSize(List<Camera.Size> sizes, int width, int height) {
        // Both the target and each size ratio are short side over long side, so orientation does
        // not matter; 1080x1920 gives 0.5625.
        double targetRatio;
        Camera.Size optimalSize = null;
        if (width / (double) height > 1.0) {
            targetRatio = height / (double) width;
        } else {
            targetRatio = width / (double) height;
        }

        // Tracks the most elongated ratio among sizes at least 500 tall, starting from a square's
        // 1.0, for the fallback pass.
        double minFixRatio = 1.0;
        for (Camera.Size size : sizes) {
            double ratio;
            if (size.height / (double) size.width > 1.0) {
                ratio = size.width / (double) size.height;
            } else {
                ratio = size.height / (double) size.width;
            }
            if (size.height < 500) {
                continue;
            }
            if (ratio < minFixRatio) {
                minFixRatio = ratio;
            }
            // The tolerance is 0.037; with a 0.5625 target, 16:9 sizes (0.5625) match and 4:3
            // sizes (0.75) do not.
            if (Math.abs(ratio - targetRatio) < 0.037 && targetRatio - ratio < 0.037) {
                // A candidate replaces the current pick if it is either wider or taller, so the
                // result can depend on list order.
                if (optimalSize == null || optimalSize.width < size.width || optimalSize.height < size.height) {
                    optimalSize = size;
                }
            }
        }

        // If nothing matched, this pass takes sizes within 0.005 of the most elongated ratio; it
        // still returns null if the list is empty or every size is under 500 tall.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                double ratio;
                if (size.height / (double) size.width > 1.0) {
                    ratio = size.width / (double) size.height;
                } else {
                    ratio = size.height / (double) size.width;
                }
                if (size.height < 500) {
                    continue;
                }
                if (Math.abs(ratio - minFixRatio) < 0.005) {
                    if (optimalSize == null || optimalSize.width < size.width || optimalSize.height < size.height) {
                        optimalSize = size;
                    }
                }
            }
        }
        return optimalSize;
    }

    /**
     * 根据屏幕分辨率，动态调整照片尺寸。
     */
    public Camera.Size getAdapterPictureSize(List<Camera.Size> sizes,int width, int height){
        // Pictures use a tighter 0.002 tolerance and no minimum height, and the method returns
        // null when no size matches.
        double optimalRatio;
        Camera.Size optimalSize = null;
        if (height / (double) width > 1.0) {
            optimalRatio = width / (double) height;
        } else {
            optimalRatio = height / (double) width;
        }
        for (Camera.Size size: sizes) {
            double fileRatio;
            if (size.height / (double) size.width > 1.0) {
                fileRatio = size.width / (double) size.height;
            } else {
                fileRatio = size.height / (double) size.width;
            }
            if (Math.abs(fileRatio - optimalRatio) < 0.002) {
                if (optimalSize == null || optimalSize.width < size.width || optimalSize.height < size.height) {
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }
}
