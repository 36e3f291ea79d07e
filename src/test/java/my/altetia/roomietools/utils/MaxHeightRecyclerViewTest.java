/*
 * Measures a MaxHeightRecyclerView filled with fixed 100-pixel rows under different height specs.
 * With room to grow, the height follows the rows, so two rows give 200, up to the cap of 300 set
 * by setMaxHeight. An AT_MOST bound above the cap still yields 300. An EXACTLY spec of 250 is
 * honoured as given.
 */
package my.altetia.roomietools.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat template list grows with its rows up to its cap. */
@RunWith(RobolectricTestRunner.class)
public class MaxHeightRecyclerViewTest {

    /**
     * Builds count empty TextViews, each parent-wide and 100 pixels tall, so every expected height
     * is 100 per row until the cap applies.
     */
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> rows(final int count) {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
    }

    private static int measuredHeight(MaxHeightRecyclerView list, int heightSpec) {
        // The width is fixed at 500 exactly, so only the height spec differs between measurements.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), heightSpec);
        return list.getMeasuredHeight();
    }

    @Test
    public void growsWithItsRowsUpToTheCap() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light);
        MaxHeightRecyclerView list = new MaxHeightRecyclerView(context, null);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setMaxHeight(300);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        list.setAdapter(rows(2));
        assertEquals(200, measuredHeight(list, unspecified));
        list.setAdapter(rows(20));
        // Twenty rows would need 2000 pixels, so with an unspecified spec the cap of 300 is what
        // sets the height.
        assertEquals(300, measuredHeight(list, unspecified));
        assertEquals(300, measuredHeight(list, View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST)));
        // An exact spec wins over the content: 250 comes back although the rows would fill the 300
        // cap.
        assertEquals(250, measuredHeight(list, View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY)));
    }
}
