/*
 * Plays game sounds through the MIDP media API. The constructor loads the car and menu AMR clips
 * into static players, so it must run before playCar or playMenu; otherwise the null player throws
 * inside their catch. The title MIDI gets a new looping player on each playTitle, and the shared
 * titlePlaying flag stops overlapping copies until stopTitle clears it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer 
{
	public static Player titleMidi;
	public static Player menuSound;
    public static Player carSound;
	public static boolean titlePlaying = false;

	public SoundPlayer() 
    {
        try
        {
            InputStream s = getClass().getResourceAsStream("/car.amr");
            carSound = Manager.createPlayer(s, "audio/amr");
            carSound.setLoopCount(1);
            // Realizing and then deallocating keeps each player realized but frees its scarce
            // resources until prefetch claims them again.
            carSound.realize();
            carSound.deallocate();

            InputStream s2 = getClass().getResourceAsStream("/menu.amr");
            menuSound = Manager.createPlayer(s2, "audio/amr");
            menuSound.setLoopCount(1);
            menuSound.realize();
            menuSound.deallocate();            
        }
        catch (Exception e)
        {
            System.out.println("sound player exception = " + e);
        }
    }


	public final void playTitle() 
	{
		// Only a successful stopTitle resets this flag, so a second call starts no duplicate
		// player.
		if(titlePlaying) return;
		try 
		{
			InputStream s = getClass().getResourceAsStream("/title.mid");
			titleMidi = Manager.createPlayer(s, "audio/midi");
			
			//-1 means play indefinitely
			titleMidi.setLoopCount(-1);
			titleMidi.start();
			titlePlaying = true;
		}
		catch (Exception e) 
		{
			// a player that was created but would not start is released; closing a closed one
			// does nothing
			if(titleMidi != null)
				titleMidi.close();
			System.out.println("yadzooks");
		}
	}

    public static void stopTitle() 
	{
		try 
		{
			titleMidi.stop();
			titleMidi.close();
			titlePlaying = false;
		}
		catch (Exception e) 
		{
			System.out.println("yadzooks");
		}
	}

    public static void playMenu()
    {
        try
        {
            // Prefetch takes back the resources that the constructor's deallocate released.
            menuSound.prefetch();
            menuSound.start();
        }
        catch (Exception e)
        {
            System.out.println("cannot play carCrash");
        }
    }

    public static void playCar()
    {
		try
        {
            carSound.prefetch();
            carSound.start();
        }
        catch (Exception e)
        {
            System.out.println("cannot play carCrash");
        }
    }

    public static void playStartTone()
    {
        try
        {
             // Plays MIDI note 120 for 125 milliseconds at volume 100, the top of the scale.
             Manager.playTone(120, 125, 100);
        }
        catch(Exception e)
        {
            System.out.println("Error Playing StartSound");
        }
    }

}
