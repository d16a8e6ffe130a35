package com.obsarel.ppycrm;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Periodic work scheduled by MainActivity: uploads the last known location with the saved token
 * and uid. SPUtil must already be initialised (CargoApp does it).
 */
public class MyWorker extends Worker {

    public MyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        LocationManager locationManager =
                (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // GPS first, then the network provider. With no fix at all nothing is sent.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return Result.success();
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("token", SPUtil.getString("token"));
        fields.put("uid", SPUtil.getString("uid"));
        fields.put("latitude", String.valueOf(location.getLatitude()));
        fields.put("longitude", String.valueOf(location.getLongitude()));
        // The callback runs before post returns, so the flag holds the outcome.
        final boolean[] uploaded = {false};
        HttpUtil.post(getApplicationContext().getString(R.string.upload_url), fields, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                uploaded[0] = true;
            }

            @Override
            public void onFailure(Exception exception) {
                Log.w("MyWorker", "location upload failed", exception);
            }
        });
        // A failed upload asks WorkManager to try again.
        return uploaded[0] ? Result.success() : Result.retry();
    }
}
