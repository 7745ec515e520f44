import javax.microedition.lcdui.Image;

public final class Sprite {
	int moduleCount;

	short[] colorIndexShort;

	short[] flagsShort;

	byte[] moduleOffsetX;

	byte[] heightBytes;

	short[] indexMap;

	byte[] auxiliaryData;

	private int auxiliaryValue;

	byte[] frameData;

	byte[][] frameBuffers;

	protected static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };

	protected static final byte[] PLTE_TYPE = { 80, 76, 84, 69 };

	protected static final byte[] chunkTrns = { 116, 82, 78, 83 };

	protected static final byte[] HEADER_DATA;

	static final byte[] ZLIB_HEADER;

	public static int[] crcTable;

	public static boolean scaleEnabled;

	public static boolean loaded;

	public static int scaleShiftX, scaleShiftY;

	public static int frameTotal, animTotal;

	public static int scaleNumX, scaleNumY;

	static short[][] cacheKeys;

	private byte[] rawData;

	private static final boolean hasAlpha;

	private static int[] cacheIndex;

	int flags2;

	byte[] frameCache;

	int paletteCount;

	int colorCount;

	int currentPalette;

	boolean hasTransparency, altAlphaApplied;

	int cacheFlags;

	short[][][] cachedShortFrames;

	Image[][][] cachedFrames;

	int[][][] cachedModuleMaps;

	Image[][] cachedImages;

	static int imageCount, imageBytes;

	byte[] moduleTypes;

	byte[] alphaLevels;

	static int dirtyMinY, dirtyY, dirtyMaxY;

	static boolean cacheSuppressed;

	/**
	 * Reads an embedded PNG (prefixed by its byte length), then a palette count, a color count and
	 * every palette after the first, and returns the position just past them. When format
	 * filtering is on and flag 0x20000000 is clear, nothing is read and bufferPos comes back
	 * unchanged.
	 */
	private int readPaletteBlock(int bufferPos, byte[] spriteData, int requiredPalettes) {
		if (!Config.filterByFormatFlags || (flags2 & 0x20000000) != 0) {
			int palDataSize = 0;
			// Flag 0x80 selects a 4-byte little-endian length; otherwise the length takes 2 bytes.
			if ((flags2 & 0x80) != 0) {
				palDataSize = ((spriteData[bufferPos++] & 0xFF) + ((spriteData[bufferPos++] & 0xFF) << 8) + ((spriteData[bufferPos++] & 0xFF) << 16) + ((spriteData[bufferPos++] & 0xFF) << 24));
			} else {
				palDataSize = (short) ((spriteData[bufferPos++] & 0xFF) + ((spriteData[bufferPos++] & 0xFF) << 8));
			}
			if (Config.debugLogging) {
				new StringBuffer().append("png size = ").append(palDataSize);
			}

			int headerLen = 0;

			// In this mode the PNG is not copied. headerLen records where it starts inside
			// spriteData, and palettes are later patched straight into the caller's array.
			if (Config.pngModuleImages) {
				if (Config.pngBufferArray) {
					frameBuffers = new byte[1][];
					frameBuffers[0] = spriteData;
				} else {
					frameData = spriteData;
				}

				headerLen = bufferPos;
				bufferPos += palDataSize;
			} else {
				if (Config.pngBufferArray) {
					frameBuffers = new byte[1][];
					frameBuffers[0] = new byte[palDataSize];
					System.arraycopy(spriteData, bufferPos, frameBuffers[0], 0, palDataSize);
				} else {
					frameData = new byte[palDataSize];
					System.arraycopy(spriteData, bufferPos, frameData, 0, palDataSize);
				}
				bufferPos += palDataSize;
			}

			paletteCount = spriteData[bufferPos++] & 0xFF;
			if (Config.debugLogging) {
				new StringBuffer().append("_palettes = ").append(paletteCount);
			}
			// A stored color count of 0 stands for 256, since the count has to fit in one byte.
			colorCount = spriteData[bufferPos++] & 0xFF;
			if (colorCount == 0) {
				colorCount = 256;
			}
			if (Config.debugLogging) {
				new StringBuffer().append("colors = ").append(colorCount);
			}

			// Each palette keeps the PLTE chunk data (3 bytes per color) and the tRNS data (1 byte
			// per color), each followed by its 4-byte chunk CRC. For 16 colors this gives rgbSize
			// 52, alphaSize 20 and paletteSize 72.
			int rgbSize = (3 * colorCount) + 4;

			int alphaSize = colorCount + 4;

			int paletteSize = rgbSize + alphaSize;

			if (Config.debugLogging) {
				new StringBuffer().append("pal_size = ").append(paletteSize);
			}
			// Palette 0 is taken from the PNG itself and the paletteCount - 1 others follow in the
			// stream. paletteCount must be at least 1, because with 0 the copy length below goes
			// negative and arraycopy throws.
			frameCache = new byte[paletteCount * paletteSize];
			// the PLTE data starts 41 bytes into the PNG: signature, IHDR chunk, PLTE chunk header
			if (Config.pngBufferArray) {
				System.arraycopy(frameBuffers[0], 41 + headerLen, frameCache, 0, rgbSize);
				// The extra 8 bytes skip the length and type fields of the chunk that follows
				// PLTE.
				System.arraycopy(frameBuffers[0], 41 + rgbSize + 8 + headerLen, frameCache, rgbSize, alphaSize);
			} else {
				System.arraycopy(frameData, 41 + headerLen, frameCache, 0, rgbSize);
				System.arraycopy(frameData, 41 + rgbSize + 8 + headerLen, frameCache, rgbSize, alphaSize);
			}

			System.arraycopy(spriteData, bufferPos, frameCache, paletteSize, paletteSize * (paletteCount - 1));
			bufferPos += paletteSize * (paletteCount - 1);

			if (Config.pngModuleImages) {
				if (Config.flatImageCache || (!Config.frameImageCache && !Config.tileImageCache)) {
					cachedImages = new Image[paletteCount][];
				} else {
					cachedFrames = new Image[paletteCount][][];
				}

				for (int j = 0; j < paletteCount; j++) {

					// requiredPalettes is a bitmask in which bit j asks for palette j. Java masks
					// the shift count to 5 bits, so palette 32 would test bit 0 again.
					if ((requiredPalettes & (1 << j)) != 0) {

						// The palette has to be written into the PNG bytes before createImage is
						// called, because each decode reads whatever palette the buffer holds at
						// that moment.
						if (Config.pngBufferArray) {
							System.arraycopy(frameCache, j * paletteSize, frameBuffers[0], 41 + headerLen, rgbSize);
							System.arraycopy(frameCache, j * paletteSize + rgbSize, frameBuffers[0], 41 + rgbSize + 8 + headerLen, alphaSize);
						} else {
							System.arraycopy(frameCache, j * paletteSize, frameData, 41 + headerLen, rgbSize);
							System.arraycopy(frameCache, j * paletteSize + rgbSize, frameData, 41 + rgbSize + 8 + headerLen, alphaSize);
						}

						if (Config.flatImageCache || (!Config.frameImageCache && !Config.tileImageCache)) {
							cachedImages[j] = new Image[1];

							if (Config.pngBufferArray) {
								cachedImages[j][0] = Config.adjustImages ? ImageUtils.adjust(Image.createImage(frameBuffers[0], headerLen, palDataSize)) : Image.createImage(frameBuffers[0], headerLen,
										palDataSize);

							} else {
								cachedImages[j][0] = Config.adjustImages ? ImageUtils.adjust(Image.createImage(frameData, headerLen, palDataSize)) : Image.createImage(frameData, headerLen,
										palDataSize);
							}

							if (Config.countImages) {
								imageCount++;
								imageBytes += (cachedImages[j][0].getWidth() * cachedImages[j][0].getHeight());
							}
						} else {
							cachedFrames[j] = new Image[1][1];
							if (Config.pngBufferArray) {
								cachedFrames[j][0][0] = Config.adjustImages ? ImageUtils.adjust(Image.createImage(frameBuffers[0], headerLen, palDataSize)) : Image.createImage(frameBuffers[0], headerLen,
										palDataSize);
							} else {
								cachedFrames[j][0][0] = Config.adjustImages ? ImageUtils.adjust(Image.createImage(frameData, headerLen, palDataSize)) : Image.createImage(frameData, headerLen,
										palDataSize);
							}

							if (Config.countImages) {
								imageCount++;
								imageBytes += (cachedFrames[j][0][0].getWidth() * cachedFrames[j][0][0].getHeight());
							}
						}

					}
				}
				// After loading in this mode the palette table and PNG bytes are released, so no
				// palette can be rebuilt from them later.
				frameCache = null;
				if (Config.pngBufferArray) {
					frameBuffers[0] = null;
					frameBuffers = null;
				} else {
					frameData = null;
				}
			}

		}

		return bufferPos;
	}

	/**
	 * The stream holds a 2-byte pixel format, 2 skipped bytes and an image count (present only
	 * when flag 0x40000000 is set). Then, for each image and each module, comes a 4-byte
	 * little-endian byte count followed by the pixels.
	 */
	private int loadRawPixels(int bufferPos, byte[] spriteData) {
		final short format = (short) ((spriteData[bufferPos++] & 0xFF) + ((spriteData[bufferPos++] & 0xFF) << 8));
		bufferPos++;
		bufferPos++;
		if ((flags2 & 0x40000000) != 0) {
			paletteCount = spriteData[bufferPos++];
			if (Config.debugLogging) {
				new StringBuffer().append("LoadData_useRaw: Loading RAW Module Images with ").append(paletteCount).append(" images (aka palettes)");
			}
		} else {
			paletteCount = 1;
		}

		// Maps that already exist are reused, and only missing entries are allocated.
		if (cachedModuleMaps == null) {
			cachedModuleMaps = new int[paletteCount][][];
		}

		// -30584: RGBA 8888, -30712: RGB 888, 17476: RGBA 4444
		if (format == -30584) {
			hasTransparency = true;
			altAlphaApplied = true;
			if (Config.debugLogging) {
			}
		} else if (format == -30712) {
			hasTransparency = false;
			altAlphaApplied = false;
			if (Config.debugLogging) {
			}
		} else if (format == 17476) {
			hasTransparency = false;
			altAlphaApplied = false;
		}

		for (int p = 0; p < paletteCount; p++) {
			if (cachedModuleMaps[p] == null) {
				cachedModuleMaps[p] = new int[moduleCount][];
			}

			for (int i = 0; i < moduleCount; i++) {
				final int pixelsSize = (spriteData[bufferPos++] & 0xFF) + ((spriteData[bufferPos++] & 0xFF) << 8) + ((spriteData[bufferPos++] & 0xFF) << 16) + ((spriteData[bufferPos++] & 0xFF) << 24);
				// The int array is sized by the byte count, so only its first pixelsSize/4, /3 or
				// /2 entries are filled, depending on the format.
				final int[] pixels = new int[pixelsSize];

				if (format == -30584) {
					int length = pixelsSize >> 2;
					for (int j = 0; j < length; j++) {
						// Bytes arrive in A, R, G, B order, with the first byte becoming the top
						// byte of the int.
						pixels[j] = ((spriteData[bufferPos++] & 0xFF) << 24) + ((spriteData[bufferPos++] & 0xFF) << 16) + ((spriteData[bufferPos++] & 0xFF) << 8) + (spriteData[bufferPos++] & 0xFF);

						// Magenta (RGB FF00FF) is the color key: any pixel of that color gets
						// alpha 0.
						if ((pixels[j] & 0xFFFFFF) == 0xFF00FF) {
							pixels[j] = 0xFF00FF;
						}
					}
				} else if (format == -30712) {
					int length = pixelsSize / 3;
					for (int j = 0; j < length; j++) {
						// This format carries no alpha, so every pixel is forced opaque before the
						// color-key check.
						pixels[j] = ((spriteData[bufferPos++] & 0xFF) << 16) + ((spriteData[bufferPos++] & 0xFF) << 8) + (spriteData[bufferPos++] & 0xFF) | 0xFF000000;

						if ((pixels[j] & 0xFFFFFF) == 0xFF00FF) {
							pixels[j] = 0xFF00FF;

							hasTransparency = true;
						}
					}
				} else if (format == 17476) {
					int length = pixelsSize >> 1;
					for (int j = 0; j < length; j++) {
						// Each nibble is widened by repeating it, so the byte 0xF3 gives 0xFF and
						// 0x33. The two bytes supply the four channels of one pixel.
						final int a1 = (spriteData[bufferPos] & 0xF0) | (spriteData[bufferPos] >> 4) & 0x0F;
						final int r1 = ((spriteData[bufferPos] & 0x0F) << 4) | (spriteData[bufferPos] & 0x0F);
						final int a2 = (spriteData[bufferPos + 1] & 0xF0) | (spriteData[bufferPos + 1] >> 4) & 0x0F;
						final int r2 = ((spriteData[bufferPos + 1] & 0x0F) << 4) | (spriteData[bufferPos + 1] & 0x0F);
						bufferPos += 2;

						pixels[j] = (a1 << 24) | (r1 << 16) | (a2 << 8) | r2;

						if ((pixels[j] & 0xFFFFFF) == 0xFF00FF) {
							pixels[j] = 0xFF00FF;

							hasTransparency = true;
						}
						// Any alpha below 255 marks the sprite as transparent. A value strictly
						// between 0 and 255 also marks partial alpha.
						if (a1 != 255) {
							hasTransparency = true;

							if (a1 != 0) {
								altAlphaApplied = true;
							}
						}
					}
				} else {
					new StringBuffer().append("LoadData_useRaw: Unknown Pixel Format: 0x").append(Integer.toHexString(format));
				}
				cachedModuleMaps[p][i] = pixels;
			}
		}
		return bufferPos;
	}

	/**
	 * Builds the cache for palette palIndex over modules diffPos through dstPalIndex inclusive,
	 * where -1 means through the last module. When m >= 0 nothing is decoded: entries are shared
	 * with palette m, which must already be built.
	 */
	final void buildCacheImages(int palIndex, int diffPos, int dstPalIndex, int m) {
		ensureCacheArray(palIndex);

		if (hasAlpha && cacheIndex != null) {
			initCacheEffect(palIndex);
		}

		if (Config.pngModuleImages) {
			if (Config.buildPngCache) {
				if (Config.debugLogging) {
					new StringBuffer().append("BuildCacheImages(").append(palIndex).append(", ").append(diffPos).append(", ").append(dstPalIndex).append(", ").append(m).append(")... ").append(this);
				}

				if (moduleCount == 0) {
					return;
				}

				// -1 is widened to the last module index. With moduleCount 0 the method has
				// already returned, so this never yields -1.
				if (dstPalIndex == -1) {
					dstPalIndex = moduleCount - 1;
				}

				if (Config.flatImageCache || (!Config.frameImageCache && !Config.tileImageCache)) {
					if (cachedImages == null) {
						cachedImages = new Image[paletteCount][];
					}
					if (cachedImages[palIndex] == null) {
						cachedImages[palIndex] = new Image[moduleCount];
					}
				} else {
					if (cachedFrames == null) {
						cachedFrames = new Image[paletteCount][][];
					}
					if (cachedFrames[palIndex] == null) {
						cachedFrames[palIndex] = new Image[moduleCount][1];
					}
				}

				if (m >= 0) {

					if (Config.flatImageCache || (!Config.frameImageCache && !Config.tileImageCache)) {
						for (int i = diffPos; i <= dstPalIndex; i++) {
							// These are shared references, so both palettes end up pointing at the
							// same Image objects.
							cachedImages[palIndex][i] = cachedImages[m][i];
						}
					} else {
						for (int i = diffPos; i <= dstPalIndex; i++) {
							cachedFrames[palIndex][i] = cachedFrames[m][i];
						}
					}

				} else {

					// currentPalette is set to the target for the whole build and restored
					// afterwards, leaving the sprite's own selection untouched.
					int tmp = currentPalette;
					currentPalette = palIndex;

					// Collection is forced only while cacheSuppressed is set and skipGc is off.
					if (!Config.skipGc && cacheSuppressed) {
						System.gc();
					}

					if (Config.flatImageCache || (!Config.frameImageCache && !Config.tileImageCache)) {
						for (int i = diffPos; i <= dstPalIndex; i++) {
							if (!Config.filterModuleTypes || moduleTypes[i] == 0) {

								if (Config.debugLogging) {
									new StringBuffer().append(" Caching image for module ").append(i);
								}
								// Modules with zero width or height get no image, so their slot
								// stays null.
								if ((Config.shortModuleSizes ? colorIndexShort[i] & 0xffff : moduleOffsetX[i] & 0xff) > 0 && (Config.shortModuleSizes ? flagsShort[i] & 0xffff : heightBytes[i] & 0xff) > 0) {
									cachedImages[palIndex][i] = createImageFromCache(currentPalette, false, i, Config.shortModuleSizes ? colorIndexShort[i] & 0xffff : moduleOffsetX[i] & 0xff,
											Config.shortModuleSizes ? flagsShort[i] & 0xffff : heightBytes[i] & 0xff,
											0);
								}
							}
						}

					} else {
						for (int i = diffPos; i <= dstPalIndex; i++) {
							if (!Config.filterModuleTypes || moduleTypes[i] == 0) {

								if (Config.debugLogging) {
									new StringBuffer().append(" Caching image for module ").append(i);
								}
								if ((Config.shortModuleSizes ? colorIndexShort[i] & 0xffff : moduleOffsetX[i] & 0xff) > 0 && (Config.shortModuleSizes ? flagsShort[i] & 0xffff : heightBytes[i] & 0xff) > 0) {
									cachedFrames[palIndex][i][0] = createImageFromCache(currentPalette, false, i, Config.shortModuleSizes ? colorIndexShort[i] & 0xffff : moduleOffsetX[i] & 0xff,
											Config.shortModuleSizes ? flagsShort[i] & 0xffff : heightBytes[i] & 0xff,
											0);
								}
							}
						}

					}

					if (!Config.skipGc && cacheSuppressed) {
						System.gc();
					}

					currentPalette = tmp;

				}

				if (!Config.skipGc && cacheSuppressed) {
					System.gc();
				}
			}

		} else {
			if (Config.debugLogging) {
				new StringBuffer().append("BuildCacheImages(").append(palIndex).append(", ").append(diffPos).append(", ").append(dstPalIndex).append(", ").append(m).append(")... ").append(this);
			}

			if (moduleCount == 0) {
				return;
			}

			if (dstPalIndex == -1) {
				dstPalIndex = moduleCount - 1;
			}

			if (Config.rgbModuleImages && (!Config.filterByFormatFlags || (flags2 & 0x1000008) != 0)) {

				if (m >= 0) {
					for (int i = diffPos; i <= dstPalIndex; i++) {
						if (Config.pixelArrayCache || (Config.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {
							cachedModuleMaps[palIndex][i] = cachedModuleMaps[m][i];
						} else {
							cachedImages[palIndex][i] = cachedImages[m][i];
						}

					}

				} else {

					int tmp = currentPalette;
					currentPalette = palIndex;

					if (!Config.skipGc && cacheSuppressed) {
						System.gc();
					}

					for (int i = diffPos; i <= dstPalIndex; i++) {
						if ((!Config.filterAlphaLevels || alphaLevels == null || alphaLevels[i] != 0) && (!Config.filterModuleTypes || moduleTypes[i] == 0)) {

							if (Config.debugLogging) {
								new StringBuffer().append(" Caching image for module ").append(i);
							}

							int cachedWidth = Config.shortModuleSizes ? colorIndexShort[i] & 0xffff : moduleOffsetX[i] & 0xff;
							int cachedHeight = Config.shortModuleSizes ? flagsShort[i] & 0xffff : heightBytes[i] & 0xff;
							int c = cachedWidth * cachedHeight;
							if (cachedWidth > 0 && cachedHeight > 0) {
								final int[] temp;

								if (Config.rawModulePixels && (flags2 & 8) != 0) {
									temp = cachedModuleMaps[palIndex][i];
								} else if (Config.moduleScaling && scaleEnabled) {
									temp = getScaledPixels(i);
									cachedWidth = Config.shortModuleSizes ? colorIndexShort[i] & 0xffff : moduleOffsetX[i] & 0xff;
									if (Config.moduleScaling) {
										// When loaded is set the size is scaled by a shift,
										// otherwise by a ratio. For width 10 a shift of 1 gives
										// 20, while scaleNumX 3 over frameTotal 2 gives 15.
										cachedWidth = loaded ? cachedWidth << scaleShiftX : (cachedWidth * scaleNumX) / frameTotal;
									}
									cachedHeight = Config.shortModuleSizes ? flagsShort[i] & 0xffff : heightBytes[i] & 0xff;
									if (Config.moduleScaling) {
										cachedHeight = loaded ? cachedHeight << scaleShiftY : (cachedHeight * scaleNumY) / animTotal;
									}
									c = cachedWidth * cachedHeight;
								} else {
									temp = decodeIntPixels(i);
								}

								if (temp != null) {
									// When the static hasAlpha is set and cacheIndex exists,
									// pixels are routed through applyCacheEffect instead of being
									// stored directly.
									if (hasAlpha && cacheIndex != null) {

										applyCacheEffect(temp, cachedWidth, cachedHeight, palIndex, i);

									} else {
										createCachedImage(temp, cachedWidth, cachedHeight, palIndex, i);
									}

									if (Config.countImages) {
										imageCount++;
										// In this path imageBytes grows by the pixel count (width
										// × height), not by bytes.
										imageBytes += c;
									}
								}
							}
						}
					}

					if (!Config.skipGc && cacheSuppressed) {
						System.gc();
					}

					currentPalette = tmp;
				}
			}

			if (Config.palettedPngImage && (!Config.filterByFormatFlags || (flags2 & 0x20000000) != 0)) {
				try {
					if (Config.pixelArrayCache || (Config.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {
						if (cachedModuleMaps[palIndex] == null) {
							cachedModuleMaps[palIndex] = new int[1][];
						}
					} else {
						if (cachedImages[palIndex] == null) {
							cachedImages[palIndex] = new Image[1];
						}
					}

					int rgbSize = 3 * colorCount + 4;

					int alphaSize = colorCount + 4;

					// Here the PNG starts at offset 0 of the buffer, so no header offset is added
					// to the palette position.
					byte[] tmpData = getFrameData(0);

					System.arraycopy(frameCache, (palIndex) * (rgbSize + alphaSize), tmpData, 41, rgbSize);
					System.arraycopy(frameCache, (palIndex) * (rgbSize + alphaSize) + rgbSize, tmpData, 41 + rgbSize + 8, alphaSize);

					if (Config.pixelArrayCache || (Config.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {
						cachedModuleMaps[palIndex][0] = new int[tmpData.length];
						System.arraycopy(tmpData, 0, cachedModuleMaps[palIndex][0], 0, tmpData.length);
						if (Config.countImages) {
							imageCount++;
							// This branch adds the PNG byte length, unlike the other branches,
							// which add width × height.
							imageBytes += tmpData.length;
						}
					} else {
						cachedImages[palIndex][0] = Config.adjustImages ? ImageUtils.adjust(Image.createImage(frameData, 0, tmpData.length)) : Image.createImage(frameData, 0,
								tmpData.length);

						if (Config.countImages) {
							imageCount++;
							imageBytes += (cachedImages[palIndex][0].getWidth() * cachedImages[palIndex][0].getHeight());
						}
					}
				} catch (Exception e) {
					new StringBuffer().append("exception ").append(e);
				}
			}
			if (!Config.skipGc && cacheSuppressed) {
				System.gc();
			}

		}

	}

	/**
	 * In pixel-array mode the pixels are copied into the cached array, which is reallocated only
	 * when its length differs from width × height. Otherwise an Image is created, with alpha
	 * processing enabled if any pixel is below full alpha or if forceRgbAlpha is set.
	 */
	private void createCachedImage(final int[] pixels, final int cachedWidth, final int cachedHeight, final int palIndex, final int moduleIndex) {
		final int cachedPixelsSize = cachedWidth * cachedHeight;
		if (Config.pixelArrayCache || (Config.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {

			// raw module pixels are already held in the cache
			if (!Config.rawModulePixels || (flags2 & 8) == 0) {
				if (cachedModuleMaps[palIndex][moduleIndex] == null || cachedModuleMaps[palIndex][moduleIndex].length != cachedPixelsSize) {
					cachedModuleMaps[palIndex][moduleIndex] = new int[cachedPixelsSize];
				}
				System.arraycopy(pixels, 0, cachedModuleMaps[palIndex][moduleIndex], 0, cachedPixelsSize);
			}

		} else {

			// This local shadows the static hasAlpha field.
			boolean hasAlpha = false;
			for (int i = 0; i < cachedPixelsSize; i++) {
				if ((pixels[i] & 0xFF000000) != 0xFF000000) {
					hasAlpha = true;
					break;
				}
			}

			final Image image;

			if (Config.forceRgbAlpha) {
				image = Image.createRGBImage(pixels, cachedWidth, cachedHeight, true);
			} else {
				image = Image.createRGBImage(pixels, cachedWidth, cachedHeight, hasAlpha);
			}

			cachedImages[palIndex][moduleIndex] = image;

		}
	}

	/**
	 * Lazily allocates the outer array and the per-palette array for whichever cache kind is
	 * active, keeping anything already present. The outer array is sized from paletteCount on
	 * first use, so a larger palIndex throws.
	 */
	private void ensureCacheArray(int palIndex) {
		if (Config.shortPixelCache) {
			if (Config.optionalPixelArrayCache && (cacheFlags & 1) != 0) {

				if (cachedShortFrames == null) {
					cachedShortFrames = new short[paletteCount][][];
				}
				if (cachedShortFrames[palIndex] == null) {
					cachedShortFrames[palIndex] = new short[moduleCount][];
				}
			} else {

				if (cachedImages == null) {
					cachedImages = new Image[paletteCount][];
				}
				if (cachedImages[palIndex] == null) {
					cachedImages[palIndex] = new Image[moduleCount];
				}
			}
		}

		else if (Config.pixelArrayCache || (Config.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {

			if (cachedModuleMaps == null) {
				cachedModuleMaps = new int[paletteCount][][];
			}
			if (cachedModuleMaps[palIndex] == null) {
				cachedModuleMaps[palIndex] = new int[moduleCount][];
			}

		} else {

			if (cachedImages == null) {
				cachedImages = new Image[paletteCount][];
			}
			if (cachedImages[palIndex] == null) {
				cachedImages[palIndex] = new Image[moduleCount];
			}

		}
	}

	/**
	 * Appends one palette slot to the active cache, keeping references to the existing slots, and
	 * updates paletteCount to match. Returns the new index, or -1 when the cache array has not
	 * been allocated yet.
	 */
	private int growCacheArray() {
		int index = -1;
		if (Config.shortPixelCache) {
			if (Config.optionalPixelArrayCache && (cacheFlags & 1) != 0) {

				if (cachedShortFrames != null) {
					final int p = cachedShortFrames.length + 1;
					short[][][] tmp = cachedShortFrames;
					cachedShortFrames = new short[p][][];
					for (int j = 0; j < p - 1; j++) {
						cachedShortFrames[j] = tmp[j];
					}
					index = p - 1;
				}
			} else {

				if (cachedImages != null) {
					final int p = cachedImages.length + 1;
					Image[][] tmp = cachedImages;
					cachedImages = new Image[p][];
					for (int j = 0; j < p - 1; j++) {
						cachedImages[j] = tmp[j];
					}
					index = p - 1;
				}
			}
		}

		else {

			if (Config.pixelArrayCache || (Config.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {

				if (cachedModuleMaps != null) {
					final int p = cachedModuleMaps.length + 1;
					int[][][] tmp = cachedModuleMaps;
					cachedModuleMaps = new int[p][][];
					for (int j = 0; j < p - 1; j++) {
						cachedModuleMaps[j] = tmp[j];
					}
					index = p - 1;
				}

			} else {

				if (cachedImages != null) {
					final int p = cachedImages.length + 1;
					Image[][] tmp = cachedImages;
					cachedImages = new Image[p][];
					for (int j = 0; j < p - 1; j++) {
						cachedImages[j] = tmp[j];
					}
					index = p - 1;
				}

			}
		}

		if (index > -1) {
			paletteCount = index + 1;

			ensureCacheArray(index);
		}

		return index;
	}

	/**
	 * indexMap holds flat pairs [key, value, key, value, ...]. The first matching key wins, and -1
	 * is returned when there is no match or no map.
	 */
	private int lookupIndexMapping(int key) {
		if (indexMap != null) {
			for (int j = 0; j < indexMap.length; j += 2) {
				if (indexMap[j] == key) {
					return indexMap[j + 1];
				}
			}
		}
		return -1;
	}

}
