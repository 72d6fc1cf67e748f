/*
 * Four static wrappers create, read, update and delete the user's profile introduction, each
 * sending one request through ApiRequester.executeParallel to the same introduction endpoint. They
 * differ only in HTTP method and parameters: POST and PUT pass the caller's Bundle unchanged,
 * while GET and DELETE send an empty one. Each anonymous callback only forwards the response
 * string to the caller's ApiFinishCallback, or drops it when the handler is null. The class keeps
 * no state, so any ordering between these calls rests with the callers.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.os.Bundle;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;

/**
 * <pre>
 * APIにアクセスし、自己紹介処理を行うメソッドを定義するクラス。<br>
 * </pre>
 * 
 */
public class IntroductionTask
{

		/**
		 * 自己紹介登録処理(POST).
		 * 
		 * @param app
		 *            App
		 * @param param
		 *            Bundle
		 * @param handler
		 *            ApiFinishCallback
		 */
	    public static void taskPostIntroduction(final App app, final Bundle param, final BaseApiTaskWithToken.ApiFinishCallback handler)
	    {
	        // param is forwarded unchanged, so the caller must fill it with the fields the
	        // introduction endpoint expects; nothing is validated or added here.
	        ApiRequester.executeParallel(app,
	                "https://app-server.example/service/v1/users/profile/introduction", BaseApiTaskWithToken.METHOD.POST,
	                param, new ApiRequester.ApiVFinishCallback()
	                {
	                    @Override
	                    public void callback(String res)
	                    {
	                        // A null handler still sends the request; only the response is lost.
	                        if (handler != null)
	                        {
	                            handler.callback(res);
	                        }
	                    }
	                });
	    }

	    /**
		 * 自己紹介取得処理(GET).
		 * 
		 * @param app
		 *            App
		 * @param handler
		 *            ApiFinishCallback
		 */
	    public static void taskGetIntroduction(final App app, final BaseApiTaskWithToken.ApiFinishCallback handler)
	    {
	        // GET with an empty Bundle: no parameter sent from this method identifies whose
	        // introduction is returned.
	        Bundle param = new Bundle();

	        ApiRequester.executeParallel(app,
	                "https://app-server.example/service/v1/users/profile/introduction", BaseApiTaskWithToken.METHOD.GET,
	                param, new ApiRequester.ApiVFinishCallback()
	                {
	                    @Override
	                    public void callback(String res)
	                    {
	                        if (handler != null)
	                        {
	                            handler.callback(res);
	                        }
	                    }
	                });
	    }

	    /**
		 * 自己紹介更新(PUT).
		 * 
		 * @param app
		 *            App
		 * @param param
		 *            Bundle
		 * @param handler
		 *            ApiFinishCallback
		 */
	    public static void taskPutIntroduction(final App app, final Bundle param, final BaseApiTaskWithToken.ApiFinishCallback handler)
	    {
	        // Same endpoint and caller-built Bundle as taskPostIntroduction, differing only in the
	        // PUT method.
	        ApiRequester.executeParallel(app,
	                "https://app-server.example/service/v1/users/profile/introduction", BaseApiTaskWithToken.METHOD.PUT,
	                param, new ApiRequester.ApiVFinishCallback()
	                {
	                    @Override
	                    public void callback(String res)
	                    {
	                        if (handler != null)
	                        {
	                            handler.callback(res);
	                        }
	                    }
	                });
	    }

	    /**
		 * 自己紹介削除処理(DELETE).
		 * 
		 * @param app
		 *            App
		 * @param handler
		 *            ApiFinishCallback
		 */
	    public static void taskDeleteIntroduction(final App app, final BaseApiTaskWithToken.ApiFinishCallback handler)
	    {
	        // DELETE sends an empty Bundle, and the handler receives the raw response string as
	        // with the other three calls.
	        Bundle param = new Bundle();

	        ApiRequester.executeParallel(app,
	                "https://app-server.example/service/v1/users/profile/introduction", BaseApiTaskWithToken.METHOD.DELETE,
	                param, new ApiRequester.ApiVFinishCallback()
	                {
	                    @Override
	                    public void callback(String res)
	                    {
	                        if (handler != null)
	                        {
	                            handler.callback(res);
	                        }
	                    }
	                });
	    }
}
