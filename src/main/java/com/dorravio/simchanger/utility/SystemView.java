/*
 * Keeps at most one overlay view, built on first show and reused. Each request posts a message id
 * to the main looper, where show sets the text, adding the view if absent, or removes the view for
 * id 0; since posts run in order, a show followed by a clear ends with no view.
 */
package com.dorravio.simchanger.utility;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorravio.simchanger.R;

/**
 * A progress view (spinner and text) shown over every app as a system alert window, which needs
 * SYSTEM_ALERT_WINDOW. The request methods may be called from any thread; the work is posted to
 * the main looper, in call order.
 */
public class SystemView {
    private final Context context;
    private final WindowManager windowManager;
    /**
     * Main looper, so views are made, changed and removed on the UI thread whichever thread calls
     * a request method.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout view = null;
    private TextView textView = null;

    public SystemView(Service service) {
        context = service;
        windowManager = (WindowManager)service.getSystemService(Context.WINDOW_SERVICE);
    }

    public void requestShowConnectDialogSpinner() {
        post(R.string.connecting_message);
    }

    public void requestShowDisconnectDialog() {
        post(R.string.disconnecting_message);
    }

    public void requestClearProgressDialog() {
        // 0 is never a valid resource id, so show reads it as the request to remove the view.
        post(0);
    }

    /**
     * Drops pending requests and removes the view at once. Call on the main thread.
     */
    public void release() {
        // Null clears every pending post of this handler, so no queued show can re-add the view;
        // requests made later post again and may show it anew.
        handler.removeCallbacksAndMessages(null);
        show(0);
    }

    private void post(final int messageId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                show(messageId);
            }
        });
    }

    /**
     * Shows the view with the given text, replacing the text of a view already shown; 0 removes
     * the view.
     */
    private void show(int messageId) {
        if (messageId == 0) {
            if (view != null) {
                windowManager.removeView(view);
                view = null;
            }
            return;
        }
        if (view == null) {
            // 16 dp in pixels: at density 2.0 this gives 32 px, at 1.5 it gives 24 px; the cast
            // truncates.
            int padding = (int)(16 * context.getResources().getDisplayMetrics().density);
            view = new LinearLayout(context);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(padding, padding, padding, padding);
            view.setBackgroundColor(Color.WHITE);
            view.addView(new ProgressBar(context));
            textView = new TextView(context);
            textView.setTextColor(Color.BLACK);
            textView.setPadding(padding, 0, 0, 0);
            view.addView(textView);
            // FLAG_NOT_FOCUSABLE keeps key input with the window underneath, and WRAP_CONTENT
            // sizes the window to the spinner plus the text.
            windowManager.addView(view, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT));
        }
        textView.setText(messageId);
    }
}
