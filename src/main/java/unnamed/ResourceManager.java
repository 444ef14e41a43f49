/*
 * Loads resource bytes from the jar, or else from a record store, and saves bytes from completed
 * transactions into record stores as the listener registered under "resource". getInstance creates
 * the single instance lazily. Its constructor registers the handler and sets resourcePath from the
 * resourceLocalPath property.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class ResourceManager implements ResourceListener
{
   private static Hashtable recordCache = new Hashtable();
   private static ResourceManager instance = null;
   private static ErrorMessages dispatcher = new ErrorMessages();

   private static String resourcePath;
   private ResourceManager()
   {
      ObjectRegistry.getInstance().registerHandler(this, "resource");
      resourcePath = Config.getStringProperty("resourceLocalPath", "/img");
   }

   public static ResourceManager getInstance()
   {
      if(instance == null)
      {
         instance = new ResourceManager();
      }
      return instance;
   }

   /**
    * Loads a resource from the jar, falling back to the record store.
    */
   public byte[] loadResource(String url)
   {
      byte[] content = null;
      // The record store is tried only when reading the jar gives null.
      content = readJarResource(url);
      if(content == null)
      {
         content = readRecordResource(url);
      }
      return content;
   }

   private byte[] readJarResource(String aResourcePath)
   {
      InputStream inStr = getClass().getResourceAsStream(aResourcePath);
      ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
      byte buffer[] = new byte[512];
      int count;
      try
      {
         // Reads in 512-byte chunks until read returns 0 or less. A missing resource makes the
         // read throw, and any exception returns null.
         while((count = inStr.read(buffer)) > 0)
         {
            baos.write(buffer, 0, count);
         }
         inStr.close();
      }
      catch(Exception e1)
      {
         return null;
      }
      return baos.toByteArray();
   }

   private static byte[] readRecordResource(String aResourcePath)
   {
      byte result[] = null;
      RecordStore recordStore = null;
      try
      {
         // The store name is resourcePath, a slash, and the path with dots replaced by 'e', so
         // "/img" and "a.png" give "/img/aepng".
         StringBuffer buf = new StringBuffer().append(resourcePath).append("/").append(aResourcePath.replace('.', 'e'));
         aResourcePath = buf.toString();
         // With create set to true, a missing store is created empty and nothing is returned from
         // it.
         recordStore = RecordStore.openRecordStore(aResourcePath, true);
         if(recordStore.getNumRecords() > 0)
         {
            // Only record 1 is read.
            int id = 1;
            result = recordStore.getRecord(id);
         }
         recordStore.closeRecordStore();
      }
      catch(Exception ex)
      {
      }
      // Any failure leaves result null.
      return result;
   }

   public void onSuccess(TransactionBuffer tb)
   {
      RecordStore recordStore;
      // The stored bytes are those of the transaction's description string.
      byte recData[] = tb.getDescription().getBytes();
      if(recData != null)
      {
         try
         {
            // The first object must be a String naming the store. The resource is its record 1,
            // the one reads return, so a second save replaces it.
            String keyStr = ((String)tb.getFirstObject()).replace('.', 'e');
            recordStore = RecordStore.openRecordStore(keyStr, true);
            if(recordStore.getNumRecords() > 0)
            {
               recordStore.setRecord(1, recData, 0, recData.length);
            }
            else
            {
               recordStore.addRecord(recData, 0, recData.length);
            }
            // The bytes are also cached under the first transaction id.
            recordCache.put(new Integer(tb.getFirstTransaction()), recData);
            recordStore.closeRecordStore();
            // Dispatched only once the resource is stored.
            dispatcher.registerMessage(tb.getFirstTransaction(), ErrorMessages.RESOURCE_SAVED, null, tb.getStatus());
         }
         catch(Exception ex)
         {
         }
      }
   }

   public void onAsynchResponse(TransactionBuffer tb)
   {
   }

   public void onFailure(TransactionBuffer tb)
   {
      // A failed transaction is handled like a successful one, so its description is stored as
      // well.
      DebugLog.logEvent("??? Forwarding - ResourceMAnager.onAborted to onMessageReplay ", 8);
      onSuccess(tb);
   }
}
