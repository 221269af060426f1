/*
 * Static helper that builds a NotificationChannel from an id, a display name and a priority passed
 * as importance; NotificationChannel needs Android 8 or later.
 */
package com.seldedor.smartfit.ai;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createNotificationChannel(String channelId,
                                                          CharSequence channelName,
                                                          int channelPriority) {
        return new NotificationChannel(channelId,channelName,channelPriority);
    }
}
