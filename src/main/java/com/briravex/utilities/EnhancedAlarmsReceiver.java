/*
 * Schedules named alarms through AlarmManager and delivers them, with an optional payload object,
 * to observers registered for the alarm's action name. scheduleAtTime converts a wall-clock time
 * into an elapsed-realtime deadline, records it in the static iAlarmsData list under a fresh gid,
 * and hands AlarmManager a PendingIntent whose request code is that gid. When any such broadcast
 * arrives, onReceive removes and dispatches every recorded alarm whose deadline has passed, not
 * only the one that fired. Payloads live only in the static lists, and those lists are guarded by
 * synchronizing on the lists themselves.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.briravex.callsblocker.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnhancedAlarmsReceiver extends BroadcastReceiver
{
    private static final String ACTION_ALARM_SCHEDULED = EnhancedAlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_INTERNAL_IDENTIFIER = "gid";

    public interface EnhancedAlarmObserver
    {
        public void onAlarm(String action, Object object);
    }

    /**
     * Pairs one observer with the action names it listens to. addObserver keeps at most one such
     * entry per observer, compared by identity.
     */
    private static class EnhancedAlarmObserverData
    {
        private final EnhancedAlarmObserver observer;
        private final List<String> actions;

        EnhancedAlarmObserverData(EnhancedAlarmObserver _observer, String[] _actions)
        {
            actions = new ArrayList<String>();
            observer = _observer;
            Collections.addAll(actions, _actions);
        }

        public boolean observes(String action)
        {
            return actions.contains(action);
        }

        public void notify(String action, Object object)
        {
            observer.onAlarm(action, object);
        }

        public boolean add(String[] _actions)
        {
            // Null entries and duplicates are skipped, so each action appears at most once in the
            // list.
            if (_actions != null) synchronized(actions)
            {
                for(String action : _actions)
                {
                    if (action == null) continue;
                    if (! actions.contains(action)) actions.add(action);
                }
            }
            return true;
        }

        /**
         * Returns true when the last action is gone, which tells removeObserver to drop the whole
         * entry.
         */
        public boolean delete(String action)
        {
            synchronized(actions)
            {
                actions.remove(action);
                return actions.isEmpty();
            }
        }
    }

    private static class AlarmData
    {
        public final int gid;
        public final String action;
        public final Object object;
        /**
         * Deadline on the SystemClock.elapsedRealtime scale, which ELAPSED_REALTIME_WAKEUP alarms
         * compare against, so wall-clock changes do not move it.
         */
        public long when;

        AlarmData(int _gid, String _action, Object _object, long _when)
        {
            gid = _gid;
            action = _action;
            object = _object;
            when = _when;
        }

        private PendingIntent getPendingIntent(Context context)
        {
            Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
            intent.setAction(ACTION_ALARM_SCHEDULED);
            intent.putExtra(EXTRA_ACTION, action);
            intent.putExtra(EXTRA_INTERNAL_IDENTIFIER, gid);
            // The gid is the request code, so each alarm gets its own PendingIntent instead of
            // replacing another one with the same action. cancel rebuilds the same intent with the
            // same gid to match it.
            return PendingIntent.getBroadcast(context, gid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @SuppressLint("NewApi")
        public void schedule(Context context)
        {
            // On API 23 and above, exact alarms also fire in Doze idle mode, and on 19 to 22
            // setExact is used. Otherwise, or when exact alarms are turned off, set is used, which
            // on API 19 and above lets the system defer delivery.
            if (iSetExactAlarms && (Build.VERSION.SDK_INT >= 23)) ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(context));
            else if (iSetExactAlarms && (Build.VERSION.SDK_INT >= 19)) ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(context));
            else ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(context));
            // The logged wall-clock time adds the remaining delay to the current time. For
            // example, a deadline 30000 ms past elapsedRealtime logs 30 seconds and now plus 30 s.
            LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Added %s alarm identified by %s to be scheduled in %d seconds, at %s (now is %s)", iSetExactAlarms?"exact":"inexact", action, (when - SystemClock.elapsedRealtime()) / 1000, DateTimeUtilities.getTimeString(System.currentTimeMillis() + when - SystemClock.elapsedRealtime()), DateTimeUtilities.getNowString()));
        }

        public void cancel(Context context)
        {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context));
            LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Cancelled alarm identified by %s", action));
        }
    }

    
    private static boolean iUseWakeLock = false;
    private static boolean iSetExactAlarms = true;
    private static final List<EnhancedAlarmObserverData> iObservers = new ArrayList<EnhancedAlarmObserverData>();
    private static final List<AlarmData> iAlarmsData = new ArrayList<AlarmData>();
	private static int iLastGID = 0;

    /**
     * Delivers one action to every observer that listens to it, newest registration first, and
     * reports whether any was notified. Callbacks run while iObservers is locked.
     */
    private static boolean onReceive(Context context, String action, Object object)
	{
    	boolean notified = false;
		synchronized(iObservers)
		{
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Received event %s at %s", action, DateTimeUtilities.getNowString()));
			for(int i=iObservers.size()-1;i>=0;i--)
			{
				EnhancedAlarmObserverData observer = iObservers.get(i);
				if (observer.observes(action))
				{
					observer.notify(action, object);
					notified = true;
				}
			}
		}
		return notified;
	}
    
    private static boolean onReceive(Context context, AlarmData alarm_data)
    {
    	return onReceive(context, alarm_data.action, alarm_data.object);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
		// Holding iAlarmsData for the whole dispatch keeps scheduleAtTime and cancel on other
		// threads from changing the list mid-scan. Observers that schedule new alarms from their
		// callback run on this thread and re-enter the lock, since Java monitors are reentrant.
		synchronized(iAlarmsData)
		{
	        PowerManager.WakeLock wl = iUseWakeLock?WakeLockUtilities.acquire(context, PowerManager.PARTIAL_WAKE_LOCK, EnhancedAlarmsReceiver.class.getName()) : null;
			try
			{
				LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
				boolean notified = false;
				long now = SystemClock.elapsedRealtime();
				// Iterating backwards lets due alarms be removed by index without skipping the
				// next one.
				for(int i=iAlarmsData.size()-1;i>=0;i--)
					if (iAlarmsData.get(i).when <= now) notified |= EnhancedAlarmsReceiver.onReceive(context, iAlarmsData.remove(i));
				// This branch runs if no due alarm reached an observer, for instance because an
				// earlier broadcast already dispatched it or the list no longer holds it. The
				// action carried by the intent is then passed to Main.onNotNotifiedAlarm.
				if (! notified) Main.onNotNotifiedAlarm(context, intent.getStringExtra(EXTRA_ACTION), System.currentTimeMillis());
			} catch (Exception e) { LogUtilities.show(EnhancedAlarmsReceiver.class, e); }
			finally { if (wl != null) WakeLockUtilities.release(wl); }
		}
    }
    
    public static void addObserver(EnhancedAlarmObserver observer, String[] actions)
    {
        // Calls with a null observer, a null array or an empty array are ignored.
        if ((observer != null) && (actions != null) && (actions.length > 0)) synchronized (iObservers)
        {
            for(int i = iObservers.size()-1; i >= 0; i--)
            {
            	EnhancedAlarmObserverData data = iObservers.get(i);
                if (data.observer == observer)
                {
                    data.add(actions);
                    return;
                }
            }
            iObservers.add(new EnhancedAlarmObserverData(observer, actions));
      }
    }

    public static void addObserver(EnhancedAlarmObserver observer, String action)
    {
        addObserver(observer, new String[]{ action });
    }

    public static void removeObserver(EnhancedAlarmObserver observer, String action)
    {
        synchronized (iObservers)
        {
            for(int i = iObservers.size()-1; i >= 0; i--)
            {
            	EnhancedAlarmObserverData data = iObservers.get(i);
            	// Only this observer's entry loses the action, and the entry itself is removed
            	// once its action list becomes empty.
            	if ((data.observer == observer) && (data.delete(action)))
            	{
                    iObservers.remove(i);
            		break;
            	}
            }
        }
    }

    /**
     * Drops the observer's entry together with all of its actions.
     */
    public static void removeObserver(EnhancedAlarmObserver observer)
    {
        synchronized (iObservers)
        {
            for(int i = iObservers.size()-1; i >=0; i--)
                if (iObservers.get(i).observer == observer)
                {
                    iObservers.remove(i);
                    break;
                }
        }
    }

    public static void scheduleAtTime(Context context, String action, Object object, long timestamp)
    {
    	if (action == null) return;
        // Example: a timestamp 60000 ms ahead gives time 60000 and a deadline of elapsedRealtime()
        // plus 60000. A timestamp already past is delivered at once on the calling thread, without
        // AlarmManager or an entry in iAlarmsData.
        long time = timestamp - System.currentTimeMillis();
        if (time < 0) onReceive(context, action, object);
        else synchronized(iAlarmsData)
        {
        	// Pre-increment makes the first gid 1, and gids only grow for as long as the static
        	// field lives.
        	AlarmData alarm_data = new AlarmData(++iLastGID, action, object, SystemClock.elapsedRealtime() + time);
        	iAlarmsData.add(alarm_data);
        	alarm_data.schedule(context);
        }
    }
    
    /**
     * time is a delay in milliseconds from now.
     */
    public static void schedule(Context context, String action, Object object, long time)
    {
    	scheduleAtTime(context, action, object, System.currentTimeMillis() + time);
    }
    
    public static void cancel(Context context, String action)
    {
		synchronized(iAlarmsData)
		{
	        for(int i=iAlarmsData.size()-1;i>=0;i--)
	        {
	        	AlarmData alarm_data = iAlarmsData.get(i);
	        	// Every recorded alarm with this action is dropped and cancelled, not just the
	        	// first, and a null action matches none.
	        	if (alarm_data.action.equals(action))
	        	{
		        	iAlarmsData.remove(i);
		        	alarm_data.cancel(context);
	        	}
	        }
		}
    }

    public static void cancel(Context context, String[] actions)
    {
    	if (actions != null)
    		for(String action : actions)
    			cancel(context, action);
    }

    /**
     * Only alarms still waiting in iAlarmsData count. Alarms that scheduleAtTime delivered
     * immediately never appear there.
     */
    public static boolean hasPendingAlarms(Context context, String action)
    {
		synchronized(iAlarmsData)
		{
	        for(int i=iAlarmsData.size()-1;i>=0;i--)
	        	if (iAlarmsData.get(i).action.equals(action)) return true;
	        return false;
		}
    }

    /**
     * Both settings are static and only affect later receipts and schedules, not alarms already
     * handed to AlarmManager.
     */
    public static void setUseWakeLocks(boolean use_wake_locks)
    {
    	iUseWakeLock = use_wake_locks;
    }

    public static void setExactAlarms(boolean set_exact_alarms)
    {
    	iSetExactAlarms = set_exact_alarms;
    }
}
