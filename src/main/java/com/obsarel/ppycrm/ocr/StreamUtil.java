package com.obsarel.ppycrm.ocr;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves cropped scan bands as PNG for OCR. The "2" variants take a crop cut from the sensor's
 * landscape frame in portrait, where the text runs vertically, and turn it 90° clockwise so it
 * reads horizontally. Each returns the file's absolute path, or "" when saving fails.
 */
public class StreamUtil {

    public String saveBitmapFile(Bitmap bitmap, String dir, String name) {
        return save(bitmap, dir, name, 0);
    }

    public String saveBitmapFile2(Bitmap bitmap, String dir, String name) {
        return save(bitmap, dir, name, 90);
    }

    // The OE scan (VinCameraView2) keeps its own file next to the VIN one.
    public String saveBitmapOeFile(Bitmap bitmap, String dir, String name) {
        return save(bitmap, dir, name + "_oe", 0);
    }

    public String saveBitmapOeFile2(Bitmap bitmap, String dir, String name) {
        return save(bitmap, dir, name + "_oe", 90);
    }

    private String save(Bitmap bitmap, String dir, String name, int degrees) {
        Bitmap out = bitmap;
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, name + ".png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (out.compress(Bitmap.CompressFormat.PNG, 100, fos)) return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
