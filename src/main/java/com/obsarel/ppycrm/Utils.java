/*
 * Renders a string as a QR code into an Android bitmap with ZXing, painting each matrix cell with
 * the caller's dark or light color; it returns null on empty text, a negative size or an encoder
 * failure.
 */
package com.obsarel.ppycrm;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class Utils {
    public static Bitmap createQRCodeBitmap(String str, int width, int height, String encode, String errorLevel, String margin, int colorBlack, int colorWhite) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // Each hint is added only when its string is non-empty, so an empty or null argument
            // leaves that setting at the encoder's default.
            if (!TextUtils.isEmpty(encode)) {
                hints.put(EncodeHintType.CHARACTER_SET, encode);
            }
            if (!TextUtils.isEmpty(errorLevel)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
            }
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            BitMatrix bitMatrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, width, height, hints);
            // Pixels are row-major, so the cell at column j and row i lands at i * width + j; for
            // width 200, cell (3, 2) goes to index 403.
            int[] pixels = new int[width * height];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    if (bitMatrix.get(j, i)) {
                        pixels[i * width + j] = colorBlack;
                    } else {
                        pixels[i * width + j] = colorWhite;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the array holds whole rows with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
