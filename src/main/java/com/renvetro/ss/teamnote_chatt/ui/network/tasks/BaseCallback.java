/*
 * Wraps a Retrofit RxJava request with a connectivity check, an optional progress dialog and error
 * mapping, then reports the outcome to an OnFinishCallbackListener. Subclasses pass their request
 * to processSubscribe, which shows the dialog on subscribe, dismisses it when the stream
 * terminates, and sends any error into handleOnError instead of to the subscriber. An HTTP error
 * is handled twice: its body is parsed into an ErrorModel whose code may show a toast, refresh the
 * token or reset the team, and its status is mapped to one of the small CONST codes. Each outcome
 * ends in the listener's onSuccess, onError or onFailed, followed by hiding the shared progress
 * dialog.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.service.CoreServiceAvailable;
import com.renvetro.ss.teamnote_chatt.ui.activity.SwitchTeamActivity;
import com.renvetro.ss.teamnote_chatt.ui.model.ErrorModel;
import com.renvetro.ss.teamnote_chatt.ui.network.ApiConfig;
import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Converter;

public abstract class BaseCallback<T> {

    private static final int ERROR_INPUT = 400;
    private static final int NOT_FOUND = 404;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int FORBIDDEN = 403;
    private static final int SUCCESS = 200;
    private static final int UNAUTHORIZED = 401;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int GATEWAY_TIMEOUT = 504;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private String TAG = getClass().toString();
    private Dialog mDialog;
    /**
     * Last stage the chain reached: 0 subscribed, 1 disposed, 2 completed, 3 errored, 4
     * terminated. Only the hooks in processSubscribe write it.
     */
    private int mStateObservable;
    private Context mContext;
    private boolean mIsShowLoading = true;

    /**
     * Codes passed to onFailed when no server code applies. Listeners also receive numeric server
     * codes such as 4030 from handlerError, so both kinds arrive through the same callback.
     */
    private int CONST_EXCEPTION = 0;
    private int CONST_TIME_OUT = 1;
    private int CONST_NOT_FOUND = 2;
    private int CONST_AUTHENTICATE = 3;
    private int CONST_SERVER_ERROR = 4;

    /**
     * Receives the outcome of a request. onFailed gets either a CONST value or a numeric code
     * parsed from the server's error body.
     */
    public interface OnFinishCallbackListener<T>{
        void onSuccess(T item, Headers headers);
        void onError(Object error, Headers headers);
        void onFailed(Integer failedCode);
    }

    /**
     * Subclasses set this before subscribing. When it is null, onSuccessful, onError and onFailed
     * only log and do not hide the progress dialog.
     */
    protected OnFinishCallbackListener<T> mOnFinishCallbackListener;

    /**
     * Loading dialog is off by default.
     */
    public BaseCallback(Context context) {
        this(context, false);
    }

    public BaseCallback(Context context, boolean isShowLoading) {
        mContext = context;
        mIsShowLoading = isShowLoading;
        // The dialog is built up front, on the UI thread, only when the context is an Activity.
        // Otherwise showDiaLogLoading builds it on first subscribe.
        if (mIsShowLoading && getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog = new ProgressDialog(mContext);
                    mDialog.setCancelable(false);
                }
            });
        }
    }
    public Context getContext() {
        return mContext;
    }

    protected Observable<T> processSubscribe(Observable<T> observable) {
        // When offline, the given request is not subscribed at all. onNoInternetAccess reports
        // CONST_EXCEPTION (0), and the empty Observable completes at once with no items.
        if (!NetworkUtils.isConnected()) {
            onNoInternetAccess();
            dismissDiaLogLoading();
            return Observable.empty();
        }
        // The request itself runs on an io thread. The subscribeOn(mainThread) placed just after
        // doOnSubscribe makes the dialog show on the main thread, and the later subscribeOn(io) is
        // where subscription starts.
        return observable.subscribeOn(Schedulers.io())//
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        mStateObservable = 0;
                        showDiaLogLoading(mIsShowLoading);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread()).doOnDispose(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        mStateObservable = 1;
                    }
                }).doOnComplete(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        mStateObservable = 2;
                    }
                })
                .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mStateObservable = 3;
                    }
                })
                .doOnTerminate(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        mStateObservable = 4;
                        dismissDiaLogLoading();
                    }
                })//
                .subscribeOn(Schedulers.io())//
                .observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(new io.reactivex.functions.Function<Throwable, Observable<? extends T>>() {
                    @Override
                    public Observable<? extends T> apply(Throwable throwable) throws Exception {
                        return handleOnError(throwable);
                    }
                });
    }
    /**
     * Example: an HTTP 401 whose body carries code 4030. handleResponseError starts a token
     * refresh, calls onFailed(4030) and then onError. Next, getErrorFromCode calls
     * onAuthenticatedFail, so onFailed fires a second time, with 3.
     */
    private Observable<T> handleOnError(Throwable throwable) {
        CtxUtil.hideProgressDialog();
        if (throwable instanceof HttpException) {
            HttpException error = (HttpException) throwable;
            // The body is parsed first, so callbacks for the server code come before the one for
            // the status code.
            handleResponseError(error.response().errorBody());
            getErrorFromCode(error.code());
        } else {
            onException();
            if (throwable != null) {
                LogUtils.d(throwable.getMessage());
            }
        }
        return Observable.empty();
    }
    /**
     * Converts the body with the ErrorModel response converter of the client that AppService
     * returns for the API URL. A null body, a null result or an IOException produces no listener
     * callback.
     */
    protected void handleResponseError(ResponseBody errorBody) {
        if (errorBody == null) {
            return;
        }
        Converter<ResponseBody, ErrorModel> errorConverter = AppService.getInstance().restClient(mContext, ApiConfig.getApiUrl(), false//
        ).responseBodyConverter(ErrorModel.class, new Annotation[0]);

        try {
            ErrorModel error = errorConverter.convert(errorBody);
            if (error != null) {
                LogUtils.d(handlerError(error.getErrorCode()));
                // Runs after handlerError, so for a numeric code the listener has already had
                // onFailed before it receives the ErrorModel, with null headers.
                onError(error, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the message for known codes, then reports the code through onFailed. Unknown
     * codes only reach onFailed. A missing or non-numeric code is not reported through onFailed.
     */
    private String handlerError(String errorCode) {
        if (errorCode == null) {
            return null;
        }
        switch (errorCode) {
            // Team-level errors show a message, then clear the team info and restart at
            // SwitchTeamActivity.
            case "40320":
                CtxUtil.showToastDefault(mContext,R.string.error_40320 );
                resetTeam();
                break;
            case "40420":
                CtxUtil.showToastDefault(mContext,R.string.error_40420 );
                resetTeam();
                break;
            // Refreshes the token asynchronously and stores the new token only when it is
            // non-empty. Nothing here retries the failed request.
            case "4030":
                TokenManager.refreshToken((App) mContext.getApplicationContext(),
                        new TokenManager.TokenCallback() {
                            @Override
                            public void onLoadFinished(String token) {
                                if (!TextUtils.isEmpty(token)) {
                                    AppService.getInstance().setAccessToken(token);
                                }
                            }
                        });
                break;
            case "40331":
                CtxUtil.showToastDefault(mContext,R.string.error_40331);
                break;
            case "40421":
                CtxUtil.showToastDefault(mContext,R.string.error_40421);
                break;
            case "40330":
                CtxUtil.showToastDefault(mContext,R.string.error_40330);
                break;
            case "40371":
                CtxUtil.showToastDefault(mContext,R.string.error_40371);
                break;
            case "40370":
                CtxUtil.showToastDefault(mContext,R.string.error_40370);
                break;
            case "40372":
                CtxUtil.showToastDefault(mContext,R.string.error_40372);
                break;
            default:
                break;
        }
        try {
            // Example: "40331" shows its toast and then reports onFailed(40331).
            onFailed(Integer.parseInt(errorCode));
        } catch (NumberFormatException e) {
            LogUtils.d(errorCode);
        }
        return errorCode;
    }

    /**
     * Hides the dialog only when a listener is set. The one-argument overload below passes null
     * headers, and that overload is the one BaseCallbackTask calls.
     */
    public void onSuccessful(T item, Headers headers) {
        //default: remove dialog
        LogUtils.d("AppConnectBaseTask", "onSuccess");
        if (mOnFinishCallbackListener != null){
            mOnFinishCallbackListener.onSuccess(item, headers);
            CtxUtil.hideProgressDialog();
        }
    }
    public void onSuccessful(T item) {
        //default: remove dialog
        LogUtils.d("AppConnectBaseTask", "onSuccess");
        if (mOnFinishCallbackListener != null){
            mOnFinishCallbackListener.onSuccess(item, null);
            CtxUtil.hideProgressDialog();
        }
    }

    public void onError(ErrorModel error, Headers headers) {
        LogUtils.d("AppConnectBaseTask", "onError");
        if (mOnFinishCallbackListener != null){
            mOnFinishCallbackListener.onError(error, headers);
            CtxUtil.hideProgressDialog();
        }
    }
    public void onError(ErrorModel error) {
        LogUtils.d("AppConnectBaseTask", "onError");
        if (mOnFinishCallbackListener != null){
            mOnFinishCallbackListener.onError(error, null);
            CtxUtil.hideProgressDialog();
        }
    }

    /**
     * The CONST-based handlers and handlerError all report failures through this method.
     */
    public void onFailed(Integer failedCode){
        LogUtils.e(TAG, "onFailed");
        if (mOnFinishCallbackListener != null){
            mOnFinishCallbackListener.onFailed(failedCode);
            CtxUtil.hideProgressDialog();
        }
    }

    /**
     * Maps HTTP status codes to handlers: 500, 502 and 503 give onFailed(4); 404 gives 2; 408 and
     * 504 give 1; 401 gives 3. Any other status, such as 400 or 403, goes to onException and gives
     * 0.
     */
    private void getErrorFromCode(int code) {
        switch (code) {
            case SERVICE_UNAVAILABLE:
            case BAD_GATEWAY:
                onServerError(code);
                break;
            case INTERNAL_SERVER_ERROR:
                onServerError(code);
                break;
            case NOT_FOUND:
                onDocumentNotFound();
                break;
            case REQUEST_TIMEOUT:
            case GATEWAY_TIMEOUT:
                onConnectionTimeout();
                break;
            case UNAUTHORIZED:
                onAuthenticatedFail();
                break;
            default:
                onException(code);
                break;
        }

    }

    /**
     * Used for throwables that are not HttpException. It reports CONST_EXCEPTION, and the hide
     * call after onFailed still runs when no listener is set.
     */
    public void onException() {
        LogUtils.d("AppConnectBaseTask", "onException");
        onFailed(CONST_EXCEPTION);
        CtxUtil.hideProgressDialog();
    }

    /**
     * The status code is ignored, so the listener sees 0, exactly as with onException().
     */
    public void onException(int exceptionCode) {
        LogUtils.d("AppConnectBaseTask", "onException");
        onFailed(CONST_EXCEPTION);
        CtxUtil.hideProgressDialog();
    }
    public void onConnectionTimeout() {
        LogUtils.d("AppConnectBaseTask", "onConnectionTimeout");
        onFailed(CONST_TIME_OUT);
        CtxUtil.hideProgressDialog();
    }

    public void onDocumentNotFound() {
        LogUtils.d("AppConnectBaseTask", "onDocumentNotFound");
        onFailed(CONST_NOT_FOUND);
        CtxUtil.hideProgressDialog();
    }

    public void onAuthenticatedFail() {
        LogUtils.d("AppConnectBaseTask", "onAuthenticatedFail");
        onFailed(CONST_AUTHENTICATE);
        CtxUtil.hideProgressDialog();
    }
    /**
     * Shares CONST_EXCEPTION, so a listener cannot tell being offline from other exceptions by the
     * code alone.
     */
    public void onNoInternetAccess() {
        LogUtils.d("AppConnectBaseTask", "onNoInternetAccess");
        onFailed(CONST_EXCEPTION);
        CtxUtil.hideProgressDialog();
    }

    /**
     * BaseCallbackTask overrides this no-argument form to resubscribe. getErrorFromCode calls the
     * int form instead.
     */
    public void onServerError() {
        LogUtils.d("AppConnectBaseTask", "onServerError");
        onFailed(CONST_SERVER_ERROR);
        CtxUtil.hideProgressDialog();
    }
    public void onServerError(int serverErrorCode) {
        LogUtils.d("AppConnectBaseTask", "onServerError");
        onFailed(CONST_SERVER_ERROR);
        CtxUtil.hideProgressDialog();
    }

    /**
     * Dismisses whenever loading was requested or a dialog is showing. Any throwable from dismiss
     * is swallowed, and the reference is cleared so the next subscribe builds a new dialog.
     */
    private void dismissDiaLogLoading() {
        if (mIsShowLoading || (mDialog != null && mDialog.isShowing())) {
            try {
                mDialog.dismiss();
            } catch (final Throwable t) {
            }
            mDialog = null;
        }
    }

    /**
     * processSubscribe passes mIsShowLoading as show, so the dialog is built lazily but
     * shown only when loading is on.
     */
    private void showDiaLogLoading(boolean show) {
        if(mIsShowLoading || mDialog != null) {
            if (mDialog == null) {
                mDialog = new ProgressDialog(mContext);
                mDialog.setCancelable(false);
            }
            if (show) {
                try {
                    mDialog.show();
                } catch (final Throwable t) {
                }
            }
        }
    }

    /**
     * Passes the CoreService when the context provides one, and null otherwise. NEW_TASK lets a
     * non-Activity context start the activity, and CLEAR_TASK makes SwitchTeamActivity the root of
     * a cleared task.
     */
    private void resetTeam(){
        final Context context = getContext();
        CoreService coreService = null;
        if(context instanceof CoreServiceAvailable){
            coreService = ((CoreServiceAvailable)context).getCoreService();
        }
        ((App)context.getApplicationContext()).clearTeamInfo(coreService);
        context.startActivity((new Intent(context, SwitchTeamActivity.class)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
