/*
 * Checks that RtpStreamSenderNew_SDK16.aec attaches the device's echo canceller and noise
 * suppressor to a recording's audio session, and makes no effect when the device reports none. A
 * custom shadow records each AudioEffect that reaches native_setup, together with its session id,
 * in creation order. The test runs aec first with no effects registered, then after registering
 * AEC and NS descriptors. A third call for a second recording checks that the first recording's
 * effects are released.
 */
package org.obvelia.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 25: echo cancelling and noise suppression on a recording, where the device has them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AecTest.MadeEffects.class)
public class AecTest {

    /** Robolectric's shadow misses the effects made on SDK 35; this one keeps each with its session. */
    @Implements(AudioEffect.class)
    public static class MadeEffects extends ShadowAudioEffect {
        /**
         * Static and shared by every effect. Entries are never removed, so released effects stay
         * counted after the second recording.
         */
        static final Map<AudioEffect, Integer> sessions = new LinkedHashMap<>();
        @RealObject
        AudioEffect effect;

        /**
         * Returning 0 reports success, so constructing the AudioEffect goes through.
         */
        @Implementation
        protected int native_setup(Object self, String type, String uuid, int priority, int session, int deviceType,
                String address, int[] id, Object[] descriptor, android.os.Parcel attribution, boolean probe) {
            sessions.put(effect, session);
            return 0;
        }
    }

    @Test
    public void aecSwitchesOnTheDevicesEchoCancellerAndNoiseSuppressor() {
        // 8000 Hz mono 16-bit is 16000 bytes a second, so 3200 bytes buffer 200 ms.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200);
        MadeEffects.sessions.clear();
        RtpStreamSenderNew_SDK16.aec(record);
        // With no effect descriptors registered, aec creates nothing.
        assertTrue(MadeEffects.sessions.isEmpty());

        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "aec", "device"));
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "ns", "device"));
        RtpStreamSenderNew_SDK16.aec(record);
        // One effect for each registered type, each enabled and bound to this recording's session.
        assertEquals(2, MadeEffects.sessions.size());
        for (Map.Entry<AudioEffect, Integer> made : MadeEffects.sessions.entrySet()) {
            assertTrue(made.getKey().getEnabled());
            assertEquals(record.getAudioSessionId(), (int) made.getValue());
        }

        // the next recording's effects replace them, and theirs are released
        List<AudioEffect> first = new ArrayList<>(MadeEffects.sessions.keySet());
        RtpStreamSenderNew_SDK16.aec(new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200));
        // Two new effects join the two earlier ones, which stay in the map.
        assertEquals(4, MadeEffects.sessions.size());
        for (AudioEffect effect : first) {
            try {
                effect.getEnabled();
                fail("still held");
            } catch (IllegalStateException released) {
                // A released effect throws IllegalStateException on any query, with a message
                // naming it uninitialized.
                assertTrue(released.getMessage().contains("uninitialized"));
            }
        }
    }
}
