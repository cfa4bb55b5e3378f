// The host's part of Android, done under Robolectric: the device id, the bound PagerService that
// Android would create, the main thread running in real time, and a look at the screen.
package com.welteno.standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.welteno.pager.PagerActivity;
import com.welteno.pager.PagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {
    public ActivityController<PagerActivity> activity;
    public ServiceController<PagerService> service;

    /** Starts the app the way the launcher does, on a device with the given id. */
    public PagerActivity launch(String deviceId) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        bindPagerService(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, PagerActivity.class);
        activity = Robolectric.buildActivity(PagerActivity.class, launch).setup();
        return activity.get();
    }

    /** Android creates a bound service on the first bind and hands its binder to the clients. */
    private void bindPagerService(Application app) {
        Intent intent = new Intent(app, PagerService.class);
        service = Robolectric.buildService(PagerService.class, intent).create();
        IBinder binder = service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PagerService.class), binder);
    }

    /** Runs the main thread in step with the clock until the condition holds or time is up. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void runFor(long ms) {
        waitUntil(() -> false, ms);
    }

    /** The dialogs on screen now, oldest first. */
    public static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) shown.add(dialog);
        }
        return shown;
    }

    /** What a person sees: the screen's texts, a line for each list row, then each dialog. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== screen ==\n");
        describe(activity.getWindow().getDecorView(), text);
        for (Dialog dialog : shownDialogs()) {
            text.append("== dialog ==\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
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
}
