/*
 * On creation it stores itself in NativeBridge.activity and installs a BridgeChannel whose handler
 * passes every call, with the application context, to NativeBridge.handleMethodCall. Request 7101
 * always continues through NativeBridge.resumeMonitoringEnable. Request 7102 continues only when
 * its first result is granted; otherwise it answers NativeBridge.pendingResult with the current
 * status. onDestroy clears the shared activity reference only when it still names this instance.
 */
package com.studionasaq.basmat_nasaq;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import unnamed.BridgeChannel;
import unnamed.MethodResult;
import unnamed.NativeBridge;

// The app's start: hosts the screens' method channel and answers the permission prompts that
// NativeBridge raises.
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the channel exists, so any call reaching handleMethodCall already finds this
        // activity to raise prompts from.
        NativeBridge.activity = this;
        NativeBridge.channel = new BridgeChannel(
                (call, result) -> NativeBridge.handleMethodCall(getApplicationContext(), call, result));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 7101 ignores grantResults; whatever was granted or refused, the next step is decided in
        // resumeMonitoringEnable.
        if (requestCode == 7101) {
            NativeBridge.resumeMonitoringEnable(this);
        } else if (requestCode == 7102) {
            // An empty grantResults, which Android passes when the prompt is interrupted, counts
            // as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                NativeBridge.resumeMonitoringEnable(this);
                return;
            }
            // Asking again would loop, so a refusal settles the waiting call with the status.
            MethodResult waiting = NativeBridge.pendingResult;
            if (waiting != null) {
                waiting.success(NativeBridge.monitoringStatus(this));
            }
            // Cleared after answering, so a later prompt answer cannot settle the same call a
            // second time.
            NativeBridge.pendingResult = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A newer MainActivity that has already set itself keeps its reference.
        if (NativeBridge.activity == this) {
            NativeBridge.activity = null;
        }
        super.onDestroy();
    }
}
