/*
 * An edit text that gives up focus when Back is pressed while the soft keyboard has the key. It
 * always reports one fixed shape drawable as its background. Its other overrides pass straight
 * through to the superclass.
 */
package my.altetia.roomietools.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import my.altetia.roomietools.R;

public class MyEditText extends AppCompatEditText {

  Context context;

  public MyEditText(Context context) {
    super(context);
    this.context = context;
  }




  public MyEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;

  }

  public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;

  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Focus is cleared first, but the event is still passed on, so the default Back handling for
    // the keyboard still runs.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      clearFocus();
    }
    return super.onKeyPreIme(keyCode, event);
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // This is the same Back check as in onKeyPreIme, made at the dispatch stage, before the view's
    // own pre-IME handler is reached.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      clearFocus();
    }

    return super.dispatchKeyEventPreIme(event);
  }



  @Override
  public Drawable getBackground() {
    // A new drawable is loaded from the resource on each call, so the result is not the drawable
    // that was set with setBackground.
    return ContextCompat.getDrawable(getContext(), R.drawable.edit_text_shape);
  }




  @Override
  public void setOnClickListener(OnClickListener l) {
    super.setOnClickListener(l);
  }

  @Override
  public void setOnKeyListener(OnKeyListener l) {
    super.setOnKeyListener(l);
  }

  @Override
  public void onEditorAction(int actionCode) {
    super.onEditorAction(actionCode);
  }

}
