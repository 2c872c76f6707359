/*
 * Builds the bitmaps for call screens and formats caller numbers. forCall asks picture for a photo
 * and circle-crops it, or falls back to make, which draws initials or a silhouette. picture checks
 * picFile's local files for 2–6 digit callers and the contacts provider for 7+ digits, so each
 * caller takes at most one of those two routes. keep fills those files and records each
 * extension's token in the "ring101.pics" preferences, so cached finds nothing until keep has run.
 * backdrop and purple make square backgrounds, and pretty formats numbers for display.
 */
package com.belmefen.phone;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Picture pipeline for call screens. Sources, in priority order:
//   1. A picture downloaded from RING-101 for a short extension number
//   2. The caller's own contact photo from the phone's contacts
//   3. A clean generic avatar (initials, or a person silhouette when there's no name)
public class Avatar {

    /**
     * size is both the width and the height of the result, and name is used only when no picture
     * is found.
     */
    static Bitmap forCall(Context context, String name, String callerId, int size) {
        Bitmap picture = picture(context, callerId);
        return picture != null ? circle(picture, size) : make(name, size);
    }

    // A picture for this caller: downloaded RING-101 picture first, then the contact's photo.
    static Bitmap picture(Context context, String callerId) {
        // Everything but digits is stripped before length checks, so "ext. 1234" gives "1234" and
        // a null callerId gives "".
        String digits = callerId == null ? "" : callerId.replaceAll("[^0-9]", "");
        // Lengths 2–6 count as extensions and go to the local file cache; anything else skips it
        // and goes to contactPhoto, which itself needs 7+ digits.
        Bitmap cached = digits.length() >= 2 && digits.length() <= 6 ? cached(context, digits) : null;
        return cached != null ? cached : contactPhoto(context, callerId);
    }

    // Center-crop any picture into a perfect circle.
    static Bitmap circle(Bitmap source, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // max() makes the shorter side fill the circle: a 200x100 source at size 100 gets scale
        // max(0.5, 1) = 1, and the next line shifts it x by (100 - 200) / 2 = -50, centring the
        // crop.
        float scale = Math.max(size / (float) source.getWidth(), size / (float) source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((size - source.getWidth() * scale) / 2f, (size - source.getHeight() * scale) / 2f);
        // Only the inscribed circle is painted, so the corners of the square result stay
        // transparent.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    static String contactName(Context context, String callerId) {
        String digits = callerId == null ? "" : callerId.replaceAll("[^0-9]", "");
        // Returns null, without asking for anything, when the number is too short to be a phone
        // number or contacts permission is not granted.
        if (digits.length() < 7 || context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return null;
        // The lookup is given the original callerId, URL-encoded, not the stripped digits.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callerId));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                // Blank names count as no match so callers fall back to their own label.
                return name == null || name.trim().isEmpty() ? null : name.trim();
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Same guard and lookup as contactName, but reads the contact's photo URI and decodes it.
     */
    static Bitmap contactPhoto(Context context, String callerId) {
        String digits = callerId == null ? "" : callerId.replaceAll("[^0-9]", "");
        if (digits.length() < 7 || context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callerId));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null)) {
            // A matching contact with no photo has a null PHOTO_URI and yields null.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(cursor.getString(0)))) {
                    // decodeStream returns null for data it cannot decode, which callers treat as
                    // no picture.
                    return BitmapFactory.decodeStream(in);
                }
        } catch (Exception ignored) {}
        return null;
    }

    static File picFile(Context context, String ext) {
        // Characters outside letters and digits become "_", so "12/3" is stored as pics/12_3.jpg.
        return new File(new File(context.getFilesDir(), "pics"),
                ext.replaceAll("[^0-9A-Za-z]", "_") + ".jpg");
    }

    static Bitmap cached(Context context, String ext) {
        File file = picFile(context, ext);
        // A missing file gives null, as does a file BitmapFactory cannot decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    // Download each listed extension's picture once and drop pictures no longer listed,
    // so call screens can render straight from local files.
    static void keep(Context context, Map<String, String> pics, String base, String cookie) {
        // Keys are extensions and values the token last downloaded for them.
        SharedPreferences prefs = context.getSharedPreferences("ring101.pics", Context.MODE_PRIVATE);
        new File(context.getFilesDir(), "pics").mkdirs();
        Set<String> wanted = new HashSet<>(pics.keySet());
        // Loops over a copy so entries can be removed from the preferences inside the loop.
        for (String ext : new HashSet<>(prefs.getAll().keySet()))   // picture no longer listed
            if (!wanted.contains(ext)) { picFile(context, ext).delete(); prefs.edit().remove(ext).apply(); }
        for (Map.Entry<String, String> entry : pics.entrySet()) {
            String ext = entry.getKey(), token = entry.getValue();
            // Skips only when the token is unchanged and the file still exists, so a deleted file
            // is fetched again.
            if (token.equals(prefs.getString(ext, null)) && picFile(context, ext).exists()) continue;
            // Each extension has its own try, so a network or file error skips that extension and
            // the loop goes on.
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(token.startsWith("http") ? token : base + token).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                // On a non-200 reply the old file and stored token are left as they were.
                if (connection.getResponseCode() != 200) { connection.disconnect(); continue; }
                // The download goes to a ".part" sibling so a cut-off transfer never replaces the
                // real picture.
                File temp = new File(picFile(context, ext).getPath() + ".part");
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[16384];
                    for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                }
                connection.disconnect();
                // The whole file is decoded as a check; an undecodable download is discarded and
                // the old picture kept.
                if (BitmapFactory.decodeFile(temp.getPath()) == null) { temp.delete(); continue; }
                temp.renameTo(picFile(context, ext));   // only a complete picture is saved
                // The token is stored only after the rename, so the next keep skips this
                // extension.
                prefs.edit().putString(ext, token).apply();
            } catch (Exception ignored) {}
        }
    }

    static Bitmap backdrop(Bitmap photo, int size) {
        // Centre square crop: a 300x200 photo gives side 200 and an x offset of (300 - 200) / 2 =
        // 50.
        int side = Math.min(photo.getWidth(), photo.getHeight());
        Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2,
                (photo.getHeight() - side) / 2, side, side);
        // Shrinking to 24x24 and scaling back up with filtering blurs the image; copy makes it
        // mutable so the canvas can draw on it.
        Bitmap blurred = Bitmap.createScaledBitmap(
                Bitmap.createScaledBitmap(square, 24, 24, true), size, size, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        // The overlay colour is drawn over the whole blurred image.
        new Canvas(blurred).drawColor(0x9E140D2B);
        return blurred;
    }

    // Full-bleed purple radial gradient.
    static Bitmap purple(int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The centre sits at half width and 30% height with radius 0.95 size; CLAMP carries the
        // last colour out to the corners.
        paint.setShader(new RadialGradient(size * 0.5f, size * 0.30f, size * 0.95f,
                new int[]{0xFF6D55F0, 0xFF4F3CC9, 0xFF36218F, 0xFF1F1258, 0xFF150C3D},
                new float[]{0f, 0.28f, 0.55f, 0.80f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, size, size, paint);
        return out;
    }

    static Bitmap make(String name, int size) {
        String trimmed = name == null ? "" : name.trim();
        StringBuilder initials = new StringBuilder();
        // Takes the first letter of up to two words that start with a letter: "mary ann smith"
        // gives "MA", "123 bob" gives "B", and an empty name gives none.
        for (String part : trimmed.split("\\s+"))
            if (!part.isEmpty() && Character.isLetter(part.charAt(0)) && initials.length() < 2)
                initials.append(Character.toUpperCase(part.charAt(0)));
        boolean named = initials.length() > 0;

        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The colour comes from the trimmed name's hash, so a name gets the same colour on every
        // call; unnamed avatars use one fixed colour.
        paint.setColor(named ? COLORS[Math.abs(trimmed.hashCode()) % COLORS.length] : 0xFF6B7280);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(0xFFFFFFFF);

        if (named) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextSize(size * 0.42f);
            // ascent is negative and descent positive, so subtracting half their sum puts the
            // baseline where the glyphs sit centred vertically.
            canvas.drawText(initials.toString(), size / 2f,
                    size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        } else {
            // No name: a person silhouette (head and shoulders).
            canvas.drawCircle(size / 2f, size * 0.38f, size * 0.16f, paint);
            // Saved before clipping so restore removes the clip again.
            canvas.save();
            android.graphics.Path round = new android.graphics.Path();
            round.addCircle(size / 2f, size / 2f, size / 2f, android.graphics.Path.Direction.CW);
            canvas.clipPath(round);
            // The shoulders oval runs past the bottom edge, so it shows as shoulders cut by the
            // circle's clip.
            canvas.drawOval(new RectF(size * 0.22f, size * 0.60f, size * 0.78f, size * 1.15f), paint);
            canvas.restore();
        }
        return out;
    }

    /**
     * Palette for named avatars; make indexes it by hash modulo its length.
     */
    static final int[] COLORS = {
            0xFF4332B8, 0xFF0098DA, 0xFF0F766E, 0xFFB03060,
            0xFFD97706, 0xFF7C3AED, 0xFF059669, 0xFF2563EB
    };

    /**
     * Digits only; an 11-digit number starting with 1 loses that 1, and 10 digits give "(555)
     * 123-4567" from "15551234567". Other lengths return the input unchanged, and null gives "".
     */
    static String pretty(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) digits = digits.substring(1);
        if (digits.length() == 10)
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        return number == null ? "" : number;
    }
}
