/*
 * Tests local notifications end to end against Robolectric's shadow AlarmManager and
 * NotificationManager. sendNotification schedules an alarm and returns an id. Firing the alarm's
 * PendingIntent and idling the main looper lets the receiver show the notification under that id.
 * cancel and cancelAll remove scheduled alarms, ids keep counting across simulated process
 * restarts, and NotifyObject round-trips through a Parcel.
 */
package com.misarel.android.notification;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyManagerTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // NotifyManager must hold the application context before any send or cancel, so each test
        // sets it first.
        NotifyManager.setContext(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void alarmFiresThroughTheReceiverToAShownNotification() throws Exception {
        int id = NotifyManager.sendNotification("Hearts", "Your hearts are full", android.R.drawable.ic_dialog_info, 60000);
        // operation.send fires the scheduled PendingIntent by hand; the resulting broadcast is
        // only handled once the main looper is idled on the next line.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(getMainLooper()).idle();

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        assertEquals("Hearts", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your hearts are full", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelAndCancelAllDropPendingAlarms() {
        int first = NotifyManager.sendNotification("a", "1", android.R.drawable.ic_dialog_info, 60000);
        NotifyManager.sendNotification("b", "2", android.R.drawable.ic_dialog_info, 60000);
        // Two sends with the same delay give two alarms, so each id keeps its own pending alarm
        // instead of replacing the other one.
        assertEquals(2, alarms.getScheduledAlarms().size());
        NotifyManager.cancel(first);
        assertEquals(1, alarms.getScheduledAlarms().size());
        NotifyManager.cancelAll();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aNewProcessKeepsCountingAndLeavesEarlierAlarmsPending() {
        for (String title : new String[] {"a", "b"}) {
            // Resetting maxId and inAlarmIdSet imitates a new process. If the second send reused
            // the first id, its alarm would replace the first one and the check below would find
            // only one alarm instead of two.
            NotifyManager.maxId = -1; // the process starts anew
            NotifyManager.inAlarmIdSet = null;
            NotifyManager.setContext(app);
            NotifyManager.sendNotification(title, "1", android.R.drawable.ic_dialog_info, 60000);
        }
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void notifyObjectSurvivesAParcel() {
        NotifyObject sent = new NotifyObject();
        sent.id = 7;
        sent.icon = 3;
        sent.title = "t";
        sent.message = "m";
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 first, because after the write its position
        // sits at the end of the data.
        parcel.setDataPosition(0);
        NotifyObject read = NotifyObject.CREATOR.createFromParcel(parcel);
        assertEquals(7, read.id);
        assertEquals(3, read.icon);
        assertEquals("t", read.title);
        assertEquals("m", read.message);
    }
}
