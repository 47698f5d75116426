/*
 * Shows one ongoing status-bar notification for the data check, rewrites its text with a
 * completion percentage, and removes it at the end. createNotification must run first, because
 * progressUpdate uses the notification, manager and content intent it stores, and completed uses
 * the manager.
 */
package com.syvinia.craiinforma;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper {

    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private Context mContext;
    /**
     * All three calls use this id, so each notify replaces the same entry and cancel removes it.
     */
    private int NOTIFICATION_ID = 1;
    private PendingIntent mContentIntent;
    private CharSequence mContentTitle;

    public NotificationHelper(Context context) {
    	mContext = context;
    }

    public void createNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
        
        int icon = android.R.drawable.stat_sys_download;
        CharSequence tickerText = "Crai InForma - Controllo dati";
        long when = System.currentTimeMillis();
        
        mNotification = new Notification(icon, tickerText, when);
        
        mContentTitle = "Crai InForma - Controllo dati";
        CharSequence contentText = "Verifica in corso";

        Intent notificationIntent = new Intent();
        mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
        
        mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
        // Assigning rather than OR-ing leaves FLAG_ONGOING_EVENT as the only flag, and an ongoing
        // notification cannot be cleared by the user.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        
    }

    public void progressUpdate(String percentageComplete) {
        // A caller passing 40 produces the text 40% completato. The title and content intent from
        // createNotification are reused.
        CharSequence contentText = percentageComplete + "% completato";
        mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void completed() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

}
