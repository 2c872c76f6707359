package com.belmefen.phone;

import android.content.Context;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.os.Build;

// Call audio shaping: a gentle multi-band curve per audio route (earpiece, speaker).
// Off by default; each route is switched on separately.
final class CallEq {
    private CallEq() {}

    /**
     * Both route switches default to off.
     */
    static boolean on(Context c, String key) {
        return c.getSharedPreferences("ring101", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    static void set(Context c, boolean earpiece, boolean speaker) {
        c.getSharedPreferences("ring101", Context.MODE_PRIVATE).edit()
                .putBoolean("eq_ear", earpiece).putBoolean("eq_spk", speaker).apply();
    }

    // Gains in dB up to each band's upper edge (Hz).
    private static final float[][] SPEAKER  = {{150,0},{350,4},{700,1.5f},{1500,0},{2200,2},{3600,4},{8000,2},{20000,0}};
    /**
     * Each row is {upper edge Hz, gain dB}. The last band ends at 20000 Hz with 0 dB.
     */
    private static final float[][] EARPIECE = {{150,0},{350,2.5f},{700,1},{1500,0},{2200,1.5f},{3600,3},{8000,1.5f},{20000,0}};

    private static DynamicsProcessing dp;
    private static Equalizer eq;
    private static String applied = "";

    // Best effort, never fatal: DynamicsProcessing (Android 9+) for real frequency bands,
    // plain Equalizer elsewhere. Any failure logs one line and leaves audio as-is.
    static synchronized void apply(Context c, String route) {
        float[][] bands = "speaker".equals(route) && on(c, "eq_spk") ? SPEAKER
                : "earpiece".equals(route) && on(c, "eq_ear") ? EARPIECE : null;
        String want = bands == null ? "" : route;
        // "" means no curve. Repeated route events with the same result leave the running effect
        // alone.
        if (want.equals(applied)) return;
        // Only one effect exists at a time, so the old one is torn down before building a new one.
        release();
        if (bands == null) return;
        try {
            String shape = dynamics(bands, "speaker".equals(route));
            // applied is set only after the effect is built, so a failed attempt is retried on the
            // next call.
            applied = route;
            Ring101Plugin.diag(c, "audio:eq", route + " -> " + shape);
        } catch (Throwable t) {
            release();
            try {
                String shape = equalizer(bands);
                applied = route;
                Ring101Plugin.diag(c, "audio:eq", route + " -> " + shape);
            } catch (Throwable t2) {
                release();
                Ring101Plugin.diag(c, "audio:eq", route + " -> not allowed on this phone | "
                        + t2.getClass().getSimpleName() + ": " + t2.getMessage());
            }
        }
    }

    static synchronized void release() {
        try { if (dp != null) { dp.setEnabled(false); dp.release(); } } catch (Throwable ignored) {}
        try { if (eq != null) { eq.setEnabled(false); eq.release(); } } catch (Throwable ignored) {}
        dp = null; eq = null; applied = "";
    }

    private static String dynamics(float[][] bands, boolean speaker) {
        // Throwing here sends apply() to the plain Equalizer fallback.
        if (Build.VERSION.SDK_INT < 28) throw new IllegalStateException("Android 9+");
        // Two channels, pre-EQ on, multiband compressor and post-EQ off, limiter on.
        DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, true, bands.length, false, 0, false, 0, true)
                .setPreferredFrameDuration(10).build();
        // Priority 0 on audio session 0, the global output mix.
        // Stored at once so release() can disable and free it, also when a setting below throws.
        dp = new DynamicsProcessing(0, 0, cfg);
        DynamicsProcessing.Eq pre = new DynamicsProcessing.Eq(true, true, bands.length);
        for (int i = 0; i < bands.length; i++)
            pre.setBand(i, new DynamicsProcessing.EqBand(true, bands[i][0], bands[i][1]));
        dp.setPreEqAllChannelsTo(pre);
        // Limiter at -2 dB keeps the boosted bands from clipping.
        dp.setLimiterAllChannelsTo(new DynamicsProcessing.Limiter(
                true, true, 0, 1, 60, 10, -2, 0));
        // Speaker only: +1.5 dB input gain before the curve.
        if (speaker) dp.setInputGainAllChannelsTo(1.5f);
        dp.setEnabled(true);
        return "dynamics";
    }

    private static String equalizer(float[][] bands) {
        eq = new Equalizer(0, 0);   // so release() frees it, also when a setting below throws
        short[] range = eq.getBandLevelRange();   // millibels
        int n = eq.getNumberOfBands();
        for (short i = 0; i < n; i++) {
            // getCenterFreq returns milliHertz. Each band takes the gain of the first curve edge
            // at or above its center. Example: 1000000 mHz is 1000 Hz, which takes the 1500 Hz
            // row, 0 dB.
            float hz = eq.getCenterFreq(i) / 1000f, g = 0;
            for (float[] b : bands) { if (hz <= b[0]) { g = b[1]; break; } }  // band centre -> curve gain
            // dB × 100 is millibels, clamped to the device's range. Example: 2.5 dB becomes 250.
            short setting = (short) Math.max(range[0], Math.min(range[1], Math.round(g * 100)));
            eq.setBandLevel(i, setting);
        }
        eq.setEnabled(true);
        return "equalizer " + n + " bands";
    }
}
