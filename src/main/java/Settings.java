import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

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

	//read the stored values; until something is stored the start values stay
	private static void load()
	{
		loaded = true;
		byte[] record = SaveStore.readRecord("KeySettings");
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

		SaveStore.writeRecord("KeySettings", toBytes());
	}
}
