// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): one part of a dictation result.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String result;

    RecognizerResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
