/*
 * Loads a table of animated smileys from a text resource and serves it through static methods on
 * one shared instance. init must run before codeOf, nameOf, smileAt or encodeSmiles, because they
 * use that instance without a null check. Each smiley is a sprite found by its position in smiles,
 * with a name at the same position in names and one or more text codes in codeToSmile.
 * encodeSmiles replaces each code in a message with char 0 followed by a char holding the smiley's
 * position.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SmileSet {
    private Hashtable codeToSmile = new Hashtable();
    /**
     * Static and only ever raised, so the largest size seen survives a later init.
     */
    static private int maxWidth = 0;
    static private int maxHeight = 0;
    
    private Vector smiles = new Vector();
    private Vector names = new Vector();

    private static SmileSet instance;
    
    private SmileSet(String path) {
        // each smile occupies 7 lines
        String content = StringUtils.readUtf8Text(getClass().getResourceAsStream(path));
        String[] parts = StringUtils.splitString(content, "\r\n");
        
        // Each record is seven lines: five for the sprite, one tab-separated line of codes and one
        // name. The resource must hold a multiple of seven lines, or the last record indexes past
        // the array.
        for (int i = 0; i < parts.length; i += 7) {
            // smile record
            AnimatedSprite smile = new AnimatedSprite(parts[i], parts[i + 1], parts[i + 2], parts[i + 3], parts[i + 4]);
            // codes
            String s = parts[i + 5].trim();
            String[] codes = StringUtils.splitString(s, "\t");
            
            for (int j = 0; j < codes.length; j++){
                
                // A code already used by an earlier smiley is overwritten and then maps to the
                // later one.
                codeToSmile.put(codes[j], smile);
            }

            
            // store
            smiles.addElement(smile);
            names.addElement(parts[i + 6]);
              
            // save dimensions
            maxWidth = Math.max(maxWidth, smile.contentWidth());
            maxHeight = Math.max(maxHeight, smile.getHeight());
        }
    }
    
    static public void init() {
        // The large set is used only when the phone vendor is neither 1 nor 2 and at least 800 KB
        // (819200 bytes) is available. Otherwise the small set is loaded.
        if ( (AppSettings.phoneVendor != 1)
                && (AppSettings.phoneVendor != 2)
                    && (Runtime.getRuntime().totalMemory() >= 800*1024)){
            instance = new SmileSet("/smiles/smiles.txt");
        } else instance = new SmileSet("/smiles/smiles_small.txt");
    } 
    
    static public void drawSmile(Graphics g, int index, int x, int y) {
        if (instance == null) {
            return;
        }
        if (index < 0 || index >= count()) {
            return;
        }
        
        AnimatedSprite smile = (AnimatedSprite) instance.smiles.elementAt(index);
        smile.drawAt(g, x, y);
    }

    public static String codeOf(int num) {
        AnimatedSprite s = (AnimatedSprite) instance.smiles.elementAt(num);
        
        // Scans every code for one mapped to this sprite. When a smiley has several codes,
        // Hashtable order decides which is returned, and a smiley whose codes were all taken by
        // later ones gives an empty string.
        for (Enumeration keys = instance.codeToSmile.keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            if (instance.codeToSmile.get(key) == s) {
                return key;
            }
        }
        return "";
    }
    
    public static String nameOf(int num) {
        return (String) instance.names.elementAt(num);
    }
    
    public static int count() {
        if (instance != null) {
            return instance.smiles.size();
        } else {
            return 0;
        }
    }
    
    public static int widthOf(int num) {
        if (instance == null) {
            return 0;
        }
        // An index outside 0..count()-1 gives 0.
        if (num < 0 || num > count() - 1) {
            return 0;
        }
        
        AnimatedSprite s = (AnimatedSprite) instance.smiles.elementAt(num);
        
        return s.contentWidth();
    }
    
    public static int heightOf(int num) {
        if (instance == null) {
            return 0;
        }
        if (num < 0 || num > count() - 1) {
            return 0;
        }
        
        AnimatedSprite s = (AnimatedSprite) instance.smiles.elementAt(num);
        
        return s.getHeight();
    }
    
    public static int getMaxWidth() {
        return maxWidth;
    }
    
    public static int getMaxHeight() {
        return maxHeight;
    }
    
    public static AnimatedSprite smileAt(int index) {
        return (AnimatedSprite) instance.smiles.elementAt(index);
    }
    
    public static boolean advanceFrames(long currentTime) {
        if (instance == null) {
            return false;
        }
        int len = instance.smiles.size();
        boolean animated = false;
        
        // Every sprite is advanced instead of stopping at the first that changes, and the result
        // tells whether any did.
        for (int i = 0; i < len; i++) {
            // get element
            AnimatedSprite s = (AnimatedSprite) instance.smiles.elementAt(i);
            // advance
            if (s.advanceFrame(currentTime)) {
                animated = true;
            }
        }
        
        return animated;
    }

    
  /**
   * Returns the code that occurs earliest in the text; on a tie in position, the longest of them.
   * The start argument is ignored.
   */
  private static String findFirstCode(String text, int start) {
            
        int pos = -1;
        int len = 0;
        
        for (Enumeration keys = instance.codeToSmile.keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            
              int p = text.indexOf(key, 0);
            int l = key.length();
            // The earliest match wins, then the longer code. In "a :-) b :)", ":-)" at 2 beats
            // ":)" at 8, and with ":" and ":)" both at 0, ":)" wins.
            if (p >= 0 && (p < pos || pos == -1 || p == pos && l > len)) {
                pos = p;
                len = l;
            }
        }
        
        return (len > 0) ? text.substring(pos, pos + len) : null;
    }

    static public String encodeSmiles(String message) {
        StringBuffer buf = new StringBuffer(message.length());
        
        String key;
        int pos;
        while ((key = findFirstCode(message, 0)) != null) {
            pos = message.indexOf(key);
            
            buf.append(message.substring(0, pos));
            // With ":)" as smiley 3, "hi :)" becomes "hi " followed by chars 0 and 3.
            buf.append((char) 0);
            
            // append coded version
            buf.append((char) (instance.codeToSmile.containsKey(key) ? instance.smiles.indexOf(instance.codeToSmile.get(key)) : 0));
            
            // Cutting the text after the code lets the next search start at 0 again. The loop ends
            // because each pass removes at least one char.
            message = message.substring(pos + key.length());
        }
        if (message.length() > 0) {
            buf.append(message);
        }

        return buf.toString();
    }
}
