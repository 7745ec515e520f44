import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: the game's Canvas and its game thread. The MIDlet builds it once, calls
 * initialize() once and start() on every startApp.
 */
final class GameCore extends Canvas implements Runnable
{
	GameCore(GloftMSN2 midlet, Display display)
	{
		this.display = display;
	}


	final void initialize()
	{
		setFullScreenMode(true);
	}


	/**
	 * Puts the canvas on the display and runs the loop; after a pause it only lifts the pause.
	 */
	final void start()
	{
		paused = false;
		display.setCurrent(this);
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}


	static void pause()
	{
		paused = true;
	}


	public final void run()
	{
		int frameMs = 1000 / GameConfig.setting9;
		while (gameState != -1)
		{
			long begin = System.currentTimeMillis();
			if (!paused)
			{
				update();
				repaint();
				serviceRepaints();
			}
			long rest = frameMs - (System.currentTimeMillis() - begin);
			try
			{
				Thread.sleep(rest > 1 ? rest : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
		GloftMSN2.instance.notifyDestroyed();
	}


	final void update()
	{
		frameCounter++;
	}


	protected final void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}


	static int		gameState;		// the game's state; -1 ends the loop and the MIDlet
	static boolean	paused;			// updates are held until the next start()
	static int		frameCounter;	// frames updated so far
	Display			display;
	Thread			loop;
}
