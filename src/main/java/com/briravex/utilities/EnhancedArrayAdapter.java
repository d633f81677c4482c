/*
 * Feeds a ListView from a master list of EnhancedListItem objects, showing only the visible ones
 * and keeping the selection and fast-scroll sections in step. iAllItems holds every item added,
 * and iVisibleItems, iSelectedItems and iSectionsData are derived from it. add, addAll and remove
 * update those derived lists incrementally, while notifyDataSetChanged rebuilds them wholesale.
 * Sections come from visible items whose layout equals the index layout and record their visible
 * position, but only when the first visible item is itself such an index item. Mutators refresh
 * the view through the base class so the lists are not rebuilt, unless setNotifyOnChange turned
 * refreshing off.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> implements SectionIndexer
{
    public interface OnSelectionChanged
    {
        public void onSelectionChanged(EnhancedArrayAdapter array_adapter, boolean selecting);
    }

	/**
	 * Fast-scroll entry. The padded title is what toString shows in the scroll overlay, and index
	 * is the section's first visible position.
	 */
	private class SectionData
	{
		public final String title;
		public int index;
		
		public SectionData(String _title, int _index)
		{
			title = String.format("  %s  ", _title);
			index = _index;
		}
		
		@Override
		public String toString()
		{
			return title;
		}
	}

    private final Object iLockObject = new Object();
    private final List<EnhancedListItem> iAllItems;
    private final List<EnhancedListItem> iVisibleItems;
    private final List<EnhancedListItem> iSelectedItems;
    private final int[] iLayoutViews;
    /**
     * When false, mutators skip the view refresh. The next notifyDataSetChanged call refreshes the
     * view and sets this back to true.
     */
    private boolean iNotifyOnChange;
    
    private final int iIndexLayout;
    private final List<SectionData> iSectionsData;
    private boolean iShowSections;
    
    private OnSelectionChanged iOnSelectionChanged;
    
    public EnhancedArrayAdapter(Context context, int[] layout_views, int index_layout)
    {
        super(context, 0, new ArrayList<EnhancedListItem>());
        iAllItems = new ArrayList<EnhancedListItem>();
        iVisibleItems = new ArrayList<EnhancedListItem>();
        iSelectedItems = new ArrayList<EnhancedListItem>();
        iLayoutViews = layout_views;
        iNotifyOnChange = true;
        
        iIndexLayout = index_layout;
		iSectionsData = new ArrayList<SectionData>();
		// Sections start enabled only on KitKat and above, and setShowSections cannot change that
		// on older versions.
		iShowSections = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		
		iOnSelectionChanged = null;
    }

    public EnhancedArrayAdapter(Context context, int[] layout_views)
    {
    	this(context, layout_views, 0);
    }

    public EnhancedArrayAdapter(Context context, int index_layout)
    {
    	this(context, null, index_layout);
    }

    public EnhancedArrayAdapter(Context context)
    {
    	this(context, null, 0);
    }

	/**
	 * Both getters return the live lists, not copies, so changing them directly bypasses the
	 * section and selection bookkeeping.
	 */
	public List<EnhancedListItem> getAllItems()
	{
		return iAllItems;
	}

	public List<EnhancedListItem> getItems()
	{
		return iVisibleItems;
	}
	
	public List<EnhancedListItem> getItems(int layout, boolean only_if_visible)
	{
		synchronized(iLockObject)
		{
			List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
	    	for(EnhancedListItem item : (only_if_visible ? getItems() : getAllItems()))
	    		if (item.getLayout() == layout) result.add(item);
			return result;
		}
	}
	
    @Override
    public int getCount()
    {
        return iVisibleItems.size();
    }
	
    @Override
    public EnhancedListItem getItem(int position)
    {
        return iVisibleItems.get(position);
    }

    @Override
    public int getPosition(EnhancedListItem entry)
    {
        return iVisibleItems.indexOf(entry);
    }

	/**
	 * Ids are positions, so an item's id changes whenever visibility, sorting or removal moves it.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	public int indexOf(EnhancedListItem item)
	{
		return getItems().indexOf(item);
	}
	
	public boolean isEnabled(int position)
	{
		return getItem(position).isEnabled();
	}
	
	@Override
	public void add(EnhancedListItem item)
	{
		synchronized(iLockObject)
		{
			iAllItems.add(item);
			if (item.isVisible())
			{
				int position = iVisibleItems.size();
				iVisibleItems.add(item);
				if (item.getLayout() == iIndexLayout)
					if ((position == 0) || (! iSectionsData.isEmpty())) iSectionsData.add(new SectionData(item.toString(), position));
				if (item.isSelected()) iSelectedItems.add(item); 
			}
		}
		if (iNotifyOnChange) super.notifyDataSetChanged();
	}
	
	public void addAll(List<? extends EnhancedListItem> list)
	{
		synchronized(iLockObject)
		{
			iAllItems.addAll(list);
			// A true is_first means sections are barred because the list already starts with a
			// non-index item. It also becomes true when the first visible item added here is not
			// an index item.
			boolean is_first = iSectionsData.isEmpty() && (! iVisibleItems.isEmpty());
			for(int i=0,j=list.size();i<j;i++)
			{
				EnhancedListItem item = list.get(i);
				if (item.isVisible())
				{
					int position = iVisibleItems.size();
					iVisibleItems.add(list.get(i));
					if (is_first || (item.getLayout() != iIndexLayout))
					{
						if (position == 0) is_first = true;
					} else iSectionsData.add(new SectionData(item.toString(), position));
					if (item.isSelected()) iSelectedItems.add(item); 
				}
			}
		}
		if (iNotifyOnChange) super.notifyDataSetChanged();
	}

	@Override
	public void addAll(EnhancedListItem ... items)
	{
		synchronized(iLockObject)
		{
			Collections.addAll(iAllItems, items);
			// Same section rule as in the List overload above.
			boolean is_first = iSectionsData.isEmpty() && (! iVisibleItems.isEmpty());
			for(int i=0,j=items.length;i<j;i++)
			{
				EnhancedListItem item = items[i];
				if (item.isVisible())
				{
					int position = iVisibleItems.size();
					iVisibleItems.add(item);
					if (is_first || (item.getLayout() != iIndexLayout))
					{
						if (position == 0) is_first = true;
					} else iSectionsData.add(new SectionData(item.toString(), position));
					if (item.isSelected()) iSelectedItems.add(item); 
				}
			}
		}
		if (iNotifyOnChange) super.notifyDataSetChanged();
	}

	@Override
	public void insert(EnhancedListItem object, int index)
	{
		// Inserting at an index is refused, so callers must use add or addAll, which append.
		throw new RuntimeException("Unsupported function");
	}

	@Override
	public void remove(EnhancedListItem item)
	{
		synchronized(iLockObject)
		{
			iAllItems.remove(item);
			int index = iVisibleItems.indexOf(item);
			if (index >= 0)
			{
				// Sections after the removed position shift down by one. The scan stops at the
				// first section at or before that position, removing the section if it starts
				// exactly there. Example: with sections at 0, 3 and 7, removing position 3 leaves
				// sections at 0 and 6.
				for(int i=iSectionsData.size()-1;i>=0;i--)
				{
					SectionData section = iSectionsData.get(i);
					if (section.index > index) section.index--;
					else
					{
						if (section.index == index) iSectionsData.remove(i);
						break;
					}
				}
				iVisibleItems.remove(index);
				// Selection is tracked only for visible items, so the selected list is updated
				// only in this branch.
				iSelectedItems.remove(item);
			}
		}
		if (iNotifyOnChange) super.notifyDataSetChanged();
	}

	@Override
	public void clear()
	{
		synchronized(iLockObject)
		{
			iAllItems.clear();
			iVisibleItems.clear();
	        iSelectedItems.clear();
	        iSectionsData.clear();
		}
		if (iNotifyOnChange) super.notifyDataSetChanged();
	}

	@Override
	public void sort(Comparator<? super EnhancedListItem> comparator)
	{
		synchronized(iLockObject)
		{
			Collections.sort(iAllItems, comparator);
			Collections.sort(iVisibleItems, comparator);
			// Sections hold visible positions, so they are recorded again in the new order, as
			// add() records them.
			iSectionsData.clear();
			for(int i=0,j=iVisibleItems.size();i<j;i++)
				if ((iVisibleItems.get(i).getLayout() == iIndexLayout) && ((i == 0) || (! iSectionsData.isEmpty())))
					iSectionsData.add(new SectionData(iVisibleItems.get(i).toString(), i));
		}
		if (iNotifyOnChange) super.notifyDataSetChanged();
	}
	
	public void reload(List<? extends EnhancedListItem> list)
	{
		clear();
		addAll(list);
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Rebuilds the visible, selected and section lists from iAllItems, so visibility or
		// selection changed on items outside the adapter takes effect here.
		synchronized(iLockObject)
		{
			iVisibleItems.clear();
	        iSectionsData.clear();
	        iSelectedItems.clear();
			boolean is_first = false;
			for(EnhancedListItem item : getAllItems())
			{
				// Its return value is ignored, and it is called on each item before that item's
				// visibility is read.
				item.isChanged();
				if (item.isVisible())
				{
					int position = iVisibleItems.size();
					iVisibleItems.add(item);
					if (is_first || (item.getLayout() != iIndexLayout))
					{
						if (position == 0) is_first = true;
					}else iSectionsData.add(new SectionData(item.toString(), position));
					if (item.isSelected()) iSelectedItems.add(item);
				}
			}
		}
		super.notifyDataSetChanged();
		// A call here re-enables automatic refreshes after setNotifyOnChange(false).
		iNotifyOnChange = true;
	}

	public void setNotifyOnChange(boolean notify_on_change)
	{
		iNotifyOnChange = notify_on_change;
	}

	/**
	 * Rebuilds only while automatic notification is on. Otherwise the change waits for an explicit
	 * notifyDataSetChanged.
	 */
	public void onDataSetChanged()
	{
		if (iNotifyOnChange) notifyDataSetChanged();
	}

	@Override
    public int getViewTypeCount()
    {
        // Without a layout list, index items still get a view type of their own.
        return (iLayoutViews == null)?((iIndexLayout != 0)?2:1):iLayoutViews.length;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Each layout's type is its index in the layout list, and a layout missing from the list
        // falls through to type 0.
        if (iLayoutViews != null)
        {
            int layout = getItem(position).getLayout();
            for(int i=0;i<iLayoutViews.length;i++)
                if (iLayoutViews[i] == layout) return i;
        }
        else if ((iIndexLayout != 0) && (getItem(position).getLayout() == iIndexLayout))
        {
            // Without a layout list, index items are type 1.
            return 1;
        }
        return 0;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        EnhancedListItem item = getItem(position);
		// A recycled view is handed to initializeView as it is, without inflating the item's
		// layout again.
		View view = convertView;
		if (view == null)
		{
	        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(item.getLayout(), null);
		}
		item.initializeView(getContext(), view, position);
		return view;
	}
	
	public void setOnSelectionChangedListener(OnSelectionChanged listener)
	{
		iOnSelectionChanged = listener;
	}
	
    public List<EnhancedListItem> getSelection()
    {
        synchronized(iLockObject)
        {
	        List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
	        for(EnhancedListItem item : getItems())
	            if (item.isSelected()) result.add(item);
	        return result;
        }
    }
	
    public void cancelSelection()
    {
        synchronized(iLockObject)
        {
        	// Refreshes are switched off while items are deselected, so any OnSelectionChanged
        	// call made from setSelected does not refresh the list once per item. A single refresh
        	// follows the loop.
        	boolean old_notify_on_change = iNotifyOnChange;
        	iNotifyOnChange = false;
	        for(EnhancedListItem item : getItems())
	        	item.setSelected(false);
        	iSelectedItems.clear();
        	iNotifyOnChange = old_notify_on_change;
        }
        if (iNotifyOnChange) super.notifyDataSetChanged();
    }
	
    public void OnSelectionChanged(EnhancedListItem item, boolean selected)
    {
        synchronized(iLockObject)
        {
            if (selected)
            {
                if (! iSelectedItems.contains(item)) iSelectedItems.add(item);
            } else iSelectedItems.remove(item);
        }
        // The listener learns whether any item is still selected, not which item changed.
        if (iOnSelectionChanged != null) iOnSelectionChanged.onSelectionChanged(this, ! iSelectedItems.isEmpty());
        if (iNotifyOnChange) super.notifyDataSetChanged();
    }

    public boolean isSelecting()
    {
        synchronized(iLockObject)
        {
            return ! iSelectedItems.isEmpty();
        }
    }

	@Override
	public Object[] getSections()
	{
		synchronized(iLockObject)
		{
			// With sections hidden, an empty array is returned, which leaves the fast-scroll
			// overlay without labels.
			return iShowSections?iSectionsData.toArray(new SectionData[iSectionsData.size()]):new String[]{};
		}
	}

	@Override
	public int getPositionForSection(int section_index)
	{
		synchronized(iLockObject)
		{
			// section_index must lie between 0 and the section count minus one, or get throws.
			return iSectionsData.get(section_index).index;
		}
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// Returns the last section starting at or before position. Example: sections at 0, 3 and 7
		// give 1 for position 5 and 2 for position 9, and with no sections the result is -1.
		for(int i=0,j=iSectionsData.size();i<j;i++)
			if (position < iSectionsData.get(i).index) return Math.max(0, i-1);
		return iSectionsData.size()-1;
	}
	
	public void setShowSections(boolean show_sections)
	{
		// Ignored below KitKat, where sections stay off.
		if ((iShowSections != show_sections) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
		{
			iShowSections = show_sections;
			if (iNotifyOnChange) super.notifyDataSetChanged();
		}
	}
}
