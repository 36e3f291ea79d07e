/*
 * Follows a guest's photo from the chat to the full-screen viewer and into the device gallery. The
 * chat is opened through ChatActivityTest.openChat and the photo row is clicked. The viewer's save
 * button then writes the picture through the shadow ContentResolver, and the test checks both the
 * values that were inserted and the bytes that were written.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImgFullScreenActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void aChatPhotoOpensFullScreenAndIsSavedToTheGalleryThroughMediaStore() {
        ChatActivity chat = ChatActivityTest.openChat("101");
        // the guest's photo, newest in the chat, can be saved once it has loaded
        View photo = chat.msgRecyclerView.getChildAt(chat.msgRecyclerView.getChildCount() - 1);
        AppFlow.waitUntil("the photo loaded", () -> photo.findViewById(R.id.img_save).isShown());
        photo.findViewById(R.id.left_img_pic).performClick();

        ImgFullScreenActivity full = AppFlow.next(ImgFullScreenActivity.class);
        assertEquals("https://service.example/images/photo_room101.png", full.getIntent().getStringExtra("imgUrl"));
        AppFlow.waitUntil("the picture from the cache", () -> full.findViewById(R.id.img_save).isShown());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Robolectric's shadow resolver answers the first insert with id 1 under the images URI,
        // so a stream registered at that URI captures the bytes the save writes.
        shadowOf(full.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        full.findViewById(R.id.img_save).performClick();

        AppFlow.waitUntil("\"photo saved\"", () -> AppFlow.withText(full.getWindow().getDecorView(), "Photo saved to this device") != null);
        // Only one insert is expected, so the first recorded statement holds the saved image's
        // columns, and RELATIVE_PATH places the file in a Roomie Tools folder under DCIM.
        ContentValues values = shadowOf(full.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("DCIM/Roomie Tools", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("Altetia_Tools_IMG_"));
        // A PNG file begins with the byte 0x89 followed by the letters PNG, so index 1 holds 'P'.
        assertEquals('P', saved.toByteArray()[1]); // a PNG
    }
}
