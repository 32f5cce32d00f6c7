package kw.gov.dgca.met.kuwaitmet;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.MetServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the run: the stand-in met server with a fresh copy of its data,
 * the app's https requests for the met server sent to it, and the manifest's FirebaseInitProvider
 * created as Android creates it.
 */
public class MetHost {

    private static final String MET_HOST = "www.met.gov.kw";

    /** How long each answer of the stand-in is held back, in ms. */
    public static volatile long delay;

    /**
     * Starts the stand-in once per JVM (the https redirect can be set only once), restores its data
     * and creates FirebaseInitProvider.
     */
    public static void start() throws IOException {
        if (System.getProperty("met.port") == null) {
            Path data = Files.createTempDirectory("met-data");
            int port = MetServer.start(0, data).getAddress().getPort();
            System.setProperty("met.data", data.toString());
            System.setProperty("met.port", Integer.toString(port));
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Redirect() : null);
        }
        reset();
        delay = 0;
        // Each test starts like a new process: FirebaseMessaging's instance and FirebaseInstanceId's
        // store (with the topic queue) stay in static fields, bound to the last test's app.
        try {
            for (Class<?> holder : new Class<?>[] {FirebaseMessaging.class, FirebaseInstanceId.class}) {
                Field field = holder.getDeclaredField("zzb");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "kw.gov.dgca.met.kuwaitmet.firebaseinitprovider");
    }

    /** Copies the stand-in's own data over the served folder, dropping what a test wrote. */
    public static void reset() throws IOException {
        Path source = Paths.get("stubs/data");
        Path served = data();
        try (Stream<Path> old = Files.walk(served)) {
            old.sorted((a, b) -> b.compareTo(a)).filter(p -> !p.equals(served)).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = served.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Serves body at path (e.g. "mobile_service/home.php") instead of the stand-in's file. */
    public static void serve(String path, String body) throws IOException {
        Files.write(data().resolve(path), body.getBytes(StandardCharsets.UTF_8));
    }

    /** The file the stand-in serves at path now. */
    public static String read(String path) throws IOException {
        return new String(Files.readAllBytes(data().resolve(path)), StandardCharsets.UTF_8);
    }

    /** Firebase's queue of topic operations still to send: "S!topic" subscribes, "U!topic" unsubscribes. */
    public static String topicOperations() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid",
                Context.MODE_PRIVATE).getString("topic_operation_queue", "");
    }

    /** Leaves path unanswered: the stand-in gives 404. */
    public static void remove(String path) throws IOException {
        Files.deleteIfExists(data().resolve(path));
    }

    /** Launches the app as its launcher icon does and waits until its first page has loaded. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitLoaded(activity);
        return activity;
    }

    /** Taps the drawer item (R.id.nav_...). */
    public static void tap(MainActivity activity, int item) {
        NavigationView drawer = activity.findViewById(R.id.nvView);
        drawer.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the drawer item (R.id.nav_...) and waits until its page has loaded. */
    public static void open(MainActivity activity, int item) {
        tap(activity, item);
        waitLoaded(activity);
    }

    /** The page shown in the content frame. */
    public static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Takes the device off the network, or back on. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits for the page's own "loaded" flag (MainActivity.page_loaded). */
    public static void waitLoaded(MainActivity activity) {
        waitUntil(() -> activity.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(MainActivity.FULLY_LOADED_FLAG, "no").equals("yes"));
    }

    /** The text of the view with that id, or null when the screen has none. */
    public static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Runs the main looper until condition holds, while the app's background tasks work. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Path data() {
        return Paths.get(System.getProperty("met.data"));
    }

    /** Opens the app's https URLs for the met server on the stand-in; the URLs stay as they are. */
    private static class Redirect extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!url.getHost().equals(MET_HOST)) throw new UnknownHostException(url.getHost());
            try {
                Thread.sleep(delay);
                return new URL("http", "127.0.0.1", Integer.getInteger("met.port"), url.getFile()).openConnection();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
