/*
 * Runs the cached ffmpeg binary as a child process to trim a video or re-encode it smaller. Each
 * operation builds a command string, and useProcessBuilder splits it into arguments, runs it and
 * waits for it to exit. Success is judged by whether the output file exists and is non-empty. Both
 * operations run synchronously on the calling thread and call their listener only after the
 * process has finished.
 */
package library.video.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class VideoTranscoder {

    public interface OnFinishCompressingListener {
        /**
         * 压缩结束的回调
         *
         * @param success  压缩成功或失败
         * @param filename 压缩过后的文件名
         */
        void  onFinishCompress(boolean success, String filename);
    }

    public interface OnFinishTrimmingListener {
        void onFinishTrimming(boolean success, String filename);
    }

    private static final String TAG = "Transcoder";
    /**
     * With the _pie suffix on API 21 and above, this gives the same cache path that
     * DownloadFFMPEGTask writes to.
     */
    private static final String FFMPEG_CMD_FILENAME = "ffmpeg";

    protected Context mContext;
    protected File mFFMpegFile;

    public String inFilePath;
    public String outFilePath;


    public VideoTranscoder(Context context, String inFilePath, String outFilePath) {
        super();
        mContext = context;

        String ffmpegFilePath = mContext.getCacheDir() + "/" + FFMPEG_CMD_FILENAME;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ffmpegFilePath = mContext.getCacheDir() + "/" + FFMPEG_CMD_FILENAME + "_pie";
        }
        mFFMpegFile = new File(ffmpegFilePath);
        this.inFilePath = inFilePath;
        this.outFilePath = outFilePath;
    }

    /**
     * 裁剪
     */
    public void trimming(final String start, final String time, final OnFinishTrimmingListener listener) {
        boolean result = false;
        try {

            // Marks the binary executable, then builds the command with each space in both paths
            // turned into NUL. Each path then stays one argument when useProcessBuilder splits on
            // spaces.
            mFFMpegFile.setExecutable(true);
            //  "-b:a 28k" audio bits rate
            String cmd = String.format("%s -i %s -ss %s -t %s -vcodec copy -acodec aac -b:a 28k -strict -2 %s",
                    mFFMpegFile.getPath(),
                    inFilePath.replace(' ', '\0'),
                    start,
                    time,
                    outFilePath.replace(' ', '\0')
            );

            // useProcessBuilder deletes the output when ffmpeg exits non-zero, so the existence
            // and size check below reflects success.
            useProcessBuilder(cmd, outFilePath);

            File f = new File(outFilePath);
            if (f.exists() && f.length() > 0) {
                result = true;
            }
        } catch (IOException e) {
            // A failure to start the process is rethrown unchecked and the listener is not called;
            // any other exception reports false to the listener.
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;

        }
        if (listener != null) {
            listener.onFinishTrimming(result, outFilePath);
        }
    }

    /**
     * 压缩视频
     */
    public void start(final OnFinishCompressingListener listener) throws UnsupportedFormatException {
        int width = 0, height = 0, rotation = 0;
        boolean result = false;
        MediaMetadataRetriever retriever = null;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mContext, Uri.parse(inFilePath));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Missing or non-numeric metadata throws NumberFormatException, which the catch
                // below rethrows, so the listener is not called.
                width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } else {
                // Before API 14, the size comes from a decoded frame instead of metadata.
                Bitmap bitmap = retriever.getFrameAtTime();
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }

            /**
             * 获取视频的旋转角度 0 90 180 270
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (Exception e) {
                    // Missing or unreadable rotation metadata is treated as 0.
                    rotation = 0;
                }
            }

            // 未旋转时交换宽高
            if (rotation != 90 && rotation != 270) {
                // The -s option below gets imageH first, so this ordering keeps the stored frame's
                // shape. An unrotated 1920x1080 becomes width 1080 and height 1920, giving -s
                // 640x360. A 1920x1080 with rotation 90 is not swapped, giving -s 360x640.
                int tmp = height;
                height = width;
                width = tmp;
            }
            String cmd;
            int imageW=0,imageH=0;
            // A size is passed only when the longer side exceeds 640. That side becomes two thirds
            // of its length or 640, whichever is smaller, and the other side follows the aspect
            // ratio by integer division: 900x600 becomes 600x400.
            if (Math.max(height, width) > 640) {
                if (height > width) {
                    //height  size/ previous-width = height/ previous-height
                    imageH = Math.min(height * 2 / 3, 640);
                    imageW = imageH * width / height;
                } else {
                    imageW = Math.min(width * 2 / 3, 640);
                    imageH = imageW * height / width;
                }

                // Odd sizes are raised by one because x264 with 4:2:0 chroma needs even
                // dimensions; 359 becomes 360.
                if (imageH % 2 != 0) {
                    imageH++;
                }
                if (imageW % 2 != 0) {
                    imageW++;
                }
                mFFMpegFile.setExecutable(true);
                cmd = String.format("%s -i %s -vcodec libx264 -preset ultrafast -profile:v baseline -level 3.0 -r 15 -s %sx%s -b:a 28k -framerate 1 -acodec aac -crf 20 -strict -2 %s",
                        mFFMpegFile.getPath(),
                        inFilePath.replace(' ', '\0'),
                        String.valueOf(imageH),
                        String.valueOf(imageW),
                        outFilePath.replace(' ', '\0'));
            } else {
                mFFMpegFile.setExecutable(true);
                cmd = String.format("%s -i %s -vcodec libx264 -preset ultrafast -profile:v baseline -level 3.0 -r 15 -b:a 28k -framerate 1 -acodec aac -strict -2 %s",
                        mFFMpegFile.getPath(),
                        inFilePath.replace(' ', '\0'),
                        outFilePath.replace(' ', '\0'));
            }

            useProcessBuilder(cmd, outFilePath);

            File f = new File(outFilePath);
            if (f.exists() && f.length() > 0) {
                result = true;
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
            // Other exceptions are printed and rethrown, so the listener is called only after the
            // process has run.
            throw e;
        } finally {
            // The retriever is released on every path, and a failure while releasing is only
            // printed.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (listener != null) {
            listener.onFinishCompress(result, outFilePath);
        }
    }

    /**
     * @param cmd
     * @throws IOException
     */
    private static void useProcessBuilder(String cmd, String outPath) throws IOException {
        //  Spaces inside a single argument are passed as NUL and restored after the split.
        String[] together = cmd.split(" ");
        // Restoring NUL to a space only after the split keeps a path such as "/a b/in.mp4" as a
        // single argument.
        for (int i = 0; i < together.length; i++) {
            together[i] = together[i].replace('\0', ' ');
        }
        ProcessBuilder b = new ProcessBuilder(together);
        // Merging stderr into stdout lets one reader drain all ffmpeg output, so the child cannot
        // block on a full pipe while this thread waits.
        b.redirectErrorStream(true);

        File dir = new File(outPath).getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        //  Insure the working directory exists.
        b.directory(dir);
        Process process = b.start();
        //  Consume the process's output.
        BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            // Reads to the end of the output before waitFor, so the exit code is taken only after
            // the stream closes.
            while ((line = r.readLine()) != null) {
                total.append(line + '\n');
            }
            // A non-zero exit deletes the output, so callers see the failure through its absence.
            if (process.waitFor() != 0) {
                new File(outPath).delete();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and removes any partial output.
            Thread.currentThread().interrupt();
            new File(outPath).delete();
        } finally {
            r.close();
            // The reader is closed and the process destroyed whether or not the wait completed.
            process.destroy();
        }
    }
}
