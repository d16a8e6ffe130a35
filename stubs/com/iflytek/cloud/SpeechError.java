// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): a session error. The app's onError
// ignores it, and the stand-in reports none.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
