import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the RaceCanvas and repaints it about every 85 ms, from the loading screen on.
 */
public final class Rally extends MIDlet implements Runnable
{
	public RaceCanvas canvas;
	private Thread loop;

	protected void startApp()
	{
		if(canvas == null)
			canvas = new RaceCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		if(loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	public void run()
	{
		while(loop == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			canvas.repaint();
			canvas.serviceRepaints();
			long wait = 85L - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 5L ? wait : 5L);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	protected void pauseApp()
	{
	}

	/**
	 * Keeps the options and stops the frame loop.
	 */
	protected void destroyApp(boolean unconditional)
	{
		loop = null;
		if(canvas != null)
			canvas.raceState.saveSettings();
	}

	public void exitMIDlet()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
