/*
 * Lets the user sign in to Twitter through the browser and post a status with optional images,
 * using twitter4j. doLogin creates a client from resource credentials, and AuthTask fetches a
 * request token off the UI thread and opens its authorization URL. The browser returns to the
 * callback URL through onNewIntent, where OAuthAccessTask trades the verifier for an access token
 * and successOAuth opens the share dialog. doPost then picks a PostTask by the entity's media.
 * mTwitter and mRequestToken are shared across these tasks and must be set in that order.
 */
package library.socialshare.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import library.socialshare.R;
import library.socialshare.entity.SocialShareEntity;
import library.socialshare.util.AsyncTaskExecutionHelper;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.UploadedMedia;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterShareActivity extends AbstractSocialShareActivity {

    /**
     * Created in startAuthorize; after successOAuth it also carries the access token, and every
     * task reads it, so it must exist before any task runs.
     */
    private Twitter mTwitter;

    /**
     * Set by AuthTask and read by OAuthAccessTask, which needs this same token to exchange the
     * verifier.
     */
    private RequestToken mRequestToken;

    /**
     * Marks that the first onResume has passed, so later resumes are treated as returns from the
     * browser.
     */
    private boolean isLaunched;

    /**
     * Set only when the callback carries a non-empty verifier; it stops onResume from finishing
     * the activity.
     */
    private boolean isGotAuthVerifier;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // The share dialog reads this value to cap the message length and show the remaining
        // count.
        mEntity.maxLength = getResources().getInteger(R.integer.socialshare_twitter_message_max_length);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if (isLaunched && !isGotAuthVerifier) {
            // アクティビティを再開してもonNewIntent()が呼ばれない場合は、ユーザーが
            // ブラウザでアプリへのアクセスを許可しなかったとみなす。
            finish();
        }
        // Set after the check, so the very first resume never finishes the activity.
        isLaunched = true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents whose data does not start with the callback URL are ignored.
        if (intent != null && intent.getData() != null) {
            String uri = intent.getData().toString(); 
            if (uri.startsWith(getString(R.string.socialshare_twitter_callback_url))) {
                String oAuthVerifier = intent.getData().getQueryParameter("oauth_verifier");
                // A missing or empty verifier leaves isGotAuthVerifier false, so the following
                // onResume finishes the activity.
                if (!TextUtils.isEmpty(oAuthVerifier)) {
                    // アプリへのアクセスの許可を取得
                    isGotAuthVerifier = true;
                    AsyncTaskExecutionHelper.executeParallel(
                            new OAuthAccessTask()
                            , new String[] { oAuthVerifier }
                    );
                }
            }
        }
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    @Override
    protected void doLogin() {
        startAuthorize();
    }

    private void startAuthorize() {
        // Each login builds a new client, replacing any earlier one and its token.
        mTwitter = getTwitterInstance(this);
        AsyncTaskExecutionHelper.executeParallel(new AuthTask());
    }

    protected class OAuthAccessTask extends AsyncTask<String, Void, AccessToken> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.socialshare_tw_inAuthorizing));
        }

        @Override
        protected AccessToken doInBackground(String... params) {
            AccessToken accessToken = null;
            try {
                // Runs on a background thread; a TwitterException yields null, which onPostExecute
                // turns into a toast and finish().
                accessToken = mTwitter.getOAuthAccessToken(
                        mRequestToken
                        , params[0]
                );
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(AccessToken result) {
            hideProgressDialog();
            if (result != null) {
                successOAuth(result);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.socialshare_tw_err_failedToGetAccessToken), Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }

    private class AuthTask extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.socialshare_tw_inAuthorizing));
        }

        @Override
        protected String doInBackground(Object... params) {
            String url = null;
            try {
                // The callback URL given here is what onNewIntent later matches against.
                mRequestToken = mTwitter.getOAuthRequestToken(
                        getString(R.string.socialshare_twitter_callback_url)
                );
                url = mRequestToken.getAuthorizationURL();
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            hideProgressDialog();
            if (url != null) {
                // Hands control to the browser; this activity is paused until the callback intent
                // arrives.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.socialshare_tw_err_failedToGetRequestToken), Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }

    private void successOAuth(AccessToken accessToken) {
        // Attaching the token here is what lets later updateStatus and uploadMedia calls act for
        // the user.
        mTwitter.setOAuthAccessToken(accessToken);
        if (mEntity.uriList != null) {
            showSocialDialog();
        } else if (mEntity.uri != null) {
            showSocialDialog();
        } else {
            showSocialDialog();
        }
    }

    /**
     * Returns the exception instead of throwing it, so onPostExecute on the UI thread can choose
     * the dialog; null means the post succeeded.
     */
    protected class PostTask extends AsyncTask<String, Void, TwitterException> {

        private File mFile;
        private ArrayList<Uri> uriList;
        /**
         * Each constructor fills one media field and leaves the other null.
         */
        public PostTask(final File file) {
            mFile = file;
        }

        public PostTask(final ArrayList<Uri> uriList) {
            this.uriList = uriList;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.socialshare_tw_inSending));
        }

        @Override
        protected TwitterException doInBackground(String... params) {
            try {
                // The entity's uri list takes precedence, then a file that exists on disk;
                // anything else posts text only.
                if (mEntity.uriList != null) {
                    StatusUpdate statusUpdate = getMultiStatus(uriList,params[0]);
                    mTwitter.updateStatus(statusUpdate);
                } else if (mFile != null && mFile.exists()) {
                    mTwitter.updateStatus(
                            new StatusUpdate(params[0]).media(mFile)
                    );
                } else {
                    mTwitter.updateStatus(params[0]);
                }
            } catch (TwitterException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(TwitterException result) {
            hideProgressDialog();
            if (result == null) {
                showPostCompletedDialog();
            } else {
                int statusCode = result.getStatusCode();
                if (statusCode == 403) {
                    showPostFailedDialog();
                } else if (statusCode == -1) {
                    showPostFailedDialog();
                } else {
                    showPostFailedDialog();
                }
            }
        }

        /**
         * Runs inside doInBackground, so each upload is a blocking network call. Files that are
         * missing or fail to upload leave null slots, which are then packed out. For three URIs
         * where the second is missing: slots are [a, null, c], uploadedCount is 2 and mediaId is
         * [a's id, c's id].
         */
        private StatusUpdate getMultiStatus(final ArrayList<Uri> uriList, final String statusMessage) {


            StatusUpdate statusUpdate = new StatusUpdate(statusMessage);
            UploadedMedia[] uploadedMedias = new UploadedMedia[uriList.size()];
            for (int i = 0; i < uriList.size(); i++) {

                Uri uri = uriList.get(i);
                // Only the path part of the URI is used, so only URIs that map to a local file
                // path resolve.
                if (new File(uri.getPath()).exists()) {
                    try {
                        uploadedMedias[i] =  mTwitter.uploadMedia(new File(uri.getPath()));
                    } catch (TwitterException e) {
                        e.printStackTrace();
                    }
                }
            }

            // アップロードできたメディアのみ添付する
            int uploadedCount = 0;
            for (UploadedMedia uploadedMedia : uploadedMedias) {
                if (uploadedMedia != null) {
                    uploadedCount++;
                }
            }
            // Sized to the successful uploads, so no empty ids are attached.
            long[] mediaId = new long[uploadedCount];
            int index = 0;
            for (int i = 0; i < uploadedMedias.length; i++) {
                if (uploadedMedias[i] != null) {
                    mediaId[index++] = uploadedMedias[i].getMediaId();
                }
            }
            statusUpdate.setMediaIds(mediaId);

            return statusUpdate;
        }
    }

    @Override
    protected void doPost(String statusMessage) {
        // Default is a text-only post when the entity has no media.
        PostTask postTask = new PostTask((File)null);
    
        if (mEntity.uriList != null) {
            postTask = new PostTask(mEntity.uriList);
        } else if (mEntity.uri != null) {
            // PostTask checks that this file exists before attaching it.
            File file = new File(mEntity.uri.getPath());
            postTask = new PostTask(file);
        }
        AsyncTaskExecutionHelper.executeParallel(postTask, new String[] { statusMessage });
    }

    /**
     * Returns a client with only the consumer key and secret set from string resources; it has no
     * user access token until successOAuth.
     */
    protected static Twitter getTwitterInstance(Context context) {
        String consumerKey = context.getString(R.string.socialshare_twitter_oauth_consumer_key);
        String consumerSecret = context.getString(R.string.socialshare_twitter_oauth_consumer_secret);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
        return twitter;
    }

}
