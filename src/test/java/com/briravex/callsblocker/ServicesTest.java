/*
 * Tests automatic backups, their alarm scheduling, the boot and package-replaced receivers and the
 * resident service. runBackupService creates BackupAppDataService and waits through
 * BackupTest.await until the shadow reports stopSelf, so the files and alarms can be checked
 * afterwards. scheduledAlarm peeks at the next alarm without removing it and returns the intent
 * saved in its PendingIntent. Tests that expect a fresh schedule pop the old alarm with
 * getNextScheduledAlarm first.
 */
package com.briravex.callsblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.EnhancedAlarmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the system AlarmManager, shared by all three alarm tests.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private BackupAppDataService runBackupService() throws InterruptedException {
		BackupAppDataService service = Robolectric.buildService(BackupAppDataService.class).create().get();
		BackupTest.await(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	private Intent scheduledAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Returns null when nothing is scheduled; otherwise it returns the intent the alarm would
		// fire.
		return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
	}

	@Test
	public void automaticBackupRunsWhenDataChangedAndSchedulesNextRun() throws Exception {
		ApplicationDatabaseDriver.Database db = BackupTest.database(app);
		db.getOwner().Numbers.add(db, "600111222", ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT);
		db.close();
		// The file the local backup is written to; its lastModified decides whether a new backup
		// is needed.
		File backup = ApplicationPreferences.LocalBackup.getEligible();

		// Off: no backup, no alarm.
		runBackupService();
		assertFalse(backup.exists());
		assertNull(scheduledAlarm());

		ApplicationPreferences.putBoolean(ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_KEY, true);
		BackupAppDataService service = runBackupService();
		assertTrue(backup.exists());
		// The service runs in the foreground while it backs up.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals(BackupAppDataService.ACTION_BACKUP_APP_DATA, scheduledAlarm().getStringExtra("action"));

		// Nothing changed since the backup: it is kept as it is and the next run is scheduled.
		long newer = System.currentTimeMillis() + 60000;
		backup.setLastModified(newer);
		// Drops the alarm from the previous run, so the next check sees one this run scheduled.
		alarms.getNextScheduledAlarm();
		runBackupService();
		assertEquals(newer, backup.lastModified());
		assertEquals(BackupAppDataService.ACTION_BACKUP_APP_DATA, scheduledAlarm().getStringExtra("action"));

		// Data newer than the backup: backed up again.
		backup.setLastModified(1000);
		runBackupService();
		assertTrue(backup.lastModified() > 1000);
	}

	@Test
	public void alarmNoObserverTookStartsBackupService() {
		ApplicationPreferences.putBoolean(ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_KEY, true);
		// Scheduling happens when the settings change.
		BackupAppDataService.onSettingsChanged(app);
		Intent alarm = scheduledAlarm();
		// Delivering the alarm straight to the receiver starts the backup service.
		new EnhancedAlarmsReceiver().onReceive(app, alarm);
		assertEquals(BackupAppDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Cancelled so the alarm does not stay scheduled for later tests.
		EnhancedAlarmsReceiver.cancel(app, BackupAppDataService.ACTION_BACKUP_APP_DATA);
	}

	@Test
	public void bootAndPackageReplacedRescheduleBackupAndRestoreResidentService() {
		ApplicationPreferences.putBoolean(ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_KEY, true);
		BroadcastReceiver[] receivers = { new BootCompletedReceiver(), new PackageReplacedReceiver() };
		String[] actions = { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED };
		// The arrays are paired by index: the boot receiver gets BOOT_COMPLETED, the replaced
		// receiver gets MY_PACKAGE_REPLACED.
		for (int i = 0; i < 2; i++) {
			receivers[i].onReceive(app, new Intent(actions[i]));
			assertEquals(ResidentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals(BackupAppDataService.ACTION_BACKUP_APP_DATA, scheduledAlarm().getStringExtra("action"));
			// Removes this pass's alarm so the next pass must schedule its own.
			alarms.getNextScheduledAlarm();
		}
		EnhancedAlarmsReceiver.cancel(app, BackupAppDataService.ACTION_BACKUP_APP_DATA);
	}

	@Test
	public void residentServiceKeepsReadOnlyDatabaseAndShowsListType() {
		ApplicationDatabaseDriver.Database db = BackupTest.database(app);
		db.getOwner().Numbers.add(db, "600111222", ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT);
		db.close();
		ApplicationPreferences.putString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.WHITE_LIST);
		Robolectric.buildService(ResidentService.class).create().destroy(); // drops a database another test left open
		ServiceController<ResidentService> controller = Robolectric.buildService(ResidentService.class).create();
		// Static accessor for the database the running service holds open.
		ApplicationDatabaseDriver.Database resident = ResidentService.getReadableDatabase();
		assertTrue(resident.isOpened());
		assertFalse(resident.canWrite());
		assertTrue(resident.getOwner().Numbers.exists(resident, "600111222", ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT));
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		// With the white list selected, the foreground notification shows the whitelist label.
		assertEquals(app.getString(R.string.whitelist), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		controller.destroy();
		// Destroying the service clears the static database reference.
		assertNull(ResidentService.getReadableDatabase());
	}
}
