// The launcher: Robolectric stands in for the Android host. It starts the vendor's servers'
// stand-in, then PagerApplication and PagerActivity as a device's launcher does, plays the
// person's steps given in launch.script, lets the app run, prints what its screen shows and saves
// a PNG of it. Run it with the README's start command.
package com.welteno.standin;

import com.welteno.pager.PagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PagerLauncher {

    @Test
    public void launch() throws Exception {
        long seconds = Long.getLong("launch.seconds", 10);
        String deviceId = System.getProperty("launch.device", "pager-device-01");
        VendorServers servers = VendorServers.start();
        System.out.println("Vendor servers' stand-in: CMS " + System.getProperty("pager.cms.url")
                + ", cloud and host " + System.getProperty("pager.cloud.url"));
        try {
            AndroidHost host = new AndroidHost();
            PagerActivity activity = host.launch(deviceId);
            System.out.println("Pager started on device " + deviceId);
            AndroidHost.runFor(6000);
            AndroidHost.play(System.getProperty("launch.script", ""));
            AndroidHost.runFor(seconds * 1000);
            System.out.print(AndroidHost.describe(AndroidHost.top()));
            File png = AndroidHost.savePng(AndroidHost.top(), new File("target/screen.png"));
            System.out.println("Screen saved to " + png.getAbsolutePath());
        } finally {
            servers.stop();
        }
    }
}
