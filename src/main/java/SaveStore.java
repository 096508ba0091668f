import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one saved-game string in record 1 of the "SavedGame" record store; its record helpers
 * serve the other stores too.
 */
public final class SaveStore
{
	private SaveStore()
	{

	}

	/**
	 * Record 1 of the named store, or null when it has none.
	 */
	public static byte[] readRecord(String storeName)
	{
		byte[] record = null;
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, true);
			if(recordStore.getNumRecords() > 0)
			{
				record = recordStore.getRecord(1);
			}
		}
		catch(RecordStoreException rse)
		{
			System.out.println(rse);
		}
		closeStore(recordStore);
		return record;
	}

	/**
	 * Writes record 1 of the named store.
	 */
	public static void writeRecord(String storeName, byte[] record)
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, true);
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

	/**
	 * Writes the saved-game string; "" empties the slot.
	 */
	public static void saveGame(String data)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(data);
			dos.close();
			writeRecord("SavedGame", baos.toByteArray());
		}
		catch(IOException ioe)
		{
			System.out.println(ioe);
		}
	}

	/**
	 * The saved-game string, or "" when there is none.
	 */
	public static String loadGame()
	{
		String data = "";
		byte[] record = readRecord("SavedGame");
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
		// RaceCanvas compares the result with "" by reference, so an empty save is the literal.
		if(data.length() == 0)
		{
			return "";
		}
		return data;
	}
}
