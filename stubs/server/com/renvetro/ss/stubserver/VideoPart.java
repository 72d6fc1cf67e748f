// Stand-in for the app's backend, which cannot be had here: the FFmpeg download of the video
// editor, which hands on the machine's own ffmpeg (Debian's package, installed by .ci/run).
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /service/v1/users/andffmpeg (token API, GET, version=0|1): the FFmpeg binary the app runs to
 * cut and compress videos. Both versions get the machine's /usr/bin/ffmpeg; 404 when it has none.
 */
final class VideoPart implements StubServer.Part {

    static final Path FFMPEG = Paths.get("/usr/bin/ffmpeg");

    @Override
    public void register(Http http) {
        http.on("/service/v1/users/andffmpeg", this::ffmpeg);
    }

    private Reply ffmpeg(Req r) throws IOException {
        r.tokenAccount();
        if (!Files.isRegularFile(FFMPEG)) {
            return Reply.json(404, map("code", 4040));
        }
        return Reply.bytes("application/octet-stream", Files.readAllBytes(FFMPEG));
    }
}
