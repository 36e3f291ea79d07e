/*
 * Keeps a call's audio on one device, recomputed by updateAudioDeviceState whenever a headset
 * event, a user choice or a new default arrives. start saves the mode, speakerphone and mute
 * settings, takes focus and registers the receiver; stop undoes these and clears the selection.
 * Routing happens only between the two calls. The choice is the user's pick if it is still
 * available, then Bluetooth, then a wired headset, then the default. route switches SCO and the
 * speakerphone to match.
 */
package com.lorvevio.videochat;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Routes a call's audio through Android's AudioManager between the earpiece, the speaker, a wired
 * headset and a Bluetooth headset. A headset takes the audio when it is plugged in or connects;
 * selectAudioDevice picks another available device until the headsets change; otherwise the default
 * device plays. A plugged headset replaces the earpiece.
 */
public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    public interface BluetoothAudioDeviceStateListener {
        void onStateChanged(boolean connected);
    }

    private final Context context;
    private final AudioManager audioManager;
    /**
     * Ignores focus changes. It is kept in a field because the same instance must be passed to
     * abandonAudioFocus to release the request.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
    };
    private AudioManagerEvents events;
    private OnWiredHeadsetStateListener wiredHeadsetStateListener;
    private BluetoothAudioDeviceStateListener bluetoothStateListener;
    private boolean running;
    /**
     * These three are captured by start and written back by stop, so it is their values at the
     * moment of start that are restored.
     */
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;
    private boolean hasWiredHeadset;
    private boolean hasBluetoothHeadset;
    private AudioDevice defaultAudioDevice;
    /**
     * NONE means there is no user choice. Every headset change resets it to NONE, so the new
     * headset takes over.
     */
    private AudioDevice userSelectedAudioDevice = AudioDevice.NONE;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    /**
     * Starts empty and is emptied again by stop, so selectAudioDevice does nothing whenever the
     * manager is not running.
     */
    private Set<AudioDevice> audioDevices = EnumSet.noneOf(AudioDevice.class);

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The plug broadcast reports state 1 for plugged; any other value, or a missing
                // extra, reads as unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                // A broadcast with an unchanged state does no work, including the sticky one
                // delivered right after registering.
                if (plugged != hasWiredHeadset) {
                    hasWiredHeadset = plugged;
                    userSelectedAudioDevice = AudioDevice.NONE;
                    if (wiredHeadsetStateListener != null) {
                        wiredHeadsetStateListener.onWiredHeadsetStateChanged(plugged, intent.getIntExtra("microphone", 0) == 1);
                    }
                    updateAudioDeviceState();
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                boolean connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                        == BluetoothProfile.STATE_CONNECTED;
                if (connected != hasBluetoothHeadset) {
                    hasBluetoothHeadset = connected;
                    userSelectedAudioDevice = AudioDevice.NONE;
                    if (bluetoothStateListener != null) {
                        bluetoothStateListener.onStateChanged(connected);
                    }
                    updateAudioDeviceState();
                }
            }
        }
    };

    private AppRTCAudioManager(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A device with telephony defaults to the earpiece; one without it, e.g. a tablet,
        // defaults to the speaker.
        defaultAudioDevice = hasEarpiece() ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    /**
     * The earpiece (speaker on a device without one) or the speaker.
     */
    public void setDefaultAudioDevice(AudioDevice device) {
        if (device == AudioDevice.EARPIECE) {
            defaultAudioDevice = hasEarpiece() ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
        } else if (device == AudioDevice.SPEAKER_PHONE) {
            defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
        }
        // Outside a call, the new default just waits for start, which recomputes the route.
        if (running) {
            updateAudioDeviceState();
        }
    }

    public void setOnWiredHeadsetStateListener(OnWiredHeadsetStateListener listener) {
        wiredHeadsetStateListener = listener;
    }

    public void setBluetoothAudioDeviceStateListener(BluetoothAudioDeviceStateListener listener) {
        bluetoothStateListener = listener;
    }

    /**
     * Takes the audio for a call (focus, communication mode, microphone on) until stop, and follows
     * the headsets; events hear each change of the devices.
     */
    public void start(AudioManagerEvents events) {
        // A second start would overwrite the saved settings with the call's own, and stop could
        // then no longer restore them.
        if (running) {
            return;
        }
        running = true;
        this.events = events;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        // Headset state is read now because the receiver reports only changes from here on.
        hasWiredHeadset = audioManager.isWiredHeadsetOn();
        hasBluetoothHeadset = hasBluetoothOutput();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        updateAudioDeviceState();
    }

    /**
     * Gives the audio back as start found it.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        context.unregisterReceiver(receiver);
        // SCO is closed only when Bluetooth carries the audio, the one case in which route opened
        // it.
        if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
        events = null;
        userSelectedAudioDevice = AudioDevice.NONE;
        selectedAudioDevice = AudioDevice.NONE;
        audioDevices = EnumSet.noneOf(AudioDevice.class);
    }

    /**
     * Only an available device can be selected.
     */
    public void selectAudioDevice(AudioDevice device) {
        // An unavailable device, e.g. EARPIECE while a wired headset is plugged in, is ignored and
        // no event fires.
        if (audioDevices.contains(device)) {
            userSelectedAudioDevice = device;
            updateAudioDeviceState();
        }
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    public Set<AudioDevice> getAudioDevices() {
        return Collections.unmodifiableSet(audioDevices);
    }

    private void updateAudioDeviceState() {
        // The speaker is always offered. The earpiece is offered only when no wired headset is
        // plugged in, since the headset takes its place.
        Set<AudioDevice> devices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (hasBluetoothHeadset) {
            devices.add(AudioDevice.BLUETOOTH);
        }
        if (hasWiredHeadset) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else if (hasEarpiece()) {
            devices.add(AudioDevice.EARPIECE);
        }
        AudioDevice device;
        // Example: with Bluetooth connected and the user's pick SPEAKER_PHONE, the speaker plays
        // because it is in the set. After any headset change the pick is NONE, which is never in
        // the set, so Bluetooth wins.
        if (devices.contains(userSelectedAudioDevice)) {
            device = userSelectedAudioDevice;
        } else if (hasBluetoothHeadset) {
            device = AudioDevice.BLUETOOTH;
        } else if (hasWiredHeadset) {
            device = AudioDevice.WIRED_HEADSET;
        } else {
            device = defaultAudioDevice;
        }
        // Computed before the fields are replaced, so a change of either the set or the device
        // fires exactly one event.
        boolean changed = device != selectedAudioDevice || !devices.equals(audioDevices);
        audioDevices = devices;
        // route runs only for a different device, so SCO is not restarted when only the set
        // changes.
        if (device != selectedAudioDevice) {
            route(device);
        }
        if (changed && events != null) {
            events.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
        }
    }

    private void route(AudioDevice device) {
        // Leaving Bluetooth closes its SCO link first. route runs only for a new device, so this
        // never closes a link it is about to reopen.
        if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device == AudioDevice.BLUETOOTH) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
        selectedAudioDevice = device;
    }

    private boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * A Bluetooth headset already connected when the call starts (later ones are announced).
     */
    private boolean hasBluetoothOutput() {
        // Before API 23 getDevices does not exist, so a headset connected before start is not seen
        // until its next connection broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
        }
        return false;
    }
}
