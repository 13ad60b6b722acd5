/*
 * Holds one typed value for a numbered field, using the PIMItem type constants: a boolean, int,
 * date as a long, string (with attributes) or string array. toString writes it as a line
 * "type;field;value", and the String constructor parses that form back. Each type reads and writes
 * only its own value field.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.pim.PIMItem;

public final class ValueRecord
{
    public int field;
    /**
     * Only the first constructor, the string-array constructor's argument aside, and parsed string
     * lines with a numeric third part set a non-zero value.
     */
    public int  attributes;
    public int  type;
    public int   intValue;
    public long  longValue;
    public boolean           boolValue;
    public String          stringValue;
    public String[] stringArray;

    public ValueRecord(final int field, final int attributes, final int type, final String stringValue) {
        this.field       = field;
        this.attributes  = attributes;
        this.type      = type;
        // A null string is stored as "".
        this.stringValue  = (stringValue != null) ? stringValue : "";
    }
    
    /**
     * The attributes are always 0 here, whatever is passed in.
     */
    public ValueRecord(final int field, final int attributes, final int type, final String[] array)   
    {
        this.field       = field;
        this.attributes  = 0;
        this.type      = type;
        this.stringArray  = array;
    }
    
    /**
     * The second parameter is ignored, and attributes are set to 0.
     */
    public ValueRecord(final int field, final int unused, final int type, final long longValue) 
    {
        this.field       = field;
        this.attributes  = 0;
        this.type      = type;
        this.longValue = longValue;
    }
    
    public ValueRecord(final int field, final int unused, final int type, final boolean booleanValue) 
    {
        this.field       = field;
        this.attributes  = 0;
        this.type      = type;
        this.boolValue = booleanValue;
    }
    
    public ValueRecord(final int field, final int unused, final int type, final int intValue) 
	{
        this.field       = field;
        this.attributes  = 0;
        this.type      = type;
        this.intValue  = intValue;
    }
    
    // type codes: 1 boolean, 2 long, 3 int, 4 string, 5 string array
    public ValueRecord(final String text) {
        final String[] parts;
        if ((parts = split(text, ";")).length < 2) {
            return;
        }
        // Both leading parts must be decimal integers, or parseInt throws NumberFormatException.
        this.type = Integer.parseInt(parts[0]);
        this.field  = Integer.parseInt(parts[1]);
        
        switch (type) {
            case PIMItem.BOOLEAN: {
                // Cases 1 to 5 read the third field, so an input such as "3;7" with no value throws.
                this.boolValue = (Integer.parseInt(parts[2]) == 1);
                return;
            }
            
            case PIMItem.INT: {
                this.intValue = Integer.parseInt(parts[2]);
                return;
            }
            
            case PIMItem.DATE : {
                // An empty date part is read as 0.
                this.longValue = (parts[2].equals("") ? 0L : Long.parseLong(parts[2]));
                return;
            }
            
            case PIMItem.STRING : {
               // The value is the rest of the line, so it may hold ';'; a number before it is the attributes.
               if (parts.length > 3 && StringUtils.isNumeric(parts[2])) {
                   this.attributes   = Integer.parseInt(parts[2]);
                   // Example: "4;12;2;a;b" has five parts and a numeric third part, so attributes
                   // become 2 and the value starts at offset 1+2+1+3=7, giving "a;b". "4;12;55"
                   // has only three parts, so its value is "55".
                   this.stringValue  = text.substring(parts[0].length() + parts[1].length() + parts[2].length() + 3);
                } else {
                    // The offset skips the type, the field and two separators: "4;12;hello" gives
                    // "hello".
                    this.stringValue = text.substring(parts[0].length() + parts[1].length() + 2);
                }
                return;
            }
            
            case PIMItem.STRING_ARRAY: {
                // A one-item array has no tab; it comes back as a one-element array.
                this.stringArray = StringUtils.splitString(text.substring(parts[0].length() + parts[1].length() + 2), "\t");
                return;
            }
        }
        return;
    }
    
    public final String toString() {
        switch (this.type) { 
        
            case -1: {
                // There is no parsing case for type -1, so reading this line back sets only the
                // type and field.
                return "" + this.type + ";" + this.field + ";" + ((this.stringValue != null) ? this.stringValue : "");
            }
        
            case PIMItem.STRING: 
            {
            	// The attributes are written only when positive; the parser takes a number in the third field
            	// for them, so a value without attributes that starts with digits and ";" reads back wrong.
            	if (this.attributes > 0) { 
            		return "" + this.type + ";" + this.field + ";" + this.attributes + ";" + ((this.stringValue != null) ? this.stringValue : "");
                }   
            	return "" + this.type + ";" + this.field + ";" + ((this.stringValue != null) ? this.stringValue : "");
            }
            
             
            case PIMItem.STRING_ARRAY: {
            	// Items are joined with tabs, matching the split in the parser.
            	return "" + this.type + ";" + this.field + ";" + StringUtils.joinStrings(this.stringArray, "\t");
            }
            
            case PIMItem.BOOLEAN: {
                // Writes 1 or 0, which the parser turns back into true only for 1.
                return "" + this.type + ";" + this.field + ";" + (this.boolValue ? "1" : "0");
            }
             
            case PIMItem.DATE: {
                return "" + this.type + ";" + this.field + ";" + this.longValue;
            }
             
            case PIMItem.INT: {
                return "" + this.type + ";" + this.field + ";" + this.intValue;
            }
        }
        // Reached for any type without a case, including a record parsed from a line with an
        // unknown type.
        return "-1;0";
    }
    
    /**
     * Cuts the text after each separator and adds the remainder last, so empty pieces are kept:
     * "a;;b" gives "a", "", "b", and "a;" gives "a", "". Returns null if the text is null, shorter
     * than the separator or does not contain it.
     */
    private static String[] split(String text, final String separator) {
        if ((text == null) || (separator.length() > text.length()) || (text.indexOf(separator) < 0)) {
            return null;
        }
        
        final Vector parts = new Vector();
        int position;
        for (position = text.indexOf(separator); position >= 0; position = (text = text.substring(position + separator.length())).indexOf(separator)) {
            parts.addElement(text.substring(0, position));
        }
        parts.addElement(text);
        
        final String[] array = new String[parts.size()];
        for (int j = 0; j < parts.size(); ++j) {
            array[j] = (String) parts.elementAt(j);
        }
        parts.setSize(0);
        
        return array;
    }
}
