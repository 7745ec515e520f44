import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

	@BeforeClass
	public static void host() throws Exception
	{
		Host.start();
	}

	/** Bytes from ints, each one byte. */
	static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	/** The smallest file: one 1x1 module, one frame, one animation; palette 4444, colour 0 transparent. */
	static final byte[] SMALLEST = bytes(0xDF, 0x05, 0x00, 0x10, 0x00, 0x01, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0,
			1, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0x44, 0x44, 1, 1, 0, 0, 0xF1, 0x27, 1, 0, 0);

	/**
	 * Module 0 is 4x3 red, module 1 is 2x2 green (palette 8888, B G R A; data 0x27F1, runs).
	 * Frame 0 = module 0 at (0,0); frame 1 = module 1 at (5,0) and module 0 at (0,4).
	 * Animation 0 = frame 0 (time 2), frame 1 (time 3); animation 1 = frame 1 (time 1).
	 */
	static final byte[] SEVERAL = bytes(0xDF, 0x05, 0x00, 0x10, 0x00, 0x01,
			2, 0, 0, 4, 3, 0, 2, 2,
			3, 0, 0, 0, 0, 0, 1, 5, 0, 0, 0, 0, 4, 0,
			2, 0, 1, 0, 0, 2, 1, 0,
			3, 0, 0, 2, 0, 0, 0, 1, 3, 0, 0, 0, 1, 1, 0, 0, 0,
			2, 0, 2, 0, 0, 1, 2, 0,
			0x88, 0x88, 1, 2, 0, 0, 0xFF, 0xFF, 0, 0xFF, 0, 0xFF,
			0xF1, 0x27, 2, 0, 0x8C, 0, 2, 0, 0x84, 1);

	static Sprite load(byte[] data)
	{
		Sprite s = new Sprite();
		s.decodeImage(data, 0);
		return s;
	}

	static Image canvas()
	{
		return Host.white(12, 12);
	}

	@Test
	public void smallestFileLoads()
	{
		Sprite s = load(SMALLEST);
		assertEquals(1, s._nModules);
		assertEquals(1, s.frameModuleCountByte.length);
		assertEquals(1, s.getAnimFrameCount(0));
		assertEquals(1, s.getFrameTableValue(0, 0));
		assertTrue(s.hasTransparency);
		Image img = canvas();
		s.drawFrame(img.getGraphics(), 0, 2, 2, 0, 0, 0);
		assertEquals(WHITE, Host.px(img, 2, 2));
	}

	@Test
	public void framesAndAnimationsDraw()
	{
		Sprite s = load(SEVERAL);
		assertEquals(2, s._nModules);
		assertEquals(2, s.frameModuleCountByte.length);
		assertEquals(2, s.getAnimFrameCount(0));
		assertEquals(1, s.getFrameModuleId(0, 1));
		assertEquals(3, s.getFrameTableValue(0, 1));
		Image img = canvas();
		s.drawFrame(img.getGraphics(), 0, 1, 1, 0, 0, 0);
		assertEquals(RED, Host.px(img, 1, 1));
		assertEquals(RED, Host.px(img, 4, 3));
		assertEquals(WHITE, Host.px(img, 5, 1));
		assertEquals(WHITE, Host.px(img, 1, 4));
		img = canvas();
		s.drawFrameModule(img.getGraphics(), 0, 1, 0, 0, 0, 0, 0);
		assertEquals(GREEN, Host.px(img, 5, 0));
		assertEquals(GREEN, Host.px(img, 6, 1));
		assertEquals(WHITE, Host.px(img, 7, 0));
		assertEquals(RED, Host.px(img, 0, 4));
		assertEquals(RED, Host.px(img, 3, 6));
		assertEquals(WHITE, Host.px(img, 0, 0));
	}

	@Test
	public void flippedFrameDraws()
	{
		Sprite s = load(SEVERAL);
		Image img = canvas();
		// flag 1 mirrors x: the 2x2 module at 5..6 lands at -7..-6 from the origin
		s.drawFrame(img.getGraphics(), 1, 10, 0, 1, 0, 0);
		assertEquals(GREEN, Host.px(img, 4, 0));
		assertEquals(WHITE, Host.px(img, 7, 0));
	}

	@Test
	public void animationPlayerDrawsTheSequence()
	{
		AnimationPlayer p = new AnimationPlayer();
		p.drawable = load(SEVERAL);
		p.setSequence(1);
		Image img = canvas();
		p.paint(img.getGraphics());
		assertEquals(GREEN, Host.px(img, 5, 0));
		assertEquals(RED, Host.px(img, 0, 4));
	}

	@Test
	public void wrongVersionOnlyWarns()
	{
		byte[] data = (byte[]) SEVERAL.clone();
		data[0] = 0x00;
		Sprite s = load(data);
		assertEquals(2, s._nModules);
		Image img = canvas();
		s.drawFrame(img.getGraphics(), 0, 0, 0, 0, 0, 0);
		assertEquals(RED, Host.px(img, 0, 0));
	}

	@Test
	public void truncatedOrMissingDataIsCaught()
	{
		byte[] cut = new byte[20];
		System.arraycopy(SEVERAL, 0, cut, 0, cut.length);
		assertNull(load(cut).frameData);
		assertEquals(0, load(null)._nModules);
	}

	@Test
	public void noModulesSkipsTheImageSection()
	{
		Sprite s = load(bytes(0xDF, 0x05, 0x00, 0x10, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		assertEquals(0, s._nModules);
		assertNull(s.frameData);
	}

	/** SEVERAL up to its palette section, then the given palette section, key 0x27F1 and module data. */
	static byte[] withPalettes(byte[] palettes)
	{
		byte[] tail = bytes(0xF1, 0x27, 2, 0, 0x8C, 0, 2, 0, 0x84, 1);
		int head = SEVERAL.length - 12 - tail.length;
		byte[] b = new byte[head + palettes.length + tail.length];
		System.arraycopy(SEVERAL, 0, b, 0, head);
		System.arraycopy(palettes, 0, b, head, palettes.length);
		System.arraycopy(tail, 0, b, head + palettes.length, tail.length);
		return b;
	}

	/** A palette section of the given format key: 25 palettes, each the given two colours. */
	static byte[] palettes(int lo, int hi, byte[] colours)
	{
		byte[] b = new byte[4 + 25 * colours.length];
		b[0] = (byte) lo;
		b[1] = (byte) hi;
		b[2] = 25;
		b[3] = 2;
		for (int k = 0; k < 25; k++)
			System.arraycopy(colours, 0, b, 4 + k * colours.length, colours.length);
		return b;
	}

	@Test
	public void unwantedPalettesAreSkippedByTheirSize()
	{
		boolean selective = GameConfig.setting66, raw = GameConfig.setting67;
		boolean rgb888 = GameConfig.setting102, rgb332 = GameConfig.setting106;
		int slots = GameConfig.setting60;
		// setting67 keeps the module data as it is: the PNG encoder is set up only at class load
		GameConfig.setting66 = GameConfig.setting67 = GameConfig.setting102 = GameConfig.setting106 = true;
		GameConfig.setting60 = 25;
		try
		{
			// decodeImage wants palettes 0..23, so palette 24 is skipped
			assertEquals(0x27F1, load(withPalettes(palettes(0x08, 0x88, bytes(0, 0, 0xFF, 0, 0xFF, 0)))).colorDepth);
			assertEquals(0x27F1, load(withPalettes(palettes(0x03, 0x32, bytes(0xE0, 0x1C)))).colorDepth);
		}
		finally
		{
			GameConfig.setting66 = selective;
			GameConfig.setting67 = raw;
			GameConfig.setting102 = rgb888;
			GameConfig.setting106 = rgb332;
			GameConfig.setting60 = slots;
		}
	}
}
