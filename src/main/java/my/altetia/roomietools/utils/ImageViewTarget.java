/*
 * A custom image view that acts as a Picasso target for one chat attachment image. A caller passes
 * in the list, the save button, the attachment URL and the adapter position through initVar, and
 * then hands displayImgTarget to Picasso. When the bitmap arrives, the target draws it into this
 * view, may scroll the list to its last attached row, and then shows the save button. A click on
 * that button asks the current chat activity to save the photo, after a storage-permission check
 * on releases older than Android Q.
 */
package my.altetia.roomietools.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import my.altetia.roomietools.activity.ChatActivity;
import my.altetia.roomietools.core.AltetiaApplication;

public class ImageViewTarget extends AppCompatImageView {

        /**
         * Must be called before Picasso delivers a bitmap, because successImg reads all four of
         * these fields and would fail on a null list or button.
         */
        public void initVar(RecyclerView mRecyclerView, ImageView leftImgPicSave, String attachmentUrl, int imgPos) {
            this.mRecyclerView = mRecyclerView;
            this.leftImgPicSave = leftImgPicSave;
            this.attachmentUrl = attachmentUrl;
            this.imgPos = imgPos;
        }

        RecyclerView mRecyclerView;
        ImageView leftImgPicSave;
        String attachmentUrl;
        /**
         * Set to this in every constructor, so the anonymous target draws into the view that owns
         * it.
         */
        ImageViewTarget imageViewTarget;
        int imgPos;

        public ImageViewTarget(Context context) {
            super(context);
            imageViewTarget = this;
        }

        public ImageViewTarget(Context context, AttributeSet attrs) {
            super(context, attrs);
            imageViewTarget = this;
        }

        public ImageViewTarget(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            imageViewTarget = this;
        }

        /**
         * Held as a public field, so the target lives as long as the view, and the same instance
         * can be passed to Picasso each time.
         */
        public Target displayImgTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                imageViewTarget.setImageBitmap(bitmap);
                successImg();
            }

            // On a failed load nothing happens, so the save button keeps whatever visibility it
            // had before.
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            void successImg() {
                View v = mRecyclerView.getChildAt(0);
                int firstVisiblePosition = mRecyclerView.getChildAdapterPosition(v);
                // This assumes the attached children sit at consecutive adapter positions. For
                // example, with the first child at position 10 and 5 children attached, the last
                // one is at 14. An image at position 12 passes the check below, but one at 10 does
                // not.
                int lastVisibleItemPosition = firstVisiblePosition + mRecyclerView.getChildCount() - 1;

                // keep the list scrolled to the end when an image below the first visible row finishes loading
                if (imgPos > firstVisiblePosition && firstVisiblePosition <= lastVisibleItemPosition) {
                    View v1 = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);
                    int position = mRecyclerView.getChildAdapterPosition(v1);
                    mRecyclerView.scrollToPosition(position);
                }

                leftImgPicSave.setVisibility(View.VISIBLE);
                leftImgPicSave.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatActivity chat = AltetiaApplication.getInstance().getCurrChatAct();
                        if (chat != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                chat.savePhoto(attachmentUrl);
                            } else {
                                // The URL is stored on the activity before the permission check,
                                // so it is still there if a permission request has to be made
                                // first.
                                chat.attachmentUrlFromPermission = attachmentUrl;
                                if (ActivityCompat.checkSelfPermission(chat, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    chat.savePhoto(attachmentUrl);
                                } else {
                                    // The request code 100 is what the activity gets back with the
                                    // permission result.
                                    PermissionManager.requestPermission(chat, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
                                }
                            }
                        }
                    }
                });
            }
        };
    }
