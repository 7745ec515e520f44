/*
 * Renders text from a packed 2-bit-per-pixel bitmap font onto MIDP Graphics. load parses the font
 * bytes into a character string, per-glyph widths and byte offsets into the kept data array, and
 * must run first, since each glyph renderer returns 0 until it has. drawChar picks one of three
 * renderers by GameConfig flags: an image cache shared by all fonts through static fields,
 * per-pixel drawLine calls, or an ARGB buffer handed to GameCore.drawRGB. Each pixel's 2-bit value
 * selects transparent, the main color or the shadow color, and charWidth gives drawChar's advances
 * without drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	public BitmapFont() {
		// Instance ids start at 1 and form the high part of the glyph cache key, so glyphs of
		// different fonts drawn with the same style get different keys while styleFlags stays
		// below 256.
		BitmapFont.instanceCount++;
		instanceId = BitmapFont.instanceCount;
	}

	/**
	 * Reads a font file: glyph height, space width and glyph count n, one byte each; the n
	 * characters; their n widths; then each glyph's pixels row by row, two bits a pixel, four to a
	 * byte from the low bits, each glyph starting on a new byte. The data is kept as it is.
	 */
	public final void load(byte[] data) {
		glyphHeight = data[0];
		spaceWidth = data[1];
		// The count is a signed byte, so it must lie in 0 to 127 for the arrays below to be built.
		final int n = data[2];
		charset = new String(data, 3, n);
		charWidths = new byte[n];
		System.arraycopy(data, 3 + n, charWidths, 0, n);
		glyphOffsets = new int[n];
		// Glyph pixels start after the three header bytes and the two n-byte tables. Each glyph
		// takes width*height/4 bytes rounded up: width 5 and height 7 is 35 pixels, (35+3)>>2 = 9
		// bytes.
		int offs = 3 + 2 * n, widest = 0;
		for (int i = 0; i < n; i++) {
			glyphOffsets[i] = offs;
			offs += (charWidths[i] * glyphHeight + 3) >> 2;
			widest = Math.max(widest, charWidths[i]);
		}
		// The array itself is kept; glyph pixels are read from it on every draw.
		packedAlpha = data;
		byteShift = 2;
		pixelInByteMask = 3;
		bitShift = 1;
		alphaMask = 3;
		// Sized for the widest glyph so one buffer serves every character.
		pixelBuffer = new int[widest * glyphHeight];
		// The cache lives in static fields, so loading any font with the cache on replaces it and
		// drops images cached for every font. Slot keys start as 32 NUL characters.
		if (GameConfig.fontImageCache) {
			cacheSize = 32;
			glyphCache = new String(new char[cacheSize]);
			glyphImages = new Image[cacheSize];
			glyphStyles = new int[cacheSize];
		}
		loaded = true;
	}

	public final void setColor(int ARGB) {
		// Alpha is forced opaque: 0x00FF00 becomes 0xFF00FF00.
		color = 0xFF000000 | ARGB;
	}

	public final void setShadowColor(int ARGB) {
		// Setting a shadow color also turns shadows on for pixels with value 2 or 3.
		hasShadow = true;
		shadowColor = 0xFF000000 | ARGB;
	}


	/**
	 * Returns the horizontal advance. A space advances without drawing; '|' draws nothing and
	 * advances 0. The cache path is skipped while styleFlags is negative.
	 */
	public final int drawChar(Graphics g, char c, int x, int y) {
		if (c == ' ')	return spaceWidth;
		if (c == '|')	return 0;

		if (GameConfig.fontImageCache && cacheSize > 0 && styleFlags >= 0)
			return drawCachedChar(g, c, x, y);
		else if (GameConfig.fontPixelDraw)
			return drawOutlinedChar(g, c, x, y);
		else
			return drawPlainChar(g, c, x, y);
	}

	private int drawCachedChar(Graphics g, char c, int x, int y) {
		if (!loaded) {
			if (GameConfig.debugOutput)
				System.out.println("ERROR: Not load data bitmap font yet");
			return 0;
		}

		final int charIdx;
		if ((charIdx = indexOfChar(c)) == -1)
			return 0;
		final int width = charWidths[charIdx];
		// glyphCache holds one character per slot and glyphStyles the key of the image in the same
		// slot, so a character may sit in several slots with different keys.
		int slot = glyphCache.indexOf(c);
		// cache key: style in the low byte, font instance above it
		int styleKey = this.styleFlags | (this.instanceId << 8);
		// With styleFlags 3 on font instance 2 the key is 0x203. The glyph color is not part of
		// the key, so after setColor with unchanged styleFlags a cached image keeps the color it
		// was rendered with.
		boolean bNeedUpdate = false;
		if (slot >= 0)
		if (glyphStyles[slot] != styleKey)
		{
			bNeedUpdate = true;
			int iPos = slot;
			// Scans each further slot holding c; when indexOf finds none, iPos becomes -1 and the
			// loop ends as a miss.
			while (iPos >= 0 && iPos < cacheSize)
			{
				if ((iPos = glyphCache.indexOf(c, iPos)) < 0) continue;
				if (glyphStyles[iPos] == styleKey)
				{
					slot = iPos;
					bNeedUpdate = false;
					break;
				}
				else iPos++;
			}
			if (bNeedUpdate) slot = -1;
		}

		if (slot < 0)
		{
			// On a miss slots are replaced round-robin; the cursor advances before use, so the
			// first miss fills slot 1 and slot 0 comes last.
			cacheCursor = (cacheCursor + 1) % cacheSize;

			// The key string is immutable, so it is rebuilt with c in the chosen slot.
			final StringBuffer sb = new StringBuffer(glyphCache);
			sb.setCharAt(cacheCursor, c);
			glyphCache = sb.toString();
			glyphStyles[cacheCursor] = styleKey;

			renderGlyph(charIdx, pixelBuffer);
			// If image creation throws, the slot keeps whatever image it held before while already
			// carrying the new key.
			try
			{
				if (GameConfig.setting79) {}
				glyphImages[cacheCursor] = Image.createRGBImage(pixelBuffer, width, glyphHeight, true);
			}
			catch (Exception ex)
			{
			}

			g.drawImage(glyphImages[cacheCursor], x, y, 0);
		}
		else
			g.drawImage(glyphImages[slot], x, y, 0);

		return width;
	}


	/**
	 * Re-renders the glyph into the shared pixel buffer on every call, then hands the buffer to
	 * GameCore.drawRGB.
	 */
	private int drawPlainChar(Graphics g, char c, int x, int y) {
		if (!loaded) {
			if (GameConfig.debugOutput)
				System.out.println("ERROR: Not load data bitmap font yet");
			return 0;
		}

		final int charIdx;
		if ((charIdx = indexOfChar(c)) == -1)
			return 0;

		renderGlyph(charIdx, pixelBuffer);
		final int width = charWidths[charIdx];
		GameCore.drawRGB(g, pixelBuffer, 0, width, x, y, width, glyphHeight, true, true, 0);
		return width;
	}


	/**
	 * Draws each coloured pixel as a one-pixel line, switching the Graphics color for shadow
	 * pixels, and restores the caller's color at the end.
	 */
	private int drawOutlinedChar(Graphics g, char c, int x, int y) {
		if (!loaded) {
			if (GameConfig.debugOutput)
				System.out.println("ERROR: Not load data bitmap font yet");
			return 0;
		}

		final int charIdx;
		if ((charIdx = indexOfChar(c)) == -1)
			return 0;

		int byteOffs, bitOffs;
		final int width = charWidths[charIdx];
		final int cnt = width * glyphHeight;
		final int startX = x;

		final int col = g.getColor();
		g.setColor(color);
		for (int i = 0; i < cnt; i++) {
			byteOffs = i >> byteShift;
			bitOffs = (i & pixelInByteMask) << bitShift;
			int alpha = (packedAlpha[glyphOffsets[charIdx] + byteOffs] >> bitOffs) & alphaMask;

			// Value 1 is the main color; 2 or 3 is shadow only when hasShadow is set; 0 is
			// skipped.
			if (--alpha == 0)
				g.drawLine(x, y, x, y);
			else if (hasShadow && alpha > 0) {
				g.setColor(shadowColor);
				g.drawLine(x, y, x, y);
				g.setColor(color);
			}

			++x;
			// x walks one row of width pixels, then wraps to startX on the next y, matching the
			// row-by-row packing.
			if (x - startX >= width) {
				x = startX;
				++y;
			}
		}

		g.setColor(col);
		return width;
	}



	/**
	 * Characters missing from the charset give 0, as drawChar does.
	 */
	public final int charWidth(char c) {
		if (c == ' ')	return spaceWidth;
		if (c == '|')	return 0;

		final int charIdx;
		if ((charIdx = indexOfChar(c)) == -1)	return 0;
		return charWidths[charIdx];
	}

	private int indexOfChar(char c) {
		return charset.indexOf(c);
	}

	/**
	 * Fills the buffer from the last pixel to the first. Pixel i sits in byte i >> byteShift at bit
	 * (i & pixelInByteMask) << bitShift. With byteShift 2, pixelInByteMask 3, bitShift 1 and alphaMask 3, pixel 5
	 * is bits 2 and 3 of byte 1.
	 */
	private void renderGlyph(int idx, int[] buffer) {
		final int cnt = glyphHeight * charWidths[idx];
		int byteOffs, bitOffs;

		if (buffer == null)
			buffer = new int[cnt];

		for (int i = cnt; --i >= 0;) {
			byteOffs = i >> byteShift;
			bitOffs = (i & pixelInByteMask) << bitShift;
			int alpha = (packedAlpha[glyphOffsets[idx] + byteOffs] >> bitOffs) & alphaMask;

			// Same value mapping as drawOutlinedChar; pixels not drawn are left fully transparent
			// as 0.
			if (--alpha == 0)
				buffer[i] = color | 0xf000000;
			else if (hasShadow && alpha > 0)
				buffer[i] = shadowColor | 0xf000000;
			else
				buffer[i] = 0;
		}
	}


	private boolean loaded = false;
	public	int		instanceId;
	private	String	charset;
	public	int		glyphHeight;
	public	int		spaceWidth;
	/**
	 * Low byte of the cache key; a negative value sends drawChar to a non-cached renderer.
	 */
	public	int		styleFlags;
	private	int		byteShift, pixelInByteMask, bitShift, alphaMask;
	private	int		pixelBuffer[];
	/**
	 * setColor stores it with full alpha; it is baked into each glyph when rendered.
	 */
	public	int		color;
	public	int		shadowColor;
	private	int		glyphOffsets[];
	private	byte	charWidths[];
	private	byte	packedAlpha[];
	public	boolean	hasShadow;

	public static int			cacheSize = 0;
	public static int			cacheCursor;
	public static String		glyphCache;
	public static Image		glyphImages[];
	public static int			glyphStyles[];
	private static int			instanceCount = 0;
}
