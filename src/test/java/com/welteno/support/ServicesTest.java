package com.welteno.support;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.welteno.standin.AndroidHost;
import com.welteno.support.server.NanoHTTPD;
import com.welteno.support.server.Response;
import com.welteno.support.service.ForegroundService;
import com.welteno.support.service.ServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static com.welteno.standin.AndroidHost.runningService;
import static com.welteno.standin.AndroidHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: ForegroundService's start and stop, and ServerService serving HTTP through WebServer. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    public static class Server extends ServerService {
        /**
         * The public no-argument constructor lets the system create the service, and it passes its
         * own class as the close class.
         */
        public Server() {
            this(Server.class);
        }

        Server(Class<?> closeClass) {
            // The 18080 given here is the same number that get() dials, and the other arguments
            // are not checked by these tests.
            super("server", 4200, android.R.drawable.ic_dialog_info, "Server", "Serves", 18080, 0, closeClass);
        }

        @Override
        public Response handle(NanoHTTPD.IHTTPSession session) {
            // Returns null for every other path, and the tests expect those requests to get 404.
            return session.getUri().equals("/hello") ? new Response(Response.Status.OK, "text/plain", "hello " + session.getMethod()) : null;
        }
    }

    /** One without a close class, on the same port. */
    public static class Unclosed extends Server {
        /**
         * Passes no close class. The test expects its start to be broadcast as a failure named
         * "Unclosed".
         */
        public Unclosed() {
            super(null);
        }
    }

    private static int get(String path, StringBuilder body) throws IOException {
        // Returns the status code and appends the body only for 200, so the 404 probes leave the
        // body untouched. The "\\A" delimiter makes next() read the whole stream at once.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        int code = http.getResponseCode();
        if (code == 200) {
            try (Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                body.append(in.next());
            }
        }
        return code;
    }

    /** The names that the services' start failures carry, as they are broadcast. */
    private static List<String> startFailures(Application app) {
        List<String> failures = new ArrayList<>();
        // The receiver is registered before any start and fills the returned list as failures
        // arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.add(intent.getStringExtra(ForegroundService.EXTRA_CLASS_NAME));
            }
        }, new IntentFilter(ForegroundService.BROADCAST_START_FAIL));
        return failures;
    }

    /**
     * A refused connection throws IOException, which passes. Any answer, even 404, falls through
     * to the AssertionError.
     */
    private static void assertNotServing() {
        try {
            get("/hello", new StringBuilder());
            throw new AssertionError("the server still answers");
        } catch (IOException stopped) {
            assertNotNull(stopped);
        }
    }

    @Test
    public void aServerServiceAnswersOnItsPortOnceStartedAndOnlyOnce() throws Exception {
        Application app = AndroidHost.startProcess("server-device");
        List<String> failures = startFailures(app);

        app.startService(new Intent(app, Server.class).setAction(ForegroundService.ACTION_START));
        AndroidHost.runFor(100);
        // Right after the start no foreground notification is posted yet, and it appears within 3
        // seconds, so the start completes later.
        assertNull(shadowOf(runningService(Server.class)).getLastForegroundNotification());
        assertTrue(waitUntil(() -> shadowOf(runningService(Server.class)).getLastForegroundNotification() != null, 3000));

        StringBuilder body = new StringBuilder();
        assertEquals(200, get("/hello", body));
        assertEquals("hello GET", body.toString());
        assertEquals(404, get("/app.js", body));
        assertEquals(404, get("/ring.wav", body));
        assertEquals(404, get("/favicon.ico", body));

        // A second start while serving fails once, and the broadcast names the class by its simple
        // name, "Server".
        app.startService(new Intent(app, Server.class).setAction(ForegroundService.ACTION_START));
        AndroidHost.runFor(100);
        assertEquals(1, failures.size());
        assertEquals("Server", failures.get(0));

        app.startService(new Intent(app, Server.class).setAction(ForegroundService.ACTION_STOP));
        AndroidHost.runFor(100);
        assertNotServing();
    }

    @Test
    public void aStartOrStopWhileTheServerIsStillStartingActsOnThatServer() throws Exception {
        Application app = AndroidHost.startProcess("server-device");
        List<String> failures = startFailures(app);
        StringBuilder body = new StringBuilder();

        app.startService(new Intent(app, Server.class).setAction(ForegroundService.ACTION_START));
        // A stop sent right behind the start acts on that server. After 1 second nothing answers,
        // and the service is gone within 5 seconds.
        app.startService(new Intent(app, Server.class).setAction(ForegroundService.ACTION_STOP));
        AndroidHost.runFor(1000);
        assertNotServing();
        assertTrue(waitUntil(() -> runningService(Server.class) == null, 5000));

        app.startService(new Intent(app, Server.class).setAction(ForegroundService.ACTION_START));
        // Two starts back to back give one serving server and one failure.
        app.startService(new Intent(app, Server.class).setAction(ForegroundService.ACTION_START));
        assertTrue(waitUntil(() -> shadowOf(runningService(Server.class)).getLastForegroundNotification() != null, 3000));
        assertEquals(200, get("/hello", body));
        assertEquals(1, failures.size());

        // Unclosed is started while Server still serves on the same port.
        app.startService(new Intent(app, Unclosed.class).setAction(ForegroundService.ACTION_START));
        assertTrue(waitUntil(() -> failures.size() == 2, 3000));
        assertEquals("Unclosed", failures.get(1));
        // Stops Server before the test ends.
        app.startService(new Intent(app, Server.class).setAction(ForegroundService.ACTION_STOP));
        AndroidHost.runFor(100);
    }
}
