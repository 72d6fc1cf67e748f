// Stand-in for the app's backend, which cannot be had here: file up- and downloads of chat
// transfers and movies.
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;

/**
 * /api/001/transfer.php and movie.php: mode=put stores the multipart part "file" and answers its
 * fid; mode=get with that fid answers the stored bytes. Both need an account's credentials.
 */
final class FilePart implements StubServer.Part {

    private Store mStore;

    @Override
    public void register(Http http) {
        mStore = http.store;
        http.on("/api/001/transfer.php", this::transfer);
        http.on("/api/001/movie.php", this::transfer);
    }

    private Reply transfer(Req r) {
        if (r.account() == null) {
            return Reply.error("user/auth/invalid");
        }
        Store store = mStore;
        if ("put".equals(r.param("mode"))) {
            Object[] file = r.files.get("file");
            if (file == null) {
                return Reply.error("file/file/empty");
            }
            if (file[1] == null || ((String) file[1]).trim().isEmpty()) {
                // the app sends pictures with no type: the server reads it off the content
                try {
                    file[1] = java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream((byte[]) file[2]));
                } catch (java.io.IOException e) {
                    file[1] = null;
                }
                file[1] = file[1] == null ? "application/octet-stream" : file[1];
            }
            String fid = store.putFile((String) file[0], (String) file[1], (byte[]) file[2]);
            return Reply.ok("mode", "put", "fid", fid, "fname", file[0], "ftype", file[1],
                    "fsize", ((byte[]) file[2]).length);
        }
        Object[] file = store.files.get(String.valueOf(r.param("fid")));
        if (file == null) {
            return Reply.error("file/fid/not_found");
        }
        return Reply.bytes((String) file[1], (byte[]) file[2]);
    }
}
