/*
 * Holds one contact as an ordered list of ValueRecord attributes, and turns it into text by
 * joining each attribute's string form with '\n'. ContactScreen uses findValue to pick out a name
 * and phone by the prefix of an attribute's string form.
 */
package unnamed;

import java.util.Vector;

public final class Record {
   Vector entries = null;

   public Record() {
      this.entries = new Vector();
   }

   public final void addAttribute(ValueRecord attribute) {
      this.entries.addElement(attribute);
   }

   public final ValueRecord getAttribute(int index) {
      return (ValueRecord)this.entries.elementAt(index);
   }

   /**
    * Returns the whole string form of the first attribute that starts with the prefix and has more
    * text after it. Returns null for a null prefix or no match.
    */
   public final String findValue(String prefix) {
      if (prefix == null) {
         return null;
      } else {
         for(int index = 0; index < this.entries.size(); ++index) {
            String text;
            if ((text = this.getAttribute(index).toString()) != null && text.startsWith(prefix) && text.length() > prefix.length()) {
               return text;
            }
         }

         return null;
      }
   }

   public final String toString() {
      StringBuffer buffer = new StringBuffer();
      if (this.entries == null) {
         buffer.append("null info");
         return buffer.toString();
      } else {
         int size = this.entries.size();
         ValueRecord attribute = null;

         for(int index = 0; index < size; ++index) {
            if ((attribute = (ValueRecord)this.entries.elementAt(index)) != null) {
               buffer.append("\n");
               buffer.append(attribute.toString());
            } else {
               // A null entry is written without a leading '\n'.
               buffer.append("null item " + index);
            }
         }

         // Removes the leading '\n' from the first entry.
         if (buffer.length() > 0) {
            buffer.deleteCharAt(0);
         }
         return buffer.toString();
      }
   }
}
