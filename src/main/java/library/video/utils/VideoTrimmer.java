package library.video.utils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a span out of an MP4 file without re-encoding (mp4parser): the samples of each track
 * between the start and the end go to the output; the start moves back to the key frame before
 * it, so that the cut begins with a picture that decodes.
 */
public class VideoTrimmer {

    public interface OnFinishTrimmingCallback {
        void onFinishTrimming(boolean wasSuccessful, String output);
    }

    /**
     * @throws UnsupportedFormatException when the file is no MP4 that can be read
     */
    public static void trimVideo(String srcPath, String dstPath, int startMillis, int endMillis,
                                 OnFinishTrimmingCallback callback) throws UnsupportedFormatException {
        Movie movie;
        try {
            if (!startsWithFileType(srcPath)) {
                throw new UnsupportedFormatException();
            }
            movie = MovieCreator.build(srcPath);
        } catch (IOException | RuntimeException e) {
            throw new UnsupportedFormatException();
        }
        if (movie.getTracks().isEmpty()) {
            throw new UnsupportedFormatException();
        }
        double start = startMillis / 1000.0;
        double end = endMillis / 1000.0;
        for (Track track : movie.getTracks()) {
            long[] sync = track.getSyncSamples();
            if (sync != null && sync.length > 0) {
                start = keyFrameTimeBefore(track, sync, start);
                break;
            }
        }

        List<Track> cropped = new ArrayList<>();
        for (Track track : movie.getTracks()) {
            long startSample = sampleAt(track, start);
            long endSample = sampleAt(track, end);
            if (endSample > startSample) {
                cropped.add(new CroppedTrack(track, startSample, endSample));
            }
        }
        movie.setTracks(cropped);

        boolean wasSuccessful = false;
        if (!cropped.isEmpty()) {
            try (FileOutputStream out = new FileOutputStream(dstPath)) {
                Container container = new DefaultMp4Builder().build(movie);
                container.writeContainer(out.getChannel());
                wasSuccessful = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            callback.onFinishTrimming(wasSuccessful, dstPath);
        }
    }

    /** An MP4 file begins with its file type box: a length, then "ftyp". */
    private static boolean startsWithFileType(String path) throws IOException {
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read(head) == 8 && "ftyp".equals(new String(head, 4, 4, "ISO-8859-1"));
        }
    }

    /** Index of the first sample that starts at or after the given second (the count at the end). */
    private static long sampleAt(Track track, double seconds) {
        double timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        double time = 0;
        for (int i = 0; i < durations.length; i++) {
            if (time >= seconds) {
                return i;
            }
            time += durations[i] / timescale;
        }
        return durations.length;
    }

    /** Start time of the last key frame at or before the given second; sync numbers count from 1. */
    private static double keyFrameTimeBefore(Track track, long[] sync, double seconds) {
        double timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        double time = 0;
        double keyTime = 0;
        int next = 0;
        for (int i = 0; i < durations.length && time <= seconds; i++) {
            if (next < sync.length && sync[next] == i + 1) {
                keyTime = time;
                next++;
            }
            time += durations[i] / timescale;
        }
        return keyTime;
    }
}
