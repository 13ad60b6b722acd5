/*
 * Stores small values in RMS record stores, one value per record, at a zero-based index that maps
 * to record id index + 1. The typed savers turn ints, shorts and booleans into little-endian byte
 * arrays and hand them to saveRecord. The matching loaders read the bytes back through loadRecord
 * and return -1, false or null when the record is missing or has the wrong length. Every method
 * opens and closes the store itself and catches errors instead of throwing them.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    public static boolean storeExists(String storeName) {
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // Only a store holding at least one record counts. A missing store makes
            // openRecordStore throw, which lands in the catch and gives false.
            if (store != null && store.getNumRecords() > 0) {
                return true;
            } else {
                return false;
            }
        }
        catch (Exception e) {
            
            e.printStackTrace();
        }
        finally {
            // When opening failed, store is still null, and the resulting NullPointerException is
            // swallowed here.
            try { store.closeRecordStore(); } catch (Exception ee) {};
        }
        
        return false;
    }
    
    public static void saveRecord(String storeName, int index, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            try {
                store.setRecord(index + 1, data, 0, data.length);
            }
            catch (InvalidRecordIDException e) {
                // create empty records
                while (index > store.getNumRecords()) {
                    store.addRecord(new byte[] { 0 }, 0, 1);
                }
                
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            
            e.printStackTrace();
        }
        finally {
            try { store.closeRecordStore(); } catch (Exception ee) {};
        }
        
    }
    
    public static void saveString(String storeName, int index, String data) {
        saveRecord(storeName, index, data.getBytes());
    }
    
    public static void saveInt(String storeName, int index, int data) {
        // Little-endian: 0x01020304 becomes the bytes 04, 03, 02, 01.
        saveRecord(storeName, index, new byte[] { (byte) data, (byte) (data >> 8), (byte) (data >> 16), (byte) (data >>> 24) });
    }
    
    public static void saveShort(String storeName, int index, short data) {
        saveRecord(storeName, index, new byte[] { (byte) data, (byte) (data >> 8) });
    }
    
    public static void saveBoolean(String storeName, int index, boolean data) {
        saveRecord(storeName, index, new byte[] { (byte) ((data) ? 1 : 0 ) }  );
    }
    
    public static byte[] loadRecord(String storeName, int index) {
        RecordStore store = null;
        byte[] data = null; 
        try {
            store = RecordStore.openRecordStore(storeName, false);
            
            data = store.getRecord(index + 1);
        }
        catch (Exception e) {
            
        }
        finally {
            try { store.closeRecordStore(); } catch (Exception ee) {};
        }
        
        return data;
    }
    
    public static String loadString(String storeName, int index) {
        String result = null;
        
        byte[] data = loadRecord(storeName, index);
        if (data != null && data.length > 0) {
            result = new String(data); 
        }
        
        return result;
    }
    
    public static int loadInt(String storeName, int index) {
        int result = -1;
        
        byte[] data = loadRecord(storeName, index);
        // -1 is returned both for a missing or wrong-length record and for a stored value of -1.
        if (data != null && data.length == 4) {
            result = toUnsigned(data[0]) | (toUnsigned(data[1])<<8) | (toUnsigned(data[2])<<16) | (toUnsigned(data[3])<<24);
        }
        
        return result;
    }
    
    public static short loadShort(String storeName, int index) {
        short result = -1;
        
        byte[] data = loadRecord(storeName, index);
        if (data != null && data.length == 2) {
            result = (short) (toUnsigned(data[0]) | (toUnsigned(data[1])<<8));
        }
        
        return result;
    }
    
    public static boolean loadBoolean(String storeName, int index) {
        boolean result = false;
        
        byte[] data = loadRecord(storeName, index);
        if (data != null && data.length > 0) {
            // Bytes are signed, so only 1 to 127 read as true, and the zero-filled padding records
            // read as false.
            result = data[0] > 0;
        }
        
        return result;  
    }
    
    private static short toUnsigned(byte b) {
        return (short) ((b >= 0) ? b : b + 256);
    }
}
