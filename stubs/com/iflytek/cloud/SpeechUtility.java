// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): the SDK's one-time set-up with the
// app's parameters ("appid=..."). The stand-in's service needs no app id, so nothing is kept.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private SpeechUtility() {}

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
