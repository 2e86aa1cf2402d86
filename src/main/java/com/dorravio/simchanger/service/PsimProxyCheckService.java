/*
 * Keeps PsimProxyService running by binding to it with BIND_AUTO_CREATE when this service is
 * created, and binding again if that connection is lost. connected turns true when the bind
 * completes and false on unbind or destroy. onServiceDisconnected rebinds only while it is true,
 * so once this service's clients have unbound, a later loss is not followed by a rebind. The
 * returned binder exposes no methods.
 */
package com.dorravio.simchanger.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.dorravio.simchanger.DcmLog;

/**
 * PsimProxyService監視サービス
 */
public class PsimProxyCheckService extends Service {
    /**
     * ログ種別の定義値
     */
    public static final String TAG = "psimproxy.service";
    /**
     * Debug logging is off unless this is set true.
     */
    boolean debugEnabled = false;

    /**
     * PsimProxyService　バインド状態
     */
    boolean connected = false;

    /**
     * サービス結合オブジェクト
     */
    private final IBinder binder = new PsimProxyCheckServiceBinder();

    /**
     * サービス生成
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (debugEnabled) {
            DcmLog.debug(TAG, "PsimProxyCheckService.onCreate: start");
        }

        //　PsimProxyService起動
        Intent i = new Intent(this, PsimProxyService.class);
        // The bind starts PsimProxyService if needed and keeps it alive while the binding lasts.
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * サービス結合
     *
     * @param intent
     * @return サービスとの結合オブジェクト
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (debugEnabled) {
            DcmLog.debug(TAG, "PsimProxyCheckService.onBind: start ");
        }

        if (debugEnabled) {
            DcmLog.debug(TAG, "PsimProxyCheckService.onBind: end ");
        }
        return binder;
    }

    /**
     * サービスアンバインド
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (debugEnabled) {
            DcmLog.debug(TAG, "PsimProxyCheckService.onUnbind: start ");
        }
        // Cleared before unbinding so a disconnect reported during teardown does not trigger a
        // rebind.
        connected = false;

        // PsimProxyServiceアンバインド
        unbindService(serviceConnection);
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    /**
     * サービス停止
     */
    @Override
    public void onDestroy() {
        if (debugEnabled) {
            DcmLog.debug(TAG, "PsimProxyCheckService.onDestroy: start ");
        }

        connected = false;

        super.onDestroy();
    }

    /**
     * サービスバインドオブジェクト
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * サービスバインド完了時
         *
         * @param name
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (debugEnabled) {
                DcmLog.debug(TAG, "PsimProxyCheckService.onServiceConnected: start ");
            }

            connected = true;
        }

        /**
         * サービスアンバインド完了時
         *
         * @param name
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (debugEnabled) {
                DcmLog.debug(TAG, "PsimProxyCheckService.onServiceDisconnected: start ");
            }

            // Binds again only while this service still counts itself as connected.
            if (connected) {
                // PsimProxyService再起動
                Intent i = new Intent(PsimProxyCheckService.this, PsimProxyService.class);
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    };

    // ------------------------------------------------------------------------
    /**
     * サービスへの接続に使用するクラス.
     */
    public class PsimProxyCheckServiceBinder extends Binder {
    }
}
