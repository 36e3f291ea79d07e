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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetsTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            androidx.appcompat.R.style.Theme_AppCompat_Light);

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
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), heightSpec);
        return list.getMeasuredHeight();
    }

    @Test
    public void chatTemplateListGrowsWithItsRowsUpToTheCap() {
        MaxHeightRecyclerView list = new MaxHeightRecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setMaxHeight(300);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        list.setAdapter(rows(2));
        assertEquals(200, measuredHeight(list, unspecified));
        list.setAdapter(rows(20));
        assertEquals(300, measuredHeight(list, unspecified));
        assertEquals(300, measuredHeight(list, View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST)));
        assertEquals(250, measuredHeight(list, View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY)));
    }

    @Test
    public void appEditTextTellsItsListenersOfAPaste() {
        EditTextPlus field = new EditTextPlus(context);
        final int[] updates = {0};
        field.addListener(new EditTextListener() {
            @Override
            public void onUpdate() {
                updates[0]++;
            }
        });
        field.onTextContextMenuItem(android.R.id.paste);
        field.onTextContextMenuItem(android.R.id.copy);
        assertEquals(1, updates[0]);
    }
}
