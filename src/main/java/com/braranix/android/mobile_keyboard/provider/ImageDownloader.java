/*
 * Downloads an image URL to a uniquely named PNG file in Utils.storageDir, decodes that file into
 * a Bitmap, optionally downsampled to fit a maximum edge, and then deletes the file. downloadImage
 * returns the file name, or an empty string on failure, and getBitmap treats the empty string as
 * no image and returns null. Every stream handed to BitmapFactory is wrapped in
 * SkippingInputStream so that skips advance fully. There are two caches: a ten-entry
 * access-ordered memory map, whose evicted entries move into a static map of soft references
 * shared by all instances. setMode and clearCache empty both caches.
 */
package com.braranix.android.mobile_keyboard.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.braranix.android.mobile_keyboard.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import unnamed.PooledHttpClient;

public class ImageDownloader {

    /**
     * The default mode selects the plain DefaultHttpClient in downloadImage.
     */
    private Mode mode = Mode.NO_ASYNC_TASK;

    /**
     * The constructor's true argument orders iteration by access, so the eldest entry is always
     * the least recently used one.
     */
    @SuppressWarnings("serial")
    private final HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // Once an insertion pushes the size to 11, the least recently used bitmap moves into
            // softCache rather than being dropped outright.
            if (size() > 10) {
                softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };

    /**
     * Being static, this map is shared and cleared by every instance, and its soft references let
     * the garbage collector reclaim bitmaps under memory pressure.
     */
    private final static ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(5);

    private final Handler handler = new Handler();

    /**
     * Runs clearCache, emptying both caches.
     */
    private final Runnable clearTask = new Runnable() {
        public void run() {
            clearCache();
        }
    };

    private String downloadImage(final String url) {

        String filename = "";

        // NO_ASYNC_TASK uses a plain DefaultHttpClient. The other modes use a pooled client. Either
        // is shut down in the finally block.
        final HttpClient client = mode == Mode.NO_ASYNC_TASK ? new DefaultHttpClient() : PooledHttpClient.newInstance("Android");
        // Percent-encodes the URL except for the listed characters, so separators such as / ? & =
        // stay intact while spaces and other characters are escaped.
        final HttpGet getRequest = new HttpGet(Uri.encode(url,"@#&=*+-_.,:!?()/~'%"));

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 returns the empty name without reading the body.
            if (statusCode != HttpStatus.SC_OK) {
                Log.w("***ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
                return filename;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                OutputStream out = null;

                if (inputStream != null) {
                    try
                    {
                        File dir = Utils.storageDir;
                        // The name is the text after the last slash. If that text is 100
                        // characters or longer, the first 100 characters of the whole URL are used
                        // instead.
                        String name = url.substring(url.lastIndexOf("/") + 1, url.length());
                        if( name.length() >= 100 ) {
                            name = url.substring(0, 100);
                        }
                        // Reversing the name, appending the current time in milliseconds and
                        // Base64-encoding the result without padding or line breaks gives a
                        // different name for each download of the same URL.
                        String encoded = new StringBuilder(name).reverse().toString() + System.currentTimeMillis();
                        String encodedName = Base64.encodeToString(encoded.getBytes(), Base64.NO_PADDING + Base64.NO_WRAP);
                        File file = new File(dir, encodedName + ".png");
                        File tmp = file.getParentFile();
                        // Creates the storage directory on first use.
                        if (!tmp.exists()) {
                            tmp.mkdirs();
                        }
                        // A file that already has this name is not overwritten, yet its name is
                        // still returned.
                        if (!file.exists()) {
                            file.createNewFile();
                            out = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            int read;
                            InputStream subInputStream = new SkippingInputStream(inputStream);
                            while ((read = subInputStream.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                        // This is set only after the copy finishes, so an exception while writing
                        // leaves the name empty.
                        filename = encodedName + ".png";
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Both streams are closed whether or not the copy succeeded, and the
                        // output is flushed before it is closed.
                        inputStream.close();
                        if( null != out ) {
                            out.flush();
                            out.close();
                        }
                    }
                }
                // Consuming the entity releases the underlying connection.
                entity.consumeContent();
            }
        }
        catch (IOException e)
        {
            // Each failure aborts the request so the connection is not left half-read, and resets
            // the name to empty.
            getRequest.abort();
            Log.w("***ImageDownloader", "I/O error while retrieving bitmap from " + url, e);
            filename = "";
        }
        catch (IllegalStateException e)
        {
            getRequest.abort();
            Log.w("***ImageDownloader", "Incorrect URL: " + url);
            filename = "";
        }
        catch (Exception e)
        {
            getRequest.abort();
            Log.w("***ImageDownloader", "Error while retrieving bitmap from " + url, e);
            filename = "";
        }
        finally
        {
            // A pooled client is closed, while the plain client has its connection manager shut
            // down.
            if ((client instanceof PooledHttpClient))
                ((PooledHttpClient)client).close();
            else
                client.getConnectionManager().shutdown();
        }
        return filename;
    }

    /**
     * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
     */
    static class SkippingInputStream extends FilterInputStream {

        public SkippingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // A zero-byte skip does not mean EOF, so one byte is read instead, and only a
                // negative read ends the loop early. For example, skip(100) on a stream whose skip
                // keeps returning 0 reads bytes one at a time until 100 are consumed or the stream
                // ends.
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break; // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    public Bitmap getBitmap(final String url, int maxWidth) {

        // Download the file
        String filename = downloadImage(url);
        Bitmap bitmap = null;

        // An empty name means the download failed, so null is returned.
        if(!filename.equals("")){

            FileInputStream is = null; // Read the same InputStream twice :-(
            try{
                File dir = Utils.storageDir;
                File file = new File(dir, filename);
                if (file.exists()) {

                    is  = new FileInputStream(file);

                    // A maxWidth of 0 decodes the image at full size.
                    if(maxWidth == 0 ) {
                        // Decode it
                        bitmap = BitmapFactory.decodeStream( new SkippingInputStream(is));
                    }
                    else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the dimensions and consumes the stream, so the
                        // file is reopened below for the real decode.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(new SkippingInputStream(is), null, options);
                        int bitmapWidth = options.outWidth;
                        int bitmapHeight = options.outHeight;
                        is.close();

                        is = new FileInputStream(file);
                        if (bitmapWidth > maxWidth || bitmapHeight > maxWidth) {
                            // Picks whichever side is further from maxWidth, taking height on a
                            // tie, and divides it by maxWidth as an integer.
                            final Boolean isHeight = Math.abs(options.outHeight - maxWidth) >=
                                    Math.abs(options.outWidth - maxWidth);
                            double scaleValue = 0;
                            if (isHeight) {
                                scaleValue = options.outHeight / maxWidth;
                            } else {
                                scaleValue = options.outWidth / maxWidth;
                            }
                            // inSampleSize is the largest power of two not above the ratio. For
                            // example, a 1000x800 image with maxWidth 300 uses the width: 1000/300
                            // = 3 and floor(log2 3) = 1, so inSampleSize is 2 and the image
                            // decodes at 500x400.
                            double log = Math.floor(Math.log(scaleValue) / Math.log(2));
                            options.inSampleSize = (int) Math.pow(2.0, log);
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeStream(new SkippingInputStream(is), null, options);
                        } else {
                            bitmap = BitmapFactory.decodeStream(new SkippingInputStream(is));
                        }
                    }
                    // The file is deleted after decoding, so each call downloads the image again.
                    file.delete();
                }
            }catch(Exception e){
                bitmap = null;
                Log.d("***ImageDownloader", "Loading Picture FAILED: " + e.getMessage());
                e.printStackTrace();
            } catch(OutOfMemoryError e) {
                bitmap = null;
                Log.e("***ImageDownloader", "Out of memory while decoding imgage " + e.getMessage());
                System.gc();
            }
            finally{
                if(is != null){
                    try{
                        is.close();
                    }catch(Exception e){

                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Changing the mode also empties both caches, including the static soft cache shared with
     * other instances.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        clearCache();
    }

    public void clearCache() {
        memoryCache.clear();
        softCache.clear();
    }

    public enum Mode {
        NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
    }
}
