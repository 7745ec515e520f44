/*
 * MIDlet entry point: the first startApp builds and initializes one GameCore, and every startApp
 * then starts it; pauseApp forwards to GameCore, and destroyApp sets GameCore.gameState to -1 once
 * an engine exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMSN2 extends MIDlet
{

	public GloftMSN2() { GloftMSN2.instance = this; }


	public final void startApp()
	{
		if (GloftMSN2.engine == null)
		{
			engine = new GameCore(this, Display.getDisplay(this));
			engine.initialize();
		}
		engine.start();
	}

	public final void pauseApp() { GameCore.pause(); }

	public final void destroyApp(boolean unconditional)
	{
		if (engine != null)
		{
			GameCore.gameState = -1;
		}
	}


	public static GloftMSN2	instance;	// the running MIDlet
	public static GameCore		engine;
}
