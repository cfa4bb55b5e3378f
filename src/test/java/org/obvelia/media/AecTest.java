package org.obvelia.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** Job 25: echo cancelling and noise suppression on a recording, where the device has them. */
@RunWith(RobolectricTestRunner.class)
public class AecTest {

    private static List<String> aec() {
        ShadowLog.clear();
        RtpStreamSenderNew_SDK16.aec(new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200));
        List<String> said = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RecSend")) said.add(item.msg);
        return said;
    }

    @Test
    public void aecSwitchesOnTheDevicesEchoCancellerAndNoiseSuppressor() {
        assertEquals(Arrays.asList("aec:   not-available", "ns:   not-available"), aec());

        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "aec", "device"));
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "ns", "device"));
        assertEquals(Arrays.asList("aec:   not-null  &&  not-enable", "ns:   not-null  &&  not-enable"), aec());
    }
}
