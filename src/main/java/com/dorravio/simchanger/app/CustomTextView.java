/*
 * TextView that loads its typeface from the app assets, using the font file named by an XML
 * attribute or else the default name.
 */
package com.dorravio.simchanger.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dorravio.simchanger.R;

public class CustomTextView extends AppCompatTextView {

    private String fontName = "Koruri.ttf";

    // XML layoutからインスタンスされる場合はこちらのインストラクタ
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        applyTypeface();
    }

    // 内部コードからインスタンスされる場合はこちらのインストラクター
    public CustomTextView(Context context) {
        // Views made in code keep the standard typeface, because this constructor loads no font.
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
        applyTypeface();
    }

    // xmlに設定されている引数を取得する
    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        // Index 0 is the first entry of the CustomTextView styleable; when set, the value read
        // replaces the default name.
        if (typedArray.hasValue(0)) {
            fontName = typedArray.getString(0);
        }
        // recycle hands the TypedArray back for reuse, so it must come after the read.
        typedArray.recycle();
    }

    // フォントを適用する
    private void applyTypeface() {
        // A new Typeface is loaded from the assets for each view built from XML.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
        this.setTypeface(typeface);
    }
}
