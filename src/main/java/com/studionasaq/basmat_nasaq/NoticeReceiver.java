package com.studionasaq.basmat_nasaq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.NativeBridge;

// Receives the alarms set through NativeBridge.noticePendingIntent and shows their notice.
public class NoticeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NativeBridge.showNotice(context, intent.getStringExtra("id"), intent.getStringExtra("title"),
                intent.getStringExtra("body"));
    }
}
