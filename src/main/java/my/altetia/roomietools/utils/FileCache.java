package my.altetia.roomietools.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileCache {
  private File cacheDir;

  @SuppressWarnings("ResultOfMethodCallIgnored")
  public FileCache(Context context, boolean clearCache){
    // Images live in their own subfolder of the app cache, so clearing removes only this folder
    // and leaves the rest of the cache alone.
    cacheDir = new File(context.getCacheDir(), "instruct_home_imgs");
    if (clearCache && cacheDir.exists()){
      try {
        // When deletion fails, the error is printed and the folder is recreated or reused below,
        // so construction still goes ahead.
        FileUtils.deleteDirectory(cacheDir);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if(!cacheDir.exists())
      cacheDir.mkdirs(); 
  }

  public File getFile(String url){
    // The file is named by the URL's hash code, so two URLs with equal hashes share one cache
    // file.
    String filename = String.valueOf(url.hashCode());
    return new File(cacheDir, filename);
  }

  public Bitmap decodeFile(File f) {
    try {
      BitmapFactory.Options o1 = new BitmapFactory.Options();
      o1.inJustDecodeBounds = true;
      // This pass reads only the dimensions into o1; nothing is returned or used from it.
      try (FileInputStream in = new FileInputStream(f)) {
        BitmapFactory.decodeStream(in, null, o1);
      }

      BitmapFactory.Options o2 = new BitmapFactory.Options();
      // The file is opened a second time because the first stream was consumed by the bounds pass.
      // Returns null when the file is missing. Each stream is closed once read.
      try (FileInputStream in = new FileInputStream(f)) {
        return BitmapFactory.decodeStream(in, null, o2);
      }
    } catch (IOException ignored) {}
    return null;
  }
}
