package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that shows a circular web image, using the shared WebImage cache and a static pool of
 * download threads.
 */
public class RoundWebImageView extends ImageView {
	// Thread Pool
	private static final int LOADING_THREADS = 10;
	/**
	 * Static, so all views share these ten threads; see cancelAllTasks.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(LOADING_THREADS);

	private RoundWebImageTask currentTask;

	public RoundWebImageView(Context context) {
		super(context);
	}

	public RoundWebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundWebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must be called on a thread with a Looper, because the completion handler is created here and
	 * delivers results on this thread.
	 */
	public void setImage(final String url, final Integer defaultResource, final Integer errorResource, Integer progressResource, final RoundWebImageTask.OnCompleteListener onCompleteListener) {
		// No matter what, the progress resource should be set.
		if(progressResource != null) setImageResource(progressResource);

		// Cancel any existing tasks for this image view
		if(currentTask != null) {
			// Keeps a late result for the previous URL from replacing this one. The old download
			// itself still finishes.
			currentTask.cancel();
			currentTask = null;
		}

		// Check if it was cached
		Bitmap bitmap = WebImage.getWebImageCache(getContext()).get(url);
		// Entries this class and RoundWebImageTask store under a URL are already rounded, so a hit
		// is shown directly.
		if(bitmap == null) {
			// If the image wasn't in the cache, request the image from the web
			currentTask = new RoundWebImageTask(getContext(), url);
			currentTask.setOnCompleteHandler(new RoundWebImageTask.OnCompleteHandler() {
				@Override
				public void onComplete(boolean error, Bitmap bitmap) {
					if(error) {
						// If the result wasn't what we want, show the error image
						new RoundResourceTask(getContext(), errorResource) {
							@Override
							protected void onPostExecute(Bitmap bitmap) {
								// The error image is rounded but never cached, so each failure
								// runs a new RoundResourceTask.
								bitmap = RoundWebImageView.this.toRoundedBitmap(bitmap);
								setImageBitmap(bitmap);
								if(onCompleteListener != null){ 
									onCompleteListener.onComplete(bitmap != null, bitmap);
								}
							}
						}.execute();

					} else {
						// Null here after FileNotFoundException or undecodable data, which falls
						// through to the default image.
						if(bitmap != null) {
							// Image was downloaded
							bitmap = toRoundedBitmap(bitmap);
							setImageBitmap(bitmap);
							if(onCompleteListener != null) onCompleteListener.onComplete(bitmap != null, bitmap);

						} else if(defaultResource != null) {
							// No image was downloaded - see if we have a default image to deal with
							Bitmap defaultBitmap = WebImage.getWebImageCache(getContext()).get(String.valueOf(defaultResource));
							if(defaultBitmap != null) {
								// Default image is already decoded
								defaultBitmap = toRoundedBitmap(defaultBitmap);
								setImageBitmap(defaultBitmap);
								// Also stored under the URL, so the next request for this URL hits
								// the cache without a download.
								WebImage.getWebImageCache(getContext()).put(url, defaultBitmap);
								if(onCompleteListener != null) onCompleteListener.onComplete(defaultBitmap != null, defaultBitmap);
							} else {
								// Default image needs to be decoded and stored
								new RoundResourceTask(getContext(), defaultResource) {
									@Override
									protected void onPostExecute(Bitmap bitmap) {
										bitmap = RoundWebImageView.this.toRoundedBitmap(bitmap);
										setImageBitmap(bitmap);
										WebImage.getWebImageCache(RoundWebImageView.this.getContext()).put(String.valueOf(defaultResource), bitmap);
										// Same dual caching as above, done after the first decode
										// of this resource.
										WebImage.getWebImageCache(RoundWebImageView.this.getContext()).put(url, bitmap);
										if(onCompleteListener != null) onCompleteListener.onComplete(bitmap != null, bitmap);
									}
								}.execute();
							}
						} else {
							// Notify the callback
							if(onCompleteListener != null) onCompleteListener.onComplete(bitmap != null, bitmap);
						}
					}
				}
			});

			// Start the image downloading
			threadPool.execute(currentTask);

		} else {
			// Image was in the cache, show it
			setImageBitmap(bitmap);
			if(onCompleteListener != null) onCompleteListener.onComplete(bitmap != null, bitmap);
		}
	}

	public static void cancelAllTasks() {
		// shutdownNow interrupts running downloads and drops queued ones, whose handlers then
		// never fire. The fresh pool lets later setImage calls keep working.
		threadPool.shutdownNow();
		threadPool = Executors.newFixedThreadPool(LOADING_THREADS);
	}

	// Crops the bitmap to a centered square and masks it with a circle
	public Bitmap toRoundedBitmap(Bitmap srcBitmap) {
	    Bitmap croppedBitmap = getCroppedBitmap(srcBitmap);
	    Bitmap dstBitmap = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    
	    Canvas canvas = new Canvas(dstBitmap);
	    Paint bitmapPaint = new Paint();
	    Rect rect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
	    bitmapPaint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    bitmapPaint.setColor(Color.BLUE);
	    // Same mask as in RoundWebImageTask: the circle is drawn first, then SRC_IN keeps only the
	    // image pixels inside it.
	    canvas.drawCircle(croppedBitmap.getWidth()/2, croppedBitmap.getWidth()/2, croppedBitmap.getWidth()/2, bitmapPaint);
	    bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(croppedBitmap, rect, rect, bitmapPaint);
	    return dstBitmap;
	}
	private Bitmap getCroppedBitmap(Bitmap srcBitmap) {
	    int width  = srcBitmap.getWidth();
	    int height = srcBitmap.getHeight();
	    // Centered square crop. For example, 300x400 gives a y offset of 200-150=50 and a 300x300
	    // square.
	    if (width > height) return Bitmap.createBitmap(srcBitmap, (width/2)-(height/2), 0, height, height); 
	    else return Bitmap.createBitmap(srcBitmap, 0, (height/2)-(width/2), width, width);
	}
}
