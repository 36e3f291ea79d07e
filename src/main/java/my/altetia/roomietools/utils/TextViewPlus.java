/*
 * A text view that can load its typeface from an asset path, given either by the customFont
 * attribute in a layout or by a direct call. A failed load leaves the current typeface in place.
 */
package my.altetia.roomietools.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import my.altetia.roomietools.R;

public class TextViewPlus extends AppCompatTextView {
    private static final String TAG = "TextView";
    public Paint paint;

    /**
     * No attributes are passed in code, so no custom font is applied here.
     */
    public TextViewPlus(Context context) {
        super(context);
        init(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context,attrs);
        init(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context,attrs);
        init(context);
    }

    private void init(Context context){
        paint = new Paint();
        paint.setColor(Color.RED);
        // The stroke is 1 dp, scaled to pixels by the screen density; for example, a density of
        // 2.0 gives a 2 px stroke.
        paint.setStrokeWidth(1.0f * getResources().getDisplayMetrics().density);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Sets a font on a textview from the custom font attribute
     */
    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // If the attribute is missing, customFont is null, and the load attempt below then ends in
        // the catch and returns false.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.widgetPlus);
        String customFont = a.getString(R.styleable.widgetPlus_customFont);
        setCustomFont(ctx, customFont);
        // The typed array is recycled only after the font call, because that call uses the string
        // read from it.
        a.recycle();
    }

    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            // Any exception while loading the asset returns false without changing the typeface.
            return false;
        }
        setTypeface(tf);
        return true;
    }
    /**
     * Each constant returns its given text from toString.
     */
    public enum Fonts {
        STRING_ONE("ONE"),
        STRING_TWO("TWO");

        private final String text;

        Fonts(final String s) {text = s;}

        @Override
        public String toString() {return text;}
    }
}
