import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.zip.Adler32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pixel decoding in the packed and alpha-stream encodings, palettes, and the PNG encoder. */
public class DecodeTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		GameCore core = Host.start();
		// the cases switch colour modes and share the decode buffers: the game's frames wait, and
		// the frame on its way is painted first
		GameCore.pause();
		Thread.sleep(100);
		core.serviceRepaints();
	}

	/** Palette 8888 (B G R A): 0 opaque red, 1 opaque green. */
	static final byte[] RED_GREEN = SpriteTest.bytes(0x88, 0x88, 1, 2, 0, 0, 0xFF, 0xFF, 0, 0xFF, 0, 0xFF);

	/** Indices 1 0 1 0 1 packed 6 and 7 bits wide, then the alphas FF FF FF FF 00. */
	static final byte[] SIX_BIT = SpriteTest.bytes(0x04, 0x00, 0x40, 0x04, 0xFF, 0xFF, 0xFF, 0xFF, 0);
	/**
	 * Indices are packed most significant bit first: 5 x 6 = 30 bits fill four bytes with 2 bits
	 * spare, and 5 x 7 = 35 bits fill five bytes with 5 bits spare. For example, 000001 000000
	 * 000001 000000 000001 gives 0x04 0x00 0x40 0x04. The alphas begin at the next whole byte.
	 */
	static final byte[] SEVEN_BIT = SpriteTest.bytes(0x02, 0x00, 0x08, 0x00, 0x20, 0xFF, 0xFF, 0xFF, 0xFF, 0);

	/** SpriteTest.SMALLEST with its one module w x h, the given palette block, data format and module data. */
	static byte[] sprite(int w, int h, byte[] palette, int format, byte[] pixels)
	{
		// The first 34 bytes are SMALLEST up to its palette block. After the palette come 2 bytes
		// of format and 2 of length, both little-endian, so pixels must stay under 65536 bytes and
		// w and h under 256.
		byte[] b = new byte[34 + palette.length + 4 + pixels.length];
		System.arraycopy(SpriteTest.SMALLEST, 0, b, 0, 34);
		// Bytes 9 and 10 hold the one module's width and height.
		b[9] = (byte) w;
		b[10] = (byte) h;
		System.arraycopy(palette, 0, b, 34, palette.length);
		int o = 34 + palette.length;
		b[o++] = (byte) format;
		b[o++] = (byte) (format >> 8);
		b[o++] = (byte) pixels.length;
		b[o++] = (byte) (pixels.length >> 8);
		System.arraycopy(pixels, 0, b, o, pixels.length);
		return b;
	}

	/** Runs the sprite's decoder on its module data, w x h, in the colour mode GameConfig sets. */
	static void unpack(Sprite s, int w, int h) throws Exception
	{
		// This is reached by reflection, so renaming checkDecodeRange or changing its parameters
		// fails here at run time, not at compile time.
		Method m = Sprite.class.getDeclaredMethod("checkDecodeRange", byte[].class, int.class, int.class, int.class);
		m.setAccessible(true);
		assertEquals(Boolean.TRUE, m.invoke(s, s.imageData, 0, w, h));
	}

	@Test
	public void packedAlphasStartAfterThePartlyUsedByte()
	{
		// GameConfig flags are statics shared by every test in the JVM, so each test saves the
		// ones it changes and restores them in finally.
		boolean six = GameConfig.dataFormat6BitAlpha, seven = GameConfig.dataFormat7BitAlpha;
		GameConfig.dataFormat6BitAlpha = GameConfig.dataFormat7BitAlpha = true;
		try
		{
			for (int format : new int[] { 0xA064, 0xA128 })
			{
				Sprite s = SpriteTest.load(sprite(5, 1, RED_GREEN, format, format == 0xA064 ? SIX_BIT : SEVEN_BIT));
				Image img = SpriteTest.canvas();
				s.drawFrame(img.getGraphics(), 0, 0, 0, 0, 0, 0);
				// Pixel 0 is index 1 (green) and pixel 3 is index 0 (red). Pixel 4 has alpha 0, so
				// the white canvas shows through.
				assertEquals(SpriteTest.GREEN, Host.px(img, 0, 0));
				assertEquals(SpriteTest.RED, Host.px(img, 3, 0));
				assertEquals(SpriteTest.WHITE, Host.px(img, 4, 0));
			}
		}
		finally
		{
			GameConfig.dataFormat6BitAlpha = six;
			GameConfig.dataFormat7BitAlpha = seven;
		}
	}

	@Test
	public void packedIndicesInSixteenAndEightBitModes() throws Exception
	{
		boolean six = GameConfig.dataFormat6BitAlpha, seven = GameConfig.dataFormat7BitAlpha, shorts = GameConfig.colors4444, argb = GameConfig.argbPixels;
		GameConfig.dataFormat6BitAlpha = GameConfig.dataFormat7BitAlpha = true;
		GameConfig.argbPixels = false;
		try
		{
			for (int format : new int[] { 0xA064, 0xA128 })
			{
				byte[] data = sprite(5, 1, RED_GREEN, format, format == 0xA064 ? SIX_BIT : SEVEN_BIT);
				// with the 32-bit mode off no 32-bit buffer is made
				Sprite.bufferA = null;
				GameConfig.colors4444 = true;
				unpack(SpriteTest.load(data), 5, 1);
				// 4444 is A R G B, so opaque green is 0xF0F0 and opaque red is 0xFF00. The zero
				// alpha of pixel 4 leaves green's colour bits as 0x00F0.
				assertEquals((short) 0xF0F0, Sprite.decodedShorts[0]);
				assertEquals((short) 0xFF00, Sprite.decodedShorts[3]);
				assertEquals((short) 0x00F0, Sprite.decodedShorts[4]);
				GameConfig.colors4444 = false;
				unpack(SpriteTest.load(data), 5, 1);
				// In 8-bit mode the decoded bytes are the palette indices themselves.
				assertArrayEquals(SpriteTest.bytes(1, 0, 1, 0, 1), Arrays.copyOf(Sprite.decodedBytes, 5));
			}
		}
		finally
		{
			GameConfig.dataFormat6BitAlpha = six;
			GameConfig.dataFormat7BitAlpha = seven;
			GameConfig.colors4444 = shorts;
			GameConfig.argbPixels = argb;
		}
	}

	@Test
	public void alphaStreamsInEightBitMode() throws Exception
	{
		boolean a = GameConfig.dataFormatPackedRleAlpha, b = GameConfig.dataFormatRle128Alpha, c = GameConfig.dataFormatRle256Alpha, argb = GameConfig.argbPixels;
		GameConfig.dataFormatPackedRleAlpha = GameConfig.dataFormatRle128Alpha = GameConfig.dataFormatRle256Alpha = true;
		GameConfig.argbPixels = false;
		try
		{
			// green then red: one run byte each; two literals; a literal block of two; then the alphas
			unpack(SpriteTest.load(sprite(2, 1, RED_GREEN, 0xA640, SpriteTest.bytes(0x01, 0x00, 0xFF, 0xFF))), 2, 1);
			assertArrayEquals(SpriteTest.bytes(1, 0), Arrays.copyOf(Sprite.decodedBytes, 2));
			unpack(SpriteTest.load(sprite(2, 1, RED_GREEN, 0xA127, SpriteTest.bytes(1, 0, 0xFF, 0xFF))), 2, 1);
			assertArrayEquals(SpriteTest.bytes(1, 0), Arrays.copyOf(Sprite.decodedBytes, 2));
			unpack(SpriteTest.load(sprite(2, 1, RED_GREEN, 0xA256, SpriteTest.bytes(0x82, 1, 0, 0xFF, 0xFF))), 2, 1);
			assertArrayEquals(SpriteTest.bytes(1, 0), Arrays.copyOf(Sprite.decodedBytes, 2));
		}
		finally
		{
			GameConfig.dataFormatPackedRleAlpha = a;
			GameConfig.dataFormatRle128Alpha = b;
			GameConfig.dataFormatRle256Alpha = c;
			GameConfig.argbPixels = argb;
		}
	}

	@Test
	public void sixteenBitPaddingTakesTheTransparentEntry() throws Exception
	{
		boolean pad = GameConfig.padToEvenSize, shorts = GameConfig.colors4444, argb = GameConfig.argbPixels;
		GameConfig.padToEvenSize = GameConfig.colors4444 = true;
		GameConfig.argbPixels = false;
		try
		{
			// 4444: entry 0 red at alpha 7, entry 1 transparent; a 1x1 module of entry 0
			Sprite s = SpriteTest.load(sprite(1, 1, SpriteTest.bytes(0x44, 0x44, 1, 2, 0x00, 0x7F, 0, 0), 0x27F1, SpriteTest.bytes(0)));
			unpack(s, 1, 1);
			// padToEvenSize widens the 1-wide row to 2 cells, so cell 1 exists.
			assertEquals((short) 0x7F00, Sprite.decodedShorts[0]);
			// the padding cell to its right takes the transparent entry
			assertEquals(1, Sprite.decodedShorts[1]);
		}
		finally
		{
			GameConfig.padToEvenSize = pad;
			GameConfig.colors4444 = shorts;
			GameConfig.argbPixels = argb;
		}
	}

	@Test
	public void replacingTheAlphaOfA4444Palette()
	{
		boolean shorts = GameConfig.colors4444;
		GameConfig.colors4444 = true;
		try
		{
			Sprite s = SpriteTest.load(sprite(1, 1, RED_GREEN, 0x27F1, SpriteTest.bytes(0)));
			// Only the top nibble of 0x80 is kept: 8 replaces F in opaque red 0xFF00 and opaque
			// green 0xF0F0.
			s.modifyPaletteAlpha(0, 0x80);
			assertEquals((short) 0x8F00, s.shortPalettes[0][0]);
			assertEquals((short) 0x80F0, s.shortPalettes[0][1]);
		}
		finally
		{
			GameConfig.colors4444 = shorts;
		}
	}

	/** v as four little-endian bytes at b[o]. */
	static void le(byte[] b, int o, int v)
	{
		for (int i = 0; i < 4; i++)
			b[o + i] = (byte) (v >> 8 * i);
	}

	@Test
	public void opaquePaletteImageWithPrecomputedChecksums()
	{
		boolean png = GameConfig.pngModuleImages, sums = GameConfig.precomputedChecksums, argb = GameConfig.argbPixels;
		byte[] buffer = Sprite.outputBuffer;
		GameConfig.pngModuleImages = GameConfig.precomputedChecksums = true;
		GameConfig.argbPixels = false;
		try
		{
			// the buffer the class makes when it starts with the PNG mode on
			if (buffer == null)
				Sprite.outputBuffer = new byte[GameConfig.pngBufferSize];
			// 2x1, green then red; flag 0x2000000 says the checksum tables follow the module data
			byte[] head = sprite(2, 1, RED_GREEN, 0x27F1, SpriteTest.bytes(1, 0));
			// Byte 5 holds bits 24..31 of the flags, so 0x02 there is 0x2000000.
			head[5] |= 0x02;
			// One scanline: filter byte 0, then indices 1 and 0.
			byte[] raw = { 0, 1, 0 };
			Adler32 adler = new Adler32();
			adler.update(raw);
			// A zlib stream with one stored block: header 78 9C, final-block bit 1, LEN 3 and NLEN
			// 0xFFFC little-endian, then the three raw bytes, with room at 10..13 for the
			// Adler-32.
			byte[] idat = { 0x78, (byte) 0x9C, 1, 3, 0, (byte) 0xFC, (byte) 0xFF, 0, 1, 0, 0, 0, 0, 0 };
			int sum = (int) adler.getValue();
			for (int i = 0; i < 4; i++)
				idat[10 + i] = (byte) (sum >> 24 - 8 * i);
			// Five 4-byte checksums follow the module data. Offset 4, the transparency one, stays
			// zero.
			byte[] data = new byte[head.length + 20];
			System.arraycopy(head, 0, data, 0, head.length);
			// palette, transparency (none), header, Adler-32 and image data checksums
			le(data, head.length, SpriteTest.crc("PLTE", SpriteTest.bytes(0xFF, 0, 0, 0, 0xFF, 0)));
			// IHDR: width 2, height 1, depth 8, colour type 3 (paletted), no interlace.
			le(data, head.length + 8, SpriteTest.crc("IHDR", SpriteTest.bytes(0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0)));
			le(data, head.length + 12, sum);
			le(data, head.length + 16, SpriteTest.crc("IDAT", idat));
			Sprite s = SpriteTest.load(data);
			Image img = SpriteTest.canvas();
			s.drawFrame(img.getGraphics(), 0, 0, 0, 0, 0, 0);
			assertEquals(SpriteTest.GREEN, Host.px(img, 0, 0));
			assertEquals(SpriteTest.RED, Host.px(img, 1, 0));
		}
		finally
		{
			GameConfig.pngModuleImages = png;
			GameConfig.precomputedChecksums = sums;
			GameConfig.argbPixels = argb;
			// The encoder buffer is static, so the saved one is put back for the other tests.
			Sprite.outputBuffer = buffer;
		}
	}
}
