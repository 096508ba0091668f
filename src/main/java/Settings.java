import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Int settings by name (the key bindings), kept in record 1 of the "KeySettings" record store.
 * values[1] to values[5] hold keyLeft, keyRight, keyFire, keyUp, keyDown; 0 means unbound.
 */
public final class Settings
{
	//setting names, by index into values; index 0 is not used
	private static final String[] names = {"", "keyLeft", "keyRight", "keyFire", "keyUp", "keyDown"};

	//start values: only keyFire is set, RaceCanvas writes the arrow defaults
	public static int[] values = {0, 0, 0, Canvas.FIRE, 0, 0};

	//set to true after first load
	public static boolean loaded = false;

	private Settings()
	{

	}

	//index of a setting name in values, -1 when unknown
	private static int indexOf(String name)
	{
		for(int i = 1; i < names.length; i++)
		{
			if(names[i].equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	//read the stored values, or store the start values on a first run
	private static void load()
	{
		loaded = true;
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("KeySettings", true);
			if(recordStore.getNumRecords() == 0)
			{
				byte[] record = toBytes();
				recordStore.addRecord(record, 0, record.length);
			}
			else
			{
				byte[] record = recordStore.getRecord(1);
				if(record != null)
				{
					try
					{
						DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(record));
						for(int i = 1; i < values.length; i++)
						{
							values[i] = diStream.readInt();
						}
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
	}

	//values[1..5] as a byte array
	private static byte[] toBytes()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			for(int i = 1; i < values.length; i++)
			{
				dos.writeInt(values[i]);
			}
			dos.close();
		}
		catch(IOException ioe)
		{
			System.out.println(ioe);
		}
		return baos.toByteArray();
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
	 * The value of a named setting; 0 for an unknown name.
	 */
	public static int getSetting(String name)
	{
		if(loaded == false)
		{
			load();
		}
		int i = indexOf(name);
		if(i < 0)
		{
			return 0;
		}
		return values[i];
	}

	/**
	 * Sets a named setting and writes all values to the store.
	 */
	public static void setSetting(String name, int value)
	{
		if(loaded == false)
		{
			load();
		}
		int i = indexOf(name);
		if(i < 0)
		{
			return;
		}
		values[i] = value;

		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("KeySettings", true);
			byte[] record = toBytes();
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
}
