// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): a session error with its code and
// description. The app's onError ignores it; the stand-in reports none.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
