import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one saved-game string in record 1 of the "SavedGame" record store.
 */
public final class SaveStore
{
	private SaveStore()
	{

	}

	/**
	 * Writes the saved-game string; "" empties the slot.
	 */
	public static void saveGame(String data)
	{
		RecordStore recordStore = null;
		try
		{
			byte[] record;
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(data == null ? "" : data);
				record = baos.toByteArray();
				dos.close();
			}
			catch(IOException ioe)
			{
				System.out.println(ioe);
				throw (new RecordStoreException());
			}

			recordStore = RecordStore.openRecordStore("SavedGame", true);
			if(recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(record, 0, record.length);
			}
			else
			{
				recordStore.setRecord(1, record, 0, record.length);
			}
		}
		catch(RecordStoreException rse)
		{
			System.out.println(rse);
		}
		closeStore(recordStore);
	}

	/**
	 * The saved-game string, or "" when there is none.
	 */
	public static String loadGame()
	{
		String data = "";
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("SavedGame", true);
			if(recordStore.getNumRecords() > 0)
			{
				byte[] record = recordStore.getRecord(1);
				if(record != null)
				{
					try
					{
						DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(record));
						data = diStream.readUTF();
						diStream.close();
					}
					catch(IOException ioe)
					{
						System.out.println(ioe);
					}
				}
			}
		}
		catch(RecordStoreException rse)
		{
			System.out.println(rse);
		}
		closeStore(recordStore);
		// RaceCanvas compares the result with "" by reference, so an empty save is the literal.
		if(data.length() == 0)
		{
			return "";
		}
		return data;
	}

	private static void closeStore(RecordStore recordStore)
	{
		if(recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch(RecordStoreException ex)
			{

			}
		}
	}
}
