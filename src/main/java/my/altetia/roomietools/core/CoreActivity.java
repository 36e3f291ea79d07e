/*
 * Wraps each subclass layout in a shared toolbar frame and wires up its title, icon and back
 * button. setContentView first loads the timeline model and its labels from the Core data holder.
 * It then inflates the subclass layout into the frame and runs initToolbar and setIcon, so the
 * toolbar fields are ready only after that call. onNewIntent turns chat notification extras into a
 * live chat screen, and onResume hands off to the onResumeChild hook. saveFileTarget is a Picasso
 * target that writes a loaded bitmap as a PNG into a DCIM album on a worker thread and reports the
 * result in a snackbar.
 */
package my.altetia.roomietools.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.ShareActivity;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.TextViewPlus;

public class CoreActivity extends ShareActivity {

    /**
     * Extra key holding the toolbar icon URL, which setIcon reads from coreBundle.
     */
    public static final String ICON_URL = "ICON_URL";
    public Toolbar toolbar;
    public View toolbar_extern;

    /**
     * Set by setCoreAct on every setContentView; volatile so a thread other than the writer sees
     * the latest model.
     */
    public volatile TimeLineApiModel tm;
    public TimeLineApiModel.LangModel lgm;
    public ImageView icon;
    public Bundle coreBundle;
    public TextViewPlus textView;

    public ImageView backButton;
    /**
     * Static, so it is shared by every CoreActivity: a screen started without an ICON_URL extra
     * shows the last URL any earlier screen stored.
     */
    static String iconUrl;

    Typeface heroFont;


    @Override
    protected void onResume() {
        super.onResume();
        // Runs after the platform resume, so subclasses overriding onResumeChild see an already
        // resumed activity.
        onResumeChild();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the starting intent carries no extras; setIcon checks for this case.
        coreBundle = getIntent().getExtras();
        heroFont = Typeface.createFromAsset(getAssets(), "fonts/Hero.otf");
        mScrollView = findViewById(R.id.mScrollView);
    }

    public void setCoreAct() {
        tm = Core.getInstance().getDataHolder().getTimeLineApiModel();
        lgm = tm.getLabels();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Loaded before anything is inflated, so tm and lgm are set again on every call and are
        // ready for subclass code that runs after setContentView.
        setCoreAct();
        // The toolbar frame becomes the real content view; the subclass layout is inflated into
        // its activity_content container with attachToRoot true, so it becomes a child of that
        // container.
        RelativeLayout fullView = (RelativeLayout) getLayoutInflater().inflate(R.layout.core_toolbar, null);
        activityContainer = fullView.findViewById(R.id.activity_content);
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        super.setContentView(fullView);
        // Also looked up here, for screens that set their layout after super.onCreate.
        mScrollView = findViewById(R.id.mScrollView);

        // These lookups need the frame to be attached, so they follow super.setContentView;
        // initToolbar and setIcon read toolbar and icon, so those two calls come last.
        toolbar = findViewById(R.id.toolbar);
        toolbar_extern = findViewById(R.id.toolbar_external);
        textView = fullView.findViewById(R.id.title);
        icon = toolbar.findViewById(R.id.toolbar_icon);
        initToolbar();
        setIcon();
    }

    public void initToolbar() {
        setSupportActionBar(toolbar);
        // The platform title is hidden; the title text lives in textView and is set through
        // setTitle.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        initBackButton();

    }

    public void initBackButton() {
        backButton = toolbar.findViewById(R.id.toolbar_back);
        final View parent = (View) backButton.getParent();  // button: the view you want to enlarge hit area
        // Posted so the hit rect is read after the parent has laid out the button; before layout
        // the rect would be empty.
        parent.post(new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                backButton.getHitRect(rect);
                // Each side grows by 100 pixels: a 48 by 48 button at (10, 10) gets a touch area
                // from (-90, -90) to (158, 158), which the parent forwards to the button.
                rect.top -= 100;    // increase top hit area
                rect.left -= 100;   // increase left hit area
                rect.bottom += 100; // increase bottom hit area
                rect.right += 100;  // increase right hit area
                parent.setTouchDelegate(new TouchDelegate(rect, backButton));
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Goes through this class's onBackPressed, so without a network connection the
                // back button only shows a snackbar.
                onBackPressed();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles are shown in lowercase, so "Room Service" becomes "room service"; null clears the
        // text.
        if (title == null) textView.setText("");
        else textView.setText(title.toString().toLowerCase());
    }

    public void setIcon() {
        try {
            // A non-empty ICON_URL extra replaces the shared iconUrl; otherwise the value left by
            // an earlier screen is loaded again.
            if (coreBundle != null && coreBundle.getString(ICON_URL) != null && !"".equals(coreBundle.getString(ICON_URL))) {
                iconUrl = coreBundle.getString(ICON_URL);
                Picasso.get().load(iconUrl).into(icon);
            } else {
                Picasso.get().load(iconUrl).into(icon);
            }
        } catch (Exception e) {
            // A failure while loading is only printed, so the screen keeps running.
            e.printStackTrace();
        }
    }

    public void setIcon(int id) {
        // Shows a drawable resource instead of a URL and leaves the shared iconUrl unchanged.
        icon.setImageDrawable(ContextCompat.getDrawable(this, id));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the intent that
        // first started the activity.
        setIntent(intent);

        // These are the values used when an extra is missing or reading the extras throws: false,
        // empty strings, -1 for the guest type and 0 for the staff ids.
        boolean notification = false;
        int guest_type = -1;

        String notification_module = "";
        String chat_id = "";
        String guest_id = "";
        String hotel_id = "";
        String profile = "";
        int chat_staff_id = 0;
        int staff_id = 0;

        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                notification = extras.getBoolean("notification", false);
                // getIntent() now returns the new intent, so the flag is cleared on it once read;
                // later reads of getIntent see false, while the local variable still holds the
                // value read.
                getIntent().putExtra("notification", false);
                // The keys match the constants that MyNotificationExtenderService puts on its
                // notification intent.
                notification_module = extras.getString(MyNotificationExtenderService.NOTIFICATION_MODULE, "");
                chat_id = extras.getString(MyNotificationExtenderService.NOTIFICATION_MODULE_CHAT_ID, "");
                guest_id = extras.getString(MyNotificationExtenderService.NOTIFICATION_MODULE_GUEST_ID, "");
                hotel_id = extras.getString(MyNotificationExtenderService.NOTIFICATION_MODULE_HOTEL_ID, "");
                profile = extras.getString(MyNotificationExtenderService.NOTIFICATION_MODULE_PROFILE, "");
                guest_type = extras.getInt(MyNotificationExtenderService.NOTIFICATION_MODULE_GUEST_TYPE, -1);
                chat_staff_id = extras.getInt(MyNotificationExtenderService.NOTIFICATION_MODULE_CHAT_STAFF_ID, 0);
                staff_id = extras.getInt(MyNotificationExtenderService.NOTIFICATION_MODULE_STAFF_ID, 0);
            }
        } catch (Exception ignored) {

        }
        if (notification) {

            // Matching ignores case, so a module of "Live Chat" or "STAFF CHAT" opens the chat
            // screen; any other module does nothing.
            boolean live_chat = notification_module.toLowerCase().equals("live chat");
            boolean staff_chat = notification_module.toLowerCase().equals("staff chat");

            if (live_chat || staff_chat) {
                showLiveChatScreen(chat_id, guest_id, hotel_id, profile, guest_type, chat_staff_id, staff_id);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Without a network connection the screen stays in place and a short snackbar is shown
        // instead of going back.
        if (haveNetworkConnection()) {
            super.onBackPressed();
        } else {
            Snackbar.make(findViewById(android.R.id.content), lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // With nothing focused, a new unattached view stands in so there is a view whose window
        // token can be passed.
        if (view == null) {
            view = new View(this);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Called from onResume after the platform resume; the default does nothing.
     */
    public void onResumeChild() {
        // hook for child classes
    }

    /**
     * Kept in a field so the target stays reachable while Picasso loads, since Picasso holds
     * targets by weak reference.
     */
    public Target saveFileTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // Compressing and writing run on a new thread, off the thread that Picasso calls back
            // on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file;
                    OutputStream fos = null;
                    Uri uri = null;

                    // The current activity supplies the content resolver and the album name; with
                    // no current activity nothing is saved.
                    Activity activity = AltetiaApplication.getInstance().getCurrAct();
                    if (activity == null) return;

                    // From Android Q on, the image goes through MediaStore into DCIM/<album_name>,
                    // with album_name taken from the string resource.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver resolver = activity.getContentResolver();

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "Altetia_Tools_IMG_" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()));
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + activity.getString(R.string.album_name));

                        // insert returns the content URI of the new media entry, which
                        // openOutputStream then writes to.
                        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                        try {
                            fos = resolver.openOutputStream(uri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return;
                        }

                        file = new File(uri.getPath());
                    } else {
                        String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).
                                toString() + File.separator + activity.getString(R.string.album_name);
                        file = new File(imagesDir);

                        // Creates the album folder and any missing parent folders on the first
                        // save.
                        if (!file.exists()) file.mkdirs();

                        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
                        String imageFileName = "Altetia_Tools_IMG_" + timestamp + ".png";

                        File image = new File(file, imageFileName);
                        int i = 1;
                        // Names differ only down to the second, so a clash adds " (1)", " (2)" and
                        // so on before ".png" until an unused name is found.
                        while (image.exists()) {
                            String imageFileNameNew = "Altetia_Tools_IMG_" + timestamp + " (" + i + ").png";
                            image = new File(file, imageFileNameNew);
                            i++;
                        }
                        file = image;
                        try {
                            fos = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    try {
                        // PNG is lossless, so the quality argument of 75 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // the stream is closed and a half-written media entry removed
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                        if (uri != null) activity.getContentResolver().delete(uri, null, null);
                        return;
                    }
                    // Asks the media scanner to index the saved image so it appears in galleries.
                    MediaScannerConnection.scanFile(AltetiaApplication.getInstance().getAppContext(),
                            new String[]{file.getPath()}, new String[]{"image/png"}, null);
                    // Looked up again because the screen on display may have changed while the
                    // file was written; only a CoreActivity gets the snackbar, which is shown on
                    // its mScrollView.
                    Activity a = AltetiaApplication.getInstance().getCurrAct();
                    if (a instanceof CoreActivity) {
                        CoreActivity c = (CoreActivity) a;
                        Snackbar.make(c.mScrollView, lm.getPhoto_saved_to_this_device(), Snackbar.LENGTH_SHORT).show();
                    }
                }

            }).start();
        }

        // A failed load is ignored: nothing is saved and no message is shown.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
}
