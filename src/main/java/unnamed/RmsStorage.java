/*
 * Saves and restores an RmsPersistable as a single record in the record store it names. load hands
 * readState a data stream over that record, or resets the object when no record can be read. save
 * collects writeState output in memory, then adds or overwrites record 1. Each call opens and
 * closes the store, so no handle is kept between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RmsStorage 
{	
    public static void load(RmsPersistable persist) throws IOException 
	{
	    // A missing store, an empty store or any failure while reading gives null here, because
	    // readRecord swallows every exception.
	    byte[] record = readRecord(persist.getStoreName());
        if (record == null) 
		{
            persist.reset();
        } 
		else 
		{
		    ByteArrayInputStream bIn = null;
		    
		    try 
			{
		        bIn = new ByteArrayInputStream(record);
		        DataInputStream dIn = null;
		        try 
				{
		            dIn = new DataInputStream(bIn);
		            persist.readState(dIn);
		        } 
				finally 
				{
		            if (dIn != null) 
					{
		                try { dIn.close(); } catch(IOException e) {}
		            }
		        }
		    } 
			catch (Exception ioe) 
			{
                DebugLog.logEvent("Exception caught while loading from RMS, using default values",
                				  16);
                // The object is reset before the error is rethrown, so a caller that catches the
                // IOException holds default state rather than a partly read one.
                persist.reset();
                throw new IOException("Error while reading from RMS");
	        } 
			finally 
			{
			    if (bIn != null) 
				{
			        try { bIn.close(); } catch(IOException e) {}
                }
			}
	    }
	}
    
    private static byte[] readRecord(String storeName) 
	{
		byte[] result = null;
        try 
		{
            RecordStore rs = null;
            try 
			{
                // The store is opened without creating it, so loading before any save does not
                // leave an empty store behind.
                rs = RecordStore.openRecordStore(storeName, false);
                if ((rs.getNumRecords()) > 0) 
				{
                    // Only record 1 is read, since save keeps all the state in that one record.
                    result = rs.getRecord(1);
                }
            } 
			finally 
			{
                if (rs != null) 
				{
                    rs.closeRecordStore();
                }
            }
        } 
		catch (Exception rsn) {}
        return result;
    }
	
    public static void save(RmsPersistable persist) 
	{
        ByteArrayOutputStream bOut = null;
        try 
		{
            bOut = new ByteArrayOutputStream();
            DataOutputStream dOut = null;
            try 
			{
                dOut = new DataOutputStream(bOut);
                persist.writeState(dOut);
                dOut.flush();

                String storeName = persist.getStoreName();
                byte[] record = bOut.toByteArray();
            
                RecordStore rs = null;
                try 
				{
                    rs = RecordStore.openRecordStore(storeName, true);
                    // The first save adds the record, which takes id 1 in a new store; later saves
                    // overwrite record 1 in place.
                    if (rs.getNumRecords() == 0) 
					{
                        rs.addRecord(record, 0, record.length);
                    } 
					else 
					{
                        rs.setRecord(1, record, 0, record.length);
                    }
                } 
				finally
				{
                    if (rs != null)
                    {
                        rs.closeRecordStore();
                    }
                }
            } 
			finally 
			{
                if (dOut != null) 
				{
                    try { dOut.close(); } catch(Exception e) {}
                }
            }
        } 
		catch (Exception e) 
		{
            DebugLog.logError(persist.getClass(),
                     		  e,
                     		  "Error while saving to RMS");
            // The IOException escapes through uncheckedThrow, so callers can receive it even
            // though save declares no checked exception.
            throw uncheckedThrow(new IOException("Error while saving to RMS"));
        } 
		finally 
		{
            if (bOut != null) 
			{
                try { bOut.close(); } catch(Exception e) {}
            }
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable thrown) throws T 
	{
        // The cast to T is erased at run time, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
/* file end */
