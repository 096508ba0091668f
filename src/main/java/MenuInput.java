/**
 * The name-entry screen: a cursor on the letter grid of key.png (10 columns, 4 rows of 16 px
 * cells) and the name typed so far.
 */
public final class MenuInput
{
	/**
	 * The grid, row by row; '<' is the delete cell and '>' the end cell.
	 */
	public static final String LAYOUT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-.<>";
	public static final int COLUMNS = 10;
	public static final int ROWS = 4;

	//longest name the entry box shows
	public static final int MAX_LENGTH = 8;

	public static String text = "";
	public static int cursorRow = 0;
	public static int cursorColumn = 0;

	//the accepted name; "" until the player has entered one
	public static String playerName = "";

	//set by the best-championship screen on leaving; nothing reads them
	public static int pendingCode;
	public static int pendingAction;

	private MenuInput()
	{

	}

	/**
	 * "up", "down", "left", "right" move the cursor, wrapping at the edges; "select" types the
	 * letter under it, or deletes on the delete cell. On the end cell a non-empty text becomes
	 * playerName and true is returned; everything else returns false.
	 */
	public static boolean pressed(String key)
	{
		if(key.equals("up"))
		{
			cursorRow = (cursorRow + ROWS - 1) % ROWS;
		}
		else if(key.equals("down"))
		{
			cursorRow = (cursorRow + 1) % ROWS;
		}
		else if(key.equals("left"))
		{
			cursorColumn = (cursorColumn + COLUMNS - 1) % COLUMNS;
		}
		else if(key.equals("right"))
		{
			cursorColumn = (cursorColumn + 1) % COLUMNS;
		}
		else if(key.equals("select"))
		{
			char c = LAYOUT.charAt(cursorRow * COLUMNS + cursorColumn);
			if(c == '>')
			{
				if(text.length() > 0)
				{
					playerName = text;
					return true;
				}
			}
			else if(c == '<')
			{
				if(text.length() > 0)
				{
					text = text.substring(0, text.length() - 1);
				}
			}
			else if(text.length() < MAX_LENGTH)
			{
				text = text + c;
			}
		}
		return false;
	}
}
