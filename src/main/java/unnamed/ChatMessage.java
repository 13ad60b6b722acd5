/*
 * Holds one chat message and turns it into a list of display controls for the chat view.
 * buildEntries fills that list once: first a header with the time (for offline messages, the full
 * date and an offline note), then either the supplied controls or one wrapped-text control built
 * from the plain text. getEntries builds the list lazily for text messages, getPreview flattens
 * everything after the header into a short line, and compareByTime orders messages by timestamp.
 * Building the header borrows the application's shared calendar.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import ru.calravo.mobile.AppMain;

public final class ChatMessage implements PositionListener 
{
	/**
	 * Selects the header's arrow ("< " for outgoing, "> " for incoming) and which of the two font
	 * colours is used.
	 */
	public  final boolean outgoing; 
	private final boolean offline;
	private final long 	  timestamp;
	private final String  text;
	
	public   boolean 		  read;
	/**
	 * Stays null until buildEntries runs. Element 0 is always the header, which is why getPreview
	 * starts at index 1.
	 */
	private  Vector           entries; 
	
	/**
	 * Each call appends a header and a body to the vector. The two callers in this class each run
	 * it at most once per message: the vector constructor calls it directly, and getEntries calls
	 * it only while entries is null.
	 */
	final void buildEntries(final Vector messageTextEntries) {
		// The vector has to exist before the synchronized block, because the block locks on the
		// vector itself.
		if(this.entries == null) this.entries = new Vector();
        
        synchronized (this.entries) {
            final int fontColor = outgoing ? Colors.getColor(80) : Colors.getColor(81);
            
            // Sets the calendar shared through AppMain.instance to this message's time. The lock
            // held here is on entries, not on the calendar.
            AppMain.instance.calendar.setTime(new Date(timestamp));
            WrappedText headerText = null;
			
			final int h  = AppMain.instance.calendar.get(Calendar.HOUR_OF_DAY);
			final int mi = AppMain.instance.calendar.get(Calendar.MINUTE);
			
			if(offline) {
				final int d = AppMain.instance.calendar.get(Calendar.DATE);
				// Calendar.MONTH counts from zero, so one is added to print the month as people
				// number it.
				final int m = AppMain.instance.calendar.get(Calendar.MONTH) + 1;
				final int y = AppMain.instance.calendar.get(Calendar.YEAR);
				// Hour and minute are padded to two digits; day and month are not.
				headerText = new WrappedText(d + "." + m + "." + y + " " + (h<10 ? "0" + h : Integer.toString(h))
                                            + (mi<10 ? ":0"+mi : ":" + mi) + " (оффлайн сообщение) \n");
			} else {
				// Example: an incoming message at 9:07 gets "> (09:07) ", and an outgoing one at
				// 14:30 gets "< (14:30) ".
				headerText = new WrappedText((this.outgoing ? "< " : "> " )
                                                + (h<10 ? "(0"+h : "(" + h) + (mi<10 ? ":0"+mi+") " : ":" + mi + ") "));
			}
			
			headerText.color = fontColor;
			entries.addElement(headerText);
			
			// A null vector marks a plain text message. Null elements in a supplied vector are
			// skipped.
			if(messageTextEntries != null) {
				final Enumeration it = messageTextEntries.elements();
				
				while(it.hasMoreElements()) {
					final UiControl control;
					if((control = (UiControl) it.nextElement()) != null)  entries.addElement(control);
				}
			} else {
                final WrappedText messageText = new WrappedText(this.text, true);
                
                messageText.color = fontColor;
                
                entries.addElement(messageText);
            }
        }
    }
	
	public final Vector getEntries() {
		// A text message builds its entries on first use.
		if(entries == null) buildEntries(null);
		return entries;
	}
	
	static {
		// result unused; only touches the title image when the class is loaded
		AppMain.topBar.getWidth();
	}
	public ChatMessage(final String text, final boolean outgoing, final boolean offline, final boolean read,final long timestamp) {
		this.outgoing  = outgoing;
		this.offline   = offline;
		this.read      = read;
		this.timestamp = timestamp;
		this.text      = text;
	}
    
	public ChatMessage(final Vector messageTextEntries, final boolean outgoing, final boolean offline, final boolean read,final long timestamp) {
        this.outgoing  = outgoing;
        this.offline   = offline;
        this.read      = read;
		this.timestamp = timestamp;
        this.text      = null;
		
        this.buildEntries(messageTextEntries);
	}
	
	/**
	 * Compares the values instead of subtracting them, so a large gap between two long timestamps
	 * cannot overflow into the wrong sign.
	 */
	public final int compareByTime(final ChatMessage chatMessage) {
		return this.timestamp < chatMessage.timestamp ? -1 : (this.timestamp > chatMessage.timestamp ? 1 : 0);
	}
	
	/**
	 * Starts with "> ", skips the header, and appends each entry's smile-encoded text, skipping
	 * entries whose text is null. The 50-character cap applies before the fixed suffix is added,
	 * so the returned string is longer than 50.
	 */
	public final String getPreview() {
		final Vector entries = getEntries();
		final StringBuffer preview = new StringBuffer(64);
		preview.append("> ");
		for(int i = 1; i < entries.size(); i++) {
			final String entryText;
			if((entryText = ((UiControl) entries.elementAt(i)).getText()) != null) {
				
				final String encoded = SmileSet.encodeSmiles(entryText);
            
				// keep the preview within 50 characters
				if((preview.length() + encoded.length()) > 50) {
					// Example: with "> " (2 characters) already in the buffer and a 60-character
					// entry, 45 characters are kept and "..." is added, giving 50. Math.max keeps
					// the substring length from going negative once the buffer already holds more
					// than 47 characters.
					preview.append(encoded.substring(0, Math.max(0, 50 - preview.length() - 3)));
					preview.append("...");
					break;
				}
				else preview.append(encoded);
			}
		}
		return preview.append("  //  \n").toString();
	}
    
	
    @Override
	public final void onPointerPressed(int x,int y) {}
    
    @Override
	public final void onPointerReleased(int x,int y) {}
}
