/*
 * Shows the image named by the "imgUrl" extra full screen, loading it with Picasso from cache
 * only, and reveals a save button once it loads. The shared toolbar is replaced by this layout's
 * transparent one with an enlarged back-button touch area. On Android 10 and later a save tap
 * saves at once. On older versions it needs WRITE_EXTERNAL_STORAGE and, when that is not granted,
 * requests it with code 100 and saves from the permission result. Saving loads the cached image
 * again into the current activity's saveFileTarget.
 */
package my.altetia.roomietools.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.CoreActivity;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.utils.PermissionManager;
import my.altetia.roomietools.utils.TextViewPlus;

public class ImgFullScreenActivity extends CoreActivity implements View.OnClickListener {

    private String imgUrl;
    private TextViewPlus txtToolbarTitle;
    private ImageView toolBarIcon;
    private ImageView btnImgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_img_fullscreen);
        super.onCreate(savedInstanceState);

        txtToolbarTitle = findViewById(R.id.title2);
        txtToolbarTitle.setVisibility(View.GONE);
        toolBarIcon = findViewById(R.id.toolbar_icon2);
        toolBarIcon.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        List<String> imgUrlList = new ArrayList<>();
        if(bundle != null) {
            imgUrl = bundle.getString("imgUrl");
            imgUrlList.add(imgUrl);
        } else {
            finish();
        }

        setupUI();
        final ImageView img = findViewById(R.id.img_attached);
        final ImageView imgSave = findViewById(R.id.img_save);
        // NetworkPolicy.OFFLINE uses only a copy already in Picasso's cache. If none exists,
        // onError runs and the save button stays hidden.
        Picasso.get().load(imgUrl).networkPolicy(NetworkPolicy.OFFLINE).into(img, new Callback() {
            @Override
            public void onSuccess() {
                imgSave.setVisibility(View.VISIBLE);
                imgSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // From Android 10 the save runs without a storage permission check.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            savePhoto();
                        } else {
                            // Permission is checked and requested against the application's
                            // current activity, so the result goes to that activity's
                            // onRequestPermissionsResult. If there is no current activity, the tap
                            // does nothing.
                            Activity currentAct = AltetiaApplication.getInstance().getCurrAct();
                            if(null != currentAct) {
                                if (ActivityCompat.checkSelfPermission(currentAct, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    savePhoto();
                                } else {
                                    PermissionManager.requestPermission(currentAct, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    @Override
    public void initToolbar() {
        // Hides the shared toolbar and makes this layout's toolbar2 the action bar, so setupUI's
        // transparency applies to it.
        toolbar_extern.setVisibility(View.GONE);
        toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        initBackButton();
    }

    @Override
    public void initBackButton() {
        btnImgBack = findViewById(R.id.toolbar_back2);

        View parent = (View) btnImgBack.getParent();
        // Deferred with post because the hit rect is only valid after layout. Growing it by 100 px
        // on each side turns a 48x48 px button into a 248x248 px touch area. A parent holds one
        // TouchDelegate, so this replaces any earlier one.
        parent.post(() -> {
            Rect rect = new Rect();
            btnImgBack.getHitRect(rect);
            rect.top -= 100;
            rect.left -= 100;
            rect.bottom += 100;
            rect.right += 100;
            parent.setTouchDelegate( new TouchDelegate( rect, btnImgBack));
        });

        btnImgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupUI() {
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Loads the same URL from cache again, into the current activity's saveFileTarget. Nothing
     * happens if the current activity is not a CoreActivity.
     */
    public void savePhoto() {
        Activity currentAct = AltetiaApplication.getInstance().getCurrAct();
        if (currentAct instanceof CoreActivity) {
            Picasso.get().load(imgUrl).networkPolicy(NetworkPolicy.OFFLINE).into(((CoreActivity) currentAct).saveFileTarget);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 100) {
            // grantResults is empty when the request was interrupted, and that case shows the
            // denied toast as well.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePhoto();
            } else {
                Toast.makeText(getApplicationContext(), R.string.permission_save_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
