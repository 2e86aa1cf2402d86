/*
 * Image view that draws only the left part of its drawable, as wide as the stored battery
 * percentage of the view width, by clipping the canvas before the image is drawn.
 */
package com.dorravio.simchanger.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dorravio.simchanger.DcmLog;

/*
 * Battery Icon View
 *
 */
public class BatteryLevelView extends AppCompatImageView {

    /** デバグログフラグ. */
    boolean debugLogging = false;

    /** Battery Level (0～100). */
    private int batteryLevel = 0;

    public BatteryLevelView(Context context) {
        super(context);
        // Init.
        readAttributes(null, 0);
    }

    public BatteryLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Init.
        readAttributes(attrs, 0);
    }

    public BatteryLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Init.
        readAttributes(attrs, defStyle);
    }

    /**
     * View の設定値
     *
     * @param attrs AttributeSet を渡します。
     * @param defStyle デフォルトの Style を渡します。
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	if (debugLogging) {
    		DcmLog.debug(LOG_TAG, "BatteryLevelView.onDraw:");
    	}
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        // Integer math with the multiply first: width 200 and level 35 give right = 7000 / 100 =
        // 70. Levels are not clamped, so a level below 0 gives an empty clip and one above 100
        // clips nothing away.
        rect.right = this.getWidth() * batteryLevel / 100;
        rect.bottom = this.getHeight();
        canvas.clipRect(rect);

        // The drawable is drawn only inside the clip set above.
        super.onDraw(canvas);
    }

    /**
     * 再描画命令
     *
     * @param level バッテリー残量 (0～100)
     */
    public void updateViewByValue(int level) {
    	if (debugLogging) {
    		DcmLog.debug(LOG_TAG, "BatteryLevelView.updateViewByValue:");
    	}
        // invalidate schedules a redraw, so the new level appears on the next onDraw.
        batteryLevel = level;
        invalidate();
    }
    
    /** Log tag@PSP service. **/
    private static final String LOG_TAG = "psimproxy.app";
}
