/*
 * Downloads a bitmap off the calling thread and passes it to a callback on the thread of
 * MKApp.handler. run fetches the image through MKApp.imageDownloader with the size limit and then
 * posts the callback. The thread must be started with start(), because calling run() directly
 * would block the caller.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.braranix.android.mobile_keyboard.MKApp;

public class ImageDownloadThread extends Thread {
	private String url;
	private ImageCallback callback;
	private int maxSize;

	public ImageDownloadThread(String url, int maxSize, ImageCallback callback) {
		super("DownloadImageTask");
		Log.i("*** DownloadImageTask", "URL " + url);
		this.callback = callback;
		this.url = url;
		this.maxSize = maxSize;
	}

	@Override
	public void run() {
		final Bitmap bitmap = MKApp.imageDownloader.getBitmap(url, maxSize);
		// With no handler the bitmap is dropped and the callback is never called.
		if(MKApp.handler != null) {
			MKApp.handler.post(new Runnable() {
				public void run() {
					if (callback != null)
						callback.onBitmapLoaded(bitmap);
				}
			});
		}
	}

	public interface ImageCallback {
		public void onBitmapLoaded(Bitmap bitmap);
	}
}
