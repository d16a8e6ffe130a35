package com.obsarel.ppycrm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioUtils {
    private AudioUtils(){}

    /**
     * Joins the first candidate ("cw"[0]."w") of each "ws" entry of one iFlytek dictation result
     * part. A part without "ws" or with an empty one gives "", and so does malformed JSON.
     */
    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).optJSONArray("ws");
            if (words == null) {
                return "";
            }
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                ret.append(items.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return ret.toString();
    }
}
