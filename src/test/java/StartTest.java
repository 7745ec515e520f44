/*
 * Starts the MIDlet, checks that its 176 by 220 canvas is shown and counting frames, then destroys
 * it and expects the loop thread to stop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest
{
	@Test
	public void midletStartsTheCanvasAndDestroyEndsItsLoop() throws Exception
	{
		GameCore core = Host.start();
		assertNotNull(core);
		assertSame(core, Display.getDisplay(GloftMSN2.instance).getCurrent());
		assertEquals(176, core.getWidth());
		assertEquals(220, core.getHeight());
		int frames = GameCore.frameCounter;
		// Waits at most 100 polls of 50 ms for the frame counter to pass the snapshot.
		for (int i = 0; i < 100 && GameCore.frameCounter <= frames; i++)
			Thread.sleep(50);
		assertTrue(GameCore.frameCounter > frames);

		GloftMSN2.instance.destroyApp(true);
		core.loop.join(2000);
		assertFalse(core.loop.isAlive());
	}
}
