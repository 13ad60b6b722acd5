package unnamed;

import java.util.Vector;

public final class ValueRecord
{
    public int key;
    public int  index;
    public int  type;
    public int   intValue;
    public long  longValue;
    public boolean           boolValue;
    public String          stringValue;
    public String[] stringArray;

    /**
     * A null string is stored as "" so toString never prints "null".
     */
    public ValueRecord(final int key, final int index, final int type, final String stringValue) {
        this.key       = key;
        this.index     = index;
        this.type      = type;
        this.stringValue  = (stringValue != null) ? stringValue : "";
    }
    
    /**
     * The index is always 0 here, whatever is passed in.
     */
    public ValueRecord(final int key, final int index, final int type, final String[] array)   
    {
        this.key       = key;
        this.index     = 0;
        this.type      = type;
        this.stringArray  = array;
    }
    
    public ValueRecord(final int key, final int unused, final int type, final long longValue) 
    {
        this.key       = key;
        this.index     = 0;
        this.type      = type;
        this.longValue = longValue;
    }
    
    public ValueRecord(final int key, final int unused, final int type, final boolean booleanValue) 
    {
        this.key       = key;
        this.index     = 0;
        this.type      = type;
        this.boolValue = booleanValue;
    }
    
    public ValueRecord(final int key, final int unused, final int type, final int intValue) 
	{
        this.key       = key;
        this.index     = 0;
        this.type      = type;
        this.intValue  = intValue;
    }
    
    // type codes: 1 boolean, 2 long, 3 int, 4 string, 5 string array
    public ValueRecord(final String str) {
        final String[] array;
        if ((array = split(str, ";")).length < 2) {
            return;
        }
        this.type = Integer.parseInt(array[0]);
        this.key  = Integer.parseInt(array[1]);
        
        switch (type) {
            case 1: {
                // Cases 1 to 5 read the third field, so an input such as "3;7" with no value throws.
                this.boolValue = (Integer.parseInt(array[2]) == 1);
                return;
            }
            
            case 3: {
                this.intValue = Integer.parseInt(array[2]);
                return;
            }
            
            case 2 : {
                this.longValue = (array[2].equals("") ? 0L : Long.parseLong(array[2]));
                return;
            }
            
            case 4 : {
               // The value is the rest of the line, so it may hold ';'; a number before it is the index.
               if (array.length > 3 && StringUtils.isNumeric(array[2])) {
                   this.index        = Integer.parseInt(array[2]);
                   this.stringValue  = str.substring(array[0].length() + array[1].length() + array[2].length() + 3);
                } else {
                    this.stringValue = str.substring(array[0].length() + array[1].length() + 2);
                }
                return;
            }
            
            case 5: {
                // A one-item array has no tab; it comes back as a one-element array.
                this.stringArray = StringUtils.splitString(str.substring(array[0].length() + array[1].length() + 2), "\t");
                return;
            }
        }
        return;
    }
    
    public final String toString() {
        switch (this.type) { 
        
            case -1: {
                return "" + this.type + ";" + this.key + ";" + ((this.stringValue != null) ? this.stringValue : "");
            }
        
            case 4: 
            {
            	// The index is written only when positive; the parser takes a number in the third field
            	// for it, so an unindexed value that starts with digits and ";" reads back wrong.
            	if (this.index > 0) { 
            		return "" + this.type + ";" + this.key + ";" + this.index + ";" + ((this.stringValue != null) ? this.stringValue : "");
                }   
            	return "" + this.type + ";" + this.key + ";" + ((this.stringValue != null) ? this.stringValue : "");
            }
            
             
            case 5: {
            	final String[] array = this.stringArray;
            	return "" + this.type + ";" + this.key + ";" + StringUtils.joinStrings(array, "\t");
            }
            
            case 1: {
                return "" + this.type + ";" + this.key + ";" + (this.boolValue ? "1" : "0");
            }
             
            case 2: {
                return "" + this.type + ";" + this.key + ";" + this.longValue;
            }
             
            case 3: {
                return "" + this.type + ";" + this.key + ";" + this.intValue;
            }
        }
        // Unknown types serialize as "-1;0".
        return "-1;0";
    }
    
    /**
     * Returns null rather than a one-element array when the separator is absent. Empty fields are
     * kept: "a;;b" splits into a, "" and b.
     */
    private static String[] split(String s, final String s2) {
        if ((s == null) || (s2.length() > s.length()) || (s.indexOf(s2) < 0)) {
            return null;
        }
        
        final Vector vector = new Vector();
        int n;
        for (n = s.indexOf(s2); n >= 0; n = (s = s.substring(n + s2.length())).indexOf(s2)) {
            vector.addElement(s.substring(0, n));
        }
        vector.addElement(s);
        
        final String[] array = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = (String) vector.elementAt(j);
        }
        vector.setSize(0);
        
        return array;
    }
}
