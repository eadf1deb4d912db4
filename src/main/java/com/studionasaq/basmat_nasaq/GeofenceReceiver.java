package com.studionasaq.basmat_nasaq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import unnamed.NativeBridge;

// Receives geofence transitions. The handler does network I/O, so it runs on the worker thread
// while goAsync() keeps the broadcast alive.
public class GeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult pending = goAsync();
        NativeBridge.executor.execute(() -> {
            try {
                NativeBridge.onGeofenceEvent(context, intent);
            } catch (JSONException e) {
                Log.w("BasmatNative", "geofence event failed", e);
            } finally {
                pending.finish();
            }
        });
    }
}
