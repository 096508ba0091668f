import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one settings string in record 1 of the "GameSettings" record store and caches it in static
 * fields.
 */
public final class SettingsStore 
{
	//Reference to RecordStore we're using  
	public static RecordStore recordStore = null;
    
	//set to true after first load
	public static boolean loaded = false;

	/**
	 * In-memory copy of the settings. It stays null until the first load or save.
	 */
	public static String settings = null;

	private SettingsStore()
    {

    }

    //writes the default settings
    private static void writeDefaults()
    {
        //initialize byte array streams
        ByteArrayOutputStream ndata = new ByteArrayOutputStream();
        DataOutputStream nstream = new DataOutputStream(ndata);
        byte[] nrecord;

        try
        {
            try
            {
                settings =  "Easy*On:On";
                nstream.writeUTF(settings);

                //turn byte array into byte sequences
                nrecord = ndata.toByteArray();

                //close the stream
                nstream.close();
            }

            //couldn't write to one of the byte arrays
            catch ( IOException ioe )
            {
                System.out.println( ioe );
                // Turns the stream failure into the store exception so both are handled by the one
                // handler below.
                throw ( new RecordStoreException());
            }

            //store new record
            recordStore.addRecord(nrecord, 0, nrecord.length);
        }

        //couldn't store the record, release the store
        catch (RecordStoreException rse)
        {
            closeStore();
            System.out.println(rse);
        }
    }

    //acquire a new RecordStore object
	private static void openStore()
	{
		try
		{
		    // The true flag creates the store if it does not exist, so a first run reaches the
		    // defaults branch below.
		    recordStore = RecordStore.openRecordStore ("GameSettings", true);
            // After the first load the settings are already cached, so later opens only acquire
            // the store for writing.
            if(loaded == true)
                return;
            // An empty store has no record 1 yet. writeDefaults adds it, and later setRecord(1,
            // ...) calls depend on that.
            if(recordStore.getNumRecords () == 0)
            {
                writeDefaults();
            }

            else
            {
                //read the stored settings record
                byte[] record;
                // Settings always live in record id 1, the first id addRecord gives in a new
                // store.
                if ((record = recordStore.getRecord(1)) != null)
                {
                    try
                    {
                        //turn byte sequences into byte array input stream
                        ByteArrayInputStream bsiStream = new ByteArrayInputStream(record);

                        //turn byte array input stream into data store stream
                        DataInputStream diStream = new DataInputStream(bsiStream);

                        //read data from data stream
                        settings = diStream.readUTF();

                        //close stream
                        diStream.close();
                        // An empty stored string is replaced by the defaults and written back, so
                        // callers never get "".
                        if(settings.equals(""))
                        {
                            settings =  "Easy*On:On";
                            saveSettings(settings);
                        }
                    }

                    //couldn't read from data streams: the defaults replace it, as for ""
                    catch( IOException iOE )
                    {
                        settings =  "Easy*On:On";
                        saveSettings(settings);
                    }
                }
            }
            // This is set even when reading the record fails, so the store is not read again on
            // later calls.
            loaded = true;
        }

        //couldn't retrieve record store
		catch (RecordStoreException ex)
		{
		    System.out.println (ex);
		}
	}

	//close the RecordStore and drop the reference
	private static void closeStore()
	{
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (RecordStoreException ex)
			{

			}
			recordStore = null;
		}
	}    

    /**
     * Writes the string to record 1 and updates the cache. If the store was closed, it is opened
     * just for this write and closed again.
     */
    public static void saveSettings(String value)
    {
         try
        {      
            byte[] record;
            try
            {
                //initialize byte sequences
                ByteArrayOutputStream rbaos = new ByteArrayOutputStream();
                DataOutputStream rdos = new DataOutputStream(rbaos);
                
                //store settings as a UTF
                rdos.writeUTF(value);
                
                //turn byte array output stream into byte array
                record = rbaos.toByteArray();
                
                //close data output stream
                rdos.close();
            }
            
            //failed to write the byte sequence 
            catch( IOException ioEx )
            {
                throw( new RecordStoreException());
            }

            // With no open store, openStore runs its first-load path first, which may add the
            // default record that setRecord then overwrites; a store that could not be opened
            // fails like a write.
            if (recordStore == null)
            {
                //acquire store access
                openStore();
                if (recordStore == null)
                    throw( new RecordStoreException());

                try
                {
                    //save record
                    recordStore.setRecord (1, record, 0, record.length);
                }
                finally
                {
                    //release store access
                    closeStore();
                }
            }
            else
            {

                //save record
                recordStore.setRecord (1, record, 0, record.length);
            }          
        }
        //cannot get access to store to write new information
        catch (RecordStoreException rse)
        {

        }
         // The cache takes the new value even when the record write failed.
         settings = value;
    }
  
   //retrieve the settings string
    public static String getSettings()
    {
        //have we loaded the file into memory yet?
        if(loaded == false)
        {
            // Loads the string into memory, then releases the store, because later reads come from
            // the cache.
            openStore();
            //free resources
            closeStore(); 
        }
        //return the stored settings
        return settings;
    }
}
