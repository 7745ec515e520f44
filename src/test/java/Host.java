import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, with the game's classes
 * loaded by the system class loader so that a test reaches the same GameCore the MIDlet built.
 */
final class Host
{
	static GameCore start() throws Exception
	{
		// The MIDlet starts only once per JVM, and later test classes reuse the running engine.
		if (GloftMSN2.engine == null)
			Headless.main(new String[] { "--appclassloader", "system", "GloftMSN2" });
		// It waits at most 200 x 25 ms = 5 s for the canvas to show, then returns engine as it
		// stands.
		for (int i = 0; i < 200 && (GloftMSN2.engine == null || !GloftMSN2.engine.isShown()); i++)
			Thread.sleep(25);
		return GloftMSN2.engine;
	}

	/** A white image of w x h to draw into. */
	static Image white(int w, int h)
	{
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		return img;
	}

	/** The opaque colour of pixel x, y of img. */
	static int px(Image img, int x, int y)
	{
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// getRGB may return any alpha. Forcing it opaque lets tests compare against the opaque
		// colour constants.
		return p[0] | 0xFF000000;
	}
}
