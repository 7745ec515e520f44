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


	// Sprite and font drawing helpers: effect state, RGB drawing and hooks

	static int		featureFlags;							// effect bits: 0x80 recolour, 0x400 alpha, 0x800 scale
	static int[][]	settingsTable = new int[12][2];		// effect parameters; [10][1] alpha, [11][1] scale in %
	static boolean	effectsEnabled;							// pixel effects on module draws
	static boolean	effectAlpha;							// applyEffects results: alpha, width, height
	static int		effectWidth;
	static int		effectHeight;
	static int		fillColor;								// ARGB colour of fillColorRect
	static int[]	tableRows = new int[0];					// its length sizes LayoutConstants
	static int		frameDelta;								// frame time, fixed-point seconds


	static int transformColor(int color)
	{
		return color;
	}


	static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}


	static void setFillColor(int color)
	{
		fillColor = color;
	}


	/**
	 * Fills with fillColor, alpha included.
	 */
	static void fillColorRect(Graphics g, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++)
		{
			rgb[i] = fillColor;
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, true);
	}


	static void drawAlphaRect(Graphics g, int x, int y, int w, int h, int color)
	{
		setFillColor(color);
		fillColorRect(g, x, y, w + 1, 1);
		fillColorRect(g, x, y + h, w + 1, 1);
		fillColorRect(g, x, y + 1, 1, h - 1);
		fillColorRect(g, x + w, y + 1, 1, h - 1);
	}


	/**
	 * Graphics.drawRGB with a sprite transform (bit 0 flip x, bit 1 flip y, bit 2 rotate 90).
	 */
	static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha, boolean unused, int transform)
	{
		if ((transform & 7) == 0)
		{
			g.drawRGB(rgb, offset, scanlength, x, y, w, h, processAlpha);
			return;
		}
		int[] px = new int[w * h];
		for (int j = 0; j < h; j++)
		{
			System.arraycopy(rgb, offset + j * scanlength, px, j * w, w);
		}
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createRGBImage(px, w, h, processAlpha);
		g.drawRegion(image, 0, 0, w, h, Sprite.TRANSFORM_SWAP[transform & 7], x, y, Graphics.TOP | Graphics.LEFT);
	}


	static void getRgb(javax.microedition.lcdui.Image image, int[] rgb, int offset, int scanlength, int x, int y, int w, int h)
	{
		image.getRGB(rgb, offset, scanlength, x, y, w, h);
	}


	/**
	 * No pixel effect is applied: returns the pixels with the transform done, so the caller draws
	 * them untransformed at effectWidth x effectHeight.
	 */
	static int[] applyEffects(Graphics g, int[] rgb, int x, int y, int w, int h, int transform, boolean alpha, boolean partialAlpha)
	{
		effectAlpha = alpha;
		effectWidth = (transform & 4) != 0 ? h : w;
		effectHeight = (transform & 4) != 0 ? w : h;
		if ((transform & 7) == 0)
		{
			return rgb;
		}
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(javax.microedition.lcdui.Image.createRGBImage(rgb, w, h, true), 0, 0, w, h, Sprite.TRANSFORM_SWAP[transform & 7]);
		int[] px = new int[w * h];
		image.getRGB(px, 0, effectWidth, 0, 0, effectWidth, effectHeight);
		return px;
	}


	static void applyColorEffect(int[] rgb, int w, int h, int a, int b, int c, int d, int e)
	{
	}


	static javax.microedition.lcdui.Image postProcessImage(javax.microedition.lcdui.Image image)
	{
		return image;
	}


	static void profileBegin(String name)
	{
	}


	static void profileEnd()
	{
	}
}
