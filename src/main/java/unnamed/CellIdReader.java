package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class CellIdReader
{
	/*
	 * Counts down by the elapsed time and re-reads the network
	 * system properties when the period has run out
	 */
	public static void tick(final long delta)
	{
		// refreshCountdown is the time in ms to the next read; properties are re-read every 25000 ms.
		refreshCountdown -= delta;
		try
		{
			if (refreshCountdown <= 0)
			{
				refreshCountdown = 25000;
				// Cleared first so a vanished property does not leave a stale id; cache keeps old
				// values.
				cellId = null;
				// All names are cached, but only the first non-null of indexes 0..9 becomes
				// cellId.
				for (int i = 0; i < propertyNames.length; ++i)
				{
					final String value = System.getProperty(propertyNames[i]);
					if (value != null)
					{
						cache.put(propertyNames[i], value);
						if (cellId != null) {
							continue;
						}
						
						// The first ten names are cell id properties
						if (i <= 9) {
							cellId = value;
						}
					}
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}			
				
	}
	
	public static String dumpProperties()
	{
		final StringBuffer buffer = new StringBuffer();
		final Enumeration keys = cache.keys();
		while (keys.hasMoreElements())
		{
			final String name = (String) keys.nextElement();
			final String value = (String) cache.get(name);
			buffer.append(name);
			buffer.append("=");
			buffer.append(value);
			buffer.append("\n");
		}
		
		// Returns null rather than an empty string when nothing has been read.
		return buffer.length() <= 0 ? null : buffer.toString();
	}	
	
	
	private static String propertyNames[] =
	{
		"CellId", "phone.cid", "Cell-ID", "com.nokia.mid.cellid", "CELLID", 
		"Cell ID", "ID", "Cellid", "CellID", "com.sonyericsson.net.cellid", 
		"IMSI", "LocAreaCode", "com.nokia.mid.imsi", "com.nokia.mid.loc", "MCC",
		"LAC", "MNC", "com.sonyericsson.net.lac", "com.sonyericsson.net.cmcc", "com.sonyericsson.net.cmnc"
	};
	private static Hashtable cache = new Hashtable();	
	private static long refreshCountdown;
	private static String cellId;
	
	
	static
	{
		refreshCountdown = 25000;
		cellId = null;
	}
}
