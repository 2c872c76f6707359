package com.belmefen.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Persistent, reply-inline message threads (MessagingStyle).
 *
 * A per-chat history of every message that arrives (plus the user's own
 * messages) is kept in memory and re-posted as one updating conversation
 * notification, so several messages from the same person stack in a thread
 * instead of each replacing the previous. Chats that allow replies carry a
 * RemoteInput action so the user can reply right from the shade or a wearable.
 */
public class MsgNotify {

    static final String KEY_REPLY = "reply";

    // quick-reply choices offered on the reply action
    static String[] choices;

    private static final Map<String, List<NotificationCompat.MessagingStyle.Message>>
            threads = new HashMap<>();
    // chatKey -> { title, kind, isGroup("1"|""), canReply("1"|"") }
    private static final Map<String, String[]> meta = new HashMap<>();
    // last inbound message id per chat (for the reaction action)
    private static final Map<String, String> lastRef = new HashMap<>();
    // dedupe: show each message-id once.
    private static final LinkedHashSet<String> shown = new LinkedHashSet<>();
    private static final Map<String, Bitmap> pics = new HashMap<>();

    /**
     * True the first time we may notify for this message id.
     * Messages with no id always pass.
     */
    private static synchronized boolean firstTime(String ref) {
        if (ref == null || ref.isEmpty()) return true;
        if (shown.contains(ref)) return false;
        shown.add(ref);
        // LinkedHashSet keeps insertion order: drop the oldest past 300
        if (shown.size() > 300) {
            Iterator<String> it = shown.iterator();
            it.next();
            it.remove();
        }
        return true;
    }

    /**
     * The same chatKey always gives the same id, so each post replaces that chat's notification
     * and clear() cancels it.
     */
    static int id(String chatKey) {
        return ("m:" + chatKey).hashCode();
    }

    /** Show (or update) a text message. */
    static synchronized void show(Context ctx, String chatKey, String sender,
                                  String text, String title, String kind,
                                  boolean isGroup, boolean canReply) {
        show(ctx, chatKey, sender, text, title, kind, isGroup, canReply, "");
    }

    /**
     * Show (or update) a message: records the text synchronously, so it lands
     * instantly as a thread line, and optionally attaches media inline.
     * mmsUrl empty = plain text.
     */
    static synchronized void show(Context ctx, String chatKey, String sender,
                                  String text, String title, String kind,
                                  boolean isGroup, boolean canReply, String mmsUrl) {
        show(ctx, chatKey, sender, text, title, kind, isGroup, canReply, mmsUrl, "");
    }

    /**
     * This overload and the next are not synchronized. firstTime() and text() lock on their own,
     * and with sync=true the download runs on the caller's thread without holding the class lock.
     */
    static void show(Context ctx, String chatKey, String sender, String text,
                                  String title, String kind, boolean isGroup,
                                  boolean canReply, String medUrl, String ref) {
        show(ctx, chatKey, sender, text, title, kind, isGroup, canReply, medUrl, ref, false);
    }

    /**
     * sync=true downloads and attaches the media on the calling thread;
     * otherwise the download runs on a background thread.
     */
    static void show(Context ctx, String chatKey, String sender, String text,
                                  String title, String kind, boolean isGroup,
                                  boolean canReply, String medUrl, String ref,
                                  boolean sync) {
        // A repeated message id returns here before anything is recorded, so the thread, lastRef
        // and the shown notification stay as they were.
        if (!firstTime(ref)) return;   // already notified this message
        NotificationCompat.MessagingStyle.Message entry =
                text(ctx, chatKey, sender, text, title, kind, isGroup, canReply, ref);
        if (medUrl == null || medUrl.isEmpty()) return;
        Context app = ctx.getApplicationContext();
        if (sync) {
            picture(app, chatKey, entry, medUrl);
        } else {
            // The text line is already posted at this point. The download runs without the class
            // lock, and picture() takes the lock only to attach the result.
            new Thread(() -> picture(app, chatKey, entry, medUrl)).start();
        }
    }

    /** Record + post the sender's text line immediately. */
    private static synchronized NotificationCompat.MessagingStyle.Message text(
            Context ctx, String chatKey, String sender, String text, String title,
            String kind, boolean isGroup, boolean canReply, String ref) {
        // When a message has no id, the previous ref is dropped, so the thumbs-up action never
        // targets an older message.
        if (ref != null && !ref.isEmpty()) lastRef.put(chatKey, ref);
        else lastRef.remove(chatKey);
        // An empty sender is shown as "Unknown" and keyed by the chat, so all unnamed senders in
        // one chat share one Person.
        Person.Builder pb = new Person.Builder()
                .setName(sender.isEmpty() ? "Unknown" : sender)
                .setKey(sender.isEmpty() ? chatKey : sender)
                .setIcon(IconCompat.createWithBitmap(Avatar.make(sender, 128)));
        NotificationCompat.MessagingStyle.Message entry =
                new NotificationCompat.MessagingStyle.Message(
                        text, System.currentTimeMillis(), pb.build());
        add(chatKey, entry);
        meta.put(chatKey, new String[]{title, kind, isGroup ? "1" : "", canReply ? "1" : ""});
        post(ctx, chatKey, true);
        return entry;
    }

    /** True when two URLs share a server (protocol+host+port). */
    static boolean sameServer(String a, String b) {
        try {
            URL ua = new URL(a), ub = new URL(b);
            return ua.getProtocol().equals(ub.getProtocol())
                    && ua.getHost().equalsIgnoreCase(ub.getHost())
                    && ua.getPort() == ub.getPort();
        } catch (Exception e) { return false; }
    }

    /** Download + attach the media to an already-posted text line. */
    private static void picture(Context ctx, String chatKey,
                                NotificationCompat.MessagingStyle.Message entry,
                                String medUrl) {
        // Session cookies go out ONLY to this account's own server.
        // Other attachments are fetched as-is.
        HttpURLConnection c = null;
        File f = null;
        boolean keepFile = false;  // keep the file once it decoded
        try {
            String server = Ring101Plugin.base(ctx);
            // A URL that does not start with "http" is treated as a path on the account's own
            // server.
            String url = medUrl.startsWith("http") ? medUrl : server + medUrl;
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(5000);
            // Cookies are attached only when protocol, host and port all match the account server.
            // A relative URL always matches.
            if (sameServer(url, server)) {
                try {
                    String cookie = CookieManager.getInstance().getCookie(server);
                    if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
                } catch (Exception ignored) {}
            }
            int code = c.getResponseCode();
            // On a non-200 response nothing is written, and the text line stays without media.
            if (code != 200) {
                return;
            }
            File dir = new File(ctx.getCacheDir(), "notif");
            dir.mkdirs();
            File[] olds = dir.listFiles();
            long now = System.currentTimeMillis();
            if (olds != null)
                for (File o : olds) {
                    // This sweep runs on every download. It deletes cached attachments older than
                    // 72 hours, including ones still referenced by older thread lines.
                    if (now - o.lastModified() > 72L * 3600_000L) o.delete();
                }
            // The name comes only from the URL's hash, so fetching the same URL again overwrites
            // the same file.
            f = new File(dir, Integer.toHexString(url.hashCode()) + ".jpg");
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[16384];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Returning here leaves keepFile false, so finally deletes the partial file.
                    // The text line keeps no media.
                    if (total > 4_000_000) return;     // cap ~4MB
                    out.write(buf, 0, n);
                }
            }
            // Downscale on decode: halve the sample size while the long edge
            // would still be at least 1080px.
            Bitmap src;
            {
                BitmapFactory.Options bo = new BitmapFactory.Options();
                bo.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getPath(), bo);
                // This is the bounds-only pass. A body that is not a decodable image gives zero
                // dimensions and returns before any full decode.
                if (bo.outWidth <= 0 || bo.outHeight <= 0) return;
                // Worked example: a 4000x3000 image tries 4000/2=2000 (still ≥1080, so sample=2),
                // then 4000/4=1000 (stop). It decodes at about 2000x1500. An image whose long edge
                // is under 2160 keeps sample=1.
                int sample = 1; while (Math.max(bo.outWidth, bo.outHeight) / (sample * 2) >= 1080) sample *= 2;
                BitmapFactory.Options bf = new BitmapFactory.Options();
                bf.inSampleSize = sample;
                src = BitmapFactory.decodeFile(f.getPath(), bf);
                if (src == null) return;
            }
            // Until this point, every early return or exception deletes the file in finally. From
            // here on the file backs the content Uri and must survive.
            keepFile = true;           // decoded — the cache sweep reaps it later
            // MessagingStyle attaches an image only from a content:// Uri, so serve
            // the file from app-private cache via FileProvider. Grant the enabled
            // notification listeners read access (and SystemUI), so the shade can
            // show the photo.
            Uri uri = FileProvider.getUriForFile(
                    ctx, ctx.getPackageName() + ".fileprovider", f);
            for (String pkg : NotificationManagerCompat.getEnabledListenerPackages(ctx)) {
                try { ctx.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                catch (Exception ignored) {}
            }
            try { ctx.grantUriPermission("com.android.systemui", uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ignored) {}
            // Scale so the long edge is at most 360px.
            int bw = src.getWidth(), bh = src.getHeight();
            // fit is capped at 1, so small images are never upscaled. For a 2000x1500 decode,
            // fit=0.18, which gives 360x270.
            float fit = Math.min(1f, 360f / Math.max(bw, bh));
            final Bitmap pic = (fit < 1f)
                    ? Bitmap.createScaledBitmap(src,
                          Math.round(bw * fit), Math.round(bh * fit), true)
                    : src;
            // This is the same monitor that the static synchronized methods use, so threads and
            // pics are not changed under it.
            synchronized (MsgNotify.class) {
                // Thread gone (dismissed/cleared) or line dropped -> nothing to attach to.
                List<NotificationCompat.MessagingStyle.Message> t = threads.get(chatKey);
                // The entry can be gone by now: add() keeps only the newest 8 lines, and
                // clear()/clearAll() drop the whole thread. The decoded bitmap is then discarded,
                // and the cached file stays until the 72-hour sweep.
                if (t == null || !t.contains(entry)) return;
                entry.setData("image/jpeg", uri);
                pics.put(chatKey, pic);
                // alert=false sets onlyAlertOnce, so attaching the image does not sound or pop
                // again.
                post(ctx, chatKey, false);   // update silently (no second pop)
            }
        } catch (Throwable t) {
            // Any failure leaves the text line without media.
        } finally {
            if (c != null) { try { c.disconnect(); } catch (Throwable ig) {} }
            // The file is removed on every path that did not reach a successful decode.
            if (!keepFile && f != null) f.delete();
        }
    }

    /**
     * Add the user's own message to this chat's thread.
     * Updates silently (onlyAlertOnce).
     */
    static synchronized void mine(Context ctx, String chatKey, String text) {
        NotificationCompat.MessagingStyle.Message m =
                new NotificationCompat.MessagingStyle.Message(
                        text, System.currentTimeMillis(), (Person) null);
        add(chatKey, m);
        post(ctx, chatKey, false);
    }

    /** A send failed — stamp a "Not sent — reason" line into the chat thread (reuses the existing notification id). */
    static synchronized void failed(Context ctx, String chatKey, String reason) {
        Person sys = new Person.Builder()
                .setName("RING-101").setKey("ring101").build();
        NotificationCompat.MessagingStyle.Message m =
                new NotificationCompat.MessagingStyle.Message(
                        "Not sent — " + reason, System.currentTimeMillis(), sys);
        add(chatKey, m);
        post(ctx, chatKey, true); // alert so the failure is visible
    }

    /** Dismiss a chat's notification + drop its in-memory history. */
    static synchronized void clear(Context ctx, String chatKey) {
        threads.remove(chatKey);
        meta.remove(chatKey);
        pics.remove(chatKey);
        lastRef.remove(chatKey);
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id(chatKey));
    }

    /** Drop all in-memory history. */
    static synchronized void clearAll() {
        // This cancels no notifications and keeps the shown ids, so messages already seen are
        // still suppressed.
        threads.clear();
        meta.clear();
        pics.clear();
        lastRef.clear();
    }

    // ── internals ───────────────────────────────────────────────────────

    private static Person me() {
        return new Person.Builder().setName("Me").setKey("me").build();
    }

    private static void add(String chatKey,
                            NotificationCompat.MessagingStyle.Message m) {
        List<NotificationCompat.MessagingStyle.Message> t = threads.get(chatKey);
        if (t == null) {
            t = new ArrayList<>();
            threads.put(chatKey, t);
        }
        t.add(m);
        while (t.size() > 8) t.remove(0); // bound the in-memory history
    }

    private static void post(Context ctx, String chatKey, boolean alert) {
        List<NotificationCompat.MessagingStyle.Message> t = threads.get(chatKey);
        String[] mt = meta.get(chatKey);
        // Without meta nothing is posted. mine() and failed() on a chat that has had no inbound
        // text since the last clear only record the line.
        if (t == null || t.isEmpty() || mt == null) return;
        boolean isGroup = "1".equals(mt[2]);
        boolean canReply = "1".equals(mt[3]);

        NotificationCompat.MessagingStyle style =
                new NotificationCompat.MessagingStyle(me()).setGroupConversation(isGroup);
        // One-to-one chats of any kind other than "sms" show no conversation title.
        if (isGroup || "sms".equals(mt[1])) style.setConversationTitle(mt[0]);
        for (NotificationCompat.MessagingStyle.Message m : t) style.addMessage(m);

        // Each chat gets its own request code, so chats do not share one PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when it is reused.
        PendingIntent open = PendingIntent.getActivity(
                ctx, chatKey.hashCode(),
                new Intent(ctx, MainActivity.class)
                        .putExtra("ring101_open", chatKey)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Invisible semantic MARK_AS_READ action so assistants and wearables
        // can find it.
        PendingIntent readPi = PendingIntent.getService(
                ctx, ("read:" + chatKey).hashCode(),
                new Intent(ctx, MsgActionService.class)
                        .setAction(MsgActionService.READ)
                        .putExtra("chat", chatKey),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action readAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_msg, "Mark as read", readPi)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false)
                .build();

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, Ring101Plugin.MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_msg)
                .setColor(0xFF4332B8)
                .setStyle(style)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setShortcutId(chatKey)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!alert)
                .setContentIntent(open)
                .addInvisibleAction(readAction)
                .extend(new NotificationCompat.WearableExtender().setDismissalId("chat:" + chatKey));

        if (canReply) {
            RemoteInput.Builder ri = new RemoteInput.Builder(KEY_REPLY)
                    .setLabel("Reply")
                    .setAllowFreeFormInput(true);
            // choices is shared by every chat. When it is null or empty, the reply offers
            // free-form input only.
            if (choices != null && choices.length > 0) ri.setChoices(choices);
            PendingIntent rpi = PendingIntent.getService(
                    ctx, ("reply:" + chatKey).hashCode(),
                    new Intent(ctx, MsgActionService.class)
                            .setAction(MsgActionService.REPLY)
                            .putExtra("chat", chatKey),
                    // MUTABLE: Android fills the RemoteInput result extra into this intent
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            b.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_msg, "Reply", rpi)
                    .addRemoteInput(ri.build())
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .setAllowGeneratedReplies(true)
                    .setAuthenticationRequired(true)
                    .extend(new NotificationCompat.Action.WearableExtender()
                            .setHintDisplayActionInline(true))
                    .build());
        }

        // Thumbs-up reaction — react to the last inbound message (needs its ref).
        String lastR = lastRef.get(chatKey);
        // The reaction needs both replies enabled and a ref for the latest inbound message.
        if (canReply && lastR != null) {
            PendingIntent lpi = PendingIntent.getService(
                    ctx, ("like:" + chatKey).hashCode(),
                    new Intent(ctx, MsgActionService.class)
                            .setAction(MsgActionService.LIKE)
                            .putExtra("chat", chatKey)
                            .putExtra("ref", lastR),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_msg, "👍", lpi)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_THUMBS_UP)
                    .setShowsUserInterface(false)
                    .setAuthenticationRequired(true)
                    .build());
        }

        Notification n = b.build();
        // Also carry the downscaled bitmap as the picture extra while the
        // newest line holds the image.
        if (pics.get(chatKey) != null
                && t.get(t.size() - 1).getDataUri() != null) {
            n.extras.putParcelable(Notification.EXTRA_PICTURE, pics.get(chatKey));
        }

        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id(chatKey), n);
    }

}
