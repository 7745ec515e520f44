import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	protected static final byte[] PNG_SIGNATURE = { (byte) 137, 80, 78, 71,
			13, 10, 26, 10 };

	protected static final byte[] PLTE_TYPE = { 80, 76, 84, 69 };

	protected static final byte[] chunkTrns = { 116, 82, 78, 83 };

	protected static final byte[] IDAT_TYPE = { 73, 68, 65, 84 };

	protected static final byte[] HEADER_DATA;

	protected static final byte[] chunkIend;

	static final byte[] ZLIB_HEADER;

	static int imageWidth;

	public static int[] crcTable;

	public static int scaleShiftX;

	public static int scaleNumX;

	public static int scaleNumY;

	private byte[] rawData;
	int[][] cachedPixels;

	static int boundsMode;

	static int[] A_bufferX;

	static int[] B_bufferY;

	static int[] auxBuffer;

	int numFrameModules;

	short[] moduleWidthsShort;
	short[] moduleHeightsShort;
	byte[] moduleWidths;
	byte[] moduleHeights;
	byte[] modW;
	short[] modWShort;
	short[] moduleOffsetX;
	byte[] modBounds;
	short[] frameMatrixShort;
	byte[] frameModulesPacked;
	byte[] modAttr;
	short[] modAttrWide;
	byte[] attr1;
	short[] modAttrShorts;
	short[] modOffY;
	byte[] offX;
	byte[] offY;
	byte[] animFrameCounts;
	short[] animFrameRefs;
	short[] animOffsets;
	byte[] animDurations;
	byte[] animFrameIndexBytes;
	short[] animFrameIndexShorts;
	byte[] animFlags;
	short[] animDxs;
	short[] animDys;
	byte[] animXBytes;
	byte[] animYBytes;
	byte[] animFlags2;
	short[][] paletteLUT;
	private int currentFrame;
	byte[] frameData;
	short[] frameDataWide;
	int[] frameDataInt;
	byte[][] frameBuffers;
	int flags2;
	short[][] cachedFrameMaps;
	int[][] cachedFrameMapsInt;
	byte[] frameCache;
	int colorCount;
	int currentPalette;
	int cacheFlags;

	static int clipWidth;
	int[][][] cachedModuleMaps;

	Image[] frameImages;

	static int imageCount;

	static int imageBytes;
	static final int[] ORDER_B;
	static final int[] ORDER_C;
	static final int[] ORDER_D;
	byte[] moduleTypes;

	static int dirtyMinX;

	static int dirtyMinY;

	static int dirtyMaxX;

	static int dirtyMaxY;

	static int[] scratchBounds;

	static boolean cacheSuppressed;

	static int renderStateT;

	static int dirtyFlags;

	private void loadFromBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2,
		int paramInt3, Image paramImage)
	{
		int k = 0;
		try
		{
			if (paramArrayOfByte == null)
			{
				return;
			}
			if (GLLibConfig.traceLoad)
			{
				new StringBuffer().append("ASprite.Load(").append(paramArrayOfByte.length)
						.append(" bytes, ").append(paramInt1).append(")...").append(this);
			}
			if (!GLLibConfig.skipGc && cacheSuppressed)
			{
				System.gc();
			}
			// The version is little endian. Example: bytes 0xDF then 0x05 give 0x5DF.
			short r = (short) ((paramArrayOfByte[paramInt1++] & 0xFF) + ((paramArrayOfByte[paramInt1++] & 0xFF) << 8));
			if (GLLibConfig.traceLoad)
			{
				new StringBuffer().append("  bs_version = 0x").append(Integer.toHexString(r));
			}
			if (r != 0x5df)
			{
				new StringBuffer()
						.append("ASprite.Load.Invalid BSprite version !  GLLib supports only (0x")
						.append(Integer.toHexString(0x5df))
						.append(")    this sprite version (0x")
						.append(Integer.toHexString(r)).append(")");
			}
			// The flags are four little-endian bytes. Their bits choose short or byte tables and
			// say which optional sections follow.
			flags2 = (paramArrayOfByte[paramInt1++] & 0xFF)
					+ ((paramArrayOfByte[paramInt1++] & 0xFF) << 8)
					+ ((paramArrayOfByte[paramInt1++] & 0xFF) << 16)
					+ ((paramArrayOfByte[paramInt1++] & 0xFF) << 24);
			if (GLLibConfig.traceLoad)
			{
				new StringBuffer().append("  bs_flags = 0x").append(Integer.toHexString(flags2));
			}
			// Each reader returns the offset just past its section. The sections must be read in
			// this order because they are stored in this order.
			if (GLLibConfig.altFormat)
			{
				paramInt1 = readModules2(paramInt1, paramArrayOfByte);
				paramInt1 = readFrameModules2(paramInt1, paramArrayOfByte);
				paramInt1 = readFrames2(paramInt1, paramArrayOfByte);
				paramInt1 = readAnimFrames2(paramInt1, paramArrayOfByte);
				paramInt1 = readAnims2(paramInt1, paramArrayOfByte);
			}
			else
			{
				paramInt1 = readModules(paramInt1, paramArrayOfByte);
				paramInt1 = readFrameModules(paramInt1, paramArrayOfByte);
				paramInt1 = readFrames(paramInt1, paramArrayOfByte);
				paramInt1 = readAnimFrames(paramInt1, paramArrayOfByte);
				paramInt1 = readAnims(paramInt1, paramArrayOfByte);
			}
			// With no frame modules, the image, palette and raw sections are never read.
			if (numFrameModules <= 0)
			{
				if (GLLibConfig.showWarnings)
				{
					System.out
							.println("WARNING: sprite with num modules = "
									+ numFrameModules);
				}
				if (!GLLibConfig.skipGc && cacheSuppressed)
				{
					System.gc();
				}
				return;
			}
			// An optional section is read only when its flag bit is set, unless checkFlags is off.
			// In that case every enabled section is assumed to be present.
			if (GLLibConfig.loadImageData && (!GLLibConfig.checkFlags || (flags2 & 0x1000000) != 0))
			{
				paramInt1 = parseSprite(paramInt1, paramArrayOfByte, paramInt2, paramInt3);
			}
			if (GLLibConfig.loadPalettes && (!GLLibConfig.checkFlags || (flags2 & 0x20000000) != 0))
			{
				paramInt1 = readPaletteBlock(paramInt1, paramArrayOfByte, paramInt2);
			}
			if (GLLibConfig.loadRawData && (!GLLibConfig.checkFlags || (flags2 & 0x8) != 0))
			{
				loadRawPixels(paramInt1, paramArrayOfByte);
			}
			if (GLLibConfig.keepImages)
			{
				frameImages = new Image[GLLibConfig.maxImages];
				// Slot 0 always holds the image passed in, and the other slots start empty.
				frameImages[0] = paramImage;
			}
			if (GLLibConfig.usePaletteTable)
			{
				paletteLUT = new short[GLLibConfig.maxPalettes][];
				// -1 means no frame is current yet.
				currentFrame = -1;
			}
			if (GLLibConfig.keepCaches && !GLLibConfig.keepFrameMaps)
			{
				if (!GLLibConfig.shortFrameMaps)
				{
					cachedFrameMapsInt = (int[][]) null;
				}
				else
				{
					cachedFrameMaps = (short[][]) null;
				}
			}
			// Precompute the bounding box of every frame
			if (GLLibConfig.storeFrameBounds && (GLLibConfig.allFrameBounds || (flags2 & 0x1000) != 0))
			{
				int i = getModuleCount();
				if (i > 0)
				{
					if ((flags2 & 0x400) == 0)
					{
						// Each frame stores four entries: x, y, width, height. Bit 0x400 selects
						// short storage over byte storage.
						modBounds = new byte[i << 2];
						for (int m = 0; m < i; m++)
						{
							computeBounds(scratchBounds, m, 0, 0, 0);
							// k runs across all frames, so frame m starts at entry 4 * m.
							modBounds[k++] = (byte) scratchBounds[0];
							modBounds[k++] = (byte) scratchBounds[1];
							// Width and height are stored as max minus min. Example: bounds (-3,
							// -5, 10, 7) are stored as -3, -5, 13, 12.
							modBounds[k++] = (byte) (scratchBounds[2] - scratchBounds[0]);
							modBounds[k++] = (byte) (scratchBounds[3] - scratchBounds[1]);
						}
					}
					else
					{
						frameMatrixShort = new short[i << 2];
						for (int m = 0; m < i; m++)
						{
							computeBounds(scratchBounds, m, 0, 0, 0);
							frameMatrixShort[k++] = (short) scratchBounds[0];
							frameMatrixShort[k++] = (short) scratchBounds[1];
							frameMatrixShort[k++] = (short) (scratchBounds[2] - scratchBounds[0]);
							frameMatrixShort[k++] = (short) (scratchBounds[3] - scratchBounds[1]);
						}
					}
				}
			}
			if (!GLLibConfig.skipGc && cacheSuppressed)
			{
				System.gc();
			}
		}
		catch (Exception localException)
		{
			if (GLLibConfig.showWarnings)
			{
				new StringBuffer().append("ASprite.Load().").append(localException);
			}
			new StringBuffer().append("Asprite.Load. error while loading sprite : ")
					.append(localException);
			localException.printStackTrace();
		}
		if (auxBuffer != null)
		{
			computeOffsetBounds(null, 0, 0, 0, 0);
		}
	}

	final void releaseCaches()
	{
		// With keepCaches set, nothing is ever released.
		if (GLLibConfig.keepCaches)
		{
			return;
		}
		if (GLLibConfig.loadPalettes)
		{
			if (GLLibConfig.trackMemory)
			{
				imageCount--;
				imageBytes -= getFrameData(0).length;
			}
			if (!GLLibConfig.checkFlags || (flags2 & 0x20000000) != 0)
			{
				frameCache = null;
			}
		}
		frameCache = null;
		cachedFrameMaps = (short[][]) null;
		cachedFrameMapsInt = (int[][]) null;
		if (GLLibConfig.perPaletteData)
		{
			if (frameBuffers != null)
			{
				for (int i = 0; i < frameBuffers.length; i++)
				{
					frameBuffers[i] = null;
				}
				frameBuffers = (byte[][]) null;
			}
		}
		else
		{
			frameData = null;
			if (GLLibConfig.shortFrameData)
			{
				frameDataWide = null;
			}
			else
			{
				frameDataInt = null;
			}
		}
		// Module maps are freed only when the sprite has the raw data bit, and not while bit 0 of
		// cacheFlags locks them.
		if (GLLibConfig.loadRawData && (flags2 & 0x8) != 0)
		{
			if (!GLLibConfig.keepModuleMaps && (!GLLibConfig.lockModuleMaps || (cacheFlags & 0x1) == 0))
			{
				if (cachedModuleMaps != null)
				{
					for (int i = 0; i < cachedModuleMaps.length; i++)
					{
						if (cachedModuleMaps[i] != null)
						{
							for (int j = 0; j < cachedModuleMaps[i].length; j++)
							{
								cachedModuleMaps[i][j] = null;
							}
						}
						cachedModuleMaps[i] = (int[][]) null;
					}
					cachedModuleMaps = (int[][][]) null;
				}
			}
		}
		if (!GLLibConfig.skipGc && cacheSuppressed)
		{
			System.gc();
		}
	}

	private void setCurrentFrame(int paramInt)
	{
		if (GLLibConfig.usePaletteTable)
		{
			currentFrame = paramInt;
		}
	}

	private int getCurrentFrame()
	{
		if (GLLibConfig.usePaletteTable)
		{
			return currentFrame;
		}
		return -1;
	}

	final int getFrameTableValue(int paramInt1, int paramInt2)
	{
		if (GLLibConfig.packedData)
		{
			// Byte 1 of the 5-byte packed entry, read unsigned.
			return animDurations[(animOffsets[paramInt1] + paramInt2) * 5 + 1] & 0xFF;
		}
		return animFlags[animOffsets[paramInt1] + paramInt2] & 0xFF;
	}

	final int getFrameIndex(int paramInt)
	{
		if (!GLLibConfig.shortAnimCounts && (!GLLibConfig.flagShortAnimCounts || (flags2 & 0x80000) == 0))
		{
			// Byte counts are read unsigned (0..255); flag 0x80000 switches to the short table.
			return animFrameCounts[paramInt] & 0xFF;
		}
		return animFrameRefs[paramInt];
	}

	private int getModuleWidth(int paramInt)
	{
		if (!GLLibConfig.shortFrameModuleCounts && (!GLLibConfig.flagShortFrameModuleCounts || (flags2 & 0x800) == 0))
		{
			return modW[paramInt] & 0xFF;
		}
		return modWShort[paramInt];
	}

	final int getBoundsWidth(int paramInt)
	{
		if (GLLibConfig.storeFrameBounds)
		{
			if ((flags2 & 0x400) == 0)
			{
				// Width and height are read unsigned, while x and y below are read signed, so byte
				// storage gives x and y in -128..127 and size in 0..255.
				return modBounds[(paramInt << 2) + 2] & 0xFF;
			}
			return frameMatrixShort[(paramInt << 2) + 2] & 0xFFFF;
		}
		computeBounds(scratchBounds, paramInt, 0, 0, 0);
		return scratchBounds[2] - scratchBounds[0];
	}

	final int getBoundsHeight(int paramInt)
	{
		if (GLLibConfig.storeFrameBounds)
		{
			if ((flags2 & 0x400) == 0)
			{
				return modBounds[(paramInt << 2) + 3] & 0xFF;
			}
			return frameMatrixShort[(paramInt << 2) + 3] & 0xFFFF;
		}
		computeBounds(scratchBounds, paramInt, 0, 0, 0);
		return scratchBounds[3] - scratchBounds[1];
	}

	private int getBoundsX(int paramInt)
	{
		if (GLLibConfig.storeFrameBounds)
		{
			if ((flags2 & 0x400) == 0)
			{
				return modBounds[(paramInt << 2) + 0];
			}
			return frameMatrixShort[(paramInt << 2) + 0];
		}
		computeBounds(scratchBounds, paramInt, 0, 0, 0);
		return scratchBounds[0];
	}

	private int getBoundsY(int num)
	{
		if (GLLibConfig.storeFrameBounds)
		{
			if ((flags2 & 0x400) == 0)
			{
				return modBounds[(num << 2) + 1];
			}
			return frameMatrixShort[(num << 2) + 1];
		}
		computeBounds(scratchBounds, num, 0, 0, 0);
		return scratchBounds[1];
	}

	private int getModuleAttribute(int frame, int module)
	{
		int b1;
		int b0;
		if (GLLibConfig.packedData)
		{
			// Precedence makes this (offset + module) << 2, so each packed entry is 4 bytes: id,
			// x, y, flags. Example: offset 6, module 1 gives byte 28.
			int i = moduleOffsetX[frame] + module << 2;
			b1 = frameModulesPacked[i + 3] & 0xFF;
			b0 = frameModulesPacked[i] & 0xFF;
		}
		else
		{
			int i = moduleOffsetX[frame] + module;
			b1 = attr1[i] & 0xFF;
			if (!GLLibConfig.shortModuleIds && (!GLLibConfig.flagShortModuleIds || (flags2 & 0x100000) == 0))
			{
				b0 = modAttr[i] & 0xFF;
			}
			else
			{
				b0 = modAttrWide[i];
			}
		}
		if (GLLibConfig.extendedModuleIds && !GLLibConfig.shortModuleIds
				&& (!GLLibConfig.flagShortModuleIds || (flags2 & 0x100000) == 0))
		{
			// The top two bits of the flags byte become bits 8 and 9 of the id, allowing ids up to
			// 1023. Example: id byte 0x12 with flags 0x80 gives 0x212.
			b0 |= (b1 & 0xc0) << 2;
		}
		return b0;
	}

	private int getModuleX(int frame, int node)
	{
		if (GLLibConfig.packedData)
		{
			int i = moduleOffsetX[frame] + node << 2;
			// Packed offsets are signed bytes, so they range from -128 to 127.
			return frameModulesPacked[i + 1];
		}
		int i = moduleOffsetX[frame] + node;
		Sprite sprite = this;
		return (int) (GLLibConfig.shortModuleOffsets ? sprite.modAttrShorts[i] : (short) sprite.offX[i]);
	}

	private int getModuleY(int frame, int node)
	{
		if (GLLibConfig.packedData)
		{
			int i = moduleOffsetX[frame] + node << 2;
			return frameModulesPacked[i + 2];
		}
		int i = moduleOffsetX[frame] + node;
		Sprite sprite = this;
		return (int) (GLLibConfig.shortModuleOffsets ? sprite.modOffY[i] : (short) sprite.offY[i]);
	}

	final int getFrameModuleId(int paramInt1, int paramInt2)
	{
		if (GLLibConfig.packedData)
		{
			// Packed animation entries are 5 bytes: frame id, table value, dx, dy, flags.
			int i = (animOffsets[paramInt1] + paramInt2) * 5;
			int j = animDurations[i] & 0xFF;
			if (GLLibConfig.extendedFrameIds)
			{
				j |= (animDurations[i + 4] & 0xc0) << 2;
			}
			return j;
		}
		int i = animOffsets[paramInt1] + paramInt2;
		int j;
		if (!GLLibConfig.shortFrameIds && (!GLLibConfig.flagShortFrameIds || (flags2 & 0x200000) == 0))
		{
			j = animFrameIndexBytes[i] & 0xFF;
		}
		else
		{
			j = animFrameIndexShorts[i];
		}
		if (GLLibConfig.extendedFrameIds && (!GLLibConfig.shortFrameIds
				&& (!GLLibConfig.flagShortFrameIds || (flags2 & 0x200000) == 0)))
		{
			j |= (animFlags2[i] & 0xc0) << 2;
		}
		return j;
	}

	// Measures a frame by running drawFrame in bounds mode
	private void computeBounds(int[] bounds, int i, int j, int k, int l)
	{
		// The extremes are inverted so that the first module drawn sets every edge. A frame with
		// no modules leaves them at MAX_VALUE and MIN_VALUE.
		dirtyMinX = Integer.MAX_VALUE;
		dirtyMinY = Integer.MAX_VALUE;
		dirtyMaxX = Integer.MIN_VALUE;
		dirtyMaxY = Integer.MIN_VALUE;
		// With boundsMode set, drawFrame only widens the dirty rectangle; it is passed a null
		// Graphics and must not paint.
		boundsMode = 1;
		drawFrame(null, i, j, k, l, 0, 0);
		// Reset before copying the result, so later drawFrame calls paint again.
		boundsMode = 0;
		bounds[0] = dirtyMinX;
		bounds[1] = dirtyMinY;
		bounds[2] = dirtyMaxX;
		bounds[3] = dirtyMaxY;
	}

	private void computeOffsetBounds(int[] dest, int paramInt1, int startX, int startY, int paramInt4)
	{
		dest[0] = startX;
		dest[1] = startY;
		dest[2] = startX;
		dest[3] = startY;
		// Bit 0x4 is the 90 degree rotation, so width and height swap places in the result.
		if ((paramInt4 & 0x4) == 0)
		{
			int i = dest[2];
			int j = paramInt1;
			Sprite sprite = this;
			dest[2] = i
					+ (int) (GLLibConfig.shortModuleSizes ? sprite.moduleWidthsShort[j] & 0xFFFF : sprite.moduleWidths[j] & 0xFF);
			i = dest[3];
			j = paramInt1;
			sprite = this;
			dest[3] = i
					+ (int) (GLLibConfig.shortModuleSizes ? sprite.moduleHeightsShort[j] & 0xFFFF : sprite.moduleHeights[j] & 0xFF);
		}
		else
		{
			int i = dest[2];
			int j = paramInt1;
			Sprite sprite = this;
			dest[2] = i
					+ (int) (GLLibConfig.shortModuleSizes ? sprite.moduleHeightsShort[j] & 0xFFFF : sprite.moduleHeights[j] & 0xFF);
			i = dest[3];
			j = paramInt1;
			sprite = this;
			dest[3] = i
					+ (int) (GLLibConfig.shortModuleSizes ? sprite.moduleWidthsShort[j] & 0xFFFF : sprite.moduleWidths[j] & 0xFF);
		}
	}

	/**
	 * This returns the length of the per-frame module count table, which is one entry per frame,
	 * and 0 before that table is loaded.
	 */
	private int getModuleCount()
	{
		if (!GLLibConfig.shortFrameModuleCounts && (!GLLibConfig.flagShortFrameModuleCounts || (flags2 & 0x800) == 0))
		{
			if (modW == null)
			{
				return (int) 0;
			}
			return modW.length;
		}
		if (modWShort == null)
		{
			return (int) 0;
		}
		return modWShort.length;
	}

	/**
	 * This is true only when every buffer the current configuration reads from exists.
	 */
	private boolean hasFrameData(int i)
	{
		if (GLLibConfig.perPaletteData)
		{
			if ((frameBuffers == null))
			{
				return false;
			}
			if ((frameBuffers[i] == null))
			{
				return false;
			}
		}
		else
		{
			if (GLLibConfig.shortFrameData)
			{
				if ((frameDataWide == null))
				{
					return false;
				}
			}
			else if ((frameDataInt == null))
			{
				return false;
			}
			if ((frameData == null))
			{
				return false;
			}
		}
		return true;
	}

	private byte[] getFrameData(int index)
	{
		if (GLLibConfig.perPaletteData)
		{
			if (frameBuffers == null)
			{
				return null;
			}
			return frameBuffers[index];
		}
		return frameData;
	}

	private int getFrameDataValue(int index)
	{
		if (GLLibConfig.perPaletteData)
		{
			return (int) 0;
		}
		if (GLLibConfig.shortFrameData)
		{
			return (int) frameDataWide[index] & 0xFFFF;
		}
		return (int) frameDataInt[index];
	}

	/**
	 * Two shared buffers are used in turn: passing A_bufferX returns B_bufferY, and any other
	 * input returns A_bufferX, so a caller can read one buffer while filling the other. Both are
	 * created on first use and shared by every sprite.
	 */
	public static int[] getCachedIndices(int[] values)
	{
		if (values != null && values == Sprite.A_bufferX)
		{
			if (values != null)
			{
				if (values == Sprite.B_bufferY)
				{
					return null;
				}
				if (Sprite.B_bufferY == null)
				{
					if (GLLibConfig.altBufferSize > 0)
					{
						// B uses altBufferSize when it is positive and otherwise falls back to
						// bufferSize.
						Sprite.B_bufferY = new int[GLLibConfig.altBufferSize];
					}
					else
					{
						Sprite.B_bufferY = new int[GLLibConfig.bufferSize];
					}
				}
				return Sprite.B_bufferY;
			}
		}
		if (Sprite.A_bufferX == null)
		{
			Sprite.A_bufferX = new int[GLLibConfig.bufferSize];
		}
		return Sprite.A_bufferX;

	}

	/**
	 * Bit 0 of cacheFlags keeps releaseCaches from freeing module maps. Its only effect is when
	 * lockModuleMaps is on.
	 */
	final void setRuntimeFlag(boolean paramBoolean)
	{
		if (GLLibConfig.lockModuleMaps)
		{
			if (paramBoolean)
			{
				cacheFlags |= 0x1;
			}
			else
			{
				// This clears only bit 0 and keeps the other cache flags.
				cacheFlags &= (int) 0xFFFFFFFE;
			}
		}
	}

	final void drawFrameModule(Graphics g, int paramInt1, int paramInt2, int x, int y, int paramInt7,
		int paramInt5, int paramInt6)
	{
		if (GLLibConfig.transformAnimFrames)
		{
			int mod = animOffsets[paramInt1] + paramInt2;
			int modIndex;
			if (!GLLibConfig.shortFrameIds && (!GLLibConfig.flagShortFrameIds || (flags2 & 0x200000) == 0))
			{
				modIndex = animFrameIndexBytes[mod] & 0xFF;
			}
			else
			{
				modIndex = animFrameIndexShorts[mod];
			}
			if (GLLibConfig.extendedFrameIds && !GLLibConfig.shortFrameIds
					&& (!GLLibConfig.flagShortFrameIds || (flags2 & 0x200000) == 0))
			{
				modIndex |= (animFlags2[mod] & 0xc0) << 2;
			}
			Sprite sprite = this;
			int dx;
			if (GLLibConfig.shortAnimOffsets)
			{
				dx = sprite.animDxs[mod];
			}
			else
			{
				dx = sprite.animXBytes[mod];
			}
			sprite = this;
			int dy;
			if (GLLibConfig.shortAnimOffsets)
			{
				dy = sprite.animDys[mod];
			}
			else
			{
				dy = sprite.animYBytes[mod];
			}
			int andMod = animFlags2[mod] & 0xf;
			if ((paramInt7 & 0x1) != 0)
			{
				// The order tables remap only the low three transform bits; bit 3 is carried over
				// unchanged.
				andMod = ORDER_B[andMod & 0x7] | andMod & ~0x7;
				dx = -dx;
			}
			if ((paramInt7 & 0x2) != 0)
			{
				andMod = ORDER_C[andMod & 0x7] | andMod & ~0x7;
				dy = -dy;
			}
			// Flips are applied before the rotation, so the rotated offset uses the already
			// negated values. Example: (3, 1) rotated becomes (-1, 3).
			if ((paramInt7 & 0x4) != 0)
			{
				andMod = ORDER_D[andMod & 0x7] | andMod & ~0x7;
				// rotate the offset by 90 degrees
				int tmp = dx;
				dx = -dy;
				dy = tmp;
			}
			drawFrame(g, modIndex, x + dx, y + dy, andMod, paramInt5, paramInt6);

			return;
		}
		if (GLLibConfig.packedData)
		{
			int mod = (animOffsets[paramInt1] + paramInt2) * 5;
			int i = animDurations[mod] & 0xFF;
			if (GLLibConfig.extendedFrameIds)
			{
				i |= (animDurations[mod + 4] & 0xc0) << 2;
			}
			if (!GLLibConfig.noFlipOffsets && GLLibConfig.flipOffsets)
			{
				// When the entry is flipped horizontally, its offset is mirrored by adding it
				// instead of subtracting it. The same applies vertically below.
				if ((paramInt7 & 0x1) != 0)
				{
					paramInt5 += animDurations[mod + 2];
				}
				else
				{
					paramInt5 -= animDurations[mod + 2];
				}
				if ((paramInt7 & 0x2) != 0)
				{
					paramInt6 += animDurations[mod + 3];
				}
				else
				{
					paramInt6 -= animDurations[mod + 3];
				}
			}
			else
			{
				paramInt5 -= animDurations[mod + 2];
				paramInt6 -= animDurations[mod + 3];
			}
			// Because ^ binds looser than &, this is the caller's transform XOR the entry's low
			// four flag bits, so a flip applied twice cancels.
			drawFrame(g, i, x - paramInt5, y - paramInt6, paramInt7
					^ animDurations[mod + 4] & 0xF, paramInt5, paramInt6);

			return;
		}
		int mod = animOffsets[paramInt1] + paramInt2;
		int i;
		if (!GLLibConfig.shortFrameIds && (!GLLibConfig.flagShortFrameIds || (flags2 & 0x200000) == 0))
		{
			i = animFrameIndexBytes[mod] & 0xFF;
		}
		else
		{
			i = animFrameIndexShorts[mod];
		}
		if (GLLibConfig.extendedFrameIds && (!GLLibConfig.shortFrameIds
				&& (!GLLibConfig.flagShortFrameIds || (flags2 & 0x200000) == 0)))
		{
			i |= (animFlags2[mod] & 0xc0) << 2;
		}
		if (!GLLibConfig.noFlipOffsets && GLLibConfig.flipOffsets)
		{
			if ((paramInt7 & 0x1) != 0)
			{
				Sprite sprite = this;
				if (GLLibConfig.shortAnimOffsets)
				{
					paramInt5 += sprite.animDxs[mod];
				}
				else
				{
					paramInt5 +=(int) sprite.animXBytes[mod];
				}
			}
			else
			{
				if (GLLibConfig.shortAnimOffsets)
				{
					short dx = this.animDxs[mod];
					paramInt5 -=(int) dx;
				}
				else
				{
					byte dx = this.animXBytes[mod];
					paramInt5 -=(int) dx;
				}
			}
			if ((paramInt7 & 0x2) != 0)
			{
				Sprite sprite = this;
				if (GLLibConfig.shortAnimOffsets)
				{
					paramInt6 += sprite.animDys[mod];
				}
				else
				{
					paramInt6 +=(int) sprite.animYBytes[mod];
				}
			}
			else
			{
				if (GLLibConfig.shortAnimOffsets)
				{
					short dy = this.animDys[mod];
					paramInt6 -=(int) dy;
				}
				else
				{
					byte dy = this.animYBytes[mod];
					paramInt6 -=(int) dy;
				}
			}
		}
		else
		{
			if (GLLibConfig.shortAnimOffsets)
			{
				short dx = this.animDxs[mod];
				paramInt5 -=(int) dx;
			}
			else
			{
				byte dx = this.animXBytes[mod];
				paramInt5 -=(int) dx;
			}
			if (GLLibConfig.shortAnimOffsets)
			{
				short dy = this.animDys[mod];
				paramInt6 -=(int) dy;
			}
			else
			{
				byte dy = this.animYBytes[mod];
				paramInt6 -=(int) dy;
			}
		}
		drawFrame(g, i, x - paramInt5, y - paramInt6, paramInt7
				^ animFlags2[mod] & 0xF, paramInt5, paramInt6);
	}

	final void drawFrame(Graphics g, int paramInt1, int paramInt3, int paramInt4, int paramInt5, int paramInt6,
		int paramInt7)
	{
		int count = getModuleWidth(paramInt1);
		if (GLLibConfig.useImageCache && boundsMode == 0 && hasCachedImage(paramInt1, currentPalette)
				&& (!GLLibConfig.useLayerMask || (cacheFlags & 0x2) == 0))
		{
			// A successful draw from the image cache sets count to -1, so the per-module loop is
			// skipped.
			if (drawSprite(g, paramInt1, paramInt3, paramInt4, paramInt5))
			{
				count = -1;
			}
		}
		if (count > 0)
		{

			boolean backup0 = GLLibConfig.trackDirty;
			boolean n = false;
			if (backup0)
			{
				// Tracking applies only while the top bit of dirtyFlags is clear. When it is set,
				// the flags are left untouched here and after the loop.
				boolean backup1 = (dirtyFlags & 0x80000000) == 0;
				n = backup1;
			}
			if (n)
			{
				dirtyFlags = 0x0FffFFFF;
			}
			if (GLLibConfig.useLayerMask && (cacheFlags & 0x2) != 0)
			{
				// a module of type 5 selects the layer bit that gates the modules after it
				int layerBit = 0;
				// Before any type 5 module is seen, layerBit is 0, so no module is drawn.
				for (int module = 0; module < count; ++module)
				{
					int attr = getModuleAttribute(paramInt1, module);
					int type = 0;
					if (GLLibConfig.hasModuleTypes)
					{
						type = moduleTypes[attr];
					}
					// The attr < 32 check is needed because Java masks shift counts to 5 bits, so
					// 1 << 32 would wrap around to 1.
					if (type == 5 && attr < 32)
					{
						layerBit = (1 << attr);
					}
					else if ((layerBit & Sprite.renderStateT) != 0)
					{
						drawTile(g, paramInt1, module, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7);
					}
				}
			}
			else
			{
				for (int module = 0; module < count; ++module)
				{
					drawTile(g, paramInt1, module, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7);
				}
			}
			boolean resetDirty = GLLibConfig.trackDirty & (dirtyFlags & 0x80000000) == 0;
			if (resetDirty)
			{
				dirtyFlags = 0x0FFFFFFF;
				return;
			}
		}
	}
}
