import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, with the game's classes
 * loaded by the system class loader so that a test reaches the same GameCore the MIDlet built.
 */
final class Host
{
	static GameCore start() throws Exception
	{
		if (GloftMSN2.engine == null)
			Headless.main(new String[] { "--appclassloader", "system", "GloftMSN2" });
		for (int i = 0; i < 200 && (GloftMSN2.engine == null || !GloftMSN2.engine.isShown()); i++)
			Thread.sleep(25);
		return GloftMSN2.engine;
	}
}
