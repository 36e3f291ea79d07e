package my.altetia.roomietools.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import my.altetia.roomietools.R;

/**
 * A button whose font comes from the customFont attribute (an asset path), as in TextViewPlus.
 */
public class ButtonPlus extends AppCompatButton {

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // Without customFont the string is null, createFromAsset fails, and the button keeps its
        // theme font.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.widgetPlus);
        String customFont = a.getString(R.styleable.widgetPlus_customFont);
        setCustomFont(ctx, customFont);
        // Recycled only after the string has been read; the array must not be used after this.
        a.recycle();
    }

    /**
     * Keeps the current typeface and returns false when the asset is missing or null.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            return false;
        }
        setTypeface(tf);
        return true;
    }
}
