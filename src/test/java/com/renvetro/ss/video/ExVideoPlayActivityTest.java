/*
 * Starts the player with the intent a chat video tap produces: the API path, the fid, the mode and
 * a form-encoded POST body with the account's username, password and fid. A clip is first seeded
 * on the stub server, which returns its fid. The test then polls until the video view has a URI,
 * reads the local file behind it, compares its bytes with the upload and checks that playback was
 * started.
 */
package com.renvetro.ss.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.renvetro.ss.stubserver.Seeds;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import library.video.view.HSVideoView;

/**
 * The video player: a tap on a video of the talk (ChatAdapter hands on movie.php, the fid and the
 * post body) fetches the video by its fid and plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExVideoPlayActivityTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    /** The intent ChatAdapter starts for a video of the talk. */
    private static Intent tapOnVideo(App app, JSONObject me, String fid) throws Exception {
        // The encoded query serves as the POST body, mode=get&username=…&password=…&fid=…, with
        // each value percent-encoded by Uri.Builder.
        String body = new Uri.Builder().appendQueryParameter("mode", "get")
                .appendQueryParameter("username", me.getString("username"))
                .appendQueryParameter("password", me.getString("password"))
                .appendQueryParameter("fid", fid).build().getEncodedQuery();
        return new Intent(app, ExVideoPlayActivity.class)
                .putExtra("extra_key_api_path", "https://chat-server.example/api/001/movie.php")
                .putExtra("extra_key_fid", fid)
                .putExtra("extra_key_mode", "chat")
                .putExtra("extra_key_post_body", body);
    }

    @Test
    public void aVideoOfTheTalkIsFetchedByItsFidAndPlayed() throws Exception {
        JSONObject ann = Accounts.register(app, "ann", "09011112222");
        byte[] clip = "a clip of the match".getBytes("UTF-8");
        // Plain text bytes are enough here, because the test checks that the download copies them
        // exactly, not that they decode as video.
        String fid = Seeds.upload("match.mp4", "video/mp4", clip);

        ExVideoPlayActivity player = Robolectric.buildActivity(ExVideoPlayActivity.class, tapOnVideo(app, ann, fid)).setup().get();
        HSVideoView video = player.findViewById(R.id.videoView);
        // The fetch finishes asynchronously, so the test waits until the player hands a URI to the
        // view.
        Accounts.waitFor(() -> shadowOf(video).getVideoURIString() != null);

        File played = new File(Uri.parse(shadowOf(video).getVideoURIString()).getPath());
        assertArrayEquals(clip, Files.readAllBytes(played.toPath()));
        // START shows that the view was told to play once the URI was set.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
