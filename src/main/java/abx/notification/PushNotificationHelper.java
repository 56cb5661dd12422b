package abx.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import abx.constants.SelveDexConstants;
import abx.push.AbxUtils;
import abx.push.PushSettings;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.push.notification.AbxPushReceiver;

/**
 * Shows and cancels the SDK's notifications, with the icon, colour and channel set in
 * PushSettings. A tap is sent to AbxPushReceiver as a local push open.
 */
public class PushNotificationHelper {

    /**
     * Only static methods, never instantiated.
     */
    private PushNotificationHelper() {
    }

    /**
     * The event id is the notification id, so a later notification with the same event id replaces
     * this one.
     */
    public static void showBigTextNotification(Context context, SelveDexRm.BigTextPushProperties properties, boolean isNotiSilent) {
        Notification.Builder builder = createBuilder(context, properties, isNotiSilent);
        builder.setStyle(new Notification.BigTextStyle()
                .setBigContentTitle(properties.getBigContentTitle())
                .bigText(properties.bigContentText)
                .setSummaryText(properties.summaryText));
        notify(context, properties.getEventId(), builder);
    }

    /**
     * The picture is fetched on a thread of its own; the notification is shown without it when the
     * fetch fails.
     */
    public static void showBigPictureNotification(Context context, SelveDexRm.BigPicturePushProperties properties, boolean isNotiSilent) {
        Notification.Builder builder = createBuilder(context, properties, isNotiSilent);
        // The builder is finished and posted from the new thread. With no URL the fetch is skipped
        // and bigPicture gets null.
        new Thread(() -> {
            Bitmap picture = properties.bigPictureUrl == null ? null : AbxUtils.downloadBitmap(properties.bigPictureUrl);
            builder.setStyle(new Notification.BigPictureStyle()
                    .bigPicture(picture)
                    .setBigContentTitle(properties.getBigContentTitle())
                    .setSummaryText(properties.summaryText));
            notify(context, properties.getEventId(), builder);
        }).start();
    }

    /**
     * Use the event id the notification was shown under.
     */
    public static void cancelNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    private static Notification.Builder createBuilder(Context context, SelveDexRm.BigTextPushProperties properties, boolean isNotiSilent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 (API 26). Creating the same channel id again can
        // change its name and description, but its lights and vibration stay as first set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = PushSettings.getChannelName();
            NotificationChannel channel = new NotificationChannel(SelveDexConstants.NOTIFICATION_CHANNEL_ID,
                    name == null ? SelveDexConstants.DEFAULT_CHANNEL_TITLE : name, PushSettings.getImportance());
            channel.setDescription(PushSettings.getChannelDescription());
            channel.enableLights(PushSettings.getChannelLight() == 1);
            channel.enableVibration(PushSettings.getChannelVibrate() == 1);
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(SelveDexConstants.LOCAL_PUSH_OPEN_ACTION);
        // An explicit class sends the tap only to AbxPushReceiver. The properties go along as JSON
        // text.
        open.setClass(context, AbxPushReceiver.class);
        open.putExtra(SelveDexConstants.BIG_PUSH_PROPERTIES_KEY, properties.toJSONObject().toString());
        // The small icon is looked up by name among the drawables. With no name, or a name
        // getIdentifier cannot find (it returns 0), the system info icon is used, since a
        // notification must have a small icon.
        int icon = PushSettings.getSmallIconName() == null ? 0 : context.getResources()
                .getIdentifier(PushSettings.getSmallIconName(), "drawable", context.getPackageName());
        Notification.Builder builder = AbxUtils.createNotificationBuilder(context)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setLargeIcon(AbxUtils.getDrawableBitmap(context, PushSettings.getLargeIconName()))
                .setColor(PushSettings.getArgb())
                .setContentTitle(properties.title)
                .setContentText(properties.getContentText())
                .setPriority(PushSettings.getPriority())
                .setVisibility(PushSettings.getVisibility())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, properties.getEventId(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A silent push gets no default sound, vibration or lights.
        if (!isNotiSilent) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        return builder;
    }

    private static void notify(Context context, int id, Notification.Builder builder) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
