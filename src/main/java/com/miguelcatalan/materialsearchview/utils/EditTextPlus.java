/*
 * An AppCompat EditText that can take its typeface from an asset path, given either in the
 * customFont XML attribute or later by code. It also tells each registered EditTextListener when
 * the user picks paste from the text context menu. Listeners are notified in the order they were
 * added, through onTextPaste, which callers may also invoke directly.
 */
package com.miguelcatalan.materialsearchview.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.miguelcatalan.materialsearchview.R;

import java.util.ArrayList;

public class EditTextPlus extends AppCompatEditText {

    /**
     * Each constructor creates this list after super runs, and no method here removes entries, so
     * a listener added twice is notified twice.
     */
    ArrayList<EditTextListener> listeners;
    private static final String TAG = "EditText";

    public EditTextPlus(Context context) {
        super(context);
        listeners = new ArrayList<EditTextListener>();
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
        listeners = new ArrayList<EditTextListener>();
    }

    public EditTextPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
        listeners = new ArrayList<EditTextListener>();
    }

    /**
     * Reads customFont from the widgetPlus styleable and hands it to the String overload,
     * recycling the TypedArray afterwards whatever that returned.
     */
    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.widgetPlus);
        String customFont = ta.getString(R.styleable.widgetPlus_customFont);
        setCustomFont(ctx, customFont);
        ta.recycle();
    }


    /**
     * super runs first, so normal cursor and focus handling happens for every event; DOWN and UP
     * are then reported as consumed and other actions, such as MOVE, as not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // super performs the tap's click, as for any EditText
                break;
            default:
                return false;
        }
        return true;

    }

    @Override
    public boolean performClick() {
        return super.performClick();

    }

    /**
     * If loading the asset throws any exception, this returns false and keeps the current
     * typeface.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            return false;
        }

        setTypeface(tf);
        return true;
    }


    /**
     * Listeners are told before super performs the paste, so the pasted text is not yet in the
     * field when onUpdate runs.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {

        if (id == android.R.id.paste) {
            onTextPaste();
        }
        return super.onTextContextMenuItem(id);
    }

    public void addListener(EditTextListener listener) {
        listeners.add(listener);
    }

    public void onTextPaste() {
        for (EditTextListener listener : listeners) {
            listener.onUpdate();
        }

    }
}
