import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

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
		try
		{
			AudioUtil.loadEnglishClip(0);
			AudioUtil.seedRandom();
			AudioUtil.loadClipTable();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Puts the canvas on the display and runs the loop; after a pause it only lifts the pause.
	 */
	final void start()
	{
		paused = false;
		AudioUtil.resumeClip();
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
		AudioUtil.stopClip();
		SoundManager.update();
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
		updateMusic();
	}


	/**
	 * Plays the next clip of trackList once the current one has ended.
	 */
	static void updateMusic()
	{
		if (AudioUtil.currentPlayer == null || AudioUtil.currentPlayer.getState() != Player.STARTED)
		{
			AudioUtil.playClip(trackList[trackIndex]);
			AudioUtil.advanceIndex();
		}
	}


	// ---- resource packs: a big-endian entry count, the size of each entry, then the entries

	static void openResource(String path) throws Exception
	{
		InputStream in = GameCore.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		for (int n; (n = in.read(chunk)) > 0; )
			out.write(chunk, 0, n);
		in.close();
		packData = out.toByteArray();
		packPos = 0;
		int count = AudioUtil.readBigEndianShort();
		packOffsets = new int[count + 1];
		packOffsets[0] = 2 + 4 * count;
		for (int i = 0; i < count; i++)
			packOffsets[i + 1] = packOffsets[i] + AudioUtil.readBigEndianInt();
		packPos = packOffsets[0];
	}


	/**
	 * The next byte of the open pack; reading starts at its first entry.
	 */
	static int readNextByte() throws Exception
	{
		return packData[packPos++];
	}


	/**
	 * Entry id of the open pack, whole; the next readNextByte reads the entry after it.
	 */
	static byte[] readResourceBytes(int id) throws Exception
	{
		byte[] entry = new byte[packOffsets[id + 1] - packOffsets[id]];
		System.arraycopy(packData, packOffsets[id], entry, 0, entry.length);
		packPos = packOffsets[id + 1];
		return entry;
	}


	/**
	 * Closes the open pack.
	 */
	static void refreshResources()
	{
		packData = null;
		packOffsets = null;
	}


	/**
	 * Keeps entries first to last of a pack in resourceData.
	 */
	static void loadResource(String pack, int first, int last) throws Exception
	{
		openResource(pack);
		resourceData = new byte[packOffsets.length - 1][];
		for (int id = first; id <= last; id++)
			resourceData[id] = readResourceBytes(id);
		refreshResources();
	}


	/**
	 * Loads the texts of entry id of a text pack: one text a line, numbered from 0.
	 */
	static void loadResource(String pack, int id) throws Exception
	{
		loadResource(pack, id, id);
		String all = new String(resourceData[id], "UTF-8");
		int count = 1;
		for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1))
			count++;
		texts = new String[count];
		for (int i = 0, from = 0; i < count; i++)
		{
			int end = all.indexOf('\n', from);
			texts[i] = all.substring(from, end < 0 ? all.length() : end);
			from = end + 1;
		}
		releaseResources();
	}


	static void releaseResources() throws Exception
	{
		resourceData = null;
	}


	/**
	 * Loads clip id of the clip pack into AudioUtil.clipData.
	 */
	static void fetchSound(int id) throws Exception
	{
		openResource("/6");
		AudioUtil.clipData[id] = readResourceBytes(id);
		refreshResources();
	}


	/**
	 * Loads clip id again, releasing its player if it is the one playing.
	 */
	static void refetchSound(int id) throws Exception
	{
		if (AudioUtil.playingClip == id)
			AudioUtil.releasePlayer();
		fetchSound(id);
	}


	static String getText(int id)
	{
		return texts[id];
	}


	static String formatNumber(long value)
	{
		return String.valueOf(value);
	}


	static String formatAmount(long value)
	{
		return "$" + value;
	}


	static char[] concat(char[] first, char[] second)
	{
		char[] joined = new char[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}


	/**
	 * The text with its first placeholder, '%', replaced by value.
	 */
	static char[] replacePlaceholder(char[] text, char[] value)
	{
		String s = new String(text);
		int at = s.indexOf('%');
		if (at < 0)
			return text;
		return (s.substring(0, at) + new String(value) + s.substring(at + 1)).toCharArray();
	}


	static String getMimeType(int type)
	{
		return AudioUtil.mimeTypes[type];
	}


	// ---- fixed point: FixedPointShift.fixedShift bits, AudioUtil.unitSize angle units a turn

	static int projectHorizontal(int first, int second)
	{
		return multiplyFixedRaw(first, second);
	}


	static int projectVertical(int first, int second)
	{
		return (int) (((long) first << FixedPointShift.fixedShift) / second);
	}


	static int multiplyFixedRaw(int first, int second)
	{
		return (int) ((long) first * second >> FixedPointShift.fixedShift);
	}


	/**
	 * The cosine of angle, so that heading 0 is 1.0 and riders go forward; AudioUtil's
	 * cosineIndex gives the sine through quarterAngle.
	 */
	static int sineLookup(int angle)
	{
		return (int) Math.floor(Math.cos(angle * 2 * Math.PI / turnUnits) * viewSize + 0.5);
	}



	protected final void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}


	static int		gameState;		// the game's state; -1 ends the loop and the MIDlet
	static boolean	paused;			// updates are held until the next start()
	static int		frameCounter;	// frames updated so far
	static boolean	soundEnabled = true;
	static int[]	trackList = { 4, 5, 6, -1 };	// the music clips, in turn; -1 ends the list
	static int		trackIndex;
	static String[]	texts;			// the texts of /EN, by id
	static byte[]	packData;		// the open pack
	static int[]	packOffsets;	// where each entry of the open pack starts, and where it ends
	static int		packPos;		// the next byte readNextByte reads
	static byte[][]	resourceData;	// entries kept by loadResource
	static final int	viewSize = 1 << FixedPointShift.fixedShift;	// 1.0 in fixed point
	static final int	turnUnits = AudioUtil.unitSize;				// a full turn
	static final int	quarterAngle = turnUnits / 4;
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
