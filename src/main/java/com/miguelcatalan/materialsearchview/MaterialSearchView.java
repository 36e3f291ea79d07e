/*
 * Builds a search overlay from the search_view layout and routes its input. The text watcher feeds
 * onTextChanged, which toggles the clear button and passes only real changes to the query
 * listener; the editor action feeds onSubmitQuery. showSearch and closeSearch both check
 * mIsSearchOpen first, so a repeated call does nothing and each search view listener event fires
 * once per open or close. The soft keyboard is raised and dropped through the system
 * InputMethodManager around these changes.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.utils.EditTextPlus;

/**
 * A search bar laid over the toolbar. Its menu item opens it; the query listener hears every change
 * of the text and the submit, and the search view listener hears it open and close. Closing clears
 * the text. Submitting keeps the search open and hides the keyboard unless the query listener
 * handles the submit. mUpBtnLy and mDownBtnLy (previous / next match) are hidden until a screen
 * shows them.
 */
public class MaterialSearchView extends FrameLayout {

    /**
     * Only showSearch and closeSearch write this, and both check it before doing anything.
     */
    private boolean mIsSearchOpen = false;

    private View mSearchLayout;
    private EditTextPlus mSearchSrcTextView;
    private ImageButton mBackBtn;
    private ImageButton mEmptyBtn;
    public LinearLayout mUpBtnLy;
    public LinearLayout mDownBtnLy;

    /**
     * The last text seen by onTextChanged. It starts empty, so clearing a field that is already
     * empty does not call onQueryTextChange.
     */
    private String mOldQueryText = "";

    private OnQueryTextListener mOnQueryChangeListener;
    private SearchViewListener mSearchViewListener;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflated into this view before the lookups, because every findViewById below searches
        // that layout; a missing id leaves a null field, and the listener setup below then throws.
        LayoutInflater.from(getContext()).inflate(R.layout.search_view, this, true);
        mSearchLayout = findViewById(R.id.msv_search_layout);
        mSearchSrcTextView = findViewById(R.id.msv_search_text);
        mBackBtn = findViewById(R.id.msv_action_back_btn);
        mEmptyBtn = findViewById(R.id.msv_action_clear_btn);
        mUpBtnLy = findViewById(R.id.msv_up_btn_ly);
        mDownBtnLy = findViewById(R.id.msv_down_btn_ly);

        mBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        mEmptyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, so the clear button hides and the query
                // listener hears the empty query when the old text was not empty; focus and
                // keyboard return to the field.
                mSearchSrcTextView.setText(null);
                showKeyboard(mSearchSrcTextView);
            }
        });
        mSearchSrcTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The key's release after its press is swallowed so one Enter submits once.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                onSubmitQuery();
                // Every action is consumed, so the editor runs no default handling of its own for
                // the action key.
                return true;
            }
        });
        mSearchSrcTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes on the whole new text; the watcher's start, before and count are not
                // used.
                MaterialSearchView.this.onTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void onTextChanged(CharSequence newText) {
        String text = newText == null ? "" : newText.toString();
        mEmptyBtn.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        // Example: typing "a" then deleting it calls onQueryTextChange("a"), then
        // onQueryTextChange(""); setting the same text again calls nothing, since it equals
        // mOldQueryText.
        if (mOnQueryChangeListener != null && !text.equals(mOldQueryText)) {
            // The listener's return value is ignored.
            mOnQueryChangeListener.onQueryTextChange(text);
        }
        mOldQueryText = text;
    }

    private void onSubmitQuery() {
        String query = getText();
        // A query of only whitespace, such as "  ", is not submitted and the keyboard stays up.
        if (TextUtils.getTrimmedLength(query) > 0) {
            // With no listener the keyboard hides; with one, it hides only when onQueryTextSubmit
            // returns false.
            if (mOnQueryChangeListener == null || !mOnQueryChangeListener.onQueryTextSubmit(query)) {
                hideKeyboard(mSearchSrcTextView);
            }
        }
    }

    /**
     * The query as typed (never null).
     */
    public String getText() {
        Editable text = mSearchSrcTextView.getText();
        return text == null ? "" : text.toString();
    }

    public void setHint(CharSequence hint) {
        mSearchSrcTextView.setHint(hint);
    }

    public boolean isSearchOpen() {
        return mIsSearchOpen;
    }

    /**
     * Tapping the item opens the search.
     */
    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    public void showSearch() {
        if (isSearchOpen()) {
            return;
        }
        // Leftover text is cleared before showing; the query listener hears "" only if the old
        // text differed.
        mSearchSrcTextView.setText(null);
        mSearchLayout.setVisibility(VISIBLE);
        // Set before the listener runs, so a listener that calls isSearchOpen already sees true.
        mIsSearchOpen = true;
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewShown();
        }
        showKeyboard(mSearchSrcTextView);
    }

    public void closeSearch() {
        if (!isSearchOpen()) {
            return;
        }
        mSearchSrcTextView.setText(null);
        // The overlay's own window token serves, since the field is in the same window.
        hideKeyboard(this);
        // Drops focus from the field so it no longer holds the keyboard once hidden.
        mSearchSrcTextView.clearFocus();
        mSearchLayout.setVisibility(GONE);
        // Cleared before onSearchViewClosed, so a listener calling showSearch from it opens the
        // search again.
        mIsSearchOpen = false;
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewClosed();
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showKeyboard(View view) {
        // Focus comes first because showSoftInput acts on the focused view; SHOW_IMPLICIT makes it
        // a request the system may decline.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Null stops the calls.
     */
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }

    public interface OnQueryTextListener {

        /**
         * Return true when the listener handled the submit itself; false hides the keyboard.
         */
        boolean onQueryTextSubmit(String query);

        /**
         * MaterialSearchView ignores the boolean returned here.
         */
        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {

        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
