import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/**
 * The lap record of each of the six tracks (holder, time in ms) and the ten-row championship
 * table (name, points), kept in record 1 of the "LapRecords" record store. "XXX" marks an empty
 * row or a track without a record.
 */
public final class LapRecords
{
	//lap records by track; Integer.MAX_VALUE is no record
	public static String[] lapNames = new String[6];
	public static int[] lapTimes = new int[6];

	//championship table, best first; each row also keeps the championship's profile id
	public static String[] tableNames = new String[10];
	public static int[] tableScores = new int[10];
	public static int[] tableProfiles = new int[10];

	static
	{
		clear();
	}

	private LapRecords()
	{

	}

	//empty records
	private static void clear()
	{
		for(int i = 0; i < lapNames.length; i++)
		{
			lapNames[i] = "XXX";
			lapTimes[i] = Integer.MAX_VALUE;
		}
		for(int i = 0; i < tableNames.length; i++)
		{
			tableNames[i] = "XXX";
			tableScores[i] = 0;
			tableProfiles[i] = 0;
		}
	}

	/**
	 * Reads the records from the store into the arrays; empty records until something is stored.
	 */
	public static void resetRecords()
	{
		clear();
		byte[] record = SaveStore.readRecord("LapRecords");
		if(record != null)
		{
			try
			{
				DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(record));
				for(int i = 0; i < lapNames.length; i++)
				{
					lapNames[i] = diStream.readUTF();
					lapTimes[i] = diStream.readInt();
				}
				for(int i = 0; i < tableNames.length; i++)
				{
					tableNames[i] = diStream.readUTF();
					tableScores[i] = diStream.readInt();
					tableProfiles[i] = diStream.readInt();
				}
				diStream.close();
			}
			catch(IOException ioe)
			{
				System.out.println(ioe);
				clear();
			}
		}
	}

	//all records as a byte array
	private static byte[] toBytes()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			for(int i = 0; i < lapNames.length; i++)
			{
				dos.writeUTF(lapNames[i]);
				dos.writeInt(lapTimes[i]);
			}
			for(int i = 0; i < tableNames.length; i++)
			{
				dos.writeUTF(tableNames[i]);
				dos.writeInt(tableScores[i]);
				dos.writeInt(tableProfiles[i]);
			}
			dos.close();
		}
		catch(IOException ioe)
		{
			System.out.println(ioe);
		}
		return baos.toByteArray();
	}

	//write all records to the store
	private static void writeRecords()
	{
		SaveStore.writeRecord("LapRecords", toBytes());
	}

	/**
	 * Puts the championship with this profile id and name into the table with the player's
	 * current points (Game.totalScore): its earlier row is replaced, the table stays
	 * sorted best first, and the store is written.
	 */
	public static void loadRecords(int profileId, String name)
	{
		int score = Game.totalScore;

		//drop this championship's earlier row
		for(int i = 0; i < tableNames.length; i++)
		{
			if(tableProfiles[i] == profileId && tableNames[i].equals(name))
			{
				for(int j = i; j < tableNames.length - 1; j++)
				{
					tableNames[j] = tableNames[j + 1];
					tableScores[j] = tableScores[j + 1];
					tableProfiles[j] = tableProfiles[j + 1];
				}
				tableNames[tableNames.length - 1] = "XXX";
				tableScores[tableNames.length - 1] = 0;
				tableProfiles[tableNames.length - 1] = 0;
				break;
			}
		}

		//first row that is empty or has fewer points
		int row = 0;
		while(row < tableNames.length && !tableNames[row].equals("XXX") && tableScores[row] >= score)
		{
			row++;
		}
		if(row < tableNames.length)
		{
			for(int j = tableNames.length - 1; j > row; j--)
			{
				tableNames[j] = tableNames[j - 1];
				tableScores[j] = tableScores[j - 1];
				tableProfiles[j] = tableProfiles[j - 1];
			}
			tableNames[row] = name;
			tableScores[row] = score;
			tableProfiles[row] = profileId;
		}
		writeRecords();
	}

	/**
	 * true when the time beats the track's lap record.
	 */
	public static boolean isBestTime(int track, int time)
	{
		return time > 0 && time < lapTimes[track];
	}

	/**
	 * Makes this the track's lap record and writes the store.
	 */
	public static void saveRecord(int track, int time, String name)
	{
		lapNames[track] = name;
		lapTimes[track] = time;
		writeRecords();
	}

	/**
	 * Name in a row of the championship table; "XXX" for an empty row.
	 */
	public static String recordName(int row)
	{
		return tableNames[row];
	}

	/**
	 * Points in a row of the championship table.
	 */
	public static int recordScore(int row)
	{
		return tableScores[row];
	}

	/**
	 * Holder of a track's lap record; "---" when the track has none.
	 */
	public static String recordLabel(int track)
	{
		if(lapTimes[track] == Integer.MAX_VALUE)
		{
			return "---";
		}
		return lapNames[track];
	}

	/**
	 * A track's lap record in ms; 0 when the track has none.
	 */
	public static int recordTime(int track)
	{
		if(lapTimes[track] == Integer.MAX_VALUE)
		{
			return 0;
		}
		return lapTimes[track];
	}
}
