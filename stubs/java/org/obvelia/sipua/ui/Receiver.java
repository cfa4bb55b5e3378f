// Stand-in for the SIP user agent's entry point (not served): it makes the engine and keeps
// RegisterService running beside it.
package org.obvelia.sipua.ui;

import android.content.Context;
import android.content.Intent;

public class Receiver {
    /** The context the engine was made with; null once halted. */
    public static Context mContext;
    /** The running RegisterService, or null. */
    public static Context sContext;
    public static ObveliaEngine mObveliaEngine;

    public static synchronized ObveliaEngine engine(Context context) {
        if (mObveliaEngine == null) {
            mObveliaEngine = new ObveliaEngine(context);
            mContext = context.getApplicationContext();
            mContext.startService(new Intent(mContext, RegisterService.class));
        }
        return mObveliaEngine;
    }

    /** Drops the call notification; with no calls in progress here there is none to drop. */
    public static void pos(boolean clear) {
    }

    /** Registers again for the given seconds; this engine's registration follows the stored credentials. */
    public static void reRegister(int expires) {
    }
}
