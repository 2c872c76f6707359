package com.belmefen.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Rings for an incoming call, following the device's ringer mode: in normal
 * mode it plays the chosen ringtone and vibrates, in vibrate mode it only
 * vibrates, in silent mode it does neither.  Ringing stops by itself after
 * 60 seconds.
 */
final class RingPlayer {
    // Vibration waveform: no delay, 800 ms on, 600 ms off; repeats from index 1.
    private static final long[] PATTERN = {0, 800, 600};

    private static Ringtone tone;
    private static Vibrator vib;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private RingPlayer() {}

    static synchronized void start(Context ctx) { start(ctx, false); }

    static synchronized void start(Context ctx, boolean videoCall) {
        // Clears any ring already running, including its pending timeout, so a second start never
        // leaves an earlier tone or vibration going. The lock is reentrant, so calling stop here
        // is fine.
        stop();
        Context c = ctx.getApplicationContext();
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getRingerMode();
        // This label goes to the diag log; any vibration or sound failure is appended to it.
        String played = mode == AudioManager.RINGER_MODE_SILENT ? "silent"
                : mode == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "ring";

        if (mode != AudioManager.RINGER_MODE_SILENT) {
            try {
                // VibratorManager exists only from API 31; older releases return the Vibrator
                // directly.
                vib = Build.VERSION.SDK_INT >= 31
                        ? ((VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
                        : (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
                // Repeat index 1 loops over 800 on and 600 off, skipping the leading 0 delay: a
                // 1400 ms cycle.
                VibrationEffect effect = VibrationEffect.createWaveform(PATTERN, 1);
                if (Build.VERSION.SDK_INT >= 33) {
                    vib.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE));
                } else {
                    vib.vibrate(effect, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                }
            } catch (Exception e) { played += " (no vibration: " + e.getClass().getSimpleName() + ")"; }
        }

        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                // a video call may have its own ringtone; otherwise the chosen one is used
                SharedPreferences prefs = c.getSharedPreferences("ring101", Context.MODE_PRIVATE);
                String videoTone = videoCall ? prefs.getString("ringtone_video", "") : "";
                // The name is lowercased, then every character outside a-z and 0-9 is dropped:
                // "Kalimba-2" becomes "ring_kalimba2".
                String toneName = videoTone != null && !videoTone.isEmpty() ? videoTone
                        : prefs.getString("ringtone", "kalimba");
                // the tone name maps to a raw resource named "ring_<name>"
                int id = c.getResources().getIdentifier(
                        "ring_" + toneName.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", ""), "raw", c.getPackageName());
                // an unknown tone falls back to the default ring
                if (id == 0) id = R.raw.ring101;
                Uri snd = Uri.parse(
                        "android.resource://" + c.getPackageName() + "/" + id);
                Ringtone r = RingtoneManager.getRingtone(c, snd);
                r.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                // Before API 28 setLooping is not available, so the tone plays once.
                if (Build.VERSION.SDK_INT >= 28) r.setLooping(true); // keep ringing until stopped
                r.play();
                tone = r;
            } catch (Exception e) { played += " (no sound: " + e.getClass().getSimpleName() + ")"; }
        }
        // log what was played together with the ring volume
        Ring101Plugin.diag(c, "ring:player", played + (videoCall ? " | video" : "")
                + " | ring volume " + am.getStreamVolume(AudioManager.STREAM_RING)
                + "/" + am.getStreamMaxVolume(AudioManager.STREAM_RING));

        // stop() runs on the main looper after 60 000 ms unless a later start or stop removes it
        // first.
        handler.postDelayed(RingPlayer::stop, 60_000); // give up after 60 seconds
    }

    static synchronized void stop() {
        // Removes the pending 60-second timeout, so an earlier ring's timer can't cut a later ring
        // short.
        handler.removeCallbacksAndMessages(null);
        try { if (tone != null) tone.stop(); } catch (Exception ignored) {}
        try { if (vib != null) vib.cancel(); } catch (Exception ignored) {}
        tone = null;
        vib = null;
    }
}
