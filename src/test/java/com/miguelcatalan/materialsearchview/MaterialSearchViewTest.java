package com.miguelcatalan.materialsearchview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MaterialSearchViewTest {

    @Test
    public void searchOpensReportsEachQueryStaysOpenOnSubmitAndClosesEmpty() {
        final MaterialSearchView view = new MaterialSearchView(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light));
        final List<String> events = new ArrayList<>();
        view.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                events.add("shown");
                view.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        events.add("submit " + query);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        events.add("change " + newText);
                        return false;
                    }
                });
            }

            @Override
            public void onSearchViewClosed() {
                events.add("closed");
                view.setOnQueryTextListener(null);
            }
        });
        assertEquals(View.GONE, view.mUpBtnLy.getVisibility());
        assertEquals(View.GONE, view.mDownBtnLy.getVisibility());
        assertFalse(view.isSearchOpen());

        view.showSearch();
        EditText input = view.findViewById(R.id.msv_search_text);
        input.setText("101");
        input.setText("101");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(view.isSearchOpen());
        assertEquals("101", view.getText());

        view.closeSearch();
        assertFalse(view.isSearchOpen());
        assertEquals("", view.getText());
        assertEquals("[shown, change 101, submit 101, change , closed]", events.toString());
    }
}
