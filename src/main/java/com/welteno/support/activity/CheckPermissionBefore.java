/*
 * Runs a permission gate for an activity and then hands control to a runnable supplied by the
 * caller. A request first asks at runtime for each listed permission not yet granted, leaving out
 * the two settings permissions. If the list pairs CHANGE_WIFI_STATE with a location permission, it
 * then checks that a location provider is on. If WRITE_SETTINGS is listed, it then checks the
 * system write-settings grant. A step that needs the user opens a dialog or a system screen, and
 * onResume resumes the flow from lastRequest and the calling flags. Cancelling any dialog drops
 * the pending request and its runnable.
 */
package com.welteno.support.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.Manifest.permission.WRITE_SECURE_SETTINGS;
import static android.Manifest.permission.WRITE_SETTINGS;

public abstract class CheckPermissionBefore extends AbstractActivity
{
    /**
     * Both flags come from the raw list of the latest request, not from what is granted.
     * checkIfReady reads them to decide which extra steps run.
     */
    protected boolean hasWriteSettings = false;
    protected boolean hasScanWifi = false;
    /**
     * Non-null while a request is pending. onResume acts only when it is set, so clearing it ends
     * the flow.
     */
    private String[] lastRequest;
    /**
     * Set just before the runtime request, so the next onResume confirms the outcome instead of
     * starting the request over.
     */
    private boolean isCallingPermission = false;
    private boolean isCallingLocation = false;
    private boolean isCallingWriteSettings = false;

    /**
     * These mark the wifi-scan and write-settings steps as passed in the current pass, so
     * checkIfReady can move on to the next step. Each new request resets them.
     */
    private boolean proceededScanWifi = false;
    private boolean proccededWriteSettings = false;
    private Runnable onReadyRunnable;

    protected void checkAndRequest(Runnable onReadyRunnable)
    {
        this.checkAndRequest(this.rawListPermissions(), onReadyRunnable);
    }

    /**
     * The default list is empty. With it, the one-argument checkAndRequest sets no step flags, so
     * checkIfReady runs the runnable straight away.
     */
    protected String[] rawListPermissions()
    {
        return new String[] {};
    }

    protected void checkAndRequest(String[] rawListPermissions, Runnable onReadyRunnable)
    {
        // A null list is ignored: no state changes and the runnable does not run.
        if(rawListPermissions == null) return;
        // list all the permissions (user must have)

        this.lastRequest = rawListPermissions;

        final List<String>listRaw = Arrays.asList(rawListPermissions);
        // Only ungranted permissions are kept for asking. The flags below still use the full raw
        // list, so a listed WRITE_SETTINGS triggers its step even when nothing is ungranted.
        final List<String> list = new ArrayList<>( this.getRequiredPermissions(rawListPermissions) );

        this.onReadyRunnable = onReadyRunnable;
        // These flags follow each request's own list.
        this.hasWriteSettings = listRaw.contains(WRITE_SETTINGS);
        // For example, {CHANGE_WIFI_STATE, ACCESS_FINE_LOCATION} sets hasScanWifi, but
        // CHANGE_WIFI_STATE alone does not.
        this.hasScanWifi =
            listRaw.contains(CHANGE_WIFI_STATE) &&
            (listRaw.contains(ACCESS_COARSE_LOCATION) || listRaw.contains(ACCESS_FINE_LOCATION));

        // Resetting the step flags makes every call walk all steps again from the first, including
        // the rerun from onResume.
        this.proccededWriteSettings = this.proceededScanWifi = this.isCallingWriteSettings =
        this.isCallingLocation = this.isCallingPermission = false;
        this.checkAndRequest(list);
    }

    private void checkAndRequest(@NonNull List<String> list)
    {
        if(!list.isEmpty())
        {
            // settings permissions are handled by dedicated screens, not the runtime request
            list.remove( WRITE_SETTINGS );
            while(list.remove( WRITE_SETTINGS )){}
            while(list.remove( WRITE_SECURE_SETTINGS )){}
            // If only settings permissions were missing, there is nothing to ask at runtime, so
            // the flow goes on to the extra steps.
            if(list.isEmpty())
            {
                this.checkIfReady();
            }
            else
            {
                String[] arr = new String[list.size()];
                for(int i = 0; i<arr.length; i++)
                {
                    arr[i] = list.get(i);
                }

                this.isCallingPermission = true;
                // 11223 is the request code that onRequestPermissionsResult filters on. The
                // outcome itself is read again by checkAndConfirm when the activity resumes.
                ActivityCompat.requestPermissions( this, arr, 11223 );
            }
        }
        else
        {
            this.checkIfReady();
        }
    }

    /**
     * Returns the entries of the given array whose checkSelfPermission result is not
     * PERMISSION_GRANTED, in order and with duplicates kept, and logs each check.
     */
    private List<String> getRequiredPermissions(String[] rawListPermissions)
    {
        final List<String> list = new ArrayList<>();
        {
            for(String permission : rawListPermissions)
            {
                int per = ContextCompat.checkSelfPermission(this, permission);
                boolean isGranted = (per == PackageManager.PERMISSION_GRANTED);
                Log.i("DlyActivity", "getRequiredPermissions:    " + (isGranted?"GRANTED" : per) + "   " + permission);
                if ( !isGranted )
                {
                    list.add ( permission );
                }
            }
        }
        return list;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 11223)
        {
            List<String> list = new ArrayList<>();
            for(int i = 0; i<permissions.length; i++) if(grantResults[i] != PackageManager.PERMISSION_GRANTED) list.add(permissions[i]);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // With no pending request, resuming does nothing. After the runtime request, the outcome
        // is confirmed. After any other pause, such as a return from the location or
        // write-settings screen, the whole request reruns from the start with the same runnable.
        if(this.lastRequest != null)
        {
            if(this.isCallingPermission)
            {
                this.isCallingPermission = false;
                this.checkAndConfirm();
            }
            else
            {
                this.checkAndRequest(this.lastRequest, this.onReadyRunnable);
            }
        }
    }

    /**
     * Re-reads the grants for the whole last request. If only settings permissions are still
     * missing, it goes on to the extra steps; otherwise it lets the user ask again or give up.
     */
    private void checkAndConfirm()
    {
        final List<String> list = new ArrayList<>(this.getRequiredPermissions(this.lastRequest));
        if(!list.isEmpty())
        {
            list.remove( WRITE_SETTINGS );
            while(list.remove( WRITE_SETTINGS )){}
            while(list.remove( WRITE_SECURE_SETTINGS )){}
            if(list.isEmpty())
            {
                this.checkIfReady();
            }
            else
            {
                this.showAlertDialog(new AlertDialog.Builder(this).setMessage("You must allow all permissions to continue").setPositiveButton("Ok, try again", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        checkAndRequest(CheckPermissionBefore.this.lastRequest, CheckPermissionBefore.this.onReadyRunnable);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Clearing these makes later resumes do nothing, so the runnable is
                        // dropped.
                        CheckPermissionBefore.this.onReadyRunnable = null;
                        CheckPermissionBefore.this.lastRequest = null;
                    }
                }).create());
            }
        }
        else
        {
            this.checkIfReady();
        }
    }

    /**
     * Runs the extra steps in a fixed order: the location check for wifi scanning first, then
     * write settings. Each step sets its proceeded flag and calls back here, so the runnable runs
     * only after every step that applies has passed.
     */
    private void checkIfReady()
    {
        if( this.hasScanWifi && !this.proceededScanWifi )
        {
            this.checkAndStartForWifiScan();
        }
        else if( this.hasWriteSettings && !this.proccededWriteSettings )
        {
            this.checkAndStartForWriteSettings();
        }
        else
        {
            this.onPermissionReady();
        }
    }

    private void checkAndStartForWriteSettings()
    {
        // Below API 23, or when the app can already write settings, the step passes at once.
        if (Build.VERSION.SDK_INT >= 23 && !android.provider.Settings.System.canWrite(this))
        {
            // Reset before the dialog shows, so dismissing it without OK clears the request. OK
            // sets the flag before the settings screen opens, so the dismiss listener then keeps
            // the request for onResume to rerun.
            this.isCallingWriteSettings = false;
            this.showAlertDialog(new AlertDialog.Builder(this).setMessage("Please grant the permission: Can modify system settings.").setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onClick(DialogInterface dialog, int which)
                {
                    isCallingWriteSettings = true;
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    startActivity(intent);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    CheckPermissionBefore.this.onReadyRunnable = null;
                    CheckPermissionBefore.this.lastRequest = null;
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if(!CheckPermissionBefore.this.isCallingWriteSettings)
                    {
                        CheckPermissionBefore.this.onReadyRunnable = null;
                        CheckPermissionBefore.this.lastRequest = null;
                    }
                }
            }).create());
        }
        else
        {
            this.proccededWriteSettings = true;
            this.checkIfReady();
        }
    }

    private void checkAndStartForWifiScan()
    {
        // Below API 23 this step passes without checking the location service.
        if(Build.VERSION.SDK_INT >= 23 && !this.isLocationEnabled())
        {
            // Same scheme as the write-settings dialog: only OK sets the flag that lets the
            // dismiss listener keep the pending request.
            this.isCallingLocation = false;
            this.showAlertDialog(new AlertDialog.Builder(this).setMessage("Since Android 6, in order to use the Wifi scanning & joining features, you must enable the location service first").setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    CheckPermissionBefore.this.isCallingLocation = true;
                    CheckPermissionBefore.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    CheckPermissionBefore.this.onReadyRunnable = null;
                    CheckPermissionBefore.this.lastRequest = null;
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if(!CheckPermissionBefore.this.isCallingLocation)
                    {
                        CheckPermissionBefore.this.onReadyRunnable = null;
                        CheckPermissionBefore.this.lastRequest = null;
                    }
                }
            }).create());
        }
        else
        {
            this.proceededScanWifi = true;
            this.checkIfReady();
        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. An exception from
     * either lookup leaves that provider counted as disabled.
     */
    protected boolean isLocationEnabled()
    {
        LocationManager lm = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try
        {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex) {}

        try
        {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex) {}

        return (networkEnabled || gpsEnabled);

    }

    /**
     * The runnable runs at most once; it and lastRequest are cleared before it runs, so a request
     * that it starts itself stays pending.
     */
    protected void onPermissionReady()
    {
        // A subclass that overrides this method replaces the runnable call unless it calls super.
        final Runnable onReadyRunnable = this.onReadyRunnable;
        this.onReadyRunnable = null;
        this.lastRequest = null;
        if(onReadyRunnable != null)
        {
            onReadyRunnable.run();
        }
    }
}
