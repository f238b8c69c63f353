/*
 * Drives the app's reminder and daily-tool logic under Robolectric through its real entry points:
 * a boot broadcast, a directly started PushJobService, the settings screen reached from the main
 * screen, and a repeated Application.onCreate. The tests share state through the default and
 * "main" SharedPreferences, so each one writes the flags it relies on (the unfinished-work key,
 * push_enable, xcurr_day, hint_tool) before it triggers the code. Posted pushes are read from the
 * shadow NotificationManager, and scheduled jobs from JobScheduler's pending list.
 */
package com.pm.pixelart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.activities.SettingsActivity;
import com.pm.pixelart.models.AttemptsPushJobService;
import com.pm.pixelart.models.Helper;
import com.pm.pixelart.models.NewImagePushJobService;
import com.pm.pixelart.models.PushJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Reminder jobs after boot, the unfinished-work push, the settings switch and the daily free tools. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * One day in milliseconds, 86,400,000, used as the upper bound for each reminder job's first
     * delay.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context context = AppHost.context();
    /**
     * Shadow of the system notification manager; size() counts everything posted in the current
     * test, which is why the empty cases expect 0.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void bootSchedulesTheThreeReminderJobs() {
        // Robolectric delivers the broadcast to receivers only when the main looper runs, so the
        // test idles before it reads the jobs.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();

        Map<Integer, JobInfo> jobs = new HashMap<>();
        // Jobs are keyed by id so each expected id can be looked up; a duplicate id would
        // overwrite an entry and make the size check fail.
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) jobs.put(job.getId(), job);
        assertEquals(3, jobs.size());
        assertEquals(NewImagePushJobService.class.getName(), jobs.get(104).getService().getClassName());
        assertEquals(PushJobService.class.getName(), jobs.get(106).getService().getClassName());
        assertEquals(AttemptsPushJobService.class.getName(), jobs.get(109).getService().getClassName());
        for (JobInfo job : jobs.values()) {
            // A latency of 0 or above DAY fails, so each job must wait before it runs but fire
            // within 24 hours, and being persisted keeps it across a reboot.
            assertTrue("job " + job.getId() + " runs within a day",
                    job.getMinLatencyMillis() > 0 && job.getMinLatencyMillis() <= DAY);
            assertTrue(job.isPersisted());
        }
    }

    @Test
    public void unfinishedWorkPushOpensMainScreen() throws Exception {
        // No unfinished work: nothing posted, the next check still scheduled.
        runPushJob();
        assertEquals(0, notifications.size());
        // 106 is the PushJobService id from the boot test; the next check must stay pending even
        // when nothing was posted.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(106));

        saveUnfinishedWork();
        runPushJob();
        Notification push = notifications.getNotification(0);
        assertNotNull("push id 0 posted", push);
        assertEquals(context.getString(R.string.please_finish),
                push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping it opens the main screen with its launch type.
        push.contentIntent.send();
        // Sending the PendingIntent records the activity start on the shadow application, and
        // getNextStartedActivity returns that intent.
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // getStringExtra returns null when the extra is absent, so a missing launchtype fails here
        // as well as a wrong one.
        assertEquals("unfinished", opened.getStringExtra("launchtype"));
    }

    @Test
    public void settingsSwitchTurnsRemindersOff() {
        MainActivity main = AppHost.startMain(true);
        // Settings is reached from the button inside the my-works fragment, so the click has to go
        // through that fragment's view.
        main.getSupportFragmentManager().findFragmentById(R.id.my_works_frag).requireView()
                .findViewById(R.id.btn_settings).performClick();
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        // The shadow only records the started intent, so the settings screen is launched here from
        // that same intent.
        SettingsActivity settings = AppHost.start(SettingsActivity.class, settingsIntent);
        RecyclerView list = settings.findViewById(androidx.preference.R.id.recycler_view);
        // The first row of the preference list is the push switch; clicking it turns the
        // default-on value off.
        list.getChildAt(0).performClick();
        AppHost.idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With true as the default, a missing key fails this check; only an explicitly saved false
        // passes.
        assertFalse("switch off is saved", prefs.getBoolean("push_enable", true));

        // With reminders off, unfinished work posts nothing.
        saveUnfinishedWork();
        runPushJob();
        assertEquals(0, notifications.size());
    }

    @Test
    public void newDayAddsFreeToolsOnlyWhenOneIsUsedUp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Tool counts are read back through Helper by the keys hint_tool, fill_tool and bomb_tool.
        Helper tools = new Helper(context);

        // No tool at zero (defaults 3, 2, 2): nothing added.
        prefs.edit().putLong("xcurr_day", midnightDaysAgo(2)).commit();
        // Each restart reruns the application's onCreate, where the test expects the day check to
        // take place.
        restartApp();
        assertTools(tools, 3, 2, 2);

        // Hints used up, last reset two days ago: two days' worth added (6, 4, 4).
        SharedPreferences main = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        // The tool counts live in the "main" preferences while xcurr_day lives in the default
        // preferences, so each is edited in its own file.
        main.edit().putInt("hint_tool", 0).commit();
        prefs.edit().putLong("xcurr_day", midnightDaysAgo(2)).commit();
        restartApp();
        assertTools(tools, 6, 6, 6);

        // Used up again the same day: nothing more until tomorrow.
        main.edit().putInt("hint_tool", 0).commit();
        // xcurr_day is not rewound here, so this restart sees the same day as the previous one,
        // and hint stays at 0.
        restartApp();
        assertTools(tools, 0, 6, 6);
    }

    /** A work saved unfinished, flagged under its file path as PaintView does. */
    private void saveUnfinishedWork() {
        context.getSharedPreferences("main", Context.MODE_PRIVATE).edit()
                .putBoolean(context.getFilesDir() + "/my_works/x_animals/mod_cat.png", true).commit();
    }

    private void runPushJob() {
        // Builds and creates the service, then calls onStartJob directly with null parameters
        // instead of waiting for the scheduler.
        Robolectric.buildService(PushJobService.class).create().get().onStartJob(null);
    }

    /** A new process start: the application's onCreate runs again. */
    private void restartApp() {
        ((CustomApp) context).onCreate();
    }

    private static long midnightDaysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Time fields are zeroed first and days subtracted after: with days 2 this gives local
        // midnight at the start of the day before yesterday.
        cal.add(Calendar.DATE, -days);
        return cal.getTimeInMillis();
    }

    private static void assertTools(Helper tools, int hint, int fill, int bomb) {
        // Compares the hint, fill and bomb counts in that argument order.
        assertEquals(hint, tools.getToolLeft("hint_tool"));
        assertEquals(fill, tools.getToolLeft("fill_tool"));
        assertEquals(bomb, tools.getToolLeft("bomb_tool"));
    }
}
