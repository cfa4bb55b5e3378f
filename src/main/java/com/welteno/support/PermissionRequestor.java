/*
 * Runs a runtime-permission flow for an AbstractActivity: a subclass lists permissions in
 * rawListPermissions and is told through onPermissionReady when they can be used. checkAndRequest
 * drops the ones already granted and the ones no prompt can grant, then asks for the rest with
 * request code 12233 and marks a request as pending. The activity must pass the system's answer to
 * onRequestPermissionsResult, which restarts the flow through a retry dialog on any denial.
 * WRITE_SETTINGS is tracked separately and, once the prompt part is done, checked through
 * Settings.System.canWrite, with the user sent to the system screen if needed.
 */
package com.welteno.support;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.welteno.support.activity.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionRequestor {
    /**
     * Set again by each checkAndRequest when WRITE_SETTINGS was still ungranted; decides whether
     * the last step checks system-settings write access.
     */
    private boolean hasWriteSettings = false;
    /**
     * True between sending a prompt and handling its answer, so results that arrive with no prompt
     * from here are ignored.
     */
    private boolean hasRequested = false;

    public void checkAndRequest(final AbstractActivity context) {
        final List<String> permissions = new ArrayList<>();
        permissions.addAll(getRequiredPermissions(context));
        // Everything is already granted, WRITE_SETTINGS included, so no dialog is shown at all.
        if (permissions.isEmpty()) {
            onPermissionReady();
            return;
        }

        //remove WRITE_SECURE_SETTINGS from list, it cannot be granted from user prompt.
        //remove WRITE_SETTINGS, it is handled separately through Settings.System.canWrite.
        while (permissions.remove("android.permission.WRITE_SECURE_SETTINGS")) ;
        // remove() drops one copy and reports whether there was one; the loop after it clears any
        // duplicates.
        hasWriteSettings = permissions.remove("android.permission.WRITE_SETTINGS");
        while (permissions.remove("android.permission.WRITE_SETTINGS")) ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //remove SET_TIME_ZONE from list, it cannot be granted from user prompt.
            while (permissions.remove("android.permission.SET_TIME_ZONE")) ;
        }

        // Only permissions that no prompt can grant were left.
        if (permissions.isEmpty()) { //app already have all permissions.
            if (hasWriteSettings)
                checkAndStartForWriteSettings(context);
            else
                onPermissionReady();
            return;
        }
        String[] raw = new String[permissions.size()];
        for (int i=0;i<raw.length;i++)
            raw[i] = permissions.get(i);
        ActivityCompat.requestPermissions(context, raw, 12233);

        hasRequested = true;
    }

    /**
     * Permissions the subclass needs; each is checked with checkSelfPermission and kept for the
     * prompt only if not granted.
     */
    protected abstract String[] rawListPermissions();

    private List<String> getRequiredPermissions(AbstractActivity ctx) {
        final String[] requested = rawListPermissions();
        final List<String> toRequest = new ArrayList<>();

        for (String p : requested) {
            int status = ContextCompat.checkSelfPermission(ctx, p);
            boolean granted =  status== PackageManager.PERMISSION_GRANTED;
            Log.i("Tobin", "getRequiredPermissions:    "+(granted? "GRANTED":status) +"   "+p);
            if (!granted) toRequest.add(p);
        }
        return toRequest;
    }

    protected abstract void onPermissionReady();

    /**
     * Below Android M, or when write access is already given, the flow finishes at once. Otherwise
     * a dialog's OK opens this app's system-settings permission screen, and this path ends there
     * without calling onPermissionReady.
     */
    private void checkAndStartForWriteSettings(final AbstractActivity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            final AlertDialog dlg = new AlertDialog.Builder(context).setMessage("Please grant the permission: Can modify system settings.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                }
            }).create();
            context.showAlertDialog(dlg);
        } else {
            //system settings are already writable
            onPermissionReady();
        }


    }

    public void onRequestPermissionsResult(final AbstractActivity ctx, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reset before handling, so the retry can set it again through checkAndRequest.
        if (hasRequested) {
            hasRequested = false;   //reset
            final List<String> failList = new ArrayList<>();
            // An interrupted request comes back with empty arrays, and is refused like a denial.
            for (int i=0;i<permissions.length;i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    failList.add(permissions[i]);
            }
            // A single denial is enough to block. The dialog's button reruns checkAndRequest,
            // which filters the list again and prompts only for what is still missing.
            if (!failList.isEmpty() || permissions.length == 0) {
                //some is failed!
                final AlertDialog dlg = new AlertDialog.Builder(ctx)
                        .setMessage("You must allow all permissions to continue")
                        .setPositiveButton("Ok, try again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkAndRequest(ctx);
                            }
                        }).create();
                ctx.showAlertDialog(dlg);
                return;
            }

            //all permission is granted!
            if (hasWriteSettings)
                checkAndStartForWriteSettings(ctx);
            else
                onPermissionReady();
        }

    }
}
