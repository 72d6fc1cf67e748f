/*
 * Runs a JSON request for an endpoint URL in a task passed to
 * AsyncTaskExecutionHelper.executeParallel, and reports the parsed response to a CallListener from
 * the task's onPostExecute. call shows a non-cancelable progress dialog over the activity and can
 * stretch the request to a minimum duration. The callSilent overloads use the same result logic
 * with an empty onPreExecute. callGet and callPost judge results differently: success means an
 * empty "code" value, and the return value of onSuccess is ignored.
 */
package com.renvetro.ss.teamnote_chatt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonGetTask;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import org.json.JSONObject;

/**
 * API への接続に関するヘルパクラス
 */
public final class ApiHelper {

	private ApiHelper() {
	}

	/**
	 * 通知インターフェース
	 */
	public interface CallListener {
		/**
		 * response may be null when no JSON came back. In call and callSilent it may also be a
		 * full "ok" response that onSuccess rejected.
		 */
		void onFailure(JSONObject response);

		/**
		 * Returning false makes call and callSilent pass the same response on to onFailure;
		 * callGet and callPost ignore the value.
		 */
		boolean onSuccess(JSONObject response);
	}

	/**
	 * 通知クラス
	 */
	public abstract static class BaseCallAdapter implements CallListener {
		@Override
		public void onFailure(JSONObject response) {
		}

		@Override
		public abstract boolean onSuccess(JSONObject response);
	}

	/**
	 * API接続失敗時にトーストを表示するクラス
	 */
	public abstract static class CallAdapter extends BaseCallAdapter {

		private Context mContext;

		public Context getContext() {
			return mContext;
		}

		public CallAdapter(Context context) {
			mContext = context;
		}

		@Override
		public void onFailure(JSONObject response) {
			// Shows the connection-failure toast whatever the response holds, and shows nothing
			// when the adapter was built with a null context.
			if (mContext != null)
				Toast.makeText(
						mContext.getApplicationContext(),
						mContext.getString(R.string.msg_err_failed_checkConnection),
						Toast.LENGTH_SHORT).show();
		}

		@Override
		public boolean onSuccess(JSONObject response) {
			// Returning true keeps call and callSilent from following a successful response with
			// onFailure.
			return true;
		}
	}

	/**
	 * Activity親で呼び出し
	 * 
	 * @param activity
	 * @param path
	 * @param params
	 * @param listener
	 * @param minTimeMillis
	 */
	public static void call(final Activity activity, String path,
			Bundle params, final CallListener listener, final int minTimeMillis) {

		BaseJsonTask task = new BaseJsonTask(path, activity) {
			private ProgressDialog mProgressDialog = null;

			@Override
			protected void onPreExecute() {
				// No dialog is created for a null or finishing activity, so mProgressDialog stays
				// null and onPostExecute skips the dismiss.
				if ((activity != null) && !activity.isFinishing()) {
					try {
						mProgressDialog = new ProgressDialog(activity);
						mProgressDialog.setMessage(activity.getText(R.string.msg_inProgress));
						mProgressDialog.setCancelable(false); // キャンセル不可
						mProgressDialog.show();
					} catch (IllegalArgumentException e) {
						// プログレスダイアログを表示中にActivityがdestroyされることで例外が発生する場合があります。
					}
				}
			}

			@Override
			protected JSONObject doInBackground(Bundle... params) {
				// Pads the request to at least minTimeMillis. For example, 1000 with a 300 ms
				// request sleeps 700 ms, while a 1200 ms request gives -200 and no sleep.
				long start = System.currentTimeMillis();
				JSONObject response = super.doInBackground(params);
				long sleepMillis = minTimeMillis
						- (System.currentTimeMillis() - start);
				if (0 < sleepMillis) {
					SystemClock.sleep(sleepMillis);
				}
				return response;
			}

			@Override
			protected void onPostExecute(JSONObject response) {
				if (activity != null) {
					if (mProgressDialog != null) {
						try {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						} catch (IllegalArgumentException e) {
							// Activityがdestroy済みの場合、dismissで例外が発生する場合があります。
						}
						mProgressDialog = null;
					}
				}
				// A response counts as handled only if it is non-null with status "ok" and
				// onSuccess returns true or there is no listener. Every other case, including a
				// null response, goes to onFailure when a listener exists.
				boolean isHandledByListener = false;
				if ((response != null)
						&& Api.STATUS_OK.equals(response
								.optString("status"))) {
					if (listener != null) {
						isHandledByListener = listener.onSuccess(response);
					} else {
						isHandledByListener = true;
					}
				}
				if (!isHandledByListener) {
					if (listener != null) {
						listener.onFailure(response);
					}
				}
			}
		};
		// The listener is not called here; onPostExecute calls it when the task finishes.
		AsyncTaskExecutionHelper.executeParallel(task, params);
	}

	/**
	 * Activity親で呼び出し（最短時間なし）
	 * 
	 * @param activity 親Activity
	 * @param path URL
	 * @param params 送信値
	 * @param listener
	 */
	public static void call(final Activity activity, String path,
			Bundle params, final CallListener listener) {
		// With 0, sleepMillis is never positive, so no padding occurs.
		call(activity, path, params, listener, 0);
	}

	/**
	 * 非表示APIコール
	 * 
	 * @param context 親Context
	 * @param path URL
	 * @param params 送信値
	 * @param listener
	 */
	public static void callSilent(Context context, String path, Bundle params,
			final CallListener listener) {
		BaseJsonTask task = new BaseJsonTask(path, context) {

			// The empty override drops the progress dialog and does not call super, so
			// BaseJsonTask's own onPreExecute is skipped.
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(JSONObject response) {
				boolean isHandledByListener = false;
				if ((response != null)
						&& Api.STATUS_OK.equals(response
								.optString("status"))) {
					if (listener != null) {
						isHandledByListener = listener.onSuccess(response);
					} else {
						isHandledByListener = true;
					}
				}
				if (!isHandledByListener) {
					if (listener != null) {
						listener.onFailure(response);
					}
				}
			}
		};
		AsyncTaskExecutionHelper.executeParallel(task, params);
	}


	/**
	 * 非表示APIコール
	 * 
	 * @param activity 親Activity
	 * @param path URL
	 * @param params 送信値
	 * @param listener 
	 */
	public static void callSilent(Activity activity, String path, Bundle params,
			final CallListener listener) {
		// Same body as the Context overload; an Activity argument selects this one because
		// Activity is the more specific type.
		BaseJsonTask task = new BaseJsonTask(path, activity) {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(JSONObject response) {
				boolean isHandledByListener = false;
				if ((response != null)
						&& Api.STATUS_OK.equals(response.optString("status"))) {
					if (listener != null) {
						isHandledByListener = listener.onSuccess(response);
					} else {
						isHandledByListener = true;
					}
				}
				if (!isHandledByListener) {
					if (listener != null) {
						listener.onFailure(response);
					}
				}
			}
		};
		AsyncTaskExecutionHelper.executeParallel(task, params);
	}

	/**
	 * 非同期Get通信（表示なし）
	 * @param context 親context
	 * @param path URL
	 * @param params 送信値
	 * @param listener
	 */
	public static void callGet(Context context, String path, Bundle params,
			final CallListener listener) {
		BaseJsonGetTask task = new BaseJsonGetTask(path, context) {

			@Override
			protected void onPostExecute(JSONObject response) {
				// A null response goes straight to onFailure(null).
				if (response == null) {
					if (listener != null)
						listener.onFailure(response);
				} else {
					// optString returns "" for a missing key, so a response without "code" counts
					// as success. "status" is never checked, and the result of onSuccess is
					// dropped.
					if (TextUtils.isEmpty(CtxUtil.checkStringNull(response
							.optString("code")))){ //api に　codeがある場合はエラーを示す
						if (listener != null)
							listener.onSuccess(response);
					} else {
						if (listener != null)
							listener.onFailure(response);
					}
				}
			}
		};
		AsyncTaskExecutionHelper.executeParallel(task, params);
	}

	/**
	 * 非同期Post通信（表示なし）
	 * @param context 親context
	 * @param path URL
	 * @param params 送信値
	 * @param listener
	 */
	public static void callPost(Context context, String path, Bundle params,
			final CallListener listener) {
		// Same result rules as callGet; only the task class differs, BaseJsonTask instead of
		// BaseJsonGetTask.
		BaseJsonTask task = new BaseJsonTask(path, context) {

			@Override
			protected void onPostExecute(JSONObject response) {
				if (response == null) {
					if (listener != null)
						listener.onFailure(response);
				} else {
					if (TextUtils.isEmpty(CtxUtil.checkStringNull(response
							.optString("code")))){ //api に　codeがある場合はエラーを示す
						if (listener != null)
							listener.onSuccess(response);
					} else {
						if (listener != null)
							listener.onFailure(response);
					}
				}
			}
		};
		AsyncTaskExecutionHelper.executeParallel(task, params);
	}

}
