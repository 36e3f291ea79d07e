/*
 * Walks one group through its life. It is created from the staff list, opened from the online
 * contacts, then renamed and edited in its info screen. Finally it is edited again after the
 * server session was reset. The screens are picked up in order with AppFlow.next, and the chat
 * opened midway stays alive so the test can check that the admin can still write after a member
 * leaves. The 800dp height qualifier sets the window the lists lay out in, and the row-count waits
 * count laid-out children.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;
import my.altetia.roomietools.core.Core;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StaffGroupTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    /** Taps the row showing this text once the list is laid out. */
    private static void tapRow(View list, String text) {
        // Waiting for isLayoutRequested to be false means the tap lands after any pending layout,
        // not on rows about to move.
        AppFlow.waitUntil("a row " + text, () -> AppFlow.withText(list, text) != null && !list.isLayoutRequested());
        AppFlow.tap(list, text);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aGroupIsCreatedFromTheStaffListThenRenamedAndItsMembersChanged() {
        HomeActivity home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        AppFlow.menuRow(home, true, "New group").performClick();
        StaffListActivity staff = AppFlow.next(StaffListActivity.class);
        RecyclerView list = staff.findViewById(R.id.recyclerView_member_list);
        // Three other staff are listed; the signed-in user is not among them, which is why the
        // group below counts four.
        AppFlow.waitUntil("the hotel's other staff", () -> list.getChildCount() == 3);

        // search, tick the one found, then select all
        MaterialSearchView search = staff.findViewById(R.id.search_view);
        search.showSearch();
        ((EditText) search.findViewById(R.id.msv_search_text)).setText("BEN");
        AppFlow.waitUntil("one found", () -> list.getChildCount() == 1);
        tapRow(list, "Ben Tan");
        assertEquals("1", text(staff, R.id.txt_count_member));
        search.closeSearch();
        ((EditText) search.findViewById(R.id.msv_search_text)).setText("");
        AppFlow.waitUntil("all shown", () -> list.getChildCount() == 3);
        staff.findViewById(R.id.layout_select_all).performClick();
        // Select all leaves the three rows ticked, replacing rather than adding to the one ticked
        // from the search (1 becomes 3, not 4).
        assertEquals("3", text(staff, R.id.txt_count_member));
        staff.findViewById(R.id.fab).performClick();

        GroupActivity create = AppFlow.next(GroupActivity.class);
        ((EditText) create.findViewById(R.id.edit_txt_group_name)).setText("Night Shift");
        // The same menu item creates the group here and saves the rename below.
        create.findViewById(R.id.menu_create_group).performClick();
        AppFlow.waitUntil("created, back home", () -> create.isFinishing());
        home = AppFlow.next(HomeActivity.class);

        // the new group is among the contacts; its chat's toolbar opens its info
        home.findViewById(R.id.online_contacts_btn).performClick();
        OnlineContactsActivity contacts = AppFlow.next(OnlineContactsActivity.class);
        tapRow(contacts.getWindow().getDecorView(), "Night Shift");
        ChatActivity chat = AppFlow.next(ChatActivity.class);
        AppFlow.waitUntil("the group chat loaded", () -> AppFlow.withText(chat.findViewById(R.id.toolbar), "Night Shift") != null);
        AppFlow.networkAvailable(); // the chat's socket opens and hears the group's changes
        // The socket's connection id is awaited so the chat is listening before the group is
        // changed.
        AppFlow.waitUntil("the chat socket registered", () -> Core.getInstance().getDataHolder().getWebsocket_chat_connection_id() != 0);
        chat.findViewById(R.id.chat_toolbar_newui_ly).performClick();
        GroupActivity info = AppFlow.next(GroupActivity.class);
        // Four members: the three ticked staff plus the signed-in creator.
        AppFlow.waitUntil("the group's info", () -> text(info, R.id.txt_count_member).equals("4"));
        assertEquals("Night Shift", text(info, R.id.edit_txt_group_name));

        // rename
        info.findViewById(R.id.img_edit_group_name).performClick();
        ((EditText) info.findViewById(R.id.edit_txt_group_name)).setText("Night Owls");
        info.findViewById(R.id.menu_create_group).performClick();
        AppFlow.waitUntil("the new name", () -> text(info, R.id.title).equals("Night Owls"));

        // members: Dewi leaves
        info.findViewById(R.id.img_edit_group_staff).performClick();
        // cover and uncover bracket the time the staff list sits above the info screen.
        AppFlow.cover(info);
        StaffListActivity edit = AppFlow.next(StaffListActivity.class);
        RecyclerView members = edit.findViewById(R.id.recyclerView_member_list);
        // The edit list shows the same three staff, all ticked; the info screen's four includes
        // the signed-in user, who is not listed here.
        AppFlow.waitUntil("members ticked", () -> members.getChildCount() == 3 && text(edit, R.id.txt_count_member).equals("3"));
        // Unticking one row leaves two ticked, so the info count drops from four to three.
        tapRow(members, "Dewi Lim");
        edit.findViewById(R.id.fab).performClick();
        AppFlow.waitUntil("back to the group", () -> edit.isFinishing());
        AppFlow.uncover(info);
        // Read without waiting, since the count is already updated on return.
        assertEquals("3", text(info, R.id.txt_count_member));
        AppFlow.waitUntil("the members shown", () -> AppFlow.withText(info.findViewById(R.id.recyclerView_member_list), "Aina Rahman") != null);
        // withText returns null when no view in the list shows the text.
        assertNull(AppFlow.withText(info.findViewById(R.id.recyclerView_member_list), "Dewi Lim"));
        // the admin, still a member, can still write in the group's chat
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_input_ly).getVisibility());

        // a change made once the session has ended: the server's refusal leads to the sign-in
        info.findViewById(R.id.img_edit_group_staff).performClick();
        AppFlow.cover(info);
        StaffListActivity late = AppFlow.next(StaffListActivity.class);
        RecyclerView rows = late.findViewById(R.id.recyclerView_member_list);
        // The count of two confirms the earlier removal was saved.
        AppFlow.waitUntil("members ticked", () -> rows.getChildCount() == 3 && text(late, R.id.txt_count_member).equals("2"));
        // After the reset, the signed-in session is no longer accepted, so the save below is
        // refused.
        BackendServer.reset();
        tapRow(rows, "Dewi Lim");
        late.findViewById(R.id.fab).performClick();
        AppFlow.waitUntil("the refusal", () -> AppFlow.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Your session has expired. Please sign in again.") != null);
        // The dialog's single button leads to the sign-in screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottomsheetdialog_single_btn3).performClick();
        AppFlow.next(LoginSlideShowActivity.class);
    }
}
