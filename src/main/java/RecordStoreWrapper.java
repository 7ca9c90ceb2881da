/*
 * Persists game data in a MIDP record store named by the caller, as fixed-order ints or a boolean
 * in binary form. Every public operation except deleteStore opens the store, creating it if it is
 * absent, does its work and then closes it again, so no handle stays open between calls. Saves
 * write values through a DataOutputStream into a byte array and append that array as a new record.
 * Loads fetch a record by a fixed ID and read values back in the order they were written: settings
 * and the flag come from record 1, the arrays from record 2. Errors are printed and swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreWrapper
{
    /**
     * Reassigned by each openStore and never cleared by closeStore, so it still points at a closed
     * store between calls.
     */
    public RecordStore store = null;
    /**
     * Store name passed to openRecordStore and deleteRecordStore; the same name always addresses
     * the same store.
     */
    public String name;
    
    public RecordStoreWrapper(String name)
    {
        this.name = name;
    }
    
    private void openStore()
    {
        try
        {
            // The true argument creates the store when it does not exist yet, so the first save or
            // load on a new name makes an empty store rather than failing.
            store = RecordStore.openRecordStore(name, true);
        }
        catch(RecordStoreFullException err)
        {
            err.printStackTrace();
        }
        catch(RecordStoreNotFoundException err)
        {
            err.printStackTrace();
        }
        catch(RecordStoreException err)
        {
            err.printStackTrace();
        }
    }
    
    private void closeStore()
    {
        try
        {
            // Paired with the openStore call in the same method; the platform counts opens, and
            // the store only really closes once each open has a matching close.
            store.closeRecordStore();
        }
        catch(RecordStoreNotOpenException err)
        {
            err.printStackTrace();
        }
        catch(RecordStoreException err)
        {
            err.printStackTrace();
        }
    }
    
    public final boolean isEmpty()
    {
        openStore();
        
        // Stays false when getNumRecords throws, so a store that cannot be read reports as not
        // empty.
        boolean check = false;
        
        try
        {
            if (store.getNumRecords() == 0)
                check = true;
        }
        catch(RecordStoreNotOpenException err)
        {
            err.printStackTrace();
        }
        
        closeStore();
        
        return check;
    }
    
    public final void deleteStore()
    {
        try
        {
            // The platform refuses to delete a store this MIDlet still has open, which is why
            // every other method closes the store before returning.
            RecordStore.deleteRecordStore(name);
        }
        catch(RecordStoreNotFoundException err)
        {
            err.printStackTrace();
        }
        catch(RecordStoreException err)
        {
            err.printStackTrace();
        }
    }
    
    /**
     * Each call appends a new record and never replaces one. On a fresh store the first add gets
     * ID 1, which is the record loadSettings reads; later saves add records that loadSettings
     * never reads.
     */
    public final void saveSettings(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, int m, int n, int o, int p, int q, int r, int s, int t, int u)
    {
        openStore();
        
        ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytesOutput);
        try
        {
            // Order is the file format: 21 ints of 4 bytes each make an 84-byte record, and
            // loadSettings reads them back in this same order.
            output.writeInt(a);
            output.writeInt(b);
            output.writeInt(c);
            output.writeInt(d);
            output.writeInt(e);
            output.writeInt(f);
            output.writeInt(g);
            output.writeInt(h);
            output.writeInt(i);
            output.writeInt(j);
            output.writeInt(k);
            output.writeInt(l);
            output.writeInt(m);
            output.writeInt(n);
            output.writeInt(o);
            output.writeInt(p);
            output.writeInt(q);
            output.writeInt(r);
            output.writeInt(s);
            output.writeInt(t);
            output.writeInt(u);
        }
        catch (IOException err)
        {
            err.printStackTrace();
        }
        // Taken before the streams are closed; closing a ByteArrayOutputStream does not discard
        // its buffer, but the bytes are already copied here.
        byte[] data = bytesOutput.toByteArray();
        try
        {
            bytesOutput.close();
            output.close();
        }
        catch (IOException err)
        {
            err.printStackTrace();
        }
        try
        {
            // A failure to add, for example when the store is full, is only printed, so the caller
            // cannot tell that nothing was saved.
            store.addRecord(data, 0, data.length);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        
        closeStore();
    }
    
    public final int[] loadSettings()
    {
        // Defaults to 21 zeros, which is what callers get when the store has no records or the
        // read fails before any value.
        int[] array = new int[21];
        openStore();
        
        try 
        {
            // With no records, getRecord(1) would throw, so the array is returned as all zeros
            // without trying to read.
            if (store.getNumRecords() > 0)
            {
                // settings are kept in the first record
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bytesInput = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(bytesInput);
                try
                {
                    // If the record is shorter than 84 bytes, readInt throws EOFException partway
                    // through; entries read so far keep their values and the rest stay zero.
                    array[0] = input.readInt();
                    array[1] = input.readInt();
                    array[2] = input.readInt();
                    array[3] = input.readInt();
                    array[4] = input.readInt();
                    array[5] = input.readInt();
                    array[6] = input.readInt();
                    array[7] = input.readInt();
                    array[8] = input.readInt();
                    array[9] = input.readInt();
                    array[10] = input.readInt();
                    array[11] = input.readInt();
                    array[12] = input.readInt();
                    array[13] = input.readInt();
                    array[14] = input.readInt();
                    array[15] = input.readInt();
                    array[16] = input.readInt();
                    array[17] = input.readInt();
                    array[18] = input.readInt();
                    array[19] = input.readInt();
                    array[20] = input.readInt();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            
                try 
                {
                    input.close();
                    bytesInput.close();
                } 
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        closeStore();
        
        return array;
    }
    
    /**
     * Writes all of questState, then all of storySeen, then each row of items in turn. For
     * example, lengths 3 and 2 plus a 2x4 items array give (3+2+8)*4 = 52 bytes. loadArrays must
     * be given arrays of exactly the same shapes to read this back correctly.
     */
    public final void saveArrays(int[] questState, int[] storySeen, int[][] items)
    {
        openStore();
        
        ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytesOutput);
        try
        {
            for (int i = 0; i < questState.length; i++)
                output.writeInt(questState[i]);
            
            for (int i = 0; i < storySeen.length; i++)
                output.writeInt(storySeen[i]);
            
            for (int i = 0; i < items.length; i++)
                for (int j = 0; j < items[i].length; j++)
                    output.writeInt(items[i][j]);
        }
        catch (IOException err)
        {
            err.printStackTrace();
        }
        byte[] data = bytesOutput.toByteArray();
        try
        {
            bytesOutput.close();
            output.close();
        }
        catch (IOException err)
        {
            err.printStackTrace();
        }
        try
        {
            // Appended like every save, so this block only lands at ID 2, where loadArrays looks,
            // if exactly one record was added to the store before it.
            store.addRecord(data, 0, data.length);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        
        closeStore();
    }
    
    /**
     * Fills the caller's arrays in place rather than returning new ones. Any element it does not
     * reach keeps whatever value it had before.
     */
    public final void loadArrays(int[] questState, int[] storySeen, int[][] items)
    {
        openStore();
        
        try 
        {
            // Only checks that one record exists. If record 2 is missing, getRecord throws
            // InvalidRecordIDException, the outer catch handles it, and the arrays are left
            // unchanged.
            if (store.getNumRecords() > 0)
            {
                // the arrays are kept in the second record
                byte[] data = store.getRecord(2);
                ByteArrayInputStream bytesInput = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(bytesInput);
                try
                {
                    // Loop bounds come from the arrays passed in, not from the record. Larger
                    // arrays run out of data and stop with EOFException; smaller ones leave
                    // trailing bytes unread.
                    for (int i = 0; i < questState.length; i++)
                        questState[i] = input.readInt();
                    
                    for (int i = 0; i < storySeen.length; i++)
                        storySeen[i] = input.readInt();
                    
                    for (int i = 0; i < items.length; i++)
                        for (int j = 0; j < items[i].length; j++)
                            items[i][j] = input.readInt();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            
                try 
                {
                    input.close();
                    bytesInput.close();
                } 
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        closeStore();
    }
    
    /**
     * Stores a single byte. Like saveSettings, it appends, so it only occupies record 1 on a store
     * that had no records before.
     */
    public final void saveFlag(boolean flag)
    {
        openStore();
        
        ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytesOutput);
        try
        {
            output.writeBoolean(flag);
        }
        catch (IOException err)
        {
            err.printStackTrace();
        }
        byte[] data = bytesOutput.toByteArray();
        try
        {
            bytesOutput.close();
            output.close();
        }
        catch (IOException err)
        {
            err.printStackTrace();
        }
        try
        {
            store.addRecord(data, 0, data.length);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        
        closeStore();
    }
    
    public final boolean loadFlag()
    {
        boolean b = false;
        openStore();
        
        try 
        {
            if (store.getNumRecords() > 0)
            {
                // Reads record 1, the same ID loadSettings uses. A store meant for the flag must
                // therefore get saveFlag as its first record.
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bytesInput = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(bytesInput);
                try
                {
                    // Reads the first byte of the record as the flag: any nonzero byte counts as
                    // true, and an empty record leaves the default false.
                    b = input.readBoolean();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            
                try 
                {
                    input.close();
                    bytesInput.close();
                } 
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        closeStore();
        
        return b;
    }
}
