/*
 * Creates the app's notification channels and posts two kinds of alert: portal notices that open
 * the directives screen, and an update-available notice that opens the update flow in
 * MainActivity. Both posting methods call ensureChannels first, so the channel named in the
 * builder exists before the post. Only the portal path also checks notificationsAllowed before
 * building anything. Each portal alert gets a fresh id, so several can stay on screen together,
 * while the update notice always reuses one fixed id, which clearUpdate cancels.
 */
package com.valrotia.nyaytrack;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Channels and tap intents for NyayTrack notifications.
 */
public final class NyayNotify {

    public static final String CHANNEL_UPDATES = "nyay_updates";
    /** Quiet ongoing foreground notice for Field Duty tracking. */
    public static final String CHANNEL_DUTY = "field_duty_gps_v2";
    /** Separate HIGH alert channel for Location OFF / Internet OFF during Field Duty. */
    public static final String CHANNEL_DUTY_ALERT = "field_duty_gps_alert";
    public static final String CHANNEL_PORTAL = "nyay_portal_v3";

    /**
     * Fixed notification ids. NOTIF_PORTAL is only a base: showPortalAlert adds a clock-derived
     * offset to it.
     */
    public static final int NOTIF_DUTY = 4101;
    public static final int NOTIF_UPDATE = 4201;
    public static final int NOTIF_PORTAL = 4301;

    private NyayNotify() {}

    /**
     * On Android 13 and later this returns false while POST_NOTIFICATIONS is not granted;
     * otherwise it reports the app-level notification switch. Any exception during the check
     * yields true, so callers still attempt the post.
     */
    public static boolean notificationsAllowed(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= 33
                    && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Registering an id that already exists does not change that channel's importance or sound on
     * the device, so this can run before every post. Changing those settings for existing installs
     * needs a new channel id.
     */
    public static void ensureChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // One default notification sound and usage are shared by the three alerting channels. The
        // duty channel is the only one left silent.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel upd = new NotificationChannel(
                CHANNEL_UPDATES, "App updates", NotificationManager.IMPORTANCE_HIGH);
        upd.setDescription("NyayTrack update available alerts");
        upd.enableVibration(true);
        upd.setSound(sound, attrs);
        nm.createNotificationChannel(upd);

        // Quiet foreground duty — no sound.
        NotificationChannel duty = new NotificationChannel(
                CHANNEL_DUTY, "Field Duty tracking", NotificationManager.IMPORTANCE_DEFAULT);
        duty.setDescription("Shows while NyayTrack is recording a Field Duty path.");
        duty.setSound(null, null);
        nm.createNotificationChannel(duty);

        NotificationChannel dutyAlert = new NotificationChannel(
                CHANNEL_DUTY_ALERT, "Field Duty alerts", NotificationManager.IMPORTANCE_HIGH);
        dutyAlert.setDescription("Alerts when Location or Internet is off during Field Duty.");
        dutyAlert.enableVibration(true);
        dutyAlert.setSound(sound, attrs);
        nm.createNotificationChannel(dutyAlert);

        NotificationChannel portal = new NotificationChannel(
                CHANNEL_PORTAL, "SP Directives & portal", NotificationManager.IMPORTANCE_HIGH);
        portal.setDescription("SP directives and portal notices with sound");
        portal.enableVibration(true);
        portal.enableLights(true);
        // Public lockscreen visibility lets directive text show in full on a locked device.
        portal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        portal.setSound(sound, attrs);
        nm.createNotificationChannel(portal);
    }

    /** Immediate local alert that opens the directives screen on tap. */
    public static boolean showPortalAlert(Context ctx, String title, String body) {
        // A null context returns false before channels or permissions are touched.
        if (ctx == null) return false;
        // Channels are created even when posting is then refused, so they exist once the user
        // allows notifications.
        ensureChannels(ctx);
        if (!notificationsAllowed(ctx)) return false;

        // NEW_TASK lets this start from a non-Activity context. CLEAR_TOP with SINGLE_TOP brings
        // an existing MainActivity forward instead of stacking a second one.
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("nyay_open_directives", true);

        // The request code is the low 16 bits of the clock, in the range 0 to 65535. Different
        // codes give each alert its own PendingIntent, so FLAG_UPDATE_CURRENT does not rewrite a
        // single shared entry.
        PendingIntent pi = PendingIntent.getActivity(ctx, (int) (System.currentTimeMillis() & 0xffff),
                open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A null or empty title becomes "NyayTrack", and a null body becomes an empty string, so
        // the builder never gets null text.
        String t = (title != null && !title.isEmpty()) ? title : "NyayTrack";
        String b = (body != null) ? body : "";

        // On Android 8 and later the channel's importance, sound and vibration govern. The
        // priority, defaults, sound and vibration pattern set here (0 ms wait, 120 on, 80 off, 120
        // on) take effect on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_PORTAL)
                .setSmallIcon(R.drawable.ic_stat_gps)
                .setContentTitle(t)
                .setContentText(b)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(b))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setVibrate(new long[]{0, 120, 80, 120})
                .setContentIntent(pi)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The id falls between 4301 and 94300. For example, a clock of 1000123456 gives 1000123456
        // % 90000 = 43456, so the id is 47757. Posts made at different moments therefore rarely
        // replace each other.
        int id = NOTIF_PORTAL + (int) (System.currentTimeMillis() % 90000);
        // A SecurityException, such as a revoked permission, ends in false. Any other failure
        // retries once through the framework NotificationManager, and the method returns true only
        // if that retry posts.
        try {
            NotificationManagerCompat.from(ctx).notify(id, builder.build());
            return true;
        } catch (SecurityException se) {
            // fall through
        } catch (Exception e) {
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(id, builder.build());
                    return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    /** Alert that a newer version is available. */
    public static void showUpdateAvailable(Context ctx, String latestName, int latestCode) {
        // No permission check is made here. A refused post surfaces as the SecurityException
        // caught below and is dropped silently.
        ensureChannels(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity reads these extras to open the update flow and learn the offered version
        // code.
        open.putExtra("nyay_open_update", true);
        open.putExtra("nyay_latest_code", latestCode);

        // Request code 0 with UPDATE_CURRENT means each new notice rewrites the extras of the one
        // PendingIntent, so a tap always carries the latest code.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A non-empty name is shown as is. Otherwise the code is used, so latestName null with
        // latestCode 57 reads "Version 57".
        String ver = (latestName != null && !latestName.isEmpty()) ? latestName : String.valueOf(latestCode);
        // The fixed id NOTIF_UPDATE replaces any earlier update notice in place. OnlyAlertOnce
        // keeps a repost from sounding again while the notice is still shown.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_UPDATES)
                .setSmallIcon(R.drawable.ic_stat_gps)
                .setContentTitle("NyayTrack update available")
                .setContentText("Version " + ver + " is ready. Tap to update inside the app.")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("A newer NyayTrack (v" + ver + ") is ready. Open the app and tap "
                                + "Update Now — no need to download from the website again."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIF_UPDATE, b.build());
        } catch (SecurityException e) {
            // no permission
        }
    }

    /**
     * Cancels by the fixed update id. It does nothing if no update notice is showing.
     */
    public static void clearUpdate(Context ctx) {
        NotificationManagerCompat.from(ctx).cancel(NOTIF_UPDATE);
    }
}
