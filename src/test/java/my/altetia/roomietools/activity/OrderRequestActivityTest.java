/*
 * Tests the order screen that opens from the "View order" link in chat 501. On that screen rows
 * are ticked or crossed, a crossed row gets a remark, the total follows these choices, and the
 * confirmation goes to the server. openOrderFromChat builds the intent that home's row would, tap
 * waits for the list to settle before clicking a view in a row, and confirmAll ticks both rows and
 * returns the title of the server's answer. The second test opens the order twice to see the later
 * confirmation refused.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class OrderRequestActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    /** Opens chat 501 as home's row does and taps the "View order" link in its history. */
    private static OrderRequestActivity openOrderFromChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chat_id", "501")
                .putExtra("guest_id", "101").putExtra("hotel_id", "1").putExtra("profile", "room").putExtra("guest_type", 0);
        ChatActivity chat = AppFlow.open(ChatActivity.class, intent);
        RecyclerView messages = chat.findViewById(R.id.chat_recycler_view);
        final TextView[] link = new TextView[1];
        // The link row is found by its full text, and its TextView is kept in link[0] so its spans
        // can be read after the wait.
        AppFlow.waitUntil("the order link shown", () -> (link[0] = AppFlow.withText(messages, "New room service order INV-9001 View order")) != null);
        Spanned text = (Spanned) link[0].getText();
        // A ClickableSpan reacts to touches only through the view's movement method, so the first
        // span's onClick is called directly with the TextView, as a tap on the link would do.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link[0]);
        return AppFlow.next(OrderRequestActivity.class);
    }

    /** Taps a view of a row once the list shows its latest state, as a user sees it. */
    private static void tap(RecyclerView list, int row, int id) {
        // findViewHolderForAdapterPosition can return null or a stale holder while adapter updates
        // or a layout are pending, so the wait comes first.
        AppFlow.waitUntil("the list laid out", () -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
    }

    @Test
    public void anOrderFromTheChatIsTickedCrossedRemarkedAndConfirmedThenReadOnly() {
        AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        OrderRequestActivity order = openOrderFromChat();
        RecyclerView items = order.findViewById(R.id.recyclerView_order);
        AppFlow.waitUntil("two items listed", () -> items.getChildCount() == 2);
        TextView total = order.findViewById(R.id.txt_total_price);
        View confirm = order.findViewById(R.id.btn_confirm_request);
        assertNotNull(AppFlow.withText(items, "Nasi Lemak "));
        // options with a colon in their value, with none, and with no price are listed as sent
        String options = "Spice level : Medium\nMYR 0.00\nServe at : 7:30 pm\nMYR 0.00\nExtra sambal : \nMYR ";
        assertEquals(options, ((TextView) items.getChildAt(0).findViewById(R.id.txt_item_details_name)).getText().toString());
        assertEquals("MYR 24.50", total.getText().toString());
        // No item has been ticked or crossed yet, so confirm starts out disabled.
        assertFalse(confirm.isEnabled());

        tap(items, 0, R.id.img_tick);
        tap(items, 1, R.id.img_x);
        // The crossed item drops out of the total: 24.50 minus 18.00 shows it was worth MYR 6.50.
        AppFlow.waitUntil("the total without the crossed item", () -> total.getText().toString().equals("MYR 18.00"));
        AppFlow.waitUntil("the remarks box", () -> items.getChildAt(1).findViewById(R.id.edit_remarks).isShown());
        ((EditText) items.getChildAt(1).findViewById(R.id.edit_remarks)).setText("Teh tarik is sold out");
        // By now both rows have been treated and the crossed one has a remark, and confirm is
        // enabled.
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        // Confirm asks first, and btn_yes in that dialog sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        AppFlow.waitUntil("the confirmed dialog", () -> AppFlow.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Request Confirmed") != null);
        // The main looper is advanced three seconds past the "Request Confirmed" dialog; only
        // after that is the screen expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(order.isFinishing());

        // Opened again, the confirmed order is read-only: each item's state, no totals, no confirm
        OrderRequestActivity again = openOrderFromChat();
        RecyclerView done = again.findViewById(R.id.recyclerView_order);
        AppFlow.waitUntil("the confirmed items", () -> done.getChildCount() == 2);
        assertNotNull(AppFlow.withText(done.getChildAt(0), "Confirmed"));
        assertNotNull(AppFlow.withText(done.getChildAt(1), "Cancelled"));
        assertEquals(options, ((TextView) done.getChildAt(0).findViewById(R.id.txt_details)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.btn_confirm_request).getVisibility());
    }

    /** Ticks every item and confirms; returns the answer dialog's title. */
    private static String confirmAll(OrderRequestActivity screen) {
        RecyclerView items = screen.findViewById(R.id.recyclerView_order);
        tap(items, 0, R.id.img_tick);
        tap(items, 1, R.id.img_tick);
        // Confirm enables only once both ticks have been applied, so waiting on it also waits for
        // the rows to update.
        AppFlow.waitUntil("all items treated", () -> screen.findViewById(R.id.btn_confirm_request).isEnabled());
        screen.findViewById(R.id.btn_confirm_request).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Waits until the latest dialog has a txt_title view, which holds the title of the answer
        // dialog.
        AppFlow.waitUntil("the answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_title) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void anOrderConfirmedMeanwhileOnAnotherScreenIsRefused() {
        AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        OrderRequestActivity first = openOrderFromChat();
        // Both screens load the same unconfirmed order before either one confirms, as two users
        // would.
        OrderRequestActivity second = openOrderFromChat();
        for (OrderRequestActivity screen : new OrderRequestActivity[]{first, second}) {
            AppFlow.waitUntil("two items listed", () -> ((RecyclerView) screen.findViewById(R.id.recyclerView_order)).getChildCount() == 2);
        }
        assertEquals("Request Confirmed", confirmAll(first));
        AppFlow.waitUntil("the first screen closed", first::isFinishing);

        // The second screen still shows the order as unconfirmed, so its confirmation reaches the
        // server and is refused with this message.
        assertEquals("Order INV-9001 has already been confirmed.", confirmAll(second));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Dismissing the refusal closes the out-of-date screen.
        assertTrue(second.isFinishing());
    }
}
