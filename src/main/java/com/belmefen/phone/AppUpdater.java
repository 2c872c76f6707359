package com.belmefen.phone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps the app updated itself when it was not installed from Google Play. Checks the server now
 * and then, downloads a newer build, checks its SHA-256, and installs it in the background. Nothing
 * installs while a call is up or while the app is on screen.
 */
public final class AppUpdater {
	static final String CH = "updates_v1";
	static final int NOTE_ID = 106;

	/**
	 * A single worker thread, so fetches and installs from separate checks never overlap.
	 */
	private static final ExecutorService io = Executors.newSingleThreadExecutor();
	private static volatile boolean working = false;
	private static long lastCheck = 0L;

	static File apk(Context c) { return new File(c.getCacheDir(), "update.apk"); }

	static int ready(Context c) {
		return c.getSharedPreferences("ring101", Context.MODE_PRIVATE).getInt("update_code", 0);
	}

	/** Who put this app on the phone, if Android will tell us. */
	static String installer(Context c) {
		try {
			if (Build.VERSION.SDK_INT >= 30) {
				InstallSourceInfo si = c.getPackageManager().getInstallSourceInfo(c.getPackageName());
				return si.getInstallingPackageName();
			}
			return c.getPackageManager().getInstallerPackageName(c.getPackageName());
		} catch (Exception ignored) { return null; }
	}

	/** True unless Google Play put this app on the phone; Play then handles updates. */
	static boolean on(Context c) {
		// A null installer, including any lookup failure, counts as not Google Play, so
		// self-updating stays on.
		return !"com.android.vending".equals(installer(c));
	}

	/** What the latest build we have calls itself, for the messages we send back. */
	static String wantName(Context c) {
		return c.getSharedPreferences("ring101", Context.MODE_PRIVATE).getString("update_name", "");
	}

	/**
	 * Sends an update step to the server. The same step, version and detail is not sent again
	 * within twelve hours of a successful send.
	 */
	static void report(Context c, String step, String want, String detail) {
		final Context ctx = c.getApplicationContext();
		SharedPreferences sp = ctx.getSharedPreferences("ring101", Context.MODE_PRIVATE);
		String sig = step + "|" + want + "|" + detail;
		// Twelve hours is 43,200,000 ms. The signature is stored only after a post that returns
		// null, so a failed send goes out again on the next call.
		long lastAt = sp.getLong("update_rep_at", 0L);
		// One line to say it happened, and every twelve hours to say it is still happening.
		if (sig.equals(sp.getString("update_rep", "")) && System.currentTimeMillis() - lastAt < 12*3600*1000L) return;
		new Thread(() -> {
			try {
				boolean canInstall = Build.VERSION.SDK_INT < 26
					|| ctx.getPackageManager().canRequestPackageInstalls();
				JSONObject m = new JSONObject()
					.put("event", "update")
					.put("step", step)
					.put("have", BuildConfig.VERSION_NAME)
					.put("want", want == null ? "" : want)
					.put("detail", detail == null ? "" : detail)
					.put("installer", String.valueOf(installer(ctx)))
					.put("canInstall", canInstall)
					.put("notify", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
				if (MsgActionService.post(ctx, "/v1/app/diag", m.toString()) == null)
					sp.edit().putString("update_rep", sig)
						.putLong("update_rep_at", System.currentTimeMillis()).apply();
			} catch (Exception ignored) {}
		}).start();
	}

	/** True while a call is ringing or in progress. */
	static boolean callUp() {
		return Ring101Plugin.ringing || Ring101Plugin.callStart > 0 || Telecom.any();
	}

	/** Time to look for a newer build. */
	static void check(Context c, boolean force) {
		if (!on(c) || working) return;
		long now = System.currentTimeMillis();
		if (!force && now - lastCheck < 6*60*60*1000L) return;  // at most every 6 hours
		// Stamped before the fetch, so a failed check also waits six hours unless forced. The
		// stamp lives in memory only, so a new process checks at once.
		lastCheck = now;
		working = true;
		Context ctx = c.getApplicationContext();
		io.execute(() -> {
			try { fetch(ctx); } catch (Exception e) { Log.w("RING101", "update: " + e); }
			finally { working = false; }
			// Runs even when the fetch failed, so a build downloaded earlier can still be
			// installed.
			maybeInstall(ctx);
		});
	}

	private static void fetch(Context c) throws Exception {
		String base = Ring101Plugin.base(c);
		JSONObject latest;
		try {
			// The manifest may be at most 64 KiB (65,536 bytes).
			latest = new JSONObject(new String(read(base + "/downloads/android/latest.json", 64*1024), "UTF-8"));
		} catch (Exception e) {
			report(c, "check_failed", "", String.valueOf(e.getMessage()));
			throw e;
		}
		int code = latest.getInt("versionCode");
		// Lowercased to match the lowercase hex that hash() returns.
		String sha = latest.getString("sha256").toLowerCase();
		String url = latest.getString("url");          // may be a path relative to the server
		String name = latest.optString("versionName");
		// A versionCode no newer than this build's is reported as current and is not downloaded.
		if (code <= BuildConfig.VERSION_CODE) {
			report(c, "current", name, "");
			return;
		}
		File dst = apk(c);
		if (ready(c) == code && dst.exists() && sha.equals(hash(dst))) return;  // already have it
		try {
			// A url not starting with "http" is appended to base unchanged.
			download(url.startsWith("http") ? url : base + url, dst);
		} catch (Exception e) {
			report(c, "download_failed", name, String.valueOf(e.getMessage()));
			throw e;
		}
		if (!sha.equals(hash(dst))) {
			// A download that does not match its checksum is thrown away. We never install it.
			dst.delete();
			report(c, "download_failed", name, "the download does not match its checksum");
			throw new Exception("the download does not match its checksum");
		}
		// update_code is written only after the hash matches, so ready() names only a verified
		// file. A later checksum mismatch deletes the file but leaves the code, and maybeInstall
		// then stops at its exists check.
		c.getSharedPreferences("ring101", Context.MODE_PRIVATE).edit()
			.putInt("update_code", code).putString("update_name", name).apply();
		report(c, "downloaded", name, "");
	}

	static void maybeInstall(Context c) {
		try {
			if (!on(c)) return;
			File dst = apk(c);
			int code = ready(c);
			if (code <= BuildConfig.VERSION_CODE || !dst.exists()) return;
			if (callUp()) {
				// Never while a call is up.
				report(c, "waiting", wantName(c), "a call is up");
				return;
			}
			if (Ring101Plugin.inFront(c)) {
				report(c, "waiting", wantName(c), "RING-101 is on screen");
				return;
			}
			// At most one install attempt an hour for each build.
			long tried = c.getSharedPreferences("ring101", Context.MODE_PRIVATE).getLong("update_tried_" + code, 0L);
			// One hour is 3,600,000 ms. The key carries the version code, so attempts at an older
			// build do not hold back a newer one.
			if (System.currentTimeMillis() - tried < 60*60*1000L) return;
			// Stamped before install, so an attempt that throws still counts toward the hour.
			c.getSharedPreferences("ring101", Context.MODE_PRIVATE).edit()
				.putLong("update_tried_" + code, System.currentTimeMillis()).apply();
			report(c, "installing", wantName(c), "");
			install(c, dst);
		} catch (Exception e) {
			Log.w("RING101", "update install: " + e);
			report(c, "install_failed", wantName(c), String.valueOf(e.getMessage()));
		}
	}

	/** Hands the file to Android's package installer. */
	private static void install(Context c, File dst) throws Exception {
		PackageInstaller.Session session = null;
		try {
			PackageInstaller pi = c.getPackageManager().getPackageInstaller();
			PackageInstaller.SessionParams p =
				new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			p.setAppPackageName(c.getPackageName());
			// Ask Android to install without a prompt where it allows that.
			if (Build.VERSION.SDK_INT >= 31) p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
			int id = pi.createSession(p);
			session = pi.openSession(id);
			try (OutputStream out = session.openWrite("ring101.apk", 0, dst.length());
					InputStream in = new FileInputStream(dst)) {
				byte[] buf = new byte[64*1024];
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				// Flushes the written bytes to disk before the stream closes and the session
				// commits.
				session.fsync(out);
			}
			Intent i = new Intent(c, UpdateReceiver.class).setPackage(c.getPackageName());
			// On API 31 and above the PendingIntent must be mutable so the installer can add its
			// status extras to the broadcast.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
			PendingIntent pi2 = PendingIntent.getBroadcast(c, 7, i, flags);
			// The result arrives later at UpdateReceiver. Closing the session after commit does
			// not cancel the install.
			session.commit(pi2.getIntentSender());
		} catch (Exception e) {
			// A session that never committed is dropped with its staged bytes.
			if (session != null) session.abandon();
			throw e;
		} finally {
			if (session != null) session.close();
		}
	}

	/** Shows a notification that opens the given install confirmation. */
	static void ask(Context c, Intent confirm) {
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications need a channel on API 26 and above. It is created only if missing.
		if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null)
			nm.createNotificationChannel(new NotificationChannel(CH, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
		// NEW_TASK is needed because the activity starts from outside any activity.
		confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(c, 8, confirm,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String name = c.getSharedPreferences("ring101", Context.MODE_PRIVATE).getString("update_name", "");
		// The fixed NOTE_ID makes a newer prompt replace the earlier one.
		nm.notify(NOTE_ID, new NotificationCompat.Builder(c, CH)
			.setSmallIcon(R.drawable.ic_stat_ring)
			.setContentTitle("Update RING-101" + (name.isEmpty() ? "" : " to " + name))
			.setContentText("Tap to install. Later updates install by themselves.")
			.setContentIntent(pi)
			.setAutoCancel(true)
			.build());
	}

	private static byte[] read(String url, int limit) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(10_000);
			con.setReadTimeout(15_000);
			con.setUseCaches(false);
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					// The size is checked after each write, so up to limit + 8,191 bytes may be
					// buffered before this throws.
					if (out.size() > limit) throw new Exception("too big");
				}
				return out.toByteArray();
			}
		} finally { con.disconnect(); }
	}

	private static void download(String url, File dst) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(10_000);
			con.setReadTimeout(30_000);
			// Bytes go to a .part file that is renamed only when complete, so dst never holds a
			// partial download. A failed download leaves the .part file, which the next download
			// overwrites.
			File tmp = new File(dst.getPath() + ".part");
			try (InputStream in = con.getInputStream();
					OutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[64*1024];
				long total = 0;
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					// 200 MiB is 209,715,200 bytes.
					if ((total += n) > 200L*1024*1024) throw new Exception("too big");
				}
			}
			if (!tmp.renameTo(dst)) throw new Exception("could not keep the download");
		} finally { con.disconnect(); }
	}

	private static String hash(File f) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		try (InputStream in = new FileInputStream(f)) {
			byte[] buf = new byte[64*1024];
			for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
		}
		StringBuilder s = new StringBuilder();
		// Gives 64 lowercase hex characters for the 32-byte digest.
		for (byte b : md.digest()) s.append(String.format("%02x", b));
		return s.toString();
	}
}
