// The host's part of Android, done under Robolectric: a new process with the device id, the
// started services and activities, the main thread running in real time, the notification shade,
// the push service's delivery, and a look at the screen.
package com.welteno.standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.welteno.pager.PagerActivity;
import com.welteno.pager.PagerService;
import com.welteno.pager.activity.ConsumerActivity0Layout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {
    static {
        // The device's VM: libraries such as Retrofit look at it to answer on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        // The device's trust store holds the stand-in's certificate, as a device would once its
        // owner installed it.
        System.setProperty("javax.net.ssl.trustStore", "stubs/data/standin.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Android creates a service that is only bound on the first bind and destroys it after the
        // last unbind; Robolectric does so itself with this property.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** The task's activities, the top one last, and the started services by class name. */
    private static final List<ActivityController<?>> activities = new ArrayList<>();
    private static final java.util.Map<String, ServiceController<?>> services = new java.util.HashMap<>();
    private static final Set<ActivityController<?>> stopped = new HashSet<>();

    /** Starts the app the way the launcher does, on a device with the given id. */
    public PagerActivity launch(String deviceId) {
        Application app = startProcess(deviceId);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, PagerActivity.class);
        ActivityController<PagerActivity> activity = Robolectric.buildActivity(PagerActivity.class, launch).setup();
        activities.add(activity);
        hostWork(); // takes the screen's bind while it is bound, so a later unbind can't make it a start
        return activity.get();
    }

    /** The app's icon pressed again after the home key: its task comes back to the screen. */
    public static void launchAgain() {
        ActivityController<?> top = activities.get(activities.size() - 1);
        if (stopped.remove(top)) top.restart().resume();
        hostWork();
        runFor(50);
    }

    /**
     * A new process of the app on a device with the given id, before any of its screens opens.
     * The application is created lazily (lazyApplication=ON in robolectric.properties), so it is
     * created here, once, after the statics are cleared.
     */
    public static Application startProcess(String deviceId) {
        freshProcess();
        mediaPlayer();
        activities.clear();
        stopped.clear();
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        installProviders(app);
        joinWifi(app);
        return app;
    }

    /** The content providers that the manifest declares, which Robolectric leaves uninstalled here. */
    private static void installProviders(Application app) {
        try {
            android.content.pm.ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
            for (android.content.pm.ProviderInfo provider : providers == null ? new android.content.pm.ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class))
                        .create(provider.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric keeps one class loader for many runs, so what a new app process would start
     * without, the statics that the app and its libraries keep, is cleared here.
     */
    public static void freshProcess() {
        String[][] statics = {
                {"com.welteno.pager.data.DataStore", "instance"},
                {"com.welteno.pager.retrofit.ApiBuilder", "instance"},
                {"com.welteno.support.Utils", "cacheDeviceMacAddress"},
                {"com.welteno.pager.data.LocalSettings", "SERVER_ID"},
                {"com.welteno.pager.data.LocalSettings", "_deviceToken"},
                {"com.welteno.pager.PagerActivity", "isOnScreen"},
                {"com.welteno.pager.dialogs.AudioDialog", "isShowing"},
                {"com.welteno.pager.view.PagerLayout", "attendedEvents"},
                {"com.welteno.pager.view.PagerLayout", "rejectedEvents"},
                {"org.obvelia.sipua.ui.Receiver", "mContext"},
                {"org.obvelia.sipua.ui.Receiver", "sContext"},
                {"org.obvelia.sipua.ui.Receiver", "mObveliaEngine"},
                {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
                {"com.squareup.picasso.Picasso", "singleton"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
        };
        try {
            for (String[] s : statics) {
                Field field = Class.forName(s[0]).getDeclaredField(s[1]);
                field.setAccessible(true);
                Object initial = field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? false
                        : field.getType() == String.class && s[1].equals("_deviceToken") ? ""
                        : field.getType() == Set.class ? new HashSet<Long>() : null;
                field.set(null, initial);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ConsumerActivity0Layout.dismissedEvents.clear();
        ConsumerActivity0Layout.showedMessageIds.clear();
    }

    /** The device is on the restaurant's Wi-Fi. */
    private static void joinWifi(Application app) {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WeltenoDemo");
        shadowOf(info).setBSSID("02:00:00:00:01:00");
        shadowOf(info).setRssi(-55);
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        wifi.setWifiEnabled(true);
    }

    /**
     * The device's media player: it learns how long a sound at a URL plays by fetching it, and
     * fails as a device would when the sound can't be had.
     */
    private static void mediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                java.net.URLConnection connection = new java.net.URL((String) field.get(source)).openConnection();
                byte[] wav = new byte[connection.getContentLength()];
                try (java.io.DataInputStream in = new java.io.DataInputStream(connection.getInputStream())) {
                    in.readFully(wav);
                }
                int byteRate = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(28);
                return new ShadowMediaPlayer.MediaInfo((int) ((wav.length - 44) * 1000L / byteRate), 200);
            } catch (Exception e) {
                // the error comes as playback starts (events at offset 0 never fire), before any end
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 200);
                info.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
                return info;
            }
        });
    }

    /** The services that Robolectric runs because they are bound, by component. */
    private static java.util.Map<?, ?> boundServices() {
        try {
            Object shadow = org.robolectric.shadow.api.Shadow.extract(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
            Field real = shadow.getClass().getDeclaredField("realBoundServices");
            real.setAccessible(true);
            Field records = real.getType().getDeclaredField("records");
            records.setAccessible(true);
            return (java.util.Map<?, ?>) records.get(real.get(shadow));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The PagerService that Android runs while the app is bound to it, or null. */
    public static PagerService pagerService() {
        try {
            for (Object record : boundServices().values()) {
                Field service = record.getClass().getDeclaredField("service");
                service.setAccessible(true);
                Object running = service.get(record);
                if (running instanceof PagerService) return (PagerService) running;
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread in step with the clock until the condition holds or time is up. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            hostWork();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The activity on top of the task. */
    public static Activity top() {
        return (Activity) activities.get(activities.size() - 1).get();
    }

    /**
     * What Android does for the app between two turns of its main thread: it creates and runs the
     * services that were started, destroys those stopped, opens the activities that were started
     * and closes the finished one on top.
     */
    private static void hostWork() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records each bind as a start too; a bound service is Robolectric's own
            if (boundServices().containsKey(intent.getComponent())) continue;
            ServiceController<?> controller = services.get(intent.getComponent().getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent().getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // other apps' screens, such as the system's permission prompt, are not this app's to open
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) continue;
            ActivityController<?> top = activities.get(activities.size() - 1);
            Class<? extends Activity> type = activityClass(intent);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<?> c : activities) {
                    if (!stopped.remove(c)) c.pause().stop();
                    c.destroy();
                }
                activities.clear();
            } else if (type == top.get().getClass() && top.get() instanceof PagerActivity) {
                // singleTop: the activity on top takes the intent, coming back first if it was away
                if (stopped.remove(top)) top.restart();
                top.newIntent(intent);
                top.resume();
                continue;
            } else if (!stopped.contains(top)) {
                top.pause();
            }
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, intent).setup();
            if (!activities.isEmpty() && !stopped.contains(activities.get(activities.size() - 1))) {
                stopped.add(activities.get(activities.size() - 1).stop());
            }
            activities.add(opened);
        }
        if (activities.size() > 1 && top().isFinishing()) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
            stopped.remove(activities.get(activities.size() - 1));
            activities.get(activities.size() - 1).restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A started service that is running now, or null. */
    public static android.app.Service runningService(Class<?> type) {
        ServiceController<?> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    public static void runFor(long ms) {
        waitUntil(() -> false, ms);
    }

    /** The dialogs on screen now, oldest first. */
    public static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // a dialog shown again, as its fragment starts again, is listed once
            if (dialog.isShowing() && !shown.contains(dialog)) shown.add(dialog);
        }
        return shown;
    }

    /**
     * What a person sees: the screen's texts, a line for each list row, then each dialog, then the
     * notifications in the shade.
     */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== screen ==\n");
        describe(activity.getWindow().getDecorView(), text);
        for (Dialog dialog : shownDialogs()) {
            text.append("== dialog ==\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        return text.append(notifications()).toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) text.append(t.toString().trim()).append('\n');
        } else if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                describe(list.getChildAt(i), row);
                text.append("[row] ").append(row.toString().trim().replace('\n', '|')).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), text);
        }
    }

    /** Draws the screen and the dialogs over it into a PNG file. */
    public static File savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : shownDialogs()) {
            View decor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x66000000);
            int save = canvas.save();
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restoreToCount(save);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // ---------------------------------------------------------------- the touch screen

    /** The topmost window's root views first: dialogs newest first, then the activity. */
    private static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = shownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** A view by "@idName", or the visible text view showing exactly that text. */
    public static View find(Activity activity, String what) {
        for (View root : windows(activity)) {
            View view = what.startsWith("@")
                    ? root.findViewById(activity.getResources().getIdentifier(what.substring(1), "id", activity.getPackageName()))
                    : findText(root, what);
            if (view != null && visible(view)) return view;
        }
        throw new IllegalArgumentException("Nothing on screen shows " + what);
    }

    private static boolean visible(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether anything on screen shows the text (or "@id"). */
    public static boolean shows(Activity activity, String what) {
        try {
            find(activity, what);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Taps what shows the text (or "@id"): a list row, or the nearest clickable view. */
    public static void tap(Activity activity, String what) {
        View view = find(activity, what);
        for (View v = view; v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                runFor(50);
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                runFor(50);
                return;
            }
        }
        view.performClick();
        runFor(50);
    }

    /**
     * The system's permission prompt: the person allows or denies what the activity asked for;
     * only what the manifest requests can be allowed.
     */
    public static void answerPermissions(Activity activity, boolean allow) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("No permission was asked for");
        int[] results = new int[request.requestedPermissions.length];
        try {
            List<String> requested = java.util.Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
            for (int i = 0; i < results.length; i++) {
                boolean granted = allow && requested.contains(request.requestedPermissions[i]);
                if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
                results[i] = granted ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
            }
            // the system closes the request before it hands the answer back
            Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            pending.setAccessible(true);
            pending.set(activity, false);
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        runFor(50);
    }

    /** The screen turned: Android creates the activity on top again, from its saved state. */
    public static Activity rotate() {
        activities.get(activities.size() - 1).recreate();
        runFor(50);
        return top();
    }

    /** The home key: the app's screen goes away, and comes back when one of its screens opens. */
    public static void home() {
        ActivityController<?> top = activities.get(activities.size() - 1);
        if (stopped.add(top)) top.pause().stop();
        runFor(50);
    }

    /** The back key: it closes the topmost dialog, if that may be closed. */
    public static void back(Activity activity) {
        List<Dialog> dialogs = shownDialogs();
        if (dialogs.isEmpty()) activity.onBackPressed();
        else dialogs.get(dialogs.size() - 1).onBackPressed();
        runFor(50);
    }

    public static void longTap(Activity activity, String what) {
        find(activity, what).performLongClick();
        runFor(50);
    }

    public static void type(Activity activity, String what, String text) {
        ((TextView) find(activity, what)).setText(text);
    }

    /** The list row showing the text. */
    public static View row(Activity activity, String text) {
        AbsListView list = activity.findViewById(com.welteno.pager.R.id.eventListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        throw new IllegalArgumentException("No row shows " + text);
    }

    /** Drags the row showing the text from its left edge past its right edge, as a finger would. */
    public static void swipe(Activity activity, String text) {
        View view = row(activity, text);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        float width = activity.getWindow().getDecorView().getWidth();
        long t = android.os.SystemClock.uptimeMillis();
        float[] xs = {2, width / 4, width / 2, width - 2, width + 50};
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        runFor(50);
    }

    /**
     * Play services' part: a push for this app reaches the service that its manifest registers for
     * the messaging event, created for it on the main thread and destroyed once it is handled.
     */
    public static void push(java.util.Map<String, String> data) {
        android.os.Bundle bundle = new android.os.Bundle();
        for (java.util.Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            Application app = RuntimeEnvironment.getApplication();
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            for (android.content.pm.ResolveInfo info : app.getPackageManager().queryIntentServices(event, 0)) {
                ServiceController<?> controller = Robolectric.buildService(serviceClass(
                        event.setClassName(app, info.serviceInfo.name)), event).create();
                ((com.google.firebase.messaging.FirebaseMessagingService) controller.get())
                        .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(bundle));
                controller.destroy();
            }
        });
    }

    /** The notification shade: each posted notification's title, text and action titles. */
    public static String notifications() {
        StringBuilder text = new StringBuilder();
        for (android.service.notification.StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            android.app.Notification n = posted.getNotification();
            text.append("== notification ==\n").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append('\n')
                    .append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).append('\n');
            for (android.app.Notification.Action action : n.actions == null ? new android.app.Notification.Action[0] : n.actions) {
                text.append("[action] ").append(action.title).append('\n');
            }
        }
        return text.toString();
    }

    private static android.app.NotificationManager notificationManager() {
        return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A tap in the shade on the notification whose title or text shows the text, or on its action
     * of that title: the shade sends its PendingIntent, and drops an auto-cancelling one.
     */
    public static void tapNotification(String what) throws android.app.PendingIntent.CanceledException {
        for (android.service.notification.StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            android.app.Notification n = posted.getNotification();
            for (android.app.Notification.Action action : n.actions == null ? new android.app.Notification.Action[0] : n.actions) {
                if (what.equals(String.valueOf(action.title))) {
                    action.actionIntent.send();
                    runFor(50);
                    return;
                }
            }
            if (what.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))
                    || what.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))) {
                if ((n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) notificationManager().cancel(posted.getTag(), posted.getId());
                n.contentIntent.send();
                runFor(50);
                return;
            }
        }
        throw new IllegalArgumentException("No notification shows " + what);
    }

    /**
     * Starts one of the app's own services with an action and string extras, as
     * "am startservice -n" does: the class is given by its name in the app's package.
     */
    public static void startService(String className, String action, String extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setClassName(app, app.getPackageName() + "." + className);
        for (String pair : extras.isEmpty() ? new String[0] : extras.split("&")) {
            String[] kv = pair.split("=", 2);
            intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
        }
        app.startService(intent);
        runFor(50);
    }

    /** An HTTP call to one of the stand-in's own inputs, with the query's values encoded. */
    private static String standIn(String base, String query) {
        StringBuilder url = new StringBuilder(base);
        try {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                url.append(kv[0]).append('=').append(java.net.URLEncoder.encode(kv.length > 1 ? kv[1] : "", "UTF-8")).append('&');
            }
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url.toString()).openConnection();
            try (java.util.Scanner in = new java.util.Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return in.hasNext() ? in.next() : "";
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a table's call button: an HTTP call to the host stand-in's /STANDIN/RAISE. */
    public static String raise(String query) {
        return standIn(System.getProperty("pager.cloud.url") + "/STANDIN/RAISE?", query);
    }

    /** Has the CMS stand-in push to the pager: its /STANDIN/PUSH. */
    public static String cmsPush(String query) {
        return standIn(System.getProperty("pager.cms.url") + "STANDIN/PUSH?", query);
    }

    /**
     * Runs a person's steps, separated by ";": "tap TEXT", "tap @id", "long @id", "type @id TEXT",
     * "swipe TEXT", "wait SECONDS", "show", "back", "home", "launch" (the app's icon again),
     * "notification TEXT" (a tap in the shade), "service CLASS ACTION [KEY=VALUE&...]" (am startservice),
     * "raise KEY=VALUE&..." for a table's call button (the stand-in's /STANDIN/RAISE) and
     * "push KEY=VALUE&..." for the CMS's push (/STANDIN/PUSH), "allow" and "deny" to answer the
     * system's permission prompt.
     */
    public static void play(String script) throws Exception {
        for (String step : script.split(";")) {
            Activity activity = top();
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] words = step.split(" ", 2);
            String arg = words.length > 1 ? words[1].trim() : "";
            System.out.println("> " + step);
            switch (words[0]) {
                case "tap": tap(activity, arg); break;
                case "long": longTap(activity, arg); break;
                case "type": {
                    String[] parts = arg.split(" ", 2);
                    type(activity, parts[0], parts.length > 1 ? parts[1] : "");
                    break;
                }
                case "swipe": swipe(activity, arg); break;
                case "wait": runFor((long) (Double.parseDouble(arg) * 1000)); break;
                case "show": System.out.print(describe(activity)); break;
                case "raise": System.out.println(raise(arg)); break;
                case "push": System.out.println(cmsPush(arg)); runFor(50); break;
                case "allow": answerPermissions(activity, true); break;
                case "deny": answerPermissions(activity, false); break;
                case "back": back(activity); break;
                case "home": home(); break;
                case "launch": launchAgain(); break;
                case "notification": tapNotification(arg); break;
                case "service": {
                    String[] parts = arg.split(" ", 3);
                    startService(parts[0], parts[1], parts.length > 2 ? parts[2] : "");
                    break;
                }
                default: throw new IllegalArgumentException("Unknown step: " + step);
            }
        }
    }
}
