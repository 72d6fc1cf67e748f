/*
 * A loader that also serves as its own LoaderCallbacks: onCreateLoader copies the request
 * arguments into fields and returns this same instance, so those fields must be set before
 * loadInBackground runs. Scraps of type video/mp4 are downloaded by POST into a new file in the
 * cache directory. Every other type is fetched from server_url into the image directory and
 * decoded with BitmapFactory to confirm it is an image and read its real MIME type. The result
 * carries the file, MIME type, text, next-file flag and original arguments, and onLoadFinished
 * hands it to the callback set through setLoadFinished.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapFileInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ScrapLoader extends AsyncLoader<ScrapFileInfo> implements LoaderManager.LoaderCallbacks<ScrapFileInfo> {

	private File mVideoFile;

	private String itemText;

	private Context context;
	private Bundle extra;
	private String tid;
	private int id;
	private int loaderSize = -1;
	private static final String KEY_URI = "uri";
	private static final String KEY_EXTRA = "extra";
	private static final String KEY_LOADER_SIZE = "LoadSize";
	private static final String KEY_TID = "tid";
	private static final String KEY_DIALOG_ITEM = "DialogItem";
	private static final String KEY_NEXT_LOAD = "NextLoad";
	private static final String KEY_SCRAPINFO = "ScrapInfo";
	private Uri server_url;
	private boolean nextFile = false;
	private Bundle args;
	private App mApp;
	private ScrapInfo scrapInfo;

	public interface ScrapLoaderCallBacks{
		void onLoadFinished(Loader<ScrapFileInfo> loader, ScrapFileInfo data);
	}

	private ScrapLoaderCallBacks mScrapLoaderCallBacks;
	private Loader<ScrapFileInfo> mScrapFileInfoLoader;

	public ScrapLoader(Context context,App app) {
		super(context);
		this.id = 0;
		mApp = app;
		this.context = context;
	}

	@Override
	public ScrapFileInfo loadInBackground() {

		String type = null;
		// With no ScrapInfo the type stays null, so the image path is taken and the file name gets
		// no extension.
		if (scrapInfo != null) {
			type = scrapInfo.getType();
		}
		//送信データをQuery含めてString化
		if ("video/mp4".equals(type)) {
			// The video request uses the account name and password from App, and the scrap's own
			// tid as fid rather than the tid field.
			Uri uri = new Uri.Builder()
					.appendQueryParameter("mode", "get")
					.appendQueryParameter("username", mApp.getUsername())
					.appendQueryParameter("password", mApp.getPassword())
					.appendQueryParameter("fid", scrapInfo.getTid()).build();

			String exchangQuery = null;
			try {
				// The encoded query is percent-encoded ASCII, so this byte round trip leaves it
				// unchanged.
				exchangQuery = new String(uri.getEncodedQuery().getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// prepareFile fails only when no cache directory exists; createVideo clears mVideoFile
			// when the download fails.
			if (prepareFile()) {
				createVideo(exchangQuery);
				if (mVideoFile == null) {
					// An empty ScrapFileInfo with no file marks a failed download, while null
					// marks that no cache directory was found.
					return new ScrapFileInfo();
				}
				ScrapFileInfo fileInfo = new ScrapFileInfo();
				fileInfo.setFile(mVideoFile);
				fileInfo.setMimeType("video/mp4");
				fileInfo.setText(itemText);
				fileInfo.setNextFile(nextFile);
				fileInfo.setBundle(args);

				return fileInfo;
			} else {
				return null;
			}
		} else {
			return getImageFile(type);
		}
	}

	/**
	 * 画像ファイルの取得
	 */
	ScrapFileInfo getImageFile(String type) {
		ScrapFileInfo fileInfo = new ScrapFileInfo();

		File file = null;
		File imageStorage = null;
		String mime = type;

		// 一時保存用ディレクトリを取得
		imageStorage = App.getImageDirectory(mApp);
		// File name is "imageview-" plus tid plus the MIME extension, e.g. tid "42" with
		// "image/png" gives "imageview-42.png", and an unrecognised type gives no extension.
		file = new File(imageStorage, "imageview-" + tid+getExtension(type));
		if (imageStorage == null) {
			return null;
		}

		boolean fetch = false;
		boolean decode = false;
		FileInputStream fis = null;
		try {
			// An existing file serves as a cache and is not fetched again, but it is still decoded
			// below.
			if (file.exists()) {
				fetch = true;
			} else {
				file.createNewFile();
				fetch = fetchFile(server_url, extra, file);
			}
			if (fetch) {
				try {
					fis = new FileInputStream(file);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					// The full bitmap is decoded only to prove the bytes are an image; the
					// decoder's outMimeType then replaces the requested type.
					Bitmap bmp = BitmapFactory.decodeStream(fis, null, options);
					if (bmp != null) {
						mime = options.outMimeType;
						decode = true;
					}
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}


		} catch (IOException e) {
			e.printStackTrace();

		}finally {
			// Any file that could not be decoded is removed, including a cached one, so the next
			// request fetches it again.
			if (!decode) {
				if (file.exists()) {
					file.delete();
				}
			}
		}

		// 画像として読めなかった場合は空の情報を返す
		if (!decode) {
			return fileInfo;
		}

		fileInfo.setFile(file);
		fileInfo.setMimeType(mime);
		fileInfo.setNextFile(nextFile);
		fileInfo.setText(itemText);
		fileInfo.setBundle(args);

		return fileInfo;
	}

	/**
	 * サーバーから動画データ取得処理
	 */
	public void createVideo(String param) {

		HttpURLConnection con = null;
		DataOutputStream out = null;
		BufferedInputStream in = null;
		FileOutputStream bufFileOut = null;
		BufferedOutputStream bufferedOutputStream = null;
		URL url = null;
		try {
			// Api.toServer is applied to the endpoint before connecting; a malformed result leaves
			// url null and skips the download.
			url = new URL(Api.toServer("https://chat.example/api/001/movie.php"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		//バイト配列として変数に設定
		byte[] postStr = null;
		try {
			postStr = param.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (url != null) {
			try {

				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("POST"); // POSTメソッド

				con.setDoInput(true);
				con.setDoOutput(true); // POSTデータ書き込み可能
				// Body is written after connect and sent when the output stream closes; the
				// response is read only after that.
				con.connect(); // 接続

				out = new DataOutputStream(con.getOutputStream());
				out.write(postStr);
				out.close();

				in = new BufferedInputStream(con.getInputStream());

				// Requires prepareFile to have run first, since the download is written into the
				// file it created.
				bufFileOut = new FileOutputStream(mVideoFile);
				bufferedOutputStream = new BufferedOutputStream(bufFileOut);

				byte[] bufferByte = new byte[4096];
				int readByte;

				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				while (-1 != (readByte = in.read(bufferByte))) {
					bufferedOutputStream.write(bufferByte, 0, readByte);
				}
				bufferedOutputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// Any I/O error, including an HTTP error status raised by getInputStream, deletes
				// the partial file and nulls the field, which loadInBackground checks.
				mVideoFile.delete();
				mVideoFile = null;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (bufFileOut != null) {
						bufFileOut.close();
					}
					if (bufferedOutputStream != null) {
						bufferedOutputStream.close();
					}


					if (con != null) {
						// コネクションを切断
						con.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * ムービーファイを確保して作成
	 */
	protected boolean prepareFile() {

		// External cache is preferred and internal cache is the fallback; false only when neither
		// exists.
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
			if (dir == null) {
				return false;
			}
		}
		// A millisecond timestamp keeps names distinct, in the form "videopreview-<millis>.mp4".
		mVideoFile = new File(dir, "videopreview-" + System.currentTimeMillis() + ".mp4");

		try {
			// A failed createNewFile is only logged; the method still returns true.
			mVideoFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}




	/**
	 * サーバーからコンテンツ取得処理
	 */
	private static boolean fetchFile(Uri server_url, Bundle params, File fileTemp) {
		if (server_url == null && params == null && fileTemp == null) {
			return false;
		}
		URL url = null;
		try {
			// A malformed server URL returns false before any connection.
			url = new URL(Api.toServer(server_url.toString()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		byte[] writeBuf = null;
		String method = null;
		String mimeType = null;

		if (params != null) {
			// The optional params Bundle supplies the method, content type and body under METHOD,
			// POST_TYPE and POST_BODY.
			method = params.getString("METHOD");
			mimeType = params.getString("POST_TYPE");
			writeBuf = params.getByteArray("POST_BODY");
		}

		// Method defaults to GET when none is given.
		if (TextUtils.isEmpty(method)) {
			method = "GET";
		}

		if ("POST".equalsIgnoreCase(method)) {
			if (TextUtils.isEmpty(mimeType)) {

			}
			// A POST with no body sends an empty body.
			if (writeBuf == null) {
				writeBuf = new byte[0];
			}
		}

		HttpURLConnection con = null;
		DataOutputStream out;
		BufferedInputStream in = null;
		FileOutputStream outputStream = null;
		BufferedOutputStream bufferedOutputStream = null;

		try {
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod(method);

			// Output is enabled only for POST, and the body is written after connect.
			if ("POST".equalsIgnoreCase(method)) {
				con.setDoInput(true);
				con.setDoOutput(true); // POSTデータ書き込み可能
			}
			con.connect(); // 接続
			if ("POST".equalsIgnoreCase(method)) {
				out = new DataOutputStream(con.getOutputStream());
				out.write(writeBuf);
				out.close();
			}
			in = new BufferedInputStream(con.getInputStream());

			outputStream = new FileOutputStream(fileTemp);
			bufferedOutputStream = new BufferedOutputStream(outputStream);

			byte[] buffer = new byte[1024];
			while (true) {
				final int length = in.read(buffer);

				if (-1 == length) {
					break;
				}
				bufferedOutputStream.write(buffer, 0, length);
			}
			bufferedOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure returns false and may leave a partial file, which getImageFile
			// deletes because decoding never succeeds.
			return false;
		} finally {
			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				// コネクションを切断
				con.disconnect();
			}
		}
		// True means the whole response was copied into fileTemp.
		return true;
	}

	/**
	 * Maps the three image MIME types to extensions; null and all others give "".
	 */
	public String getExtension(String extension) {
		if (extension == null) {
			return "";
		}
		if (extension.equals("image/jpeg")) {
			return ".jpg";
		} else if (extension.equals("image/png")) {
			return ".png";
		} else if (extension.equals("image/gif")) {
			return ".gif";
		} else {
			return "";
		}
	}

	@Override
	public Loader<ScrapFileInfo> onCreateLoader(int id, Bundle args) {
		this.args = args;
		server_url = args.getParcelable(KEY_URI);
		extra = args.getBundle(KEY_EXTRA);
		tid = args.getString(KEY_TID);
		itemText = args.getString(KEY_DIALOG_ITEM);
		nextFile = args.getBoolean(KEY_NEXT_LOAD);
		scrapInfo = (ScrapInfo) args.getSerializable(KEY_SCRAPINFO);
		return this;
	}

	@Override
	public void onLoadFinished(Loader<ScrapFileInfo> loader, ScrapFileInfo data) {
		mScrapLoaderCallBacks.onLoadFinished(loader,data);
	}

	@Override
	public void onLoaderReset(Loader<ScrapFileInfo> loader) {

	}

	/**
	 * Net effect is that the field takes the argument's value, so passing null clears the
	 * callback.
	 */
	public void setLoadFinished(ScrapLoaderCallBacks callBacks) {
		if (mScrapLoaderCallBacks !=null) {
			mScrapLoaderCallBacks = null;
		}
		if (callBacks !=null) {
			mScrapLoaderCallBacks = callBacks;
		}
	}
}
