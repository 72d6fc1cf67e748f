package com.renvetro.ss.teamnote_chatt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start command's host: runs the app the way a device does, under Robolectric. The stand-in
 * server comes up, the manifest's MAIN/LAUNCHER activity is launched, and this driver plays the
 * device's part (with -Dteamnote.server/-Dteamnote.mqtt it uses a server already running, so that
 * two runs can be two devices of one server): each activity the app starts is created and resumed, finish() returns to the one
 * below (with its result), services the app starts or binds are created, the main looper runs in
 * step with real time. Steps come one a line from the file named by -Dsteps (README):
 * {@code click <id name>[#item]}, {@code click text:<shown text>}, {@code longclick} (the same targets held
 * down), {@code type <id name> <text>}, {@code enter <id name>} (the field's keyboard action),
 * {@code back}, {@code launch} (the launcher icon), {@code open <uri>} (another app
 * opens a link), {@code start <class> [key=value ...]} (another app starts an exported activity), {@code home [ms]} (the home key: the app runs on in the background, back after ms),
 * {@code swipe <id name> x0 y0 x1 y1} (a finger across a view), {@code media <folder>/<name>.png
 * <#rrggbb>} (a picture in the device's media store), {@code pick [file]} (the picker or camera the
 * app started answers with a file, or cancels), {@code location <lat> <lng>} (where the device is), {@code address <lat> <lng> <line>} (an address the geocoder knows),
 * {@code camera <png>} (what the camera sees), {@code contact <number> [<e-mail>] <name>} (an entry in the phone book), {@code allow} (the user allows what the system's
 * permission dialog asks), {@code install <package>} (another app is on the device), {@code link <url>} (a finger on a link of the page shown), {@code page
 * <script>=<value> ...} (the page's scripts answer what the app evaluated), {@code wait <ms>}. Alarms fire when due, and
 * pushes the server sends to this device's token reach the app's messaging service. After each step it prints the foreground activity and every
 * visible text, and writes a PNG screenshot to target/run/.
 * Not a test: surefire runs it only when asked for it by name ({@code -Dtest=AppRun}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {AppRun.Surface.class, AppRun.Video.class, AppRun.Web.class, AppRun.Geo.class})
public class AppRun {

    /**
     * The device's surfaces: what an app draws on a SurfaceView's holder is kept (the last frame it
     * posted), so that the screen shows it.
     */
    @org.robolectric.annotation.Implements(android.view.SurfaceView.class)
    public static class Surface extends org.robolectric.shadows.ShadowVideoView {
        /** A holder whose canvas draws on a bitmap of the view's size. */
        public static class Holder extends FakeSurfaceHolder {
            volatile android.view.View view;
            volatile Bitmap frame;
            private Bitmap drawing;

            @Override
            public synchronized Canvas lockCanvas() {
                if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
                    return null;
                }
                drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                return new Canvas(drawing);
            }

            @Override
            public synchronized void unlockCanvasAndPost(Canvas canvas) {
                frame = drawing;
            }
        }

        @org.robolectric.annotation.RealObject
        private android.view.SurfaceView realView;
        private final Holder holder = new Holder();

        @Override
        @org.robolectric.annotation.Implementation
        protected android.view.SurfaceHolder getHolder() {
            holder.view = realView;
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            holder.view = realView;
            return holder;
        }
    }

    /**
     * A video view is a surface too (the surface above is its video view's shadow as well, so that
     * a video view's holder is one of these).
     */
    @org.robolectric.annotation.Implements(android.widget.VideoView.class)
    public static class Video extends Surface {
        // the video view's own methods, as Robolectric's video view shadow keeps them
        @Override
        @org.robolectric.annotation.Implementation
        protected void setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener l) {
            super.setOnPreparedListener(l);
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void setOnErrorListener(android.media.MediaPlayer.OnErrorListener l) {
            super.setOnErrorListener(l);
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener l) {
            super.setOnCompletionListener(l);
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void setVideoURI(android.net.Uri uri) {
            super.setVideoURI(uri);
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void start() {
            super.start();
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void pause() {
            super.pause();
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void stopPlayback() {
            super.stopPlayback();
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected boolean isPlaying() {
            return super.isPlaying();
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void seekTo(int msec) {
            super.seekTo(msec);
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected int getCurrentPosition() {
            return super.getCurrentPosition();
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected int getDuration() {
            return super.getDuration();
        }
    }

    /**
     * The device's web engine runs the page's scripts: each script the app evaluates waits, with
     * its callback, for the page's answer (the page step); Robolectric keeps the last one only.
     */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class Web extends org.robolectric.shadows.ShadowWebView {
        final List<Map.Entry<String, android.webkit.ValueCallback<String>>> evaluated = new ArrayList<>();

        @Override
        @org.robolectric.annotation.Implementation
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            evaluated.add(new java.util.AbstractMap.SimpleEntry<>(script, callback));
        }
    }

    /**
     * The device's geocoder: it knows the addresses the address step gave it, and finds those whose
     * line holds the name asked for.
     */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class Geo {
        static final List<android.location.Address> KNOWN = new ArrayList<>();

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocationName(String name, int max) {
            List<android.location.Address> found = new ArrayList<>();
            for (android.location.Address a : KNOWN) {
                if (found.size() < max && a.getAddressLine(0).toLowerCase().contains(name.toLowerCase())) {
                    found.add(a);
                }
            }
            return found;
        }
    }

    /** An activity on the back stack with what started it. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        int requestCode = -1;
        Intent intent;
        boolean resumed;
    }

    private static final String PACKAGE = "com.renvetro.ss.teamnote_chatt";

    private final List<Entry> stack = new ArrayList<>();
    private long nextPushPoll;
    private Intent pendingOutside;
    private Entry pendingCaller;
    private int pendingCode;
    private int pushesSeen;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private int toasts;
    private final java.util.Set<android.app.Notification> notified = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<android.app.Notification, Boolean>());
    private int stepNo;
    private boolean mediaStore;
    private boolean phoneBook;
    private boolean atHome;
    private File outDir;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        outDir = new File(System.getProperty("run.dir", "target/run"));
        outDir.mkdirs();
        if (System.getProperty("teamnote.server") == null) {
            // no server named: the stand-in server runs in this process (it sets teamnote.server/mqtt)
            com.renvetro.ss.stubserver.StubServer.start(0);
        } else {
            com.renvetro.ss.stubserver.StubServer.twitterAt(System.getProperty("teamnote.server"));
        }
        bindableServices();
        DeviceCamera.install();
        // the device's shared storage is mounted, its public folders (DCIM, Pictures, ...) inside it
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(null).toPath());
        // the device's speaker plays whatever sound the app hands it (a ring tone lasts 2 s); a
        // looping one starts over at its end for one event a loop (Robolectric's own restart
        // schedules the next loop twice, so a ring left on doubled the looper's queue each loop)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo sound = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0);
            sound.events.clear();
            sound.scheduleEventAtOffset(2000, (player, shadow) -> {
                if (player.isLooping()) {
                    // back to 0 on the running clock; the player then schedules the next loop once
                    shadow.setCurrentPosition(0);
                    shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
                } else {
                    shadow.doStop();
                    shadow.invokeCompletionListener();
                }
            });
            return sound;
        });
        // the system's sticky connectivity broadcast, which a receiver gets as it registers
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // the device's Play services: a push token, reported to the app as a token refresh
        if (FirebaseInstanceId.getInstance().getToken() == null) {
            FirebaseInstanceId.getInstance().setToken("device-" + UUID.randomUUID());
        }
        startService(new Intent(app, classOf(PACKAGE + ".fcm.ExFirebaseInstanceIDService")));

        launch();
        settle(1500);
        report("start");

        String steps = System.getProperty("steps");
        BufferedReader in = steps == null || steps.isEmpty() || steps.equals("-")
                ? new BufferedReader(new InputStreamReader(System.in))
                : new BufferedReader(new FileReader(steps));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                step(line);
            } catch (Throwable t) {
                System.out.println("!! step failed: " + line + ": " + t);
                t.printStackTrace(System.out);
            }
            report(line);
        }
    }

    // ------------------------------------------------------------------ steps

    private void step(String line) throws Exception {
        String[] p = line.split("\\s+", 3);
        switch (p[0]) {
            case "click":
                click(line.substring(line.indexOf(' ') + 1).trim(), false);
                settle(1200);
                break;
            case "longclick":
                // a finger held on the view until it counts as a long press (same targets as click)
                click(line.substring(line.indexOf(' ') + 1).trim(), true);
                settle(1200);
                break;
            case "type":
                View v = reachable(find(p[1]), p[1]);
                if (!(v instanceof TextView)) {
                    throw new IllegalStateException("no text field " + p[1]);
                }
                ((TextView) v).setText(p.length > 2 ? p[2] : "");
                settle(300);
                break;
            case "back":
                Dialog d = topDialog();
                if (d != null) {
                    d.onBackPressed();
                } else if (!stack.isEmpty()) {
                    top().controller.get().onBackPressed();
                }
                settle(1200);
                break;
            case "open":
                // another app opens a link (VIEW): the app was behind that app, and comes back to it
                if (!stack.isEmpty()) {
                    pauseTop();
                }
                start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(p[1])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
                settle(1500);
                break;
            case "start":
                // another app starts an exported activity: start <class> [key=value ...]
                Intent i = new Intent().setClassName(app, p[1].startsWith(".") ? PACKAGE + p[1] : p[1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (p.length > 2) {
                    for (String kv : p[2].split("\\s+")) {
                        String[] x = kv.split("=", 2);
                        if (x[1].equals("true") || x[1].equals("false")) {
                            i.putExtra(x[0], Boolean.parseBoolean(x[1]));
                        } else {
                            i.putExtra(x[0], x[1]);
                        }
                    }
                }
                start(i, null, -1);
                settle(1500);
                break;
            case "pick":
                // the other app (picker, camera) answers: "pick <file>" returns it, "pick" alone cancels
                pick(p.length > 1 ? new File(line.substring(5).trim()) : null);
                settle(1500);
                break;
            case "enter":
                // the keyboard's action key (search, go, done, ...) on a field: the action its imeOptions name
                TextView field = (TextView) find(p[1]);
                field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                settle(1200);
                break;
            case "address":
                // an address the device's geocoder knows: address <lat> <lng> <address line>
                android.location.Address known = new android.location.Address(java.util.Locale.getDefault());
                known.setLatitude(Double.parseDouble(p[1]));
                known.setLongitude(Double.parseDouble(p[2].split("\\s+")[0]));
                known.setAddressLine(0, p[2].split("\\s+", 2)[1]);
                Geo.KNOWN.add(known);
                break;
            case "location":
                // where the device is: location <latitude> <longitude>
                android.location.Location here = new android.location.Location("gps");
                here.setLatitude(Double.parseDouble(p[1]));
                here.setLongitude(Double.parseDouble(p[2].split("\\s+")[0]));
                here.setAccuracy(10);
                com.google.android.gms.location.FusedLocationProviderApi.setLocation(here);
                settle(500);
                break;
            case "camera":
                // the camera sees a picture: camera <png file>
                DeviceCamera.show(top().controller.get(), android.graphics.BitmapFactory.decodeFile(p[1]));
                settle(1200);
                break;
            case "link":
                // a finger on a link of the page shown: link <url> (relative to the page's address)
                link(p[1]);
                settle(1200);
                break;
            case "page":
                // the page's scripts answer what the app evaluated: page <script>=<JSON value> ...
                answer(p.length > 1 ? line.substring(5).trim().split("\\s+") : new String[0]);
                settle(1200);
                break;
            case "allow":
                // the system's permission dialog: the user allows what the app asked for
                allow();
                settle(1500);
                break;
            case "install":
                // another app is installed on the device: install <package name>
                shadowOf(app.getPackageManager()).addPackage(p[1]);
                break;
            case "launch":
                launch();
                settle(1500);
                break;
            case "wait":
                settle(Long.parseLong(p[1]));
                break;
            case "swipe":
                // "swipe <id name> x0 y0 x1 y1"
                String[] xy = p[2].split("\\s+");
                View swiped = find(p[1]);
                swipe(swiped, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), Float.parseFloat(xy[2]), Float.parseFloat(xy[3]));
                // Robolectric runs a view animation the gesture started without telling its view at the end,
                // as a window's drawing does (a pull to refresh notifies its listener there)
                List<View> animated = new ArrayList<>();
                for (int c = 0; swiped instanceof ViewGroup && c < ((ViewGroup) swiped).getChildCount(); c++) {
                    if (((ViewGroup) swiped).getChildAt(c).getAnimation() != null) {
                        animated.add(((ViewGroup) swiped).getChildAt(c));
                    }
                }
                settle(500);
                for (View a : animated) {
                    if (a.getAnimation() == null || a.getAnimation().hasEnded()) {
                        org.robolectric.util.ReflectionHelpers.callInstanceMethod(View.class, a, "onAnimationEnd");
                    }
                }
                settle(0);
                break;
            case "media":
                // the device's pictures: "media <folder>/<name>.png <#rrggbb>" puts one into its media store
                if (!mediaStore) {
                    library.multiselector.MediaStoreFixture.install();
                    mediaStore = true;
                }
                java.io.File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
                java.io.File picture = new java.io.File(pictures, p[1]);
                library.multiselector.MediaStoreFixture.addPicture(picture.getParentFile(), picture.getName(), Color.parseColor(p[2]));
                break;
            case "contact":
                // the device's phone book: "contact <number> [<e-mail>] <name>" puts one entry into it
                if (!phoneBook) {
                    PhoneBookFixture.install();
                    phoneBook = true;
                }
                String[] entry = p[2].split("\\s+", 2);
                if (entry.length > 1 && entry[0].contains("@")) {
                    PhoneBookFixture.add(entry[1], p[1], entry[0]);
                } else {
                    PhoneBookFixture.add(p[2], p[1]);
                }
                break;
            case "home":
                // the device's home key: the app goes to the background for ms, then comes back; it
                // runs on meanwhile (looper, services, alarms, pushes), its task stopped
                if (!stack.isEmpty()) {
                    pauseTop();
                }
                atHome = true;
                try {
                    settle(p.length > 1 ? Long.parseLong(p[1]) : 3000);
                } finally {
                    atHome = false;
                }
                settle(1200);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + p[0]);
        }
    }

    private void click(String target, boolean hold) {
        View v;
        int item = -1;
        if (target.startsWith("text:")) {
            v = findByText(target.substring(5));
            // the finger on the text: the view around it that takes the tap, up to its list cell
            View c = v;
            while (c != null && !takes(c, hold) && c.getParent() instanceof View && !(c.getParent() instanceof AdapterView)) {
                c = (View) c.getParent();
            }
            v = c != null && takes(c, hold) ? c : v;
        } else {
            int hash = target.indexOf('#');
            if (hash > 0) {
                item = Integer.parseInt(target.substring(hash + 1));
                target = target.substring(0, hash);
            }
            v = find(target);
        }
        reachable(v, target);
        if (item >= 0 && v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            if (item < av.getFirstVisiblePosition() || item > av.getLastVisiblePosition()) {
                // a finger scrolls the list until the item shows
                av.setSelection(item);
                shadowOf(Looper.getMainLooper()).idle();
                av.measure(View.MeasureSpec.makeMeasureSpec(av.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(av.getHeight(), View.MeasureSpec.EXACTLY));
                av.layout(av.getLeft(), av.getTop(), av.getRight(), av.getBottom());
            }
            View child = av.getChildAt(item - av.getFirstVisiblePosition());
            // a finger on the middle of the cell: the view there that takes clicks gets it, else the list
            View inner = child == null ? null : viewAt(child, child.getWidth() / 2f, child.getHeight() / 2f);
            if (hold) {
                child.performLongClick();
            } else if (inner != null) {
                inner.performClick();
            } else {
                av.performItemClick(child, item, av.getItemIdAtPosition(item));
            }
        } else if (item >= 0 && v instanceof RecyclerView) {
            RecyclerView.ViewHolder h = ((RecyclerView) v).findViewHolderForAdapterPosition(item);
            if (hold) {
                h.itemView.performLongClick();
            } else {
                h.itemView.performClick();
            }
        } else if (!takes(v, hold) && rowOf(v) != null) {
            // a finger on a text in a list cell that takes no clicks itself: the list gets the tap
            View row = rowOf(v);
            AdapterView<?> av = (AdapterView<?>) row.getParent();
            int position = av.getPositionForView(row);
            if (hold) {
                row.performLongClick();
            } else {
                av.performItemClick(row, position, av.getItemIdAtPosition(position));
            }
        } else if (hold) {
            v.performLongClick();
        } else {
            v.performClick();
        }
    }

    /** v, which a finger can reach only where it is shown and enabled; else the step fails. */
    private static View reachable(View v, String target) {
        if (v == null || !v.isShown()) {
            throw new IllegalStateException("nothing shown as " + target);
        }
        if (!v.isEnabled()) {
            throw new IllegalStateException(target + " is shown but not enabled");
        }
        return v;
    }

    /** Whether v takes a tap (a long press when hold). */
    private static boolean takes(View v, boolean hold) {
        return hold ? v.isLongClickable() : v.isClickable();
    }

    /** The list cell v lies in, or null. */
    private static View rowOf(View v) {
        while (v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                return v;
            }
            v = (View) v.getParent();
        }
        return null;
    }

    /** The device's compositor: each SurfaceView shown gets its surface once it has a size. */
    private final java.util.Set<View> surfaced = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<View, Boolean>());

    private void surfaces(View v) {
        if (v instanceof android.view.SurfaceView && !(v instanceof android.widget.VideoView)
                && v.getWidth() > 0 && v.isShown() && surfaced.add(v)) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder();
            for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            }
        } else if (v instanceof android.widget.VideoView && v.isShown()
                && shadowOf((android.widget.VideoView) v).getOnPreparedListener() != null
                && shadowOf((android.widget.VideoView) v).getVideoURIString() != null && surfaced.add(v)) {
            play((android.widget.VideoView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * The device's media player opens a video view's clip: its length read by the machine's ffprobe,
     * the view is told it is prepared, or that the clip cannot be played.
     */
    private void play(android.widget.VideoView view) {
        org.robolectric.shadows.ShadowVideoView video = shadowOf(view);
        android.media.MediaPlayer player = new android.media.MediaPlayer();
        try {
            android.net.Uri uri = android.net.Uri.parse(video.getVideoURIString());
            File clip = new File(uri.getPath());
            if (!"file".equals(uri.getScheme())) {
                clip = File.createTempFile("clip", ".media");
                try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
                    java.nio.file.Files.copy(in, clip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", clip.getPath()).start();
            String out = new String(probe.getInputStream().readAllBytes()).trim();
            int ms = probe.waitFor() == 0 && !out.isEmpty() ? (int) (Double.parseDouble(out) * 1000) : -1;
            if (ms < 0) {
                System.out.println("-> the device cannot play " + uri);
                if (video.getOnErrorListener() != null) {
                    video.getOnErrorListener().onError(player, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                return;
            }
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(clip.getPath()),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(ms, 0));
            player.setDataSource(clip.getPath());
            player.prepare();
            video.setDuration(ms);
            video.getOnPreparedListener().onPrepared(player);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger drawn across a view, from (x0, y0) to (x1, y1) in its own pixels. */
    private void swipe(View v, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The innermost shown view at (x, y) of v's own pixels that takes clicks, or null. */
    private static View viewAt(View v, float x, float y) {
        if (!v.isShown() || x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = g.getChildAt(i);
                View found = viewAt(c, x - c.getLeft() + g.getScrollX(), y - c.getTop() + g.getScrollY());
                if (found != null) {
                    return found;
                }
            }
        }
        return v.hasOnClickListeners() ? v : null;
    }

    // ------------------------------------------------------------------ the device's part

    /**
     * The other app's answer to the intent the app started for a result: a file the user picked or
     * shot (written to EXTRA_OUTPUT where the intent names one), or a cancel.
     */
    private void pick(File file) throws java.io.IOException {
        if (pendingOutside == null) {
            throw new IllegalStateException("no other app is waiting for an answer");
        }
        Intent data = null;
        int result = Activity.RESULT_CANCELED;
        if (file != null) {
            android.net.Uri uri = android.net.Uri.fromFile(file);
            android.net.Uri out = pendingOutside.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            if (out != null) {
                try (InputStream in = new java.io.FileInputStream(file);
                     java.io.OutputStream o = app.getContentResolver().openOutputStream(out)) {
                    o.write(in.readAllBytes());
                }
                uri = null;
                // the camera keeps its photo in the media store too, and answers with no data
                java.io.File taken = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                        out.getPath().substring(out.getPath().indexOf('/', 1) + 1));
                if (taken.exists()) {
                    if (!mediaStore) {
                        library.multiselector.MediaStoreFixture.install();
                        mediaStore = true;
                    }
                    library.multiselector.MediaStoreFixture.add(taken);
                }
            }
            data = uri == null ? new Intent() : new Intent().setData(uri);
            result = Activity.RESULT_OK;
        }
        Entry caller = pendingCaller;
        int code = pendingCode;
        pendingOutside = null;
        if (stack.contains(caller)) {
            shadowOf(caller.controller.get()).callOnActivityResult(code, result, data);
        }
    }

    /** The alarm manager's part: each alarm whose time has come goes off. */
    private void alarms() {
        ShadowAlarmManager am = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(am.getScheduledAlarms())) {
            boolean wall = a.type == android.app.AlarmManager.RTC || a.type == android.app.AlarmManager.RTC_WAKEUP;
            long now = wall ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (a.triggerAtTime <= now) {
                am.fireAlarm(a);
            }
        }
    }

    /** The web view shown on top (the page the user sees). */
    private android.webkit.WebView page() {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            android.webkit.WebView w = webViewIn(roots.get(i));
            if (w != null) {
                return w;
            }
        }
        throw new IllegalStateException("no page is shown");
    }

    private static android.webkit.WebView webViewIn(View v) {
        if (v instanceof android.webkit.WebView && v.isShown()) {
            return (android.webkit.WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * The engine's part when a link of the page is tapped: the web view's client may take the
     * address (shouldOverrideUrlLoading), else the web view loads it.
     */
    private void link(String href) {
        final android.webkit.WebView view = page();
        String base = shadowOf(view).getLastLoadedUrl();
        final android.net.Uri url = android.net.Uri.parse(base == null ? href : java.net.URI.create(base).resolve(href).toString());
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        boolean taken = client != null && client.shouldOverrideUrlLoading(view, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        System.out.println("-> the page's link " + url + (taken ? ": the app takes it" : ": the web view loads it"));
        if (!taken) {
            view.loadUrl(url.toString());
        }
    }

    /**
     * The page's scripts answer, in the order the app evaluated them: a script named in the step
     * gives its value (JSON text, as evaluateJavascript hands back), another gives null (the page
     * lacks it).
     */
    private void answer(String[] values) {
        Map<String, String> page = new HashMap<>();
        for (String v : values) {
            page.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
        }
        Web engine = (Web) org.robolectric.shadow.api.Shadow.extract(page());
        if (engine.evaluated.isEmpty()) {
            throw new IllegalStateException("the app evaluated no script");
        }
        List<Map.Entry<String, android.webkit.ValueCallback<String>>> scripts = new ArrayList<>(engine.evaluated);
        engine.evaluated.clear();
        for (Map.Entry<String, android.webkit.ValueCallback<String>> s : scripts) {
            String value = page.containsKey(s.getKey()) ? page.get(s.getKey()) : "null";
            System.out.println("-> the page answers " + s.getKey() + ": " + value);
            if (s.getValue() != null) {
                s.getValue().onReceiveValue(value);
            }
        }
    }

    /** The user taps Allow on the permission dialog the app's request raised. */
    private void allow() {
        if (pendingOutside == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(pendingOutside.getAction())) {
            throw new IllegalStateException("no permission dialog is shown");
        }
        String[] names = pendingOutside.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(names);
        pendingOutside = null;
        pendingCaller.controller.get().onRequestPermissionsResult(pendingCode, names, new int[names.length]);
    }

    /** The launcher's tap on the app's icon. */
    private void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        start(launch, null, -1);
    }

    /**
     * Play services' part: the pushes the server sent to this device's token are handed to the
     * app's messaging service, as FCM delivers them.
     */
    private void pushes() {
        long now = System.currentTimeMillis();
        if (now < nextPushPoll) {
            return;
        }
        nextPushPoll = now + 1000;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("teamnote.server") + "/stub/outbox").openConnection();
            String body;
            try (InputStream in = c.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONArray list = body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body).getJSONArray("list");
            String token = FirebaseInstanceId.getInstance().getToken();
            for (; pushesSeen < list.length(); pushesSeen++) {
                JSONObject item = list.getJSONObject(pushesSeen);
                if (!item.optString("to").equals(token) || !item.has("push")) {
                    continue;
                }
                JSONObject data = item.getJSONObject("push");
                Map<String, String> push = new HashMap<>();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    push.put(key, data.getString(key));
                }
                Class<?> cls = classOf(PACKAGE + ".fcm.ExFirebaseMessagingService");
                ServiceController<? extends Service> sc = services.get(cls);
                if (sc == null) {
                    sc = Robolectric.buildService(cls.asSubclass(Service.class)).create();
                    services.put(cls, sc);
                }
                ((FirebaseMessagingService) sc.get()).onMessageReceived(new RemoteMessage(push));
            }
        } catch (Exception e) {
            System.out.println("-> push poll failed: " + e);
        }
    }

    /** Lets the main looper run in step with real time for ms, playing the device meanwhile. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            device();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        device();
    }

    private void device() {
        pushes();
        alarms();
        if (!stack.isEmpty()) {
            surfaces(top().controller.get().getWindow().getDecorView());
        }
        ShadowApplication sa = shadowOf(app);
        boolean changed = true;
        while (changed) {
            changed = false;
            // what the app started meanwhile, in the order it started them (Robolectric hands the latest first)
            List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
            for (ShadowActivity.IntentForResult started; (started = nextStarted()) != null; ) {
                starts.add(0, started);
            }
            Entry caller = asker();
            for (ShadowActivity.IntentForResult started : starts) {
                start(started.intent, caller, started.requestCode);
                changed = true;
            }
            Intent s;
            while ((s = sa.getNextStartedService()) != null) {
                startService(s);
            }
            while ((s = sa.getNextStoppedService()) != null) {
                stopService(s.getComponent() == null ? null : classOf(s.getComponent().getClassName()));
            }
            for (Class<?> c : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(c).get()).isStoppedBySelf()) {
                    stopService(c);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (e.controller.get().isFinishing() || e.controller.get().isDestroyed()) {
                    finish(e);
                    changed = true;
                }
            }
            if (!atHome && !stack.isEmpty() && !top().resumed) {
                Entry t = top();
                t.controller.restart().resume();
                t.resumed = true;
                changed = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ShadowActivity.IntentForResult nextStarted() {
        ShadowApplication sa = shadowOf(app);
        if (sa.peekNextStartedActivity() == null) {
            return null;
        }
        Intent i = sa.getNextStartedActivity();
        int code = -1;
        for (Entry e : stack) {
            ShadowActivity.IntentForResult r = shadowOf(e.controller.get()).peekNextStartedActivityForResult();
            if (r != null && r.intent == i) {
                shadowOf(e.controller.get()).getNextStartedActivityForResult();
                code = r.requestCode;
            }
        }
        return new ShadowActivity.IntentForResult(i, code, null);
    }

    private void start(Intent intent, Entry caller, int requestCode) {
        if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            // the system's settings screen: the user lets the app draw over other apps, and comes back
            System.out.println("-> system settings: the user allows " + intent.getData() + " to display over other apps");
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
            if (caller != null && requestCode >= 0) {
                shadowOf(caller.controller.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
                System.out.println("-> leaves the app: " + intent.toUri(0));
                // a mail's addressees (string arrays, which the intent's URI leaves out)
                for (String key : new String[]{Intent.EXTRA_EMAIL, Intent.EXTRA_CC, Intent.EXTRA_BCC}) {
                    String[] to = intent.getStringArrayExtra(key);
                    if (to != null && to.length > 0) {
                        System.out.println("   " + key + ": " + String.join(", ", to));
                    }
                }
                if (caller != null && requestCode >= 0) {
                    // another app (a picker, the camera) works for a result: the pick step answers it
                    pendingOutside = intent;
                    pendingCaller = caller;
                    pendingCode = requestCode;
                }
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            intent = new Intent(intent).setComponent(cn);
        }
        Class<? extends Activity> cls = classOf(cn.getClassName()).asSubclass(Activity.class);
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry e : new ArrayList<>(stack)) {
                e.controller.get().finish();
            }
        } else if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0 || singleTask(cn)) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (e.controller.get().getClass() == cls && !e.controller.get().isFinishing()) {
                    if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                        stack.remove(i);
                        stack.add(e);
                    } else {
                        for (Entry above : new ArrayList<>(stack.subList(i + 1, stack.size()))) {
                            finish(above);
                        }
                    }
                    if (e.resumed && top() != e) {
                        pauseTop();
                    }
                    e.controller.newIntent(intent);
                    if (!e.resumed) {
                        e.controller.restart().resume();
                        e.resumed = true;
                    }
                    return;
                }
            }
        }
        Entry below = stack.isEmpty() ? null : top();
        if (below != null && below.resumed) {
            below.controller.pause();
        }
        Entry e = new Entry();
        e.caller = caller;
        e.requestCode = requestCode;
        e.intent = intent;
        stack.add(e);
        e.controller = Robolectric.buildActivity(cls, intent);
        // only the bottom of the stack is its task's root (Robolectric answers true for all)
        shadowOf(e.controller.get()).setIsTaskRoot(stack.size() == 1);
        e.controller.create();
        if (e.controller.get().isFinishing()) {
            // finished in onCreate: Android neither starts nor resumes it but destroys it, and the
            // one below comes back (device() takes it off the stack)
            e.controller.destroy();
            if (below != null) {
                below.resumed = false;
            }
            return;
        }
        e.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        e.resumed = true;
        if (below != null) {
            below.resumed = false;
        }
        // as Android does, a window that its theme makes translucent or floating leaves the screens
        // below it started (paused only); an opaque one stops them
        android.content.res.TypedArray window = e.controller.get().obtainStyledAttributes(
                new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean overlay = window.getBoolean(0, false) || window.getBoolean(1, false);
        window.recycle();
        for (Entry under : stack) {
            if (under != e && !overlay && !(Boolean) org.robolectric.util.ReflectionHelpers.getField(under.controller.get(), "mStopped")) {
                under.controller.stop();
            }
        }
    }

    private boolean singleTask(ComponentName cn) {
        try {
            int mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
            return mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK || mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (Exception e) {
            return false;
        }
    }

    private void pauseTop() {
        Entry t = top();
        if (t.resumed) {
            t.controller.pause().stop();
            t.resumed = false;
        }
    }

    private void finish(Entry e) {
        boolean wasTop = top() == e;
        stack.remove(e);
        if (!stack.isEmpty()) {
            shadowOf(stack.get(0).controller.get()).setIsTaskRoot(true);
        }
        Activity a = e.controller.get();
        if (!a.isDestroyed() && e.resumed) {
            e.controller.pause();
        }
        e.resumed = false;
        if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
            shadowOf(e.caller.controller.get()).callOnActivityResult(e.requestCode,
                    shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        // as on a device, the one below comes back before the finished one stops
        if (wasTop && !atHome && !stack.isEmpty() && !top().resumed) {
            top().controller.restart().resume();
            top().resumed = true;
        }
        if (!a.isDestroyed()) {
            IBinder token = a.getWindow().getAttributes().token;
            e.controller.stop().destroy();
            // as Android does, the windows it left open (its dialogs) are closed with it
            try {
                Class<?> g = Class.forName("android.view.WindowManagerGlobal");
                g.getMethod("closeAll", IBinder.class, String.class, String.class)
                        .invoke(g.getMethod("getInstance").invoke(null), token, null, null);
            } catch (Exception ignored) {
                // no such hook: they stay listed
            }
        }
    }

    private void startService(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            System.out.println("-> implicit service intent ignored: " + intent);
            return;
        }
        Class<?> cls = classOf(cn.getClassName());
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
            services.put(cls, c);
        }
        c.withIntent(intent).startCommand(0, 1);
    }

    private void stopService(Class<?> cls) {
        ServiceController<? extends Service> c = cls == null ? null : services.remove(cls);
        if (c != null) {
            c.destroy();
        }
    }

    /**
     * Services that the app binds (its CoreService, and Paho's MqttService that MQTTManager's
     * client binds) are created as the first bind would create them, and each one's binder is
     * handed to the bindService calls for that service (Robolectric hands none by itself).
     */
    private void bindableServices() {
        for (String name : new String[]{"com.renvetro.ss.teamnote_chatt.service.CoreService",
                "org.eclipse.paho.android.service.MqttService"}) {
            Class<?> cls = classOf(name);
            Intent i = new Intent(app, cls);
            ServiceController<? extends Service> c = Robolectric.buildService(cls.asSubclass(Service.class), i).create();
            services.put(cls, c);
            IBinder binder = c.get().onBind(i);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, cls), binder);
        }
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + name, e);
        }
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** Who a start for a result answers to: the topmost activity not finishing (one that finishes gets no result). */
    private Entry asker() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).controller.get().isFinishing()) {
                return stack.get(i);
            }
        }
        return stack.isEmpty() ? null : top();
    }

    // ------------------------------------------------------------------ what is shown

    /** The window roots shown now, bottom first: the activities' windows, dialogs, popups. */
    @SuppressWarnings("unchecked")
    private List<View> roots() {
        List<View> out = new ArrayList<>();
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            for (View v : (List<View>) f.get(global)) {
                if (v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE) {
                    out.add(v);
                }
            }
        } catch (Exception e) {
            if (!stack.isEmpty()) {
                out.add(top().controller.get().getWindow().getDecorView());
            }
        }
        // only the top activity's window and what lies above it
        if (!stack.isEmpty()) {
            View decor = top().controller.get().getWindow().getDecorView();
            int i = out.indexOf(decor);
            if (i > 0) {
                out = new ArrayList<>(out.subList(i, out.size()));
            }
            // a dialog of an activity below (started under a translucent one) lies with that activity's window
            for (Entry e : stack.subList(0, stack.size() - 1)) {
                IBinder token = e.controller.get().getWindow().getAttributes().token;
                out.removeIf(v -> token != null && v.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                        && ((android.view.WindowManager.LayoutParams) v.getLayoutParams()).token == token);
            }
        }
        return out;
    }

    /** The dialog shown over the top activity, if any (not one of an activity below it). */
    private Dialog topDialog() {
        List<View> roots = roots();
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && roots.contains(d.getWindow().getDecorView())) {
                return d;
            }
        }
        return null;
    }

    private View find(String idName) {
        int id = idName.startsWith("android:")
                ? app.getResources().getIdentifier(idName.substring(8), "id", "android")
                : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + idName);
        }
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = shownById(roots.get(i), id);
            if (v != null) {
                return v;
            }
        }
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private View shownById(View v, int id) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownById(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findByText(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findByText(roots.get(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private View findByText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View r = findByText(g.getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return v;
        }
        return null;
    }

    private void report(String step) throws Exception {
        stepNo++;
        System.out.println();
        System.out.println("== " + stepNo + ". " + step);
        System.out.println("activity: " + (stack.isEmpty() ? "(none: the app has closed)" : top().controller.get().getClass().getName()));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            // a toast with a view of its own (ToastUtils) has no text but its view's
            String text = ShadowToast.getTextOfLatestToast();
            System.out.println("toast: " + (text == null && ShadowToast.getLatestToast().getView() != null ? textOf(ShadowToast.getLatestToast().getView()) : text));
        }
        // the device's notification shade: what the app posted since the last step
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notified.add(n)) {
                System.out.println("notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
            }
        }
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                System.out.println("-- window above: " + roots.get(i).getClass().getSimpleName());
            }
            texts(roots.get(i));
        }
        screenshot(roots);
    }

    private void texts(View v) {
        if (!v.isShown()) {
            return;
        }
        String name = "-";
        if (v.getId() != View.NO_ID) {
            try {
                name = app.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
                // ids made at run time have no name
            }
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println("  " + name + ": [" + e.getText() + "]" + (e.getText().length() == 0 && e.getHint() != null ? " (" + e.getHint() + ")" : ""));
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                System.out.println("  " + name + ": " + t.toString().replace('\n', ' '));
            }
        } else if (v instanceof ImageView && v.getContentDescription() != null) {
            System.out.println("  " + name + ": <" + v.getContentDescription() + ">");
        } else if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getLastLoadedUrl() != null) {
            // the page a web view shows: its address (the host runs no page scripts)
            System.out.println("  " + name + ": <page " + shadowOf((android.webkit.WebView) v).getLastLoadedUrl() + ">");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i));
            }
        }
    }

    /** The first text that v or a view under it shows. */
    private static CharSequence textOf(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CharSequence t = textOf(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Draws the last frame of each surface under v, and the views above it in its parent. */
    private void surfaceFrames(View v, Canvas canvas) {
        if (v instanceof android.view.SurfaceView && v.isShown()
                && ((android.view.SurfaceView) v).getHolder() instanceof Surface.Holder) {
            Bitmap frame = ((Surface.Holder) ((android.view.SurfaceView) v).getHolder()).frame;
            if (frame != null) {
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                canvas.drawBitmap(frame, loc[0], loc[1], null);
                ViewGroup parent = (ViewGroup) v.getParent();
                for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++) {
                    View above = parent.getChildAt(i);
                    if (above.isShown()) {
                        above.getLocationOnScreen(loc);
                        canvas.save();
                        canvas.translate(loc[0], loc[1]);
                        above.draw(canvas);
                        canvas.restore();
                    }
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfaceFrames(((ViewGroup) v).getChildAt(i), canvas);
            }
        }
    }

    private void screenshot(List<View> roots) {
        if (roots.isEmpty()) {
            return;
        }
        try {
            View base = roots.get(0);
            int w = Math.max(1, base.getWidth());
            int h = Math.max(1, base.getHeight());
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            for (View r : roots) {
                int[] loc = new int[2];
                r.getLocationOnScreen(loc);
                canvas.save();
                canvas.translate(loc[0], loc[1]);
                r.draw(canvas);
                canvas.restore();
                surfaceFrames(r, canvas);
            }
            File f = new File(outDir, String.format("step-%02d.png", stepNo));
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + f.getPath());
        } catch (Throwable t) {
            System.out.println("screenshot failed: " + t);
        }
    }
}
