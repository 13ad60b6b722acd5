/*
 * A Vector of Item in which addElement goes through addSorted, so ordinary adds keep the order set
 * by sortMode. insertElementAt, insertItem and setElementAt place an element at a given index
 * without sorting, and the overridden ones cast to Item first, so a non-Item fails with
 * ClassCastException.
 */
package unnamed;

import java.util.Vector;

/**
 * Vector kept ordered by sortMode: 0 appends in arrival order, -127 orders by compareByUnread, any
 * other value by compareWith.
 */
public final class SortedVector extends Vector
{
	private final byte sortMode;
	
	public SortedVector(final int capacity, final byte sortMode)
	{
		// The backing array grows by 8 slots at a time.
		super(capacity, 8);
		this.sortMode = sortMode;
	}

	/**
	 * Compares with key.equals and returns the first match, or -1.
	 */
	public final int indexOf(final Item key)
	{	
		for(int i = 0; i < elementData.length; ++i)
		{
			if (key.equals(elementData[i])) {
				return i;
			}
		}
		
		return (-1);
	}
	
	/**
	 * Out-of-range indexes give null instead of an exception.
	 */
	public final Item getItem(final int index)
	{
		if (index >= 0 && index < elementCount)
		{
			if (elementData[index] == null) {
				return null;
			}
			else {
				return (Item) elementData[index];
			}
		}
		else {
			return null;
		}
	}
	
	public final void setElementAt(final Object obj,final int index)
	{
		super.setElementAt( (Item)obj, index);
	}
	
	public final void insertElementAt(final Object obj, final int index)
	{
		super.insertElementAt((Item)obj, index);
	}
	
	public final void insertItem(final Item item, final int index)
	{
		super.insertElementAt(item, index);
	}
	
	public final void addElement(final Object obj)
	{
		addSorted((Item)obj);
	}
	
	public final void addSorted(final Item item)
	{
		if (sortMode != 0)
		{
			int i;
			
			// The item goes before the first element it compares greater than
			for (i = 0; i < elementCount; i++)
			{
				final Item current = (Item) elementData[i];
				int cmp;
				switch (sortMode)
				{
					case -127:
						cmp = item.compareByUnread(current);
						break;
					default:
						cmp = item.compareWith(current);
						break;
				}
				
				// Items that compare equal do not break, so equal items stay in arrival order.
				if (cmp > 0) {
					break;
				}
			}
			
			super.insertElementAt(item, i);
		}
		else {
			super.addElement(item);
		}		
	}
	
    public final String toString()
    {
        if (elementData == null) {
            return null;
        }
		
        if (elementCount == 0) {
            return "Empty vector";
        }
		
        // Shows the class of the first element and the length of the backing array (its capacity,
        // not its count), such as "Buddy[10]".
        return (new StringBuffer()).append(elementData[0] == null ? "null" : elementData[0].getClass().getName()).append("[").append(elementData.length).append("]").toString();
    }
}
