/*
 * Facebook variant of the share flow. initialize builds a FacebookManager, and doLogin runs its
 * login only when authorization is needed, opening the share dialog on success and finishing on
 * error. doPost picks attachments from the entity before posting. The shared listener turns the
 * manager's post callbacks into the progress spinner and then the completion or failure dialog.
 */
package library.socialshare.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;

import java.io.File;
import java.util.ArrayList;

import library.socialshare.util.FacebookManager;

public class FacebookShareActivity extends AbstractSocialShareActivity {
	
	private Facebook facebook;
	private FacebookManager mFacebook;

	@Override
	protected void initialize(final Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		mFacebook = new FacebookManager(this, savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded so the manager can complete its login flow. mFacebook exists by
		// now because onCreate calls initialize before doLogin.
		mFacebook.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void doLogin() {
		if (mFacebook.isNeedAuth()) {
			// FBログインが必要な場合の処理
			mFacebook.login(new FacebookManager.OnLoginListener() {
				@Override
				public void onSuccess(final Session session, final SessionState state) {
					showSocialDialog();
				}
				
				@Override
				public void onError(final Session session, final SessionState state) {
					finish();
				}
			});
		} else {
			showSocialDialog();
		}
	}
	
	@Override
	protected void doPost(final String putString) {
		// 添付画像の指定がある場合は配列に投入して、FB投稿に利用
		if (mEntity.uriList != null) {
			// 画像x複数投稿の場合
			ArrayList<File> fileList = new ArrayList<File>();
			for (Uri uriItem : mEntity.uriList) {
				File fileItem = new File(uriItem.getPath());
				if (fileItem.exists()) {
					fileList.add(fileItem);
				}
			}
			mFacebook.postWall(putString, fileList, listener);
		} else if (mEntity.uri != null) {
			// 画像x単体投稿の場合
			ArrayList<File> fileList = new ArrayList<File>();
			File imageFile = new File(mEntity.uri.getPath());
			// The single image is added without the existence check that the list branch applies.
			fileList.add(imageFile);
			mFacebook.postWall(putString, fileList, listener);
		} else if (mEntity.videoUri != null) {
			// 動画投稿の場合
			File videoFile = new File(mEntity.videoUri.getPath());
			mFacebook.postWall(putString, videoFile, listener);
		} else {
			// 添付画像なしの場合
			mFacebook.postWall(putString, (ArrayList<File>) null, listener);
		}
	}
	
	@Override
	public void onNeutralButtonClicked(final int requestCode) {
	}
	
	/**
	 * Created along with the activity instance, so it already exists before any post starts.
	 */
	FacebookManager.OnPostWallListener listener = new FacebookManager.OnPostWallListener() {
		@Override
		public void onStart() {
			showProgressDialog();
		}
		
		@Override
		public void onSuccess() {
			hideProgressDialog();
			showPostCompletedDialog();
		}
		
		@Override
		public void onError() {
			hideProgressDialog();
			showPostFailedDialog();
		}
	};
}
