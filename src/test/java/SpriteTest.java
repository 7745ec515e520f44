import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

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
		GameCore.pause(); // the game loop draws with the same statics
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
		assertEquals(1, s.getAframeTime(0, 0));
		assertTrue(s.hasTransparency);
		Image img = canvas();
		s.drawFrame(img.getGraphics(), 0, 2, 2, 0, 0, 0);
		// Colour 0 is transparent, so the white canvas shows through.
		assertEquals(WHITE, Host.px(img, 2, 2));
	}

	@Test
	public void framesAndAnimationsDraw()
	{
		Sprite s = load(SEVERAL);
		assertEquals(2, s._nModules);
		assertEquals(2, s.frameModuleCountByte.length);
		assertEquals(2, s.getAnimFrameCount(0));
		assertEquals(1, s.getAframeFrame(0, 1));
		assertEquals(3, s.getAframeTime(0, 1));
		Image img = canvas();
		s.drawFrame(img.getGraphics(), 0, 1, 1, 0, 0, 0);
		assertEquals(RED, Host.px(img, 1, 1));
		assertEquals(RED, Host.px(img, 4, 3));
		// Frame 0 holds only module 0, which covers x 1..4 and y 1..3 from (1, 1).
		assertEquals(WHITE, Host.px(img, 5, 1));
		assertEquals(WHITE, Host.px(img, 1, 4));
		img = canvas();
		s.drawAframe(img.getGraphics(), 0, 1, 0, 0, 0, 0, 0);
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
		// Only byte 0 differs, and loading goes on.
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
		// 20 bytes stop before the image section, so no image data is kept. A null array gives an
		// empty sprite, not an exception.
		assertNull(load(cut).imageData);
		assertEquals(0, load(null)._nModules);
	}

	@Test
	public void noModulesSkipsTheImageSection()
	{
		// Module count 0 at bytes 6..7 means the image section is not read.
		Sprite s = load(bytes(0xDF, 0x05, 0x00, 0x10, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		assertEquals(0, s._nModules);
		assertNull(s.imageData);
	}

	/** SEVERAL up to its palette section, then the given palette section, key 0x27F1 and module data. */
	static byte[] withPalettes(byte[] palettes)
	{
		// 0x8C then 0 is a run of 0x8C - 0x80 = 12 pixels of index 0, the 4x3 module. 0x84 then 1
		// is 4 pixels of index 1, the 2x2 module.
		byte[] tail = bytes(0xF1, 0x27, 2, 0, 0x8C, 0, 2, 0, 0x84, 1);
		// SEVERAL's palette section is 12 bytes: a 4-byte head and two 4-byte colours.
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
		// The 4-byte head is the format key low and high bytes, 25 palettes, and 2 colours each.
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
	public void unwantedPalettesAreSkippedByTheirSize() throws Exception
	{
		boolean selective = GameConfig.pngModuleImages, raw = GameConfig.precomputedChecksums;
		boolean rgb888 = GameConfig.paletteRgb888, rgb332 = GameConfig.paletteRgb332;
		int slots = GameConfig.paletteSlots;
		// precomputedChecksums keeps the module data as it is: the PNG encoder is set up only at class load
		GameConfig.pngModuleImages = GameConfig.precomputedChecksums = GameConfig.paletteRgb888 = GameConfig.paletteRgb332 = true;
		GameConfig.paletteSlots = 25;
		try
		{
			// decodeImage wants palettes 0..23, so palette 24 is skipped
			assertEquals(0x27F1, load(withPalettes(palettes(0x08, 0x88, bytes(0, 0, 0xFF, 0, 0xFF, 0)))).dataFormat);
			assertEquals(0x27F1, load(withPalettes(palettes(0x03, 0x32, bytes(0xE0, 0x1C)))).dataFormat);
		}
		finally
		{
			GameConfig.pngModuleImages = selective;
			GameConfig.precomputedChecksums = raw;
			GameConfig.paletteRgb888 = rgb888;
			GameConfig.paletteRgb332 = rgb332;
			GameConfig.paletteSlots = slots;
		}
	}

	/** The PNG chunk checksum of type and data. */
	static int crc(String type, byte[] data)
	{
		CRC32 c = new CRC32();
		// A PNG chunk CRC covers the type and the data, not the length.
		c.update(type.getBytes());
		c.update(data);
		return (int) c.getValue();
	}

	/** Writes a PNG chunk: length, type, data and CRC. */
	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt(crc(type, data));
	}

	/**
	 * SEVERAL's modules, frames and animations, with all pixels in one 4x3 paletted PNG of colour 0;
	 * palette 0 (in the PNG) makes it red, palette 1 (after it) green.
	 */
	static byte[] sheet() throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10));
		chunk(out, "IHDR", bytes(0, 0, 0, 4, 0, 0, 0, 3, 8, 3, 0, 0, 0));
		chunk(out, "PLTE", bytes(0xFF, 0, 0));
		chunk(out, "tRNS", bytes(0xFF));
		Deflater z = new Deflater();
		// 3 rows of one filter byte and 4 pixels: 15 zero bytes, all colour 0.
		z.setInput(new byte[15]);
		z.finish();
		// The deflated zeros fit in 64 bytes, and copyOf keeps just the bytes deflate wrote.
		byte[] idat = new byte[64];
		chunk(out, "IDAT", Arrays.copyOf(idat, z.deflate(idat)));
		chunk(out, "IEND", new byte[0]);
		ByteArrayOutputStream green = new ByteArrayOutputStream();
		out = new DataOutputStream(green);
		chunk(out, "PLTE", bytes(0, 0xFF, 0));
		chunk(out, "tRNS", bytes(0xFF));
		byte[] p = green.toByteArray();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(bytes(0xDF, 0x05, 0x00, 0x10, 0x00, 0x20)); // frame bounds; palettes with a PNG
		// Skips SEVERAL's 6 header bytes and leaves off its 12-byte palette section and 10-byte
		// module data.
		b.write(SEVERAL, 6, SEVERAL.length - 6 - 22); // up to its palettes, module data last
		// The PNG length takes two little-endian bytes, so it must stay under 65536.
		b.write(png.size());
		b.write(png.size() >> 8);
		png.writeTo(b);
		b.write(bytes(2, 1));
		// Each chunk is 4 bytes of length, 4 of type, the data, and 4 of CRC. So PLTE data starts
		// at 8 (3 bytes + CRC = 7), and the tRNS chunk starts at 15 with its data at 23 (1 byte +
		// CRC = 5).
		b.write(p, 8, 7); // PLTE data and CRC
		b.write(p, 23, 5); // tRNS data and CRC
		return b.toByteArray();
	}

	@Test
	public void paletteSheetDrawsFromEitherCache() throws Exception
	{
		boolean palettes = GameConfig.loadPalettes, ints = GameConfig.pixelArrayCache, buffers = GameConfig.separateImageData;
		GameConfig.loadPalettes = true;
		try
		{
			// the sheet as int pixels; then as an Image, with the PNG kept in imageDataBuffers
			for (int mode = 0; mode < 2; mode++)
			{
				GameConfig.pixelArrayCache = mode == 0;
				GameConfig.separateImageData = mode == 1;
				Sprite s = load(sheet());
				Image img = canvas();
				s.drawFrame(img.getGraphics(), 0, 0, 0, 0, 0, 0);
				// Palette 1 paints the same 4x3 module green at (6, 6), covering x 6..9 and y
				// 6..8. Pixel (4, 3) falls between the two copies.
				s.currentPalette = 1;
				s.drawFrame(img.getGraphics(), 0, 6, 6, 0, 0, 0);
				assertEquals("mode " + mode, RED, Host.px(img, 3, 2));
				assertEquals(GREEN, Host.px(img, 9, 8));
				assertEquals(WHITE, Host.px(img, 4, 3));
			}
		}
		finally
		{
			GameConfig.loadPalettes = palettes;
			GameConfig.pixelArrayCache = ints;
			GameConfig.separateImageData = buffers;
		}
	}

	@Test
	public void moduleThatFailsToDecodeDrawsNothing() throws Exception
	{
		boolean ints = GameConfig.pixelArrayCache, dirty = GameConfig.trackDirty;
		GameConfig.pixelArrayCache = GameConfig.trackDirty = true;
		try
		{
			Sprite s = load(SEVERAL);
			Image img = canvas();
			s.drawFrame(img.getGraphics(), 0, 0, 0, 0, 0, 0);
			s.currentPalette = 1; // there is no palette 1
			// Drawn twice: after the failed decode, the second call must draw nothing as well.
			s.paintModule(img.getGraphics(), 1, 6, 6, 0);
			s.paintModule(img.getGraphics(), 1, 6, 6, 0);
			assertEquals(RED, Host.px(img, 0, 0));
			assertEquals(WHITE, Host.px(img, 6, 6));
		}
		finally
		{
			GameConfig.pixelArrayCache = ints;
			GameConfig.trackDirty = dirty;
		}
	}

	@Test
	public void cachedFrameTurnsLikeItsModules() throws Exception
	{
		boolean cache = GameConfig.useImageCache;
		try
		{
			byte[] data = (byte[]) SEVERAL.clone();
			data[17] = 2; // frame 0: module 0 at (2, 1)
			data[18] = 1;
			Sprite s = load(data);
			int[] red = new int[12];
			Arrays.fill(red, RED);
			// A prebuilt 4x3 red image in frameImageCache[0][0]. Drawing with the cache on and off
			// must give the same pixels.
			s.frameImageCache = new Image[][] { { Image.createRGBImage(red, 4, 3, false), null } };
			// a quarter turn about (6, 6): the 4x3 box at (2, 1) becomes 3x4 at (-4, 2)
			for (int cached = 0; cached < 2; cached++)
			{
				GameConfig.useImageCache = cached == 1;
				Image img = canvas();
				s.drawFrame(img.getGraphics(), 0, 6, 6, 4, 0, 0);
				// From (6, 6), offsets -4 and 2 give x 2..4 and y 8..11.
				assertEquals("cached " + cached, RED, Host.px(img, 2, 8));
				assertEquals(RED, Host.px(img, 4, 11));
				assertEquals(WHITE, Host.px(img, 1, 8));
				assertEquals(WHITE, Host.px(img, 5, 11));
			}
		}
		finally
		{
			GameConfig.useImageCache = cache;
		}
	}

	@Test
	public void copyWindowClippedAtAnyEdgeKeepsItsPixelsInPlace()
	{
		int[] src = { 1, 2, 3, 4, 5, 6 }; // 3x2
		int[] dst = new int[4];
		// a 2x2 window at (2, 1) holds only pixel 6, at its top left
		Sprite.copyRegion(src, 3, 2, dst, 0, 2, 2, 1, 2, 2);
		assertArrayEquals(new int[] { 6, 0, 0, 0 }, dst);
		dst = new int[4];
		// at (-1, -1) only pixel 1, at its bottom right
		Sprite.copyRegion(src, 3, 2, dst, 0, 2, -1, -1, 2, 2);
		assertArrayEquals(new int[] { 0, 0, 0, 1 }, dst);
	}
}
