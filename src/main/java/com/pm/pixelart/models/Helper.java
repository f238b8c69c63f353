/*
 * Static helpers for the pixel-art app, plus a small per-instance store of tool counts. Images are
 * either asset folders whose names start with "x_" or selfie files on disk, and the dates embedded
 * in PNG names drive the new-image checks. Reminders follow one pattern: a scheduler method (a
 * daily repeating AlarmManager alarm before Android M, a one-shot JobScheduler job from M on)
 * starts a receiver or job service, and for attempts that path checks hasAddedAttempts before
 * calling createAttemptsPush. There are two preference stores: the default one holds push_enable,
 * xcurr_day, the *_inf flags and lastlaunch, while "main" holds tool counts and per-image
 * booleans. Purchase state is read from MainActivity.purchasedSkus.
 */
package com.pm.pixelart.models;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.pm.pixelart.CustomApp;
import com.pm.pixelart.R;
import com.pm.pixelart.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Helper {

    public static BillingClient billingClient;

    /**
     * The private "main" store holds tool counts under their tool keys and image unlock booleans;
     * hasUnfinished reads the same file directly.
     */
    private SharedPreferences prefs;
    public Helper(Context context){
        prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
    }

    /**
     * Selfie images are decoded from an absolute file path, and every other source is treated as
     * an asset folder. The result is null when the file can't be opened (the IOException is
     * logged) or when its bytes don't decode.
     */
    public static Bitmap loadImageFile(Context context, ImageFile imageFile){
        Bitmap bitmap = null;
        if(imageFile.source.equalsIgnoreCase("selfie")){
            bitmap = BitmapFactory.decodeFile(imageFile.path_before + File.separator + imageFile.file_name);
        } else {
            try (InputStream in = context.getAssets().open(imageFile.path_before + File.separator + imageFile.file_name)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Asset images can't be written beside their source, so their outputs go to a mirror folder
     * under my_works in internal storage, while other images are saved next to the original. The
     * parent folder is created first. Example: path_before x_pets, file_name cat.png and img_type
     * done give <filesDir>/my_works/x_pets/done_cat.png.
     */
    public static String getSavedResultPath(Context context, ImageFile imageFile, String img_type){
        String result = "";
        if(imageFile.source.equalsIgnoreCase("assets")) {
            new File(context.getFilesDir(), "my_works" + File.separator + imageFile.path_before).mkdirs();
            File savedFile = new File(context.getFilesDir(), "my_works" + File.separator + imageFile.path_before + File.separator + img_type + "_" + imageFile.file_name);
            result = savedFile.getPath();
        } else {
            new File(imageFile.path_before).mkdirs();
            File savedFile = new File(imageFile.path_before, img_type + "_" + imageFile.file_name);
            result = savedFile.getPath();
        }
        return result;
    }

    /**
     * Builds a two-line white label: main_str at 20dp regular above minor_str at 15dp light. The
     * second span starts at main_str.length() + 1 to skip the joining newline, so "Buy" and "99"
     * give spans [0,3) and [4,6). The fonts are loaded from assets again on every call.
     */
    public static SpannableString createYellowButtonX(Context context, String main_str, String minor_str){
        Typeface tp1 = Typeface.createFromAsset(context.getAssets(), "RobotoRegular.ttf");
        Typeface tp2 = Typeface.createFromAsset(context.getAssets(), "RobotoLight.ttf");
        SpannableString spanString = new SpannableString(main_str + "\n" + minor_str);
        spanString.setSpan(new CustomTypefaceSpan(tp1, convertDpToPixel(20, context), Color.parseColor("#ffffff")), 0, main_str.length(), 0);
        spanString.setSpan(new CustomTypefaceSpan(tp2, convertDpToPixel(15, context), Color.parseColor("#ffffff")), main_str.length() + 1, spanString.length(), 0);
        return spanString;
    }

    /**
     * Returns true only when three things hold: xcurr_day lies at least one and fewer than 30
     * whole days before today's local midnight, at least one of the three tools has run out, and
     * none of hint_inf, fill_inf or bomb_inf is set.
     */
    public static boolean hasAddedAttempts(Context context){
        boolean result = false;
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);

        Date curDate = new Date();
        // The digits and colons in this pattern are literals, so formatting and then parsing drops
        // the time of day and yields today's local midnight.
        SimpleDateFormat day_format = new SimpleDateFormat("MM/dd/yyyy 00:00:00");
        Date truncDate = null;
        try {
            truncDate = day_format.parse(day_format.format(curDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        long dayIn24h = 24 * 60 * 60 * 1000;
        // Example: if xcurr_day holds midnight three days ago, the gap is 259,200,000 ms, which
        // passes the one-day floor and converts to 3 days, under 30. With no stored value the
        // default 0 gives a gap of decades, so the check fails.
        if(truncDate.getTime() - sPref.getLong("xcurr_day", 0) >= dayIn24h &&
                (int)((truncDate.getTime() - sPref.getLong("xcurr_day", 0)) / (24*3600*1000f)) < 30){
            //there is spare 24hr frame

            Helper helper = new Helper(context);
            // The counts come from the "main" store and fall back to getDefaultCount, so a tool
            // that was never used counts as stocked.
            if(helper.getToolLeft("hint_tool") < 1
                    || helper.getToolLeft("fill_tool") < 1
                    || helper.getToolLeft("bomb_tool") < 1){
                //there is freeable tool
                if(sPref.getBoolean("hint_inf", false)) return false;
                // Any one tool flagged infinite makes the method return false, even when a
                // different tool is the one at zero.
                if(sPref.getBoolean("fill_inf", false)) return false;
                if(sPref.getBoolean("bomb_inf", false)) return false;
                return true;
            }
        }

        return result;
    }

    /**
     * Returns false at once when lastlaunch (millis, in the default preferences) formats to
     * today's dd.MM.yyyy. Otherwise it looks for any PNG in an "x_" asset folder whose name embeds
     * today's date as date(dd.MM.yyyy).
     */
    public static boolean hasAddedImages(Context context){
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        String curDate = format.format(new Date());

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default 0 formats to a day in 1970, which never matches today.
        String lastLaunch = format.format(new Date(sPref.getLong("lastlaunch", 0)));
        if(lastLaunch.equalsIgnoreCase(curDate)){
            return false;
        }

        try {
            String assetsFiles[] = context.getAssets().list("");
            for(String assetsFile : assetsFiles){
                // Only top-level asset folders with the x_ prefix are scanned, and every other
                // entry is skipped.
                if(!assetsFile.startsWith("x_")) continue;
                String sourceFiles[] = context.getAssets().list(assetsFile);
                for(String sourceFile : sourceFiles){
                    // The text between "date(" and the first ')' is compared as a string, so a
                    // name such as cat_date(DD.MM.YYYY).png matches only when it uses the same
                    // zero-padded dd.MM.yyyy form as curDate.
                    if(sourceFile.contains(".png") && sourceFile.contains("date(") && sourceFile.contains(")") && sourceFile.indexOf('(') < sourceFile.indexOf(')')){
                        String dateStr = sourceFile.substring(sourceFile.indexOf("date(") + 5, sourceFile.indexOf(')'));

                        if(dateStr.equalsIgnoreCase(curDate)){
                            return true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An asset listing that can't be read is logged and treated as no new image.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the asset image with the latest embedded date that is not in the future, or null if
     * none qualifies. The order "free" drops names containing bxb or yxy, "reward" keeps only yxy
     * names, and any other value keeps every PNG.
     */
    public static ImageFile getMostRecentImage(Context context, String order){
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

        ImageFile result = null;
        Date date = new Date();
        Date minDate = new Date(0);

        try {
            String assetsFiles[] = context.getAssets().list("");
            for(String assetsFile : assetsFiles){
                if(!assetsFile.startsWith("x_")) continue;
                String sourceFiles[] = context.getAssets().list(assetsFile);
                for(String sourceFile : sourceFiles){
                    if(!sourceFile.contains(".png")) continue;
                    if(order.equalsIgnoreCase("free") && (sourceFile.contains("bxb") || sourceFile.contains("yxy"))) continue;
                    if(order.equalsIgnoreCase("reward") && !sourceFile.contains("yxy")) continue;
                    if(sourceFile.contains("date(") && sourceFile.contains(")") && sourceFile.indexOf('(') < sourceFile.indexOf(')')){
                        String dateStr = sourceFile.substring(sourceFile.indexOf("date(") + 5, sourceFile.indexOf(')'));

                        // Here the date is parsed, so images are ordered by time rather than by
                        // text. One date that fails to parse aborts the whole scan through the
                        // catch below, and the method returns null.
                        Date thisDate = format.parse(dateStr);
                        // The strict > keeps the first file found when two share a date, and
                        // because minDate starts at the epoch, dates at or before it are never
                        // chosen.
                        if(thisDate.getTime() > minDate.getTime() && thisDate.getTime() <= date.getTime()){
                            minDate = thisDate;
                            // The source "assets" makes loadImageFile and getSavedResultPath treat
                            // path_before as the asset folder.
                            result = new ImageFile(sourceFile, assetsFile, "assets", thisDate);
                        }
                    }
                }
            }
        } catch (IOException | ParseException e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Posts the attempts notification (id 1) unless push_enable is false; a missing flag counts as
     * enabled. Tapping it opens MainActivity with launchtype attemptsadded.
     */
    public static void createAttemptsPush(Context ctx){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if(!sPref.getBoolean("push_enable", true)) {
            return;
        }

        NotificationCompat.Builder builder;

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("launchtype", "attemptsadded");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each push uses its notification id as request code. Extras are not part of
        // PendingIntent identity, so a shared code would give every live one the newest
        // "launchtype".
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android O on, a notification is shown only if its channel exists, which the block
        // below ensures before notify.
        builder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.splash_logo);


        // setAutoCancel(false) leaves the notification in the shade after it is tapped.
        builder.setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.free_tools_added))
                .setAutoCancel(false)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Posting again with the same id replaces the earlier attempts notification instead of
        // adding a second one.
        int pushId = 1;
        notificationManager.notify(pushId, builder.build());
    }

    /**
     * Same flow as createAttemptsPush, but for launchtype new_image with id 2, so it neither
     * replaces nor is replaced by the other two notifications.
     */
    public static void createNewImagePush(Context ctx){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if(!sPref.getBoolean("push_enable", true)) {
            return;
        }

        NotificationCompat.Builder builder;

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("launchtype", "new_image");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.splash_logo);


        builder.setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.new_image))
                .setAutoCancel(false)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        int pushId = 2;
        notificationManager.notify(pushId, builder.build());
    }

    /**
     * Keys that were never written read as locked (false).
     */
    public Boolean isUnlocked(String key){
        return prefs.getBoolean(key, false);
    }

    /**
     * apply() writes to disk asynchronously, but isUnlocked sees the new value at once.
     */
    public void unlockImage(String key){
        prefs.edit().putBoolean(key, true).apply();
    }

    /**
     * Reminder for launchtype unfinished with id 0, built with the same steps as
     * createAttemptsPush.
     */
    public static void createPush(Context ctx){

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if(!sPref.getBoolean("push_enable", true)) {
            return;
        }

        NotificationCompat.Builder builder;

        // This local constant shadows the class field and has the same value, so all three
        // notification kinds share one channel.
        final String NOTIFICATION_CHANNEL_ID = "1";

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("launchtype", "unfinished");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.splash_logo);


        builder.setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.please_finish))
                .setAutoCancel(false)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        int pushId = 0;
        notificationManager.notify(pushId, builder.build());

    }

    /**
     * Before Android M, a repeating RTC_WAKEUP alarm fires UnfinishedCheckReceiver every day at
     * 12:00 local time. From M on, one-shot job 106 runs PushJobService 12 to 13 hours after this
     * call, whatever the clock time is.
     */
    public static void setAlarm(Context ctx){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Calendar cal = Calendar.getInstance();
            // Seconds and milliseconds keep their current values, so the trigger is 12:00 plus the
            // current second offset.
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            Date nowDate = new Date();
            if (cal.getTime().compareTo(nowDate) < 0) { // if it's already passed
                cal.add(Calendar.DATE, 1); // trigger on next day
            }

            Intent notificationIntent = new Intent(ctx, UnfinishedCheckReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                // cancel removes any earlier alarm for the same PendingIntent before the repeating
                // alarm is set again.
                manager.cancel(pendingIntent);
                manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        } else {
            ComponentName mServiceComponent = new ComponentName(ctx, PushJobService.class);
            // Scheduling job id 106 again replaces any pending job with that id. 43,200,000 ms is
            // 12 hours, the deadline adds 3,600,000 ms (one hour), and setPersisted keeps the job
            // across reboots.
            JobInfo myJobInfo = new JobInfo.Builder(106, mServiceComponent)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(43200000) // wait at least
                    .setOverrideDeadline(43200000 + 3600000) // maximum delay
                    .setPersisted(true)
                    .build();

            JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(myJobInfo);
        }
    }

    /**
     * Targets the next 11:30 local time: today if that time has not yet passed, otherwise
     * tomorrow.
     */
    public static void setAttemptsAlarm(Context ctx){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 30);
        Date nowDate = new Date();
        if (cal.getTime().compareTo(nowDate) < 0) { // if it's already passed
            cal.add(Calendar.DATE, 1); // trigger on next day
        }

        // Before Android M this sets a daily repeating alarm for AttemptsAddedPushReceiver. On
        // later versions it schedules one-shot job 109, which AttemptsPushJobService renews after
        // each run.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent notificationIntent = new Intent(ctx, AttemptsAddedPushReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                manager.cancel(pendingIntent);
                manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        } else {
            // delay is the number of milliseconds left until the target, and the deadline allows
            // 1% slack. Example: a delay of 10 hours (36,000,000 ms) gives a deadline of
            // 36,360,000 ms, six minutes later.
            long delay = cal.getTime().getTime() - new Date().getTime();
            ComponentName mServiceComponent = new ComponentName(ctx, AttemptsPushJobService.class);
            JobInfo myJobInfo = new JobInfo.Builder(109, mServiceComponent)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(delay) // wait at least
                    .setOverrideDeadline((long)(delay * 1.01f)) // maximum delay
                    .setPersisted(true)
                    .build();

            JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(myJobInfo);
        }
    }

    /**
     * Same scheme as setAttemptsAlarm, aimed at 12:10 local time: NewImagePushReceiver before
     * Android M, and job 104 for NewImagePushJobService after.
     */
    public static void setNewImageAlarm(Context ctx){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 10);
        Date nowDate = new Date();
        if (cal.getTime().compareTo(nowDate) < 0) { // if it's already passed
            cal.add(Calendar.DATE, 1); // trigger on next day
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent notificationIntent = new Intent(ctx, NewImagePushReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                manager.cancel(pendingIntent);
                manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        } else {
            long delay = cal.getTime().getTime() - new Date().getTime();
            ComponentName mServiceComponent = new ComponentName(ctx, NewImagePushJobService.class);
            JobInfo myJobInfo = new JobInfo.Builder(104, mServiceComponent)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(delay) // wait at least
                    .setOverrideDeadline((long)(delay * 1.01f)) // maximum delay
                    .setPersisted(true)
                    .build();

            JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(myJobInfo);
        }
    }

    /**
     * Same layout as createYellowButtonX (20dp regular over 15dp light), but the text is dark grey
     * #4f4f4f.
     */
    public static SpannableString createYellowButton(Context context, String main_str, String minor_str){
        Typeface tp1 = Typeface.createFromAsset(context.getAssets(), "RobotoRegular.ttf");
        Typeface tp2 = Typeface.createFromAsset(context.getAssets(), "RobotoLight.ttf");
        SpannableString spanString = new SpannableString(main_str + "\n" + minor_str);
        spanString.setSpan(new CustomTypefaceSpan(tp1, convertDpToPixel(20, context), Color.parseColor("#4f4f4f")), 0, main_str.length(), 0);
        spanString.setSpan(new CustomTypefaceSpan(tp2, convertDpToPixel(15, context), Color.parseColor("#4f4f4f")), main_str.length() + 1, spanString.length(), 0);
        return spanString;
    }

    /**
     * White two-line label at 20dp over 15dp, styled exactly like createYellowButtonX.
     */
    public static SpannableString createBlueButton(Context context, String main_str, String minor_str){
        Typeface tp1 = Typeface.createFromAsset(context.getAssets(), "RobotoRegular.ttf");
        Typeface tp2 = Typeface.createFromAsset(context.getAssets(), "RobotoLight.ttf");
        SpannableString spanString = new SpannableString(main_str + "\n" + minor_str);
        spanString.setSpan(new CustomTypefaceSpan(tp1, convertDpToPixel(20, context), Color.parseColor("#ffffff")), 0, main_str.length(), 0);
        spanString.setSpan(new CustomTypefaceSpan(tp2, convertDpToPixel(15, context), Color.parseColor("#ffffff")), main_str.length() + 1, spanString.length(), 0);
        return spanString;
    }

    /**
     * Smaller variant: a 13dp main line over a 10dp second line.
     */
    public static SpannableString createSmallBlueButton(Context context, String main_str, String minor_str){
        Typeface tp1 = Typeface.createFromAsset(context.getAssets(), "RobotoRegular.ttf");
        Typeface tp2 = Typeface.createFromAsset(context.getAssets(), "RobotoLight.ttf");
        SpannableString spanString = new SpannableString(main_str + "\n" + minor_str);
        spanString.setSpan(new CustomTypefaceSpan(tp1, convertDpToPixel(13, context), Color.parseColor("#ffffff")), 0, main_str.length(), 0);
        spanString.setSpan(new CustomTypefaceSpan(tp2, convertDpToPixel(10, context), Color.parseColor("#ffffff")), main_str.length() + 1, spanString.length(), 0);
        return spanString;
    }

    /**
     * Reversed emphasis: the first line is 9dp light with strike-through, and the second is 12dp
     * regular.
     */
    public static SpannableString createReverseBlueButton(Context context, String main_str, String minor_str){
        Typeface tp1 = Typeface.createFromAsset(context.getAssets(), "RobotoRegular.ttf");
        Typeface tp2 = Typeface.createFromAsset(context.getAssets(), "RobotoLight.ttf");
        SpannableString spanString = new SpannableString(main_str + "\n" + minor_str);
        spanString.setSpan(new CustomTypefaceSpan(tp2, convertDpToPixel(9, context), Color.parseColor("#ffffff"), true), 0, main_str.length(), 0);
        spanString.setSpan(new CustomTypefaceSpan(tp1, convertDpToPixel(12, context), Color.parseColor("#ffffff")), main_str.length() + 1, spanString.length(), 0);
        return spanString;
    }

    /**
     * Single-line overload: the whole string is white 20dp regular, and no newline is added.
     */
    public static SpannableString createBlueButton(Context context, String main_str){
        Typeface tp = Typeface.createFromAsset(context.getAssets(), "RobotoRegular.ttf");
        SpannableString spanString = new SpannableString(main_str);
        spanString.setSpan(new CustomTypefaceSpan(tp, convertDpToPixel(20, context), Color.parseColor("#ffffff")), 0, spanString.length(), 0);
        return spanString;
    }

    /**
     * densityDpi / 160 is the dp-to-pixel scale; at 480 dpi the factor is 3, so 20dp becomes 60px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Scans every entry in the "main" store and returns true on the first true boolean, whatever
     * its key. Integer tool counts fail the Boolean cast, and the swallowed ClassCastException
     * skips them.
     */
    public static boolean hasUnfinished(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences("main", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            try{
                Boolean status = (Boolean) entry.getValue();
                if(status){
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * The stock a tool starts with before anything is stored: 3 hints, 2 fills and 2 bombs. Any
     * unknown key also gets 2.
     */
    public int getDefaultCount(String key){
        if(key.equalsIgnoreCase("hint_tool")){
            return 3;
        } else if(key.equalsIgnoreCase("fill_tool")){
            return 2;
        } else if(key.equalsIgnoreCase("bomb_tool")){
            return 2;
        }

        return 2;
    }

    /**
     * Tools bought as infinite are never decremented. Otherwise the count drops by one, with a
     * floor of 0, and is written back even when unchanged; the first use of hint_tool stores 2
     * (the default 3 minus one).
     */
    public void decreaseTool(String key){
        if(key.equalsIgnoreCase("hint_tool") && isHintToolInfinite()) return;
        if(key.equalsIgnoreCase("fill_tool") && isFillToolInfinite()) return;
        if(key.equalsIgnoreCase("bomb_tool") && isBombToolInfinite()) return;

        int count = prefs.getInt(key, getDefaultCount(key));
        if(count > 0){
            count--;
        }
        prefs.edit().putInt(key, count).apply();
    }

    public boolean isHintToolInfinite(){
        // purchasedSkus is null until MainActivity fills it, and while it is null no tool counts
        // as infinite.
        if(MainActivity.purchasedSkus == null) return false;
        return MainActivity.purchasedSkus.contains("hint_tool");
    }

    public boolean isFillToolInfinite(){
        if(MainActivity.purchasedSkus == null) return false;
        return MainActivity.purchasedSkus.contains("fill_tool");
    }

    public boolean isBombToolInfinite(){
        if(MainActivity.purchasedSkus == null) return false;
        return MainActivity.purchasedSkus.contains("bomb_tool");
    }

    /**
     * Starts from the default when nothing is stored yet, so adding 1 to an unused hint_tool
     * stores 4.
     */
    public void increaseTool(String key, int amount){
        int count = prefs.getInt(key, getDefaultCount(key));
        count+=amount;
        prefs.edit().putInt(key, count).apply();
    }

    /**
     * Reports only the stored or default count; infinite purchases are not reflected here.
     */
    public int getToolLeft(String key){
        return prefs.getInt(key, getDefaultCount(key));
    }

    /**
     * Ads stay on while purchasedSkus is null and go away only once pack_6 has been purchased.
     */
    public boolean shouldShowAds(){
        if(MainActivity.purchasedSkus == null) return true;
        return !MainActivity.purchasedSkus.contains("pack_6");
    }

    /**
     * Shows the rating popup unless the user closed it earlier, which sets dontshow in the
     * "rating" store.
     */
    public static void showRateDialog(final Context ctx){
        final SharedPreferences prefs = ctx.getSharedPreferences("rating", Context.MODE_PRIVATE);
        if(prefs.getBoolean("dontshow", false)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.rate_popup, null, false);
        // The dialog is not cancelable, so back presses and outside taps don't close it, and the
        // two buttons are the only exits.
        builder.setView(view).setCancelable(false);
        final AlertDialog dialog = builder.create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e("Helper", "onCancel");
                if(CustomApp.mFirebaseAnalytics!=null)  CustomApp.mFirebaseAnalytics.logEvent("star_no", null);
            }
        });

        dialog.show();

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(CustomApp.mFirebaseAnalytics!=null)  CustomApp.mFirebaseAnalytics.logEvent("star_no", null);
                // Only the close button sets dontshow; after the user chooses to rate, the popup
                // can still appear on a later call.
                prefs.edit().putBoolean("dontshow", true).apply();
            }
        });
        view.findViewById(R.id.button_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // The market: scheme opens the store app; if no activity handles it, the
                    // ActivityNotFoundException branch opens the web store page instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName()));
                    ctx.startActivity(intent);
                }
                dialog.dismiss();
                if(CustomApp.mFirebaseAnalytics!=null)  CustomApp.mFirebaseAnalytics.logEvent("star_yes", null);
            }
        });
    }

    /**
     * The yellow icon appears only while ads are on and the image key is not unlocked in the
     * "main" store.
     */
    public boolean shouldShowYellowIcon(String pixelartName){
        if(!shouldShowAds()) return false;
        return !isUnlocked(pixelartName);
    }

    /**
     * Builds the product name from the folder and file name, turning '(' and ')' into '.' and '-'
     * into '_'. Example: path_before x_pets and file dog-1(a).png give x_pets.dog_1.a..png. The
     * unlock_all_images purchase hides the icon for every image.
     */
    public boolean shouldShowBlueIcon(ImageFile imageFile){
        String pixelartName = imageFile.path_before + "." + imageFile.file_name.replace('(', '.').replace(')','.').replace('-','_');
        if(MainActivity.purchasedSkus.contains("unlock_all_images")) return false;
        return !MainActivity.purchasedSkus.contains(pixelartName);
    }

    /**
     * Channel id used by createAttemptsPush and createNewImagePush; createPush declares its own
     * local constant with the same value.
     */
    private final static String NOTIFICATION_CHANNEL_ID = "1";
}
