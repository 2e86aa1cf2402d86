/*
 * Keeps a Service in the foreground with a single ongoing notification and replaces its text for
 * reconnect, out-of-range, invalid-SIM and weak-signal states. Each public method builds a
 * Notification through one shared Notification.Builder and passes it to startForeground under the
 * same id, so each call replaces the notification on screen instead of adding another. Because the
 * builder is reused, a ticker, title, message, sound or vibration set by one call stays on it
 * until a later call overwrites it. release leaves the foreground state and nulls the references,
 * so no other method can be called afterwards.
 */
package com.dorravio.simchanger.utility;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.dorravio.simchanger.CDApplication;
import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;
import com.dorravio.simchanger.app.PsimProxyMainActivity;

public class Notify {
    /**
     * Gates only the debug logs.
     */
    boolean debugLog = false;

    // 定数定義
    public static final int NOTIFICATE_ENABLE_SERVICE_STATE = 1;

    //メンバ変数(参照型)
    private Service             service        = null;
    /**
     * Shared by every build, so its settings carry over from one call to the next.
     */
    private Notification.Builder builder       = null;
    /**
     * Holds the most recently built notification; invalid(false) posts it again unchanged.
     */
    private Notification        notification   = null;
    
    //コンストラクタ
    public Notify(Service service) {
        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.Notify: Notification start");

        //パラメータ設定
        this.service         = service;

        //インスタンス生成
        builder         = new Notification.Builder( this.service );
        // Holds an empty Notification until the first build replaces it.
        notification    = new Notification();
        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.Notify: Notification end");
    }

    // Notificationを削除する
    public void release() {
        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.release: start");
        // Passing true also removes the notification from the status bar.
        this.service.stopForeground(true);
        //インスタンス破棄
        this.notification    = null;
        this.builder         = null;
        this.service         = null;
        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.release: end");
    }
    
    /**
     * Applies only non-null texts, so a null argument keeps the builder's earlier value. It never
     * touches sound, vibration or visibility, so whatever buildNotificationWithSound last set
     * stays in effect.
     */
    private Notification buildNotification(String ticker, String title, String message) {
        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.getNotification: start");

        //表示文言セット
        if (null != ticker){
            // Set Ticker Message
            builder.setTicker( ticker );
        }
        if (null != title){
            // Set Title
            builder.setContentTitle( title );
        }
        if (null != message){
            // Set Text
            builder.setContentText( message );
        }
        
        //その他の設定
        builder.setSmallIcon( R.drawable.psim_proxy_notification );  // アイコン設定
        // A tap opens the main activity with this action; NEW_TASK lets the activity start from
        // the service's context, and CLEAR_TOP brings an existing instance forward and closes the
        // activities above it.
        Intent intent = new Intent( this.service, PsimProxyMainActivity.class );
        intent.setAction("com.dorravio.simchanger.app.action.REQUEST_START_FROM_NOTIFY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //ContentIntentの設定
        PendingIntent contentIntent = PendingIntent.getActivity(
                this.service,               // コンテキスト
                0,                          // reqest code
                intent,                     // コンテキストの起動クラス
                0);                         // Pending intent flags
        // Request code 0 and flags 0 with an equal intent on every build mean each build resolves
        // to the same PendingIntent.
        builder.setContentIntent(contentIntent);

        builder.setAutoCancel(false);   // clickしても消さない。
        builder.setOngoing(true);       // clearできない(永続化)
        builder.setPriority(Notification.PRIORITY_MAX);     // 優先順位最大

        // set big style
        Notification.BigTextStyle bigText = new Notification.BigTextStyle(builder);
        // The expanded view shows the whole message, which a one-line content text may cut off.
        if (title != null)
            bigText.setBigContentTitle(title);
        if (message != null)
            bigText.bigText(message);

        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.getNotification: end");
        // Building through the style applies both the big-text settings and all the builder
        // settings.
        return bigText.build();
    }

    /**
     * Does the same as buildNotification, and also sets public visibility and either turns sound
     * and vibration on or clears them.
     */
    private Notification buildNotificationWithSound(String ticker, String title, String message, Boolean playSound) {
        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.getNotification: start");

        //表示文言セット
        if (null != ticker){
            // Set Ticker Message
            builder.setTicker( ticker );
        }
        if (null != title){
            // Set Title
            builder.setContentTitle( title );
        }
        if (null != message){
            // Set Text
            builder.setContentText( message );
        }

        //その他の設定
        builder.setSmallIcon( R.drawable.psim_proxy_notification );  // アイコン設定
        Intent intent = new Intent( this.service, PsimProxyMainActivity.class );
        intent.setAction("com.dorravio.simchanger.app.action.REQUEST_START_FROM_NOTIFY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //ContentIntentの設定
        PendingIntent contentIntent = PendingIntent.getActivity(
                this.service,               // コンテキスト
                0,                          // reqest code
                intent,                     // コンテキストの起動クラス
                0);                         // Pending intent flags
        builder.setContentIntent(contentIntent);

        builder.setAutoCancel(false);   // clickしても消さない。
        builder.setOngoing(true);       // clearできない(永続化)
        builder.setPriority(Notification.PRIORITY_MAX);     // 優先順位最大
        // Public visibility shows the full text on the lock screen as well.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // playSound is a Boolean, so a null argument would throw NullPointerException when it is
        // unboxed here.
        if (playSound) {
            // 音、振動を設定
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(alarmSound);
            // In an Android vibration pattern the first value is a delay, so this waits 200 ms and
            // then vibrates for 200 ms.
            builder.setVibrate(new long[]{200, 200});
        } else {
            // 音、振動を無効化
            builder.setSound(null);
            builder.setVibrate(null);
        }

        // set big style
        Notification.BigTextStyle bigText = new Notification.BigTextStyle(builder);
        if (title != null)
            bigText.setBigContentTitle(title);
        if (message != null)
            bigText.bigText(message);

        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.getNotification: end");
        return bigText.build();
    }

    /**
     * Uses buildNotification, so sound and vibration stay as the last sound-aware build left them.
     */
    public void done(boolean isOutOfSignal){
        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.done: start");

        if (isOutOfSignal){
            // Both branches use the same title; only the message differs, out of range or
            // reconnect.
            notification = buildNotification( null , service.getString(R.string.psim_notify_title), service.getString(R.string.psim_notify_msg_out_of_range));
        } else {
            notification = buildNotification( null , service.getString(R.string.psim_notify_title), service.getString(R.string.psim_notify_msg_reconnect));
        }

        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.done: startForeground(" + NOTIFICATE_ENABLE_SERVICE_STATE + ") done.");
        this.service.startForeground(NOTIFICATE_ENABLE_SERVICE_STATE , notification);

        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.done: end");
    }

    /**
     * Same as done(boolean), but also decides whether sound and vibration are on.
     */
    public void done(boolean isOutOfSignal, boolean playSound){
        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.done: start");

        if (isOutOfSignal){
            notification = buildNotificationWithSound( null , service.getString(R.string.psim_notify_title), service.getString(R.string.psim_notify_msg_out_of_range), playSound);
        } else {
            notification = buildNotificationWithSound( null , service.getString(R.string.psim_notify_title), service.getString(R.string.psim_notify_msg_reconnect), playSound);
        }

        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.done: startForeground(" + NOTIFICATE_ENABLE_SERVICE_STATE + ") done.");
        this.service.startForeground(NOTIFICATE_ENABLE_SERVICE_STATE , notification);

        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.done: end");
    }

    /**
     * Only a true argument builds new invalid-SIM text; false posts the current notification again
     * as it is.
     */
    public void invalid(boolean nonProkdetect) {
		if (debugLog)
            DcmLog.debug("psimproxy.notify", "Notify.invalid: start");
		    if (nonProkdetect){
	        	notification = buildNotification( 
	        										null , 
	        										service.getString( R.string.invalid_sim_title ),
	        										service.getString( R.string.invalid_sim_message ));
		    }
            this.service.startForeground(NOTIFICATE_ENABLE_SERVICE_STATE , notification);

        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.invalid: end");
	}

    /**
     * The countdown string takes second as its format argument, for example 30 is inserted into
     * the weak-signal countdown text; the title is the app name.
     */
    public void tooFar(int second, boolean playSound) {
        if (debugLog)
            DcmLog.debug("psimproxy.notify", "Notify.tooFar: start");

        String msg = CDApplication.context().getString(
                R.string.notification_msg_signal_strength_is_poor_countdown, second);
        notification = buildNotificationWithSound(
                null, service.getString(R.string.app_name), msg, playSound);
        this.service.startForeground(NOTIFICATE_ENABLE_SERVICE_STATE, notification);

        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.tooFar: end");
    }

    /**
     * Same as tooFar(int, boolean), using the weak-signal message without a countdown.
     */
    public void tooFar(boolean playSound) {
        if (debugLog)
            DcmLog.debug("psimproxy.notify", "Notify.tooFar: start");

        String msg = CDApplication.context().getString(
                R.string.notification_msg_signal_strength_is_poor);
        notification = buildNotificationWithSound(
                null, service.getString(R.string.app_name), msg, playSound);
        this.service.startForeground(NOTIFICATE_ENABLE_SERVICE_STATE, notification);

        if (debugLog)
            DcmLog.debug("psimproxy.notify","Notify.tooFar: end");
    }
}
