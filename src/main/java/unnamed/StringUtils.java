package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import ru.calravo.mobile.AppMain;

/**
 * Static helpers for device probing, soft-key detection, string splitting and joining, trimming
 * and UTF-8 reading.
 */
public final class StringUtils {

   /**
    * Missing properties become empty strings, so both markers are always present, e.g. "MP:X _DM:"
    * when device.model is unset.
    */
   public static String getPlatformInfo()
   {
      String platform = System.getProperty("microedition.platform");
      if (platform==null)
         platform = "";
      String deviceModel = System.getProperty("device.model");
      if (deviceModel==null)
         deviceModel = "" ;
      return "MP:"+platform+" _DM:"+deviceModel;
   }
   
       private static boolean classExists(String name) 
   {
      try 
      {
         Class.forName(name);
         return true;
      } 
      catch (ClassNotFoundException e) 
      {
         return false;
      }
   }
       
   /**
    * Checks run in a fixed order and the first match wins, so a device matching several probes
    * gets the earlier code. Returns 0 when nothing matches or a probe throws.
    */
   public static short detectPhoneVendor() 
   {
      short result = 0;
      try 
      {
         String platform = System.getProperty("microedition.platform");
         if (platform==null)
         {
            platform = "";
         }
         // Only the model is lowercased, so the "sgh" prefix test ignores case while the platform
         // substring tests are case-sensitive.
         String deviceModel = System.getProperty("device.model")!=null?System.getProperty("device.model").toLowerCase():"";
          
         Log.log("platform: " + platform);
         Log.log("model: " + deviceModel);
         // The emulator is tested first so it is never reported as a real vendor.
         if (platform.indexOf("SunMicrosystems_wtk")!=-1) 
         {
            return 9; // emulator
         } 
         else
         {      
             // The IMEI property is probed under both spellings.
             if (((platform.indexOf("sonyericsson")!=-1) || 
                  (System.getProperty("com.sonyericsson.IMEI") != null) ||
                     (System.getProperty("com.sonyericsson.imei") != null)))
             {
                 return 3; // Sony Ericsson
             }
              else if (platform.indexOf("SAGEM")>-1)
            {
                return 8; // Sagem
            }
            else  if (classExists("com.siemens.mp.game.Light") ||
                   classExists("com.siemens.mp.lcdui.Image")) 
             {
                return 4; // Siemens
            } 
             else if (platform.indexOf("Alcatel")>=0)
            {
                return 10; // Alcatel
            }
            else if (classExists("com.nokia.mid.ui.DeviceControl")) 
             {
                return 6; // Nokia
            } 
             else if (classExists("com.motorola.funlight.FunLight")) 
            {
                // FunLight is tested before Lighting, so a device exposing both gets 2, not 1.
                result = 2; // Motorola (FunLight)
            } 
            else if (classExists("com.motorola.multimedia.Lighting")) 
            {
                result = 1; // Motorola
            } 
            else if (classExists("mmpp.media.BackLight")) 
            {
                result = 7; // MMPP
            } 
            else
            if ((classExists("com.samsung.util.AudioClip") || classExists("com.samsung.util.LCDLight") || classExists("com.samsung.util.SM") || classExists("com.samsung.util.SMS") || classExists("com.samsung.util.Vibration")) ||
                    deviceModel.startsWith("sgh")) 
            {
               result = 5; // Samsung
            }
         }
      } 
      catch (Exception e) 
      {
      }
      // Reached with 0 when no probe matched or a lookup threw, otherwise with the Motorola, MMPP
      // or Samsung code.
      return result;
   }



   /**
    * Scans key codes -205 to 204 for names containing SOFT or its Cyrillic form. A later match
    * overwrites an earlier one, so the highest matching code wins for each side. Codes whose name
    * lookup throws are skipped.
    */
   public static void detectSoftKeys()
   {
      // Defaults kept when no left or right soft key is found.
      AppSettings.leftSoftKey = -6;
      AppSettings.rightSoftKey = -7;
       
      int keySum = 0;
      for (int i=-205; i<205; i++)                          
      {
         String keyName = "";
         int softPos;
         try
         {
            keyName = AppMain.instance.getKeyName(i);
            keyName = keyName.toUpperCase();
            softPos = keyName.indexOf("SOFT");
            if (softPos >= 0 || keyName.indexOf("СОФТ") >= 0)
            {
               if (AppMain.instance.getKeyName(i).indexOf("1") >= 0 || AppMain.instance.getKeyName(i).toUpperCase().indexOf("ЛЕВАЯ") >= 0 || AppMain.instance.getKeyName(i).toUpperCase().indexOf("LEFT") >= 0)
               {
                  AppSettings.leftSoftKey = i;
                  keySum += i;
               }
               else if (AppMain.instance.getKeyName(i).indexOf("2") >= 0 || AppMain.instance.getKeyName(i).toUpperCase().indexOf("ПРАВАЯ") >= 0 || AppMain.instance.getKeyName(i).toUpperCase().indexOf("RIGHT") >= 0)
               {
                  AppSettings.rightSoftKey = i;
                  keySum += i;
               }
               else if (AppMain.instance.getKeyName(i).indexOf("3") >= 0)
               {
                  // Keys 3 and 4 only add to the sum and never set a soft key.
                  keySum += i;
               }
               else if (AppMain.instance.getKeyName(i).indexOf("4") >= 0)
               {
                  keySum += i;
               }
            }
         }
         catch (Exception e)
         {
         }
      }
      // The sum is -10 when, for example, the matched codes are -1, -2, -3 and -4. That set is
      // replaced by the fixed pair -1 and -4.
      if (keySum == -10)
      {
         AppSettings.rightSoftKey = -4;
         AppSettings.leftSoftKey = -1;
      }
      // Stored in slots 0 and 1. The short cast keeps the values, since scanned codes stay within
      // ±205.
      RecordStorage.saveShort("YappStorage", 0, (short)AppSettings.leftSoftKey);
      RecordStorage.saveShort("YappStorage", 1, (short)AppSettings.rightSoftKey);
   }
    
   
    /**
     * Returns the same instance when there is no '\r'. NUL characters are dropped only when a '\r'
     * is present. A null argument throws.
     */
    public static String stripCarriageReturns(String str) 
    {
        if (str.indexOf('\r')<0)
        {
           return str;
        }
        StringBuffer result = new StringBuffer();
        int len = str.length();
        for (int i=0; i<len; i++) 
        {
           char c = str.charAt(i);
           if ((c!='\0') && (c!='\r'))
           {
            result.append(c);
           }
        }
        return result.toString();
    }

	/**
	 * Every element keeps its position, a null one as "", e.g. {"a", null, "", "b"} with "," gives
	 * "a,,,b", so splitString gives the same positions back. A null array gives "".
	 */
	public static String joinStrings(String source[], String delimiter)
	{
		if(source == null)
			return "";

		StringBuffer result = new StringBuffer();

		for(int i = 0; i < source.length; i++)
		{
			result.append(delimiter);
			if(source[i] != null)
			{
				result.append(source[i]);
			}
		}
		// drop the leading delimiter
		if(result.length() > 0)
			result.delete(0, delimiter.length());
		return result.toString();
	}
	
	/**
	 * Returns null when source is null or shorter than the delimiter. "a,,b," split by "," gives
	 * {"a", "", "b", ""}. Text without the delimiter comes back as a one-element array.
	 */
	public static String [] splitString(String source, String delimiter)
	{
		if(source != null && delimiter.length() <= source.length())
		{
			if(source.indexOf(delimiter) < 0)
			{
				return new String[] {source};
			}
			else
			{
				Vector result = new Vector();
				for(int pos = source.indexOf(delimiter); pos >= 0; pos = source.indexOf(delimiter))
				{
					result.addElement(source.substring(0, pos));
					source = source.substring(pos + delimiter.length());
				}
				
				result.addElement(source);
				
				String[] sResult = new String[result.size()];
				for(int i = 0; i < result.size(); i++)
					sResult[i] = (String) result.elementAt(i);
				result.setSize(0);
				return sResult;
			}		
		}
		return null;
	}
    

    /**
     * Reads 1 UNICODE character:
     * The string is encoded in UTF-8, UNICODE bytes with the most significant bit
     * set store the additional bytes.
     * 1 byte (0xxx xxxx) => 0xxx xxxx
     * 2 byte (110x xxxx) => 110x xxxx 10xx xxxx
     * 3 byte (1110 xxxx) => 1110 xxxx 10xx xxxx 10xx xxxx
     * 4 byte (1111 xxxx) => 1111 xxxx 10xx xxxx 10xx xxxx 10xx xxxx
     * First byte read is at input stream position 0, ++ from there.
     */
    private static int readUtf8Char(DataInputStream is) 
    {
      // Returns -1 at end of stream or when a sequence is cut short, 0 for a lead byte of 10xx.
      // Continuation bytes are not checked and only their low 6 bits are kept. Bytes D0 9F give
      // (0x10 << 6) | 0x1F = 0x41F.
      int code = 0;
        try 
        {
            code = 0xFF & is.readUnsignedByte();
          if ((code & 0x80) == 0) 
            {
                return code;
            } 
             else if ((code >> 4) == 12 ||
                    (code >> 4) == 13) 
            {
                // ASSERT: First byte is 110x (12-13)
                // Strip the prefix, leaving the x's,
                // read another byte
                code &= 0x1F;           // 0001 1111
                code <<= 6;             // Leave space for other 6 bits
                code |= (0x3F & is.readUnsignedByte());
            } 
             else if ((code >> 4) == 14) 
            {
                // ASSERT: First byte is 1110 (14)
                // Strip the prefix, leaving the x's,
                // read another 2 bytes
                code &= 0xF;            // 0000 1111
                code <<= 6;             // Leave space for other 6 bits
                code |= (0x3F & is.readUnsignedByte());
                code <<= 6;
                code |= (0x3F & is.readUnsignedByte());
            } 
             else if ((code >> 4) == 15) 
            {
                // ASSERT: First byte is 1111 (15)
                // Strip the prefix, leaving the x's,
                // read another 3 bytes
                code &= 0x7;            // 0000 0111
                code <<= 6;             // Leave space for other 6 bits
                code |= (0x3F & is.readUnsignedByte());
                code <<= 6;             // Leave space for other 6 bits
                code |= (0x3F & is.readUnsignedByte());
                code <<= 6;             // Leave space for other 6 bits
                code |= (0x3F & is.readUnsignedByte());
            } 
             else 
            {
                // ASSERT: First byte is not a
                // multi-byte encoding
                return 0;    // Invalid Char Code
            }
        } 
        catch (Exception ex) 
        {
            code = -1;
        }
        return code;
    }

    /**
     * Read an UTF-8 stream and return the appropriate string.
     * @param is      The input stream, positions at the beginning of an UTF-8 string
     */
    private static String readUtf8Stream(DataInputStream is) 
    {
        StringBuffer str = new StringBuffer();
        int code;
        // Reads until -1, so a partial final sequence is dropped. Invalid lead bytes show up as
        // '\0' in the text.
        while ((code = readUtf8Char(is)) != -1) 
        {
         // The cast keeps the low 16 bits, so F0 9F 98 80 (0x1F600) is appended as 0xF600.
         str.append((char)code);
        }
        return str.toString();
    }

    /**
     * Read an UTF-8 string and return the appropriate string,
     * wrapping the stream in a DataInputStream itself.
     * @param is      The non-wrapped input stream, positions at the beginning of an UTF-8 string
     */
    public static String readUtf8Text(InputStream is) 
    {
     // The stream is read to its end and is not closed here.
        return readUtf8Stream(new DataInputStream(is));
    }

  /**
   * Empty input gives false. One leading '+' is allowed, so "+" alone returns true. A null
   * argument throws.
   */
  public static boolean isNumeric(String str)
   {
      char[] chars = str.toCharArray();

      if (chars.length == 0)
         return false;

      int iStart = 0;

      if (chars[0] == '+')
         iStart = 1;

      for (int i = iStart; i < chars.length; i++)
         if (!Character.isDigit(chars[i]))
            return false;

      return true;
   }
  
  
   /**
    * Strips any characters from the delimiter set at both ends: "--a-b--" with "-" gives "a-b",
    * and a string of only delimiters gives "".
    */
   public static String trimChars(String source, String delimiters)
   {
      if (source == null || source.equals(""))
         return source;
      
      StringBuffer result = new StringBuffer(source);
      char firstChar = result.charAt(0);
      
      while ((delimiters.indexOf(firstChar) >= 0) && (result.length() > 0))
      {
         result.deleteCharAt(0);
         if (result.length() > 0)
            firstChar = result.charAt(0);
      }
      
      if (result.length() > 0)
      {
         char lastChar = result.charAt(result.length() - 1);
         while ((delimiters.indexOf(lastChar) >= 0) && (result.length() > 0))
         {
            result.deleteCharAt(result.length() - 1);
            if (result.length() > 0)
               lastChar = result.charAt(result.length() - 1);
         }
      }
      
      return result.toString();
   }

}
