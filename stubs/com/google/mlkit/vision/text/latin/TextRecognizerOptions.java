// Stands in for ML Kit's Latin-script TextRecognizerOptions; Debian's tesseract reads English.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    private TextRecognizerOptions() {
    }

    public static class Builder {
        public TextRecognizerOptions build() {
            return new TextRecognizerOptions();
        }
    }
}
