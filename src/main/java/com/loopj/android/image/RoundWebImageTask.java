/*
 * Downloads an image over HTTP on a worker thread, decodes it, crops it to a centered square,
 * masks it to a circle, caches it under its URL and posts the outcome to a Handler. run() does all
 * the work; setOnCompleteHandler must be called before run() for a result to be delivered.
 * cancel() only suppresses that delivery, so a cancelled download is still cached.
 * OnCompleteHandler turns the message back into an error flag and bitmap.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.renvetro.ss.teamnote_chatt.Api;

import java.io.FileNotFoundException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RoundWebImageTask implements Runnable {

	private static final int BITMAP_READY = 0;
	private static final int BITMAP_ERROR = 1;

	private static final int READ_TIMEOUT = 40 * 1000;
	private static final int CONNECT_TIMEOUT = 8 * 1000;

	private Context context;
	private String url;
	private OnCompleteHandler onCompleteHandler;
	/**
	 * Volatile so that cancel() called from another thread is seen by run() when it checks before
	 * posting.
	 */
	private volatile boolean cancelled = false;

	public RoundWebImageTask(Context context, String url) {
		this.context = context;
		this.url = url;
	}
	@Override
	public void run() {
		if(!TextUtils.isEmpty(url)) {
			int what = BITMAP_READY;
			Bitmap bitmap = null;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet request = new HttpGet(Api.toServer(url));

				HttpParams httpParameters = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT);

				HttpResponse response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();

				final byte[] bytes = EntityUtils.toByteArray(entity);
				// Undecodable bytes give null here, which is still reported as BITMAP_READY with a
				// null bitmap.
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap != null) {
					bitmap = toRoundedBitmap(bitmap);
					if (bitmap != null) {
						// Cached under the raw url, not the server-converted one, so lookups must
						// use the same raw string.
						WebImage.getWebImageCache(context).put(url, bitmap);
					}
				}
			} catch (FileNotFoundException e) {
				// Ignore
			} catch (Exception e) {
				e.printStackTrace();
				// The bitmap keeps whatever was assigned before the failure and is sent along with
				// the error code.
				what = BITMAP_ERROR;
			} finally {
				// Runs on every path, so connections are released even after a failure.
				httpClient.getConnectionManager().shutdown();
			}

			// An empty url never reaches here, so no message is posted at all in that case.
			if (onCompleteHandler != null && !cancelled) {
				onCompleteHandler.sendMessage(onCompleteHandler.obtainMessage(what, bitmap));
			}
		}
	}

	public void setOnCompleteHandler(OnCompleteHandler onCompleteHandler) {
		this.onCompleteHandler = onCompleteHandler;
	}

	public void cancel() {
		this.cancelled = true;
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
	    // The cropped bitmap is square, so width serves for both axes: 200x200 gives center
	    // (100,100), radius 100.
	    canvas.drawCircle(croppedBitmap.getWidth()/2, croppedBitmap.getWidth()/2, croppedBitmap.getWidth()/2, bitmapPaint);
	    // SRC_IN keeps bitmap pixels only where the circle was drawn; the corners stay transparent
	    // from drawARGB.
	    bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(croppedBitmap, rect, rect, bitmapPaint);
	    return dstBitmap;
	}
	private Bitmap getCroppedBitmap(Bitmap srcBitmap) {
	    int width  = srcBitmap.getWidth();
	    int height = srcBitmap.getHeight();
	    // For 300x200 the x offset is 150-100=50, giving a centered 200x200 square.
	    if (width > height) return Bitmap.createBitmap(srcBitmap, (width/2)-(height/2), 0, height, height); 
	    else return Bitmap.createBitmap(srcBitmap, 0, (height/2)-(width/2), width, width);
	}
	
	public static class OnCompleteHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			// Any code other than BITMAP_READY is reported as an error.
			onComplete(msg.what != BITMAP_READY, bitmap);
		}
		/**
		 * Does nothing by default; subclasses override it, and it runs on the thread whose Looper
		 * the handler was created with.
		 */
		public void onComplete(boolean error, Bitmap bitmap) {
		}
	}

	public static abstract class OnCompleteListener {
		public abstract void onComplete(boolean success, Bitmap bitmap);
	}
}
