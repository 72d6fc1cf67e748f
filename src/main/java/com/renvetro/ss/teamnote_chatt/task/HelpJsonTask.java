/*
 * Fetches one help resource off the UI thread. doInBackground takes the first Bundle, get turns it
 * into a UTF-8 query string, and response sends an HTTP GET through a fresh DefaultHttpClient. A
 * 200 reply is sorted by the subtype of its Content-Type in getInfo: png is decoded to a Bitmap
 * and json to a JSONObject, both wrapped in a HelpInfo that also carries the subtype. No network,
 * a non-200 status or an IOException while sending all yield null as the task result.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.HelpInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpJsonTask extends AsyncTask<Bundle, Integer, HelpInfo>
{
    /**
     * アクセス先URI
     */
    protected String  mUri;

    /**
     * コンテキスト.
     * -----------------------------
     */
    protected Context mContext;

    /**
     * アプリケーション.
     * -----------------------------
     */
    protected App     mApp;

    /**
     * コンストラクタ.
     */
    public HelpJsonTask(String uri, Context context)
    {
        mUri = uri;
        mContext = context;
        // getApplicationContext is cast to App, so the context must belong to this application;
        // the App is used only for the network check in doInBackground.
        mApp = (App) mContext.getApplicationContext();
    }

    /**
     * 非同期処理.
     * 
     * @param p
     *            Params
     * @return Result
     */
    @Override
    protected HelpInfo doInBackground(Bundle... p)
    {
        // Only the first Bundle is read, so execute must be called with at least one non-null
        // Bundle, because get iterates over its keys.
        Bundle param = p[0];
        // NW接続されていなければ終了
        if (!mApp.isNetworkAvailable())
        {
            // Returning null here means the result cannot tell "no network" apart from an HTTP or
            // IO failure in response.
            return null;
        }

        // RestAPI取得
        HelpInfo res = null;
        res = get(mUri, param);

        return res;
    }

    /**
     * 
     * @param host
     *            String
     * @param param
     *            Bundle
     * @return HelpInfo
     */
    public HelpInfo get(String host, Bundle param)
    {

        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

        for (String key : param.keySet())
        {
            Object obj = param.get(key);
            if (obj == null)
            {
                continue;
            }

            // 値が配列の場合、要素ごとに同じキーでパラメータを追加する
            if (obj.getClass().isArray())
            {
                Object[] objArry = (Object[]) obj;
                for (Object objNode : objArry)
                {
                    String value = String.valueOf(objNode);
                    // For example, key ids holding {"3","5"} yields ids=3&ids=5 in the query.
                    nvps.add(new BasicNameValuePair(key, value));
                }
                continue;
            }

            String value = String.valueOf(obj);
            nvps.add(new BasicNameValuePair(key, value));
        }

        // Form encoding in UTF-8 turns spaces into + and percent-escapes other reserved
        // characters; an empty Bundle gives an empty query, leaving a URL that ends in ?.
        String query = URLEncodedUtils.format(nvps, "utf-8");

        HttpGet get = new HttpGet(Api.toServer(host + "?" + query));

        return response(get);
    }

    /**
     * リクエスト送信
     * 
     * @param request
     *            HttpGet
     * @return HelpInfo
     */
    private HelpInfo response(final HttpGet request)
    {

        // A new client is created for each request and shut down in the finally block, so its
        // connections are released whether or not execute throws.
        final HttpClient client = new DefaultHttpClient();
        final HttpParams params = client.getParams();
        // The connect timeout is 8000 ms and the socket read timeout is 10000 ms; a timeout
        // surfaces as an IOException and leaves info null.
        HttpConnectionParams.setConnectionTimeout(params, 8000);
        HttpConnectionParams.setSoTimeout(params, 10000);

        HelpInfo info = null;
        try
        {
            final HttpResponse response = client.execute(request);
            // 通信が正常終了した場合 ステータスコードが 200となる
            final int status = response.getStatusLine().getStatusCode();

            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            if (status == HttpStatus.SC_OK)
            {
                final HttpEntity entity = response.getEntity();
                String mimeType = getMimeType(entity.getContentType().getValue());
                info = getInfo(mimeType, entity);
                // consumeContent runs after getInfo has read the stream and releases the entity;
                // for subtypes other than png or json, the unread body is discarded here.
                entity.consumeContent();
            }
        }
        catch (final IOException e)
        {
             e.printStackTrace();
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }

        return info;
    }
    
       
    // Content-Typeの「/」と「;」の間(サブタイプ)を取り出す
    private String getMimeType(String str) {
    	// Example: "application/json; charset=utf-8" gives "json". Without a ";" in the value,
    	// such as "image/png", everything after the "/" is returned.
    	String tmp = str;
    	String fndStrA = "/";
    	String fndStrB = ";";
    	if (tmp != null) {
	    	int indexA = tmp.indexOf(fndStrA);
	    	int indexB = tmp.indexOf(fndStrB);
	    	
	    	if (indexA != -1) {
		    	if (indexB != -1) {
			    	return tmp.substring(indexA + 1, indexB);
		    	}
		    	return tmp.substring(indexA + 1);
	    	}
    	}
    	return null;
    }
    
    
    /**
     * Always returns a HelpInfo carrying the subtype; only png and json also get content, so a
     * subtype such as html comes back with just the mime type set.
     */
    private HelpInfo getInfo(String mimeType, HttpEntity entity) 
    {
    	HelpInfo info = new HelpInfo();
    	info.setMimeType(mimeType);
    	if (mimeType.equals("png")){
    		try {
				// decodeStream reads the body directly; if the bytes cannot be decoded as an image
				// it returns null, which is stored as is.
				info.setBitmap(BitmapFactory.decodeStream(entity.getContent()));
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	else if (mimeType.equals("json")){
    		try {
				// EntityUtils.toString uses the charset from the Content-Type and falls back to
				// ISO-8859-1 when none is given.
				String jsonStr = EntityUtils.toString(entity);
				info.setJsonObject(new JSONObject(jsonStr));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				// 解析できない場合はJSONを設定せずに返す
			}
    	}
    	return info;
    }

}
