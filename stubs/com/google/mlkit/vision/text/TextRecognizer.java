// Stands in for ML Kit's on-device TextRecognizer: writes the image to a temp PNG and runs
// Debian's `tesseract <png> stdout` on a background thread; the trimmed stdout is the text.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

public class TextRecognizer {
    private volatile boolean closed;

    TextRecognizer() {
    }

    public Task<Text> process(final InputImage image) {
        return new Task<>(new Callable<Text>() {
            @Override
            public Text call() throws Exception {
                if (closed) throw new IllegalStateException("recognizer is closed");
                File png = File.createTempFile("ocr", ".png");
                try {
                    try (FileOutputStream out = new FileOutputStream(png)) {
                        image.getUprightBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout").start();
                    String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                    int code = p.waitFor();
                    if (code != 0) throw new IOException("tesseract exited " + code + ": " + err.trim());
                    // Only the whole trimmed string is kept; ML Kit's Text also gives text blocks,
                    // lines and their bounding boxes, which this one lacks.
                    return new Text(text.trim());
                } finally {
                    png.delete();
                }
            }
        });
    }

    public void close() {
        closed = true;
    }
}
