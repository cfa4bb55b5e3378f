package com.welteno.pager.activity;

import android.widget.TextView;

import com.welteno.pager.PagerActivity;
import com.welteno.pager.R;
import com.welteno.pager.data.MainStep;
import com.welteno.standin.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PagerStartTest {

    @Test
    public void startShowsHeaderBindsServiceAndBeginsAtCheck() {
        System.setProperty("pager.cms.url", "http://127.0.0.1:9/");
        AndroidHost host = new AndroidHost();
        PagerActivity activity = host.launch("start-test-device");

        assertTrue(AndroidHost.waitUntil(() -> activity.mService != null, 3000));
        assertSame(host.service.get(), activity.mService);
        assertTrue(AndroidHost.waitUntil(() -> activity.mService.getCurrentStep() == MainStep.Check, 3000));
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.actionTitle)).getText().toString());
    }
}
