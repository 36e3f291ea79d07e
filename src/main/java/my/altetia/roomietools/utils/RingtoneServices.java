package my.altetia.roomietools.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The call screen's ringing: the device's ringtone for an incoming call, the given raw ring-back
 * tone for an outgoing one, both looping until stopped. A sound that cannot be played is skipped;
 * the call goes on without it.
 */
public class RingtoneServices {

    private final Context context;
    private final int outgoingResId;
    private MediaPlayer mediaPlayer;

    public RingtoneServices(Context context, int outgoingResId) {
        // The application context keeps the player from holding an activity after that activity
        // ends.
        this.context = context.getApplicationContext();
        this.outgoingResId = outgoingResId;
    }

    /**
     * Starts ringing, replacing any sound already playing.
     */
    public synchronized void startMediaPlayer(boolean outgoing) {
        // The old sound is released first so two loops never overlap. If the new one then fails,
        // nothing plays at all.
        releaseMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        try {
            if (outgoing) {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(outgoingResId);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The caller owns the descriptor and may close it as soon as setDataSource
                    // returns.
                    afd.close();
                }
                // Audio attributes are set before prepare so they take effect.
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            } else {
                Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                player.setDataSource(context, ringtone);
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            }
            player.setLooping(true);
            // The synchronous prepare blocks the calling thread until the sound is ready.
            player.prepare();
            player.start();
            // Stored only after start succeeds, so the field is either null or a player that has
            // started.
            mediaPlayer = player;
        } catch (Exception e) {
            // A player that failed to set up is freed here, and the field stays null.
            player.release();
        }
    }

    /**
     * Stops the sound; does nothing when nothing plays, so it may be called any number of times.
     */
    public synchronized void stopMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    // A stopped player is not restarted. startMediaPlayer builds a new one, and
                    // releaseMediaPlayer is still needed to free this one.
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                // already stopped or never prepared
            }
        }
    }

    public synchronized void releaseMediaPlayer() {
        // Safe to call repeatedly; once the player is freed, later calls do nothing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
