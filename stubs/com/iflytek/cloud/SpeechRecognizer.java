// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): the cloud dictation ("iat")
// recognizer. The host (the device's microphone and the cloud service) supplies the recognised
// words through hostSpeaks; the listening recognizer answers them in the service's JSON result
// format, one onResult part per word, and a last part ("ls":true) after stopListening.
// All callbacks run on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // The one microphone: the recognizer whose session is open, or null. Touched on the main thread only.
    private static SpeechRecognizer listening;

    private RecognizerListener listener;
    private int sn;

    private SpeechRecognizer() {}

    /** onInit(0) follows on the main thread. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        MAIN.post(() -> initListener.onInit(0));
        return new SpeechRecognizer();
    }

    /** The app asks for JSON results, which is what this recognizer answers; other settings have no effect here. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    /**
     * Opens a new session, which hears only the words spoken from now on. A session still open on
     * another recognizer loses the microphone. Returns 0 (success).
     */
    public int startListening(RecognizerListener recognizerListener) {
        MAIN.post(() -> {
            listening = this;
            listener = recognizerListener;
            sn = 0;
            listener.onBeginOfSpeech();
        });
        return 0;
    }

    /** Closes this recognizer's session with the last part; does nothing when it is not listening. */
    public void stopListening() {
        MAIN.post(() -> {
            if (listening != this) {
                return;
            }
            listening = null;
            listener.onEndOfSpeech();
            answer(new String[0], true);
        });
    }

    /**
     * The host's side: the microphone hears these words and the cloud recognises them. The listening
     * session (if any) gets one onResult part per word, on the main thread; words spoken while no
     * session is open are lost. Callable from any thread.
     */
    public static void hostSpeaks(String... words) {
        MAIN.post(() -> {
            if (listening == null) {
                return;
            }
            for (String word : words) {
                listening.answer(new String[]{word}, false);
            }
        });
    }

    // {"sn":1,"ls":false,"bg":0,"ed":0,"ws":[{"bg":0,"cw":[{"sc":0.0,"w":"word"}]}]}
    private void answer(String[] words, boolean isLast) {
        try {
            JSONArray ws = new JSONArray();
            for (String word : words) {
                JSONObject cw = new JSONObject().put("sc", 0.0).put("w", word);
                ws.put(new JSONObject().put("bg", 0).put("cw", new JSONArray().put(cw)));
            }
            String text = new JSONObject().put("sn", ++sn).put("ls", isLast).put("bg", 0).put("ed", 0)
                    .put("ws", ws).toString();
            listener.onResult(new RecognizerResult(text), isLast);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
