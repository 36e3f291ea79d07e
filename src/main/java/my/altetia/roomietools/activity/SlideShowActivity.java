/*
 * An Android activity base that lays a two-image slideshow behind a screen's layout.
 * setContentView wraps or inflates the layout according to MODULE_ID and puts the static wallpaper
 * bitmap into imgFL. For the login module it then reads URL and MD5 pairs from the cached
 * LiteModel and takes each image from a FileCache when its MD5 matches, or starts a
 * DownloadImgTask when it does not. Each finished download appends its bitmap to imgFL and calls
 * tryAnim, which shows a first image or starts the ViewFlipper animation once enough bitmaps
 * exist. Since setContentView reads MODULE_ID and staticWallpaper, they need their values before
 * it runs.
 */
package my.altetia.roomietools.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.model.LiteModel;
import my.altetia.roomietools.model.SlideImgModel;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.FileCache;
import my.altetia.roomietools.utils.MD5;
import my.altetia.roomietools.utils.ToolsUtils;

public class SlideShowActivity extends ShareActivity {
    /**
     * Static, so it is shared by every instance: it is true from any slideshow activity's onStart
     * until an onStop.
     */
    static boolean slideAct = false;
    static final int MODULE_LOGIN = 1;
    static final int MODULE_COUNTRY = 2;
    static final int MODULE_HOTEL = 3;
    TimeLineApiModel.LangModel lgm = null;
    //image slide show
    ViewFlipper viewFlipper;
    ImageView imgVBottom;
    ImageView imgVTop;
    FileCache fc;
    /**
     * Index 0 holds the static wallpaper. Later entries are cached or downloaded images, appended
     * in the order they become ready, so the animation loop sees new images as they arrive.
     */
    public volatile ArrayList<Bitmap> imgFL = new ArrayList<>();
    public boolean showStaticImg = true;
    boolean animStarted = false;
    /**
     * Ensures the single-image preview in tryAnim is applied only once.
     */
    volatile boolean firstImgSet = false;
    String modulePref = "slideShowImages";
    int staticWallpaper = -1;
    public View rootView;
    int MODULE_ID = -1;
    /**
     * Download tasks hold only this weak reference and check it for null before touching the
     * activity, so a pending task does not keep the activity reachable.
     */
    final public WeakReference<SlideShowActivity> weakAct = new WeakReference<>(this);
    @Override
    public void onStart() {
        super.onStart();
        slideAct = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        slideAct = false;
    }

    /**
     * A flat list of pairs: a URL at each even index, followed by its expected MD5.
     */
    volatile List<String> imgURLL = new ArrayList<>();
    /**
     * Records every download task started, including retries, so cancelAllDownloadTasks can reach
     * them.
     */
    List<DownloadImgTask> tl = new ArrayList<>();
    /**
     * Counts include the wallpaper at index 0. Hotel needs three bitmaps (wallpaper plus two
     * images) to animate, and with one or two it shows index 1 if present, else the wallpaper.
     * Other modules animate at two, so login with one downloaded image (size 2) starts flipping.
     * animStarted keeps animate from running twice.
     */
    synchronized void tryAnim(String file_name){
        int imgFLS = imgFL.size();
        try {
            if (MODULE_ID == MODULE_HOTEL) {
                if (imgFLS >= 3) {
                    showStaticImg = false;
                    if (!animStarted) {
                        animStarted = true;
                        animate();
                    }
                } else if (imgFLS >= 1 && !firstImgSet) {
                    firstImgSet = true;
                    // Flipping is halted before pinning a static image to both views.
                    if (viewFlipper.getInAnimation() != null)
                        viewFlipper.stopFlipping();
                    if (viewFlipper.getOutAnimation() != null)
                        viewFlipper.stopFlipping();
                    if (imgFL.size() >= 2) {
                        imgVTop.setImageBitmap(imgFL.get(1));
                        imgVBottom.setImageBitmap(imgFL.get(1));
                    } else {
                        imgVTop.setImageBitmap(imgFL.get(0));
                        imgVBottom.setImageBitmap(imgFL.get(0));
                    }
                }
            } else {
                if (imgFLS >= 2) {
                    if (!animStarted) {
                        animStarted = true;
                        animate();
                    }
                } else if (imgFLS == 1 && !firstImgSet) {
                    firstImgSet = true;
                    if (viewFlipper.getInAnimation() != null)
                        viewFlipper.stopFlipping();
                    if (viewFlipper.getOutAnimation() != null)
                        viewFlipper.stopFlipping();
                    imgVTop.setImageBitmap(imgFL.get(0));
                    imgVBottom.setImageBitmap(imgFL.get(0));
                }
            }
        }catch(IndexOutOfBoundsException iie){
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        RelativeLayout vGroup = null;
        // Login inflates the given layout into activity_slideshow's activity_content container.
        // Any other MODULE_ID value leaves vGroup null.
        switch (MODULE_ID){
            case MODULE_LOGIN:
                RelativeLayout r = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_slideshow, null);
                activityContainer = r.findViewById(R.id.activity_content);
                getLayoutInflater().inflate(layoutResID, activityContainer, true);
                vGroup = r;
                break;
            case MODULE_COUNTRY:
            case MODULE_HOTEL:
                // For country and hotel the layout itself, a RelativeLayout, is the content view.
                vGroup  = (RelativeLayout)getLayoutInflater().inflate(layoutResID, null);
                break;
        }
        super.setContentView(vGroup);
        viewFlipper = findViewById(R.id.view_flipper);
        Gson gs = new GsonBuilder().create();
        if(MODULE_ID == MODULE_LOGIN){
            LiteModel liteModel = Core.getInstance().getDataHolder().getLiteModel();
            List<SlideImgModel> imgLst;
            if(liteModel != null){
                imgLst = liteModel.getHomeImages().getList();
                if(imgLst != null && imgLst.size() > 0){
                    String fMD5, url;
                    for(SlideImgModel imgM : imgLst){
                        url = imgM.getFile_name();
                        fMD5 = imgM.getFile_md5();
                        // Pairs with a missing URL or MD5 are skipped, so imgURLL always gets both
                        // entries or neither and keeps an even length.
                        if(fMD5 != null && !fMD5.isEmpty() && url!=null && !url.isEmpty()) {
                            imgURLL.add(url);
                            imgURLL.add(fMD5);
                        }
                    }
                    if(imgURLL.size()>1){
                        gs.toJson(imgURLL);
                    }
                }
            }
        }
        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        imgVBottom = findViewById(R.id.inst_image_bottom);
        imgVTop = findViewById(R.id.inst_image_top);
        // Decoded before any cache or download work, so the wallpaper sits at index 0 and the
        // index-0 fallbacks in tryAnim and animate point to it.
        imgFL.add(BitmapFactory.decodeResource(getResources(), staticWallpaper));
        if(MODULE_ID==MODULE_LOGIN) {
            imgVTop.destroyDrawingCache();
            // The wallpaper shows in the bottom view at once while gallery images load.
            imgVBottom.setImageBitmap(imgFL.get(0));
            //gallery
            fc = new FileCache(this, true);
            int imgsize = imgURLL.size();
            // entries alternate: url, MD5
            for (int i = 0; i < imgsize; i++) {
                try {
                    String iurl = imgURLL.get(i);//url
                    // The pre-increment consumes the MD5 half of the pair, so each iteration
                    // handles one URL/MD5 pair.
                    String fMD5 = imgURLL.get(++i);//MD5
                    File f = fc.getFile(iurl);
                    Bitmap b = fc.decodeFile(f);

                    // A cached file whose MD5 matches is used directly. A mismatch deletes the
                    // file and downloads it again, and a file that is missing or cannot be decoded
                    // is downloaded.
                    if (b != null) {
                        if (!MD5.checkMD5(fMD5, f)) {
                            f.delete();
                            DownloadImgTask dit = new DownloadImgTask(fc, f, imgFL, iurl, fMD5, weakAct);
                            tl.add(dit);
                            dit.execute();
                        } else {
                            imgFL.add(b);
                        }
                    } else {
                        DownloadImgTask dit = new DownloadImgTask(fc, f, imgFL, iurl, fMD5, weakAct);
                        tl.add(dit);
                        dit.execute();
                    }
                } catch (Exception ex){
                }
            }
        }
        // Runs once after the cache pass, so cached images alone can start the slideshow without
        // waiting for downloads.
        tryAnim("init");
    }

    /**
     * cancel(true) also interrupts tasks already running in the background.
     */
    public void cancelAllDownloadTasks(){
        for(DownloadImgTask t : tl){
            if(!t.isCancelled())
                t.cancel(true);
        }
    }

    /**
     * Fetches one image into its cache file and hands the decoded bitmap back to the activity's
     * shared list on the main thread.
     */
    private static class DownloadImgTask  extends AsyncTask<String, Void, Bitmap> {
        private File f;
        private FileCache fc;
        private ArrayList<Bitmap> imgFL;
        private String url;
        private String fMD5;
        private WeakReference<SlideShowActivity> weakAct;

        DownloadImgTask(FileCache fc, File f, ArrayList<Bitmap> imgFL, String urlIn, String fMD5,
                   WeakReference<SlideShowActivity> weakAct){
            this.f = f;
            this.fc = fc;
            this.imgFL = imgFL;
            this.url = urlIn;
            this.fMD5 = fMD5;
            this.weakAct = weakAct;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.connect();
                try (InputStream is = urlConnection.getInputStream(); OutputStream os = new FileOutputStream(f)) {
                    ToolsUtils.copyStream(is, os);
                } finally {
                    // Runs after both streams are closed by try-with-resources, including when the
                    // copy fails.
                    urlConnection.disconnect();
                }

                if (!MD5.checkMD5(fMD5, f)) {
                    f.delete();
                }
                else{
                    return fc.decodeFile(f);
                }
            } catch (Exception ex){
            }
            return null;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // If the activity is gone, the result is dropped and no retry is scheduled.
            SlideShowActivity sA = weakAct.get();
            if(sA!=null) {
                if (bitmap != null) {
                    imgFL.add(bitmap);
                    sA.tryAnim(this.url);
                } else {
                    // retry the download later
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The activity is looked up again after the delay, since it may have
                            // finished during the wait.
                            SlideShowActivity sA = weakAct.get();
                            if (sA!=null && !sA.isFinishing()) {
                                // recorded, so cancelAllDownloadTasks cancels the retry too
                                DownloadImgTask dit = new DownloadImgTask(fc, f, imgFL, url, fMD5, weakAct);
                                sA.tl.add(dit);
                                dit.execute();
                            }
                        }
                    }, 5000);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the label model from the shared Core data holder when the activity is created.
        lgm = Core.getInstance().getDataHolder().getTimeLineApiModel().getLabels();
    }
    /**
     * The bottom image is only swapped while the flipper is visible, so this call lets the
     * slideshow's image changes show.
     */
    public void setSlideVisible(){
        viewFlipper.setVisibility(View.VISIBLE);
    }

    /**
     * The flipper advances every 3000 ms with slide animations. The pictures come from the
     * listener on the in-animation, which swaps bitmaps in imgVTop and imgVBottom rather than
     * using separate flipper children.
     */
    void animate(){
        viewFlipper.setInAnimation(this, R.anim.login_slide_in_from_right);
        viewFlipper.setOutAnimation(this, R.anim.login_slide_in_from_left);
        imgVTop.setVisibility(View.VISIBLE);
        viewFlipper.setFlipInterval(3000);
        viewFlipper.startFlipping();
        viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            // prevImg is the image resting in the bottom view, and nextIndex is the index of the
            // image that slides in on top.
            int startIndex = 0;
            int nextIndex = 1;
            Bitmap prevImg = null;
            @Override
            public void onAnimationStart(Animation animation) {
                try {
                    if (prevImg == null) {
                        // The first start uses index 0; after that, onAnimationEnd supplies
                        // prevImg.
                        prevImg = imgFL.get(startIndex);
                    }
                }catch (IndexOutOfBoundsException iie){
                    prevImg = imgFL.get(0);
                }
                if(viewFlipper.getVisibility() == View.VISIBLE) {
                    imgVBottom.setImageBitmap(prevImg);
                }
                try {
                    imgVTop.setImageBitmap(imgFL.get(nextIndex));
                }catch (IndexOutOfBoundsException iie){
                    // If the index is out of range, the wallpaper at index 0 is shown instead.
                    imgVTop.setImageBitmap(imgFL.get(0));
                }
           }

            @Override
            public void onAnimationEnd(Animation animation) {
                // imgFLS becomes the last valid index. With three bitmaps the last index is 2, so
                // nextIndex cycles 1, 2, 0, 1 and wraps to 0 after the last image.
                int imgFLS = imgFL.size();
                imgFLS-=1;
                try {
                    prevImg = imgFL.get(nextIndex);//cur img = next img
                }catch (IndexOutOfBoundsException iie){
                    prevImg = imgFL.get(0);
                }
                // The image that just slid in becomes the bottom image for the next transition.
                if(viewFlipper.getVisibility() == View.VISIBLE) {
                    imgVBottom.setImageBitmap(prevImg);
                }
                //increment
                if(nextIndex>=imgFLS){
                    nextIndex = 0;
                }
                else{
                    nextIndex++;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
