/*
 * Runs as a scheduled job that posts at most one reminder notification per 24 hours, with the
 * newest image on the device as its preview. The time of the last run is kept in seconds under
 * "DailyJob" in the default shared preferences, and it is saved before the media query, so it
 * advances even when no image is found. If "show_daily_notification" is false, the job stops at
 * once. Tapping the notification opens MenuActivity on a back stack built from its declared
 * parents. Every path returns false.
 */
package tr.com.ea.a.a.mm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.Calendar;

public class DailyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            long shown = prefs.getLong("DailyJob", 0);
            // This defaults to true, so the reminder stays on until the setting is turned off.
            boolean showDailyNotification = prefs.getBoolean("show_daily_notification", true);
            if (!showDailyNotification) {
                return false;
            }
            // Seconds since the epoch, compared with the 86,400 seconds in a day. If the job last
            // ran at 1,000, a check at 87,401 gives 86,401 > 86,400 and fires, while a check at
            // 87,400 waits. A stored 0 lets the first run pass.
            long time = Calendar.getInstance().getTimeInMillis() / 1000;
            if (time - shown > (24 * 60 * 60)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("DailyJob", time);
                editor.commit();

                ContentResolver cr = getContentResolver();
                // Matches PNG and JPEG files only by path suffix, requires non-zero size, width
                // and height, and sorts by highest ID first.
                Cursor cursor = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.MIME_TYPE,
                                MediaStore.Images.Media.SIZE
                        },
                        "(" + MediaStore.Images.Media.DATA + " like '%." + "png' or " + MediaStore.Images.Media.DATA + " like '%." + "jpeg' or " + MediaStore.Images.Media.DATA + " like '%." + "jpg' " + ") " +
                                " and " + MediaStore.Images.Media.SIZE + " > 0 and " +
                                MediaStore.Images.Media.WIDTH + " > 0 and " +
                                MediaStore.Images.Media.HEIGHT + " > 0",
                        null, MediaStore.Images.Media._ID + " DESC"
                );
                // If no image matches, no notification is posted, but the new time is already
                // saved.
                if (cursor.getCount() != 0) {
                    cursor.moveToPosition(0);
                    // Row 0 holds the highest ID, and its micro thumbnail becomes the
                    // notification's big picture.
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher46);
                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(this)
                                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                    .setAutoCancel(true)
                                    .setLargeIcon(bm)
                                    .setSmallIcon(R.mipmap.ic_play_circle_outline_white_24dp)
                                    .setContentTitle("You can use Melterix magic :)")
                                    .setPriority(Notification.PRIORITY_DEFAULT)
                                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null)))
                                    .setContentText("You can use Melterix magic :)");

                    Intent resultIntent = new Intent(this, MenuActivity.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(MenuActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(resultPendingIntent);
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notifications on API 26 and later need a channel, or they are not shown.
                    if (Build.VERSION.SDK_INT >= 26) {
                        // The builder and the channel share the id "C3". Creating a channel that
                        // already exists is allowed, so this runs on every post.
                        builder.setChannelId("C3");
                        notificationManager.createNotificationChannel(
                                new NotificationChannel("C3", "Melterix", NotificationManager.IMPORTANCE_DEFAULT));
                    }
                    // The fixed id 1 makes each new reminder replace the previous one instead of
                    // piling up.
                    notificationManager.notify(1, builder.build());
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        // All work has finished by the time this returns, so false reports the job as complete.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to reschedule a job that is stopped.
        return false;
    }
}
