/*
 * Memoises objects by id, loading a missing or expired entry through a caller-supplied OnLoad
 * callback and storing the result with an expiry time. Entries loaded by get expire iLifeTime
 * milliseconds after loading, while entries stored by put never expire. A life time of zero turns
 * expiry off altogether. Every public method is synchronized on the cache, so a loader runs while
 * the lock is held.
 */
package com.briravex.utilities;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Cache
{
    public static interface OnLoad
    {
        public Object onLoad(Context context, Object id);
    }

    private class Element
    {
        public long expiration;
        public Object object;

        Element(Object object)
        {
            update(object, true);
        }

        Element(Object object, boolean refresh_expiration_time)
        {
            update(object, refresh_expiration_time);
        }

        public void update(Object _object, boolean refresh_expiration_time)
        {
            // Long.MAX_VALUE marks an entry that never expires. Example: with a life time of 5000
            // ms, refreshing at time 1000 gives an expiration of 6000.
            expiration = (! refresh_expiration_time || Cache.this.iLifeTime == 0)? Long.MAX_VALUE : System.currentTimeMillis() + Cache.this.iLifeTime;
            object = _object;
        }
    }

    private final Map<Object, Element> iElements;
    private final long iLifeTime;

    public Cache()
    {
        iElements = new HashMap<Object, Element>();
        iLifeTime = 0;
    }

    public Cache(long life_time)
    {
        iElements = new HashMap<Object, Element>();
        iLifeTime = life_time;
    }

    public synchronized Object get(Context context, Object id, OnLoad on_load)
    {
        Element element = iElements.get(id);
        Object object;
        if (element == null)
        {
            // A null returned by the loader is still stored, so later calls return null without
            // loading again until the entry expires.
            object = on_load.onLoad(context, id);
            iElements.put(id, new Element(object));
        } else if ((iLifeTime > 0) && (element.expiration < System.currentTimeMillis()))
        {
        	object = on_load.onLoad(context, id);
            element.update(object, true);
        } else object = element.object;
        return object;
    }

    public synchronized Object put(Object id, Object object, boolean overwrite)
    {
        Element element = iElements.get(id);
        // Without overwrite an existing entry wins, and its object is returned instead of the one
        // passed in.
        if ((element == null) || overwrite)
        {
            if (element != null) element.update(object, false);
            else iElements.put(id, new Element(object, false));
        } else object = element.object;
        return object;
    }

    public synchronized void remove(Object id)
    {
        iElements.remove(id);
    }

    public synchronized void clear()
    {
        iElements.clear();
    }
}
