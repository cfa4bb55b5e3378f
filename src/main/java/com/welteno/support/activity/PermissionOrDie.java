/*
 * Blocks an activity until every permission from rawListPermissions is granted, starting the check
 * in onCreate. Ungranted runtime permissions are asked for in one batch. Any refusal shows a
 * dialog whose only button asks again, so the flow repeats until all are granted. If
 * WRITE_SETTINGS was among the ungranted entries, the system write-settings screen is offered
 * afterwards, and onResume checks again on return.
 */
package com.welteno.support.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_SECURE_SETTINGS;
import static android.Manifest.permission.WRITE_SETTINGS;

public abstract class PermissionOrDie extends AbstractActivity
{
    /**
     * True only when WRITE_SETTINGS was ungranted at the last check. It decides whether the
     * write-settings step follows a runtime request that was fully granted.
     */
    private boolean hasWriteSettings = false;
    /** Set when the write-settings screen is opened, so onResume checks again on return. */
    private boolean isCallingWriteSettings = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.checkAndRequest();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(this.isCallingWriteSettings)
        {
            this.isCallingWriteSettings = false;
            this.checkAndStartForWriteSettings();
        }
    }

    /**
     * Read anew on each check, including every retry from the refusal dialog.
     */
    protected abstract String[] rawListPermissions();

    private void checkAndStartForWriteSettings()
    {
        // Below API 23 the settings grant is not checked, and readiness is reported directly.
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            if(!android.provider.Settings.System.canWrite(this))
            {
                // The dialog offers only OK. Pressing it opens the system screen and sets the
                // flag, so onResume calls this method again on return and repeats the prompt until
                // canWrite is true.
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
                }).create());
            }
            else
            {
                this.onPermissionReady();
            }
        }
        else
        {
            this.onPermissionReady();
        }
    }

    private void checkAndRequest()
    {
        final List<String> list = new ArrayList<>();
        list.addAll(this.getRequiredPermissions());
        if(!list.isEmpty())
        {
            // settings permissions are handled by a dedicated screen, not the runtime request
            this.hasWriteSettings = list.remove( WRITE_SETTINGS );
            // The remove call above returns true only if an entry was removed. So hasWriteSettings
            // stays false when WRITE_SETTINGS is granted or not listed.
            while(list.remove( WRITE_SETTINGS )){}
            while(list.remove( WRITE_SECURE_SETTINGS )){}
            if(list.isEmpty())
            {
                if(this.hasWriteSettings)
                {
                    this.checkAndStartForWriteSettings();
                }
                else
                {
                    this.onPermissionReady();
                }
            }
            else
            {
                String[] arr = new String[list.size()];
                for(int i = 0; i<arr.length; i++)
                {
                    arr[i] = list.get(i);
                }
                // Same request code that onRequestPermissionsResult filters on.
                ActivityCompat.requestPermissions( this, arr, 11223 );
            }
        }
        else
        {
            this.onPermissionReady();
        }
    }

    /**
     * Re-reads rawListPermissions and returns its entries not yet granted, in order, logging each
     * check.
     */
    private List<String> getRequiredPermissions()
    {
        final String[] rawList = this.rawListPermissions();
        final List<String> list = new ArrayList<>();
        {
            for(String permission : rawList)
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
            // grantResults lines up with permissions by index; empty arrays, from an interrupted
            // request, are a refusal too.
            for(int i = 0; i<permissions.length; i++) if(grantResults[i] != PackageManager.PERMISSION_GRANTED) list.add(permissions[i]);

            // For example, one permission with a denied result gives a one-entry list and shows
            // the retry dialog. An all-granted result moves on to the write-settings step or to
            // readiness.
            if(!list.isEmpty() || permissions.length == 0)
            {
                this.showAlertDialog(new AlertDialog.Builder(this).setMessage("You must allow all permissions to continue").setPositiveButton("Ok, try again", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Retrying reruns the full check, so permissions granted in the meantime
                        // are not asked for again.
                        PermissionOrDie.this.checkAndRequest();
                    }
                }).create());
            }
            else
            {
                if(this.hasWriteSettings)
                {
                    this.checkAndStartForWriteSettings();
                }
                else
                {
                    this.onPermissionReady();
                }
            }
        }
    }

    /**
     * Called once no runtime permission is missing and, when needed, writing system settings is
     * allowed. The default does nothing.
     */
    protected void onPermissionReady()
    {
    }
}
