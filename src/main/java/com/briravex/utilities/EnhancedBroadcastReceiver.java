/*
 * Base for receivers that register themselves on a stored context and track whether they are
 * registered. enable registers the receiver once for each given action name or IntentFilter, skips
 * other objects, and then calls onEnabled. disable unregisters the receiver in a single call and
 * then calls onDisabled. Repeating enable or disable in the same state does nothing, and
 * subclasses supply onReceive.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver
{
    protected final Context iContext;
    private boolean iEnabled;

    public EnhancedBroadcastReceiver(Context context)
    {
        iContext = context;
        iEnabled = false;
    }

    public boolean isEnabled()
    {
        return iEnabled;
    }

    protected void onEnabled() {};

    public void enable(Object[] actions)
    {
        if (! iEnabled)
        {
            for(Object object : actions)
            {
            	if (object instanceof String) object = new IntentFilter((String) object);
            	if (object instanceof IntentFilter) iContext.registerReceiver(this, (IntentFilter) object);
            }
            iEnabled = true;
            onEnabled();
        }
    }
    
    /**
     * Does nothing here, so a subclass may override it to call enable with its own actions.
     */
    public void enable() {};

    protected void onDisabled() {};

    public void disable()
    {
        if (iEnabled)
        {
            iContext.unregisterReceiver(this);
            iEnabled = false;
            onDisabled();
        }
    }
}
