package com.obsarel.ppycrm;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android does and sends one method call from the Dart side:
 * mvn -q test -Dtest=Start -Dcall=METHOD [-Dargs=JSON] [-Dseconds=N]
 * Not part of the default test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String method = System.getProperty("call", "");
        String args = System.getProperty("args", "");
        long ms = (long) (Double.parseDouble(System.getProperty("seconds", "5")) * 1000);
        Host.grantManifestPermissions();
        MainActivity activity = Host.start().get();
        Host.Reply reply = Host.call(activity, method, args.isEmpty() ? null : toCodecValue(JsonParser.parseString(args)));
        Host.await(reply, ms);
        System.out.println("\n" + method + " -> " + reply + "\n");
    }

    /** JSON as Flutter's standard codec hands it over: maps, lists, strings, booleans, whole numbers as Integer. */
    static Object toCodecValue(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toCodecValue(e.getValue())));
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(toCodecValue(e)));
            return list;
        }
        if (json.isJsonNull()) return null;
        if (json.getAsJsonPrimitive().isBoolean()) return json.getAsBoolean();
        if (json.getAsJsonPrimitive().isString()) return json.getAsString();
        double d = json.getAsDouble();
        if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) return (int) d;
        return d == Math.rint(d) ? (Object) json.getAsLong() : (Object) d;
    }
}
