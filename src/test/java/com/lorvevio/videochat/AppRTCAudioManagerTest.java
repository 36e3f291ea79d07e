/*
 * Checks how AppRTCAudioManager chooses the audio route under Robolectric. With telephony
 * reported, the earpiece is the default until a wired headset plug broadcast arrives. After that
 * the headset is selected, the earpiece drops out of the available set, and the speaker can be
 * chosen but the earpiece cannot. stop then restores normal mode and turns the speaker off.
 * Without telephony, the earpiece default falls back to the speaker; each test sets the feature
 * before create and start, since the outcome depends on it.
 */
package com.lorvevio.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.lorvevio.videochat.AppRTCAudioManager.AudioDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Audio routing as the app's call screen drives it: earpiece by default, a speaker button, headsets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppRTCAudioManagerTest {

    /**
     * The system AudioManager below belongs to this application, and its mode and speaker state
     * are checked against what the manager sets.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Test
    public void aPluggedHeadsetTakesTheCallFromTheEarpieceAndTheSpeakerCanBeChosen() {
        // Reporting telephony makes the earpiece available; the second test turns it off, and the
        // earpiece is then absent from getAudioDevices.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AppRTCAudioManager manager = AppRTCAudioManager.create(app);
        manager.setDefaultAudioDevice(AudioDevice.EARPIECE);
        List<String> headsets = new ArrayList<>();
        // Each plug event is recorded as "plugged hasMicrophone", so one plug with a microphone
        // reads [true true].
        manager.setOnWiredHeadsetStateListener((plugged, hasMicrophone) -> headsets.add(plugged + " " + hasMicrophone));
        // The device-change callback is left empty; the selection is read back through the getters
        // instead.
        manager.start((device, devices) -> {
        });
        assertEquals(AudioDevice.EARPIECE, manager.getSelectedAudioDevice());
        // start puts the system AudioManager into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // The plug broadcast has state 1 (plugged) and microphone 1. It goes through the system,
        // so the main looper is idled before asserting.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true true]", headsets.toString());
        assertEquals(AudioDevice.WIRED_HEADSET, manager.getSelectedAudioDevice());
        // With the headset in, the earpiece leaves the set and only the speaker and the headset
        // remain.
        assertEquals(EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.WIRED_HEADSET), manager.getAudioDevices());

        manager.selectAudioDevice(AudioDevice.SPEAKER_PHONE);
        assertTrue(audio.isSpeakerphoneOn());
        // the earpiece is not there while the headset is plugged
        manager.selectAudioDevice(AudioDevice.EARPIECE);
        // Asking for an absent device keeps the previous choice, the speaker.
        assertEquals(AudioDevice.SPEAKER_PHONE, manager.getSelectedAudioDevice());

        manager.stop();
        // stop returns the mode to normal and turns the speaker off.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void withoutAnEarpieceTheDefaultIsTheSpeaker() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        AppRTCAudioManager manager = AppRTCAudioManager.create(app);
        manager.setDefaultAudioDevice(AudioDevice.EARPIECE);
        manager.start((device, devices) -> {
        });

        // The earpiece default is not available, so start selects the speaker and switches
        // speakerphone on.
        assertEquals(AudioDevice.SPEAKER_PHONE, manager.getSelectedAudioDevice());
        assertEquals(EnumSet.of(AudioDevice.SPEAKER_PHONE), manager.getAudioDevices());
        assertTrue(audio.isSpeakerphoneOn());
        manager.stop();
    }
}
