/*
 * Posts the common API parameters to the server's official-account endpoint and walks the returned
 * JSON list. For each entry it updates the local person record for the bundle's account id with
 * the nickname, photo and current time. Users not yet in that account's ":all" contact group are
 * collected as OfficialInfo items and returned. A non-"ok" status yields an empty list, and a JSON
 * error returns whatever was gathered before it.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.OfficialInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficialLoader extends AsyncLoader<List<OfficialInfo>> {

	/**
	 * Bundle key for the account id; Bundle.getLong gives 0 when the key is absent.
	 */
	public static final String KEY_AID = "aid";

  	Bundle bundle;

	public OfficialLoader(Context context, Bundle bundle) {
		super(context);
		this.bundle = bundle;
	}

	@Override
	public List<OfficialInfo> loadInBackground() {
		List<OfficialInfo> officialList = new ArrayList<OfficialInfo>();
		Long aid = bundle.getLong(KEY_AID);
		SQLiteDatabase db = DbHelper.getInstance(getContext().getApplicationContext()).getWritableDatabase();
		
		String url = "https://chat.example/api/001/official.php";
		Bundle params = new Bundle();
		params.putAll(CtxUtil.getCommonApiParam(getContext()));

		final String response = RemoteContents.post(url, params);
		try {
			JSONObject responseJson = new JSONObject(response);
			String status = responseJson.getString("status");
			if("ok".equals(status)) {
				JSONArray jsonArray = responseJson.getJSONArray("list");
				if(jsonArray != null && jsonArray.length() > 0) {
					for(int i = 0;i < jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String user = jsonObject.getString("username");
						String name = jsonObject.getString("nickname");
						String image = null;
						// Photo is optional: when it is missing or JSON null, setPhotos receives
						// null.
						if(!jsonObject.isNull("photo")){
							image = jsonObject.getJSONObject("photo").getString("binval");
						}
						//DbPersonDB更新
						DbPerson person = DbPerson.getByUser(db, aid, user);
						person.nickname = name;
						person.setPhotos(image);
						person.datetime = new Date();
						person.save(db);
						//DbContactGroupDB確認
						DbContactGroup dbContactGroup = DbContactGroup.findByGnameAndUser(db, aid, ":all", user);
						if( dbContactGroup == null){
							OfficialInfo official = new OfficialInfo();
							official.user = user;
							official.name = name;
							officialList.add(official);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return officialList;
	}
}
