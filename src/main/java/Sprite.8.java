import javax.microedition.lcdui.Image;

public final class Sprite
{
// Constants and Statics
    protected static final byte[] PNG_SIGNATURE = new byte [] { (byte) 0x89, 0x50, 0x4E, 0x47, 0xD, 0xA, 0x1A, 0xA};

    protected static final byte[] HEADER_TAG = { 0x49, 0x48, 0x44, 0x52 };

    protected static final byte[] HEADER_DATA;

    protected static final byte[] PLTE_TYPE = { 0x50, 0x4c, 0x54, 0x45 };
    protected static final byte[] chunkTrns = { 0x74, 0x52, 0x4e, 0x53 };
    protected static final byte[] IDAT_TYPE = { 0x49, 0x44, 0x41, 0x54 };
    protected static final byte[] chunkIend;
    static final byte[] ZLIB_HEADER;
    static byte[] outputBuffer;
    /**
     * Used as the write position in outputBuffer while encoding, not as an image dimension.
     */
    static int imageWidth;
    static int chunkDataStart;
    static int bitDepth;
    public static int[] crcTable;
    static int crcValue;
    int dataOffset;
    static int[] bufferA;
    static byte[] decodedBytes;
    static int[] bufferB;
    public static boolean loaded;
    public static int scaleShiftX;
    public static int scaleShiftY;
    public static int frameTotal;
    public static int animTotal;
    public static int scaleNumX;
    public static int scaleNumY;
    int cacheSlot = -1;
    static short[][] cacheKeys;
    static int[] cacheHeads;
    static int[] cacheSizes;
    static Sprite[][] cacheOwners;
    private int cacheOwner = -1;
    private static int[] cacheIndex;
    SpriteData spriteData;
    static short[] shortBuffer;
    Object[][] objectTable;
    int[][] intTable;
    int moduleCount;
    short[] moduleWidthShort;
    short[] moduleHeightShort;
    byte[] moduleWidthByte;
    byte[] moduleHeightByte;
    byte[][] moduleData;
    int flags2;
    short[][] cachedFrameMaps;
    int[][] cachedFrameMapsInt;
    int paletteCount;
    int currentPalette;
    boolean hasTransparency;
    int flags;
    short formatFlags;
    static int spriteCount;
    short[][][] cachedShortFrames;
    Image[][] cachedImages;
    int[][][] animSpanIndices;
    Image[][] animSpanImages;
    int[] tFrameData;
    int[] posArrayData;
    int[] MinPngData;
    int[] minAdler32Size;
    int[] minPngSize;
    static int activeCount;

    /**
     * crcTable must already be allocated with 256 entries. This fills it but does not create it.
     */
    private static void initCrcTable()
    {
        if ( Config.PNG_ENCODING )
        {
            outputBuffer = new byte[Config.PNG_BUFFER_SIZE];
            for ( int n = 0; n < 256; n++)
            {
                int c = n;

                for ( int k = 8; k > 0; k--)
                    if ((c & 1) == 1)
                        c = (c >>> 1) ^ 0xedb88320;
                    else
                        c >>>= 1;

                crcTable[n] = c;
            }
        }
    }

    private static void appendBytes( byte[] data)
    {
        if ( Config.PNG_ENCODING)
        {
            System.arraycopy(data, 0, outputBuffer, imageWidth, data.length);
            imageWidth += data.length;
        }
    }

    private static void appendInt( int value)
    {
        if ( Config.PNG_ENCODING)
        {
            outputBuffer[imageWidth++] = (byte) (value >> 24 & 0xff);
            outputBuffer[imageWidth++] = (byte) (value >> 16 & 0xff);
            outputBuffer[imageWidth++] = (byte) (value >> 8 & 0xff);
            outputBuffer[imageWidth++] = (byte) (value & 0xff);
        }
    }

    private static void appendChunk( byte[] tag, int length)
    {
        if ( Config.PNG_ENCODING)
        {
            appendInt(length);
            // The CRC covers the type and data but not the length, so the start is recorded after
            // the length is written.
            chunkDataStart = imageWidth;
            appendBytes(tag);
        }
    }

    private void appendChunkCrc()
    {
        if ( Config.PNG_ENCODING)
        {
            if ( Config.PRECOMPUTED_CRC )
            {
                if (!Config.SELECTIVE_CRC || ( flags2 & 0x2000000) != 0)
                    switch (crcValue)
                    {
                        case 0:
                            appendInt(MinPngData[bitDepth]);

                            break;

                        case 1:
                            appendInt(tFrameData[dataOffset]);

                            break;

                        case 2:
                            appendInt(posArrayData[dataOffset]);

                            break;

                        case 3:
                            appendInt(minPngSize[bitDepth]);

                            break;
                    }
                else
                    appendInt(computeCrc(outputBuffer, chunkDataStart, imageWidth - chunkDataStart, 0));
                crcValue++;
            } else
            {
                appendInt(computeCrc(outputBuffer, chunkDataStart, imageWidth - chunkDataStart, 0));
            }

        }

    }

    private Image createImageFromCache( int frameID, boolean flag, int cLUTIndex, int width, int height, int srcFlip)
    {
        if ( Config.PNG_ENCODING)
        {
            // bitDepth here holds the palette index that selects the precomputed CRC and Adler
            // entries.
            bitDepth = cLUTIndex;
            return encodeImage( frameID, flag, decodeBytePixels( cLUTIndex), width, height, srcFlip);
        } else
        {
            return null;
        }

    }

    private Image encodeImage(int frameID, boolean alphaSet, byte[] source, int width, int height, int srcFlip)
    {
        if ( !Config.PNG_ENCODING)
            return null;
        // dataOffset selects the frame's palette and precomputed CRC entries, and the chunk
        // counter restarts for this image.
        if ( Config.PRECOMPUTED_CRC)
        {
            dataOffset = frameID;
            crcValue = 0;
        }
        if ( width == 0 || height == 0)
            return null;
        // Bit 4 transposes the image, so the output size swaps width and height.
        if ( Config.ROTATION && (srcFlip & 4) != 0)
        {
            int t = width;
            width = height;
            height = t;
        }
        imageWidth = 0;
        appendBytes(PNG_SIGNATURE); // 8
        // 13 = 4 bytes width + 4 bytes height + 5 bytes HEADER_DATA. With length, type and CRC,
        // the chunk is 25 bytes, so it ends at offset 33 after the 8-byte signature.
        appendChunk(HEADER_TAG, 0xd); // 13
        appendInt(width);
        appendInt(height);
        appendBytes(HEADER_DATA); // 5
        appendChunkCrc();
        if (alphaSet)
        {
            if ( Config.SHORT_PALETTES)
            {
                // Palette and transparency bytes are skipped, not written, so outputBuffer must
                // still hold them from an earlier encode. Each chunk takes 12 bytes of length,
                // type and CRC, plus 3 bytes (palette) or 1 byte (transparency) per entry,
                // matching what the else branch writes.
                imageWidth += 12 + cachedFrameMaps[dataOffset].length * 3;
                if ( hasTransparency)
                    imageWidth += 12 + cachedFrameMaps[dataOffset].length;
            } else
            {
                imageWidth += 12 + cachedFrameMapsInt[dataOffset].length * 3;
                if (hasTransparency)
                    imageWidth += 12 + cachedFrameMapsInt[dataOffset].length;
            }
            // Advances the chunk counter past the two skipped chunks, so the image data chunk
            // still takes case 3 in appendChunkCrc.
            if ( Config.PRECOMPUTED_CRC)
            {
                crcValue++;
                crcValue++;
            }

        } else
        {

            int length;
            if ( Config.SHORT_PALETTES)
                length = cachedFrameMaps[dataOffset].length;
            else
                length = cachedFrameMapsInt[dataOffset].length;

            appendChunk(PLTE_TYPE, length * 3);
            for ( int p = 0; p < length; p++)
            {
                int color;
                if ( Config.SHORT_PALETTES)
                    color = cachedFrameMaps[dataOffset][p];
                else
                    color = cachedFrameMapsInt[dataOffset][p];

                outputBuffer[imageWidth++] = (byte)((color & 0xFF0000) >>> 16);
                outputBuffer[imageWidth++] = (byte)((color & 0xFF00) >>> 8);
                outputBuffer[imageWidth++] = (byte)(color & 0xFF);
            }

            appendChunkCrc();
            if (hasTransparency)
            {
                appendChunk(chunkTrns, length);
                for ( int p = 0; p < length; p++)
                    if ( Config.SHORT_PALETTES)
                        outputBuffer[imageWidth++] = (byte)((cachedFrameMaps[dataOffset][p] & 0xFF000000) >>> 24);
                    else
                        outputBuffer[imageWidth++] = (byte)((cachedFrameMapsInt[dataOffset][p] & 0xFF000000) >>> 24);
                appendChunkCrc();
            }
        }
        int dataLength = width * height + height;
        // The stored block's length is written in only 16 bits, so width * height + height must
        // not exceed 65535. For example, 64x64 gives 4096 + 64 = 4160, while 256x256 gives 65792,
        // which does not fit. The 11 extra bytes are 3 header bytes, 4 length bytes and 4 Adler-32
        // bytes.
        appendChunk(IDAT_TYPE, dataLength + 11);

        System.arraycopy(ZLIB_HEADER, 0, outputBuffer, imageWidth, 3);
        imageWidth += 3;
        // The length and its complement are little-endian, unlike every other integer in the file,
        // which appendInt writes big-endian.
        outputBuffer[imageWidth++] = (byte)(dataLength & 0xFF);
        outputBuffer[imageWidth++] = (byte)((dataLength & 0xFF00) >> 8);
        outputBuffer[imageWidth++] = (byte)(~dataLength & 0xFF);
        outputBuffer[imageWidth++] = (byte)((~dataLength & 0xFF00) >> 8);

        int rowStart = imageWidth;
        // Every row starts with a zero filter byte, then one byte per pixel. Bit 1 mirrors each
        // row, bit 2 reverses the row order, and bit 4 reads columns of the source, which is
        // stored with rows of length height after the swap.
        switch (srcFlip & 7)
        {
            case 0:
                for ( int y = 0; y < height; y++)
                {
                    outputBuffer[imageWidth++] = 0;
                    System.arraycopy(source, y * width, outputBuffer, imageWidth, width);
                    imageWidth += width;
                }

                break;

            case 1:
                if ( Config.FLIPPING)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        int offset;
                        outputBuffer[imageWidth++] = 0;
                        for ( offset = (y + 1) * width; --offset >= y * width;)
                            outputBuffer[imageWidth++] = source[offset];

                    }

                }

                break;

            case 2: // '\002'
                if ( Config.FLIPPING)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[imageWidth++] = 0;
                        System.arraycopy(source, (height - y - 1) * width, outputBuffer, imageWidth, width);
                        imageWidth += width;
                    }

                }

                break;

            case 3: // '\003'
                if ( Config.FLIPPING)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        int offset = (height - y) * width;
                        outputBuffer[imageWidth++] = 0;
                        for ( ; --offset >= (height - y - 1) * width;)
                            outputBuffer[imageWidth++] = source[offset];

                    }

                }

                break;

            case 4: // '\004'
                if ( Config.ROTATION)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[imageWidth++] = 0;
                        int offset = (width - 1) * height + y;
                        for ( int x = 0; x < width; x++)
                        {
                            outputBuffer[imageWidth++] = source[offset];
                            offset -= height;
                        }

                    }

                }
                break;
            case 5: // '\005'
                if ( Config.ROTATION && Config.FLIPPING)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[imageWidth++] = 0;
                        int offset = (width - 1) * height + (height - 1 - y);
                        for ( int x = 0; x < width; x++)
                        {
                            outputBuffer[imageWidth++] = source[offset];
                            offset -= height;
                        }

                    }

                }
                break;
            case 6: // '\006'
                if ( Config.ROTATION && Config.FLIPPING)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[imageWidth++] = 0;
                        int offset = y;
                        for ( int x = 0; x < width; x++)
                        {
                            outputBuffer[imageWidth++] = source[offset];
                            offset += height;
                        }

                    }

                }
                break;
            case 7: // '\007'
                if ( Config.ROTATION && Config.FLIPPING)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[imageWidth++] = 0;
                        int offset = height - 1 - y;
                        for ( int x = 0; x < width; x++)
                        {
                            outputBuffer[imageWidth++] = source[offset];
                            offset += height;
                        }

                    }

                }
                break;
        }
        if ( Config.PRECOMPUTED_CRC && (!Config.SELECTIVE_CRC || ( flags2 & 0x2000000) != 0))
            appendInt(minAdler32Size[bitDepth]);
        else
            appendInt((int)updateAdler(1L, outputBuffer, rowStart, dataLength));
        appendChunkCrc();
        appendBytes(chunkIend);
        byte tempData[] = outputBuffer;
        int size = imageWidth;
        byte data[] = tempData;
        if ( Config.IMAGE_POST_PROCESS)
            return ( GameCore.postProcessImage( Image.createImage(data, 0, size)));
        else
            return Image.createImage( data, 0, size);

    }

    private static int computeCrc( byte[] data, int offset, int count, int start)
    {
        if ( Config.PNG_ENCODING)
        {
            // Standard CRC-32: the register is inverted before and after. With start 0, the result
            // is the chunk CRC.
            int val = ~start;
            for ( ; count-- != 0; val = crcTable[(val ^ data[offset++]) & 0xff] ^ val >>> 8)
                ;
            return ~val;
        } else
        {
            return 0;
        }

    }

    private static long updateAdler( long adler, byte data[], int offset, int count)
    {
        if ( Config.PNG_ENCODING)
        {
            long s1 = adler & 0xffffL;
            long s2 = adler >> 16 & 0xffffL;
            while ( count > 0)
            {
                // at most 5552 bytes between reductions so the sums cannot overflow
                int k = count < 5552 ? count : 5552;
                count -= k;
                for ( ; k-- > 0; s2 += s1)
                    s1 += data[offset++] & 0xff;

                // 65521 is the Adler-32 modulus, the largest prime below 65536.
                s1 %= 65521L;
                s2 %= 65521L;
            }
            return s2 << 16 | s1;
        } else
        {
            return 0;
        }
    }

    private int[] getScaledPixels( int index)
    {
        if ( Config.SCALING)
        {
            int rgbData[] = decodeIntPixels( index);
            int i2 = index;
            Sprite lk = this;
            int width = Config.SHORT_MODULE_SIZES ? lk.moduleWidthShort[i2] & 0xffff : lk.moduleWidthByte[i2] & 0xff;
            int i4 = index;
            Sprite lk1 = this;
            int height = Config.SHORT_MODULE_SIZES ? lk1.moduleHeightShort[i4] & 0xffff : lk1.moduleHeightByte[i4] & 0xff;
            if (Config.ALLOC_SCALED_BUFFER )
            {
                // The allocated buffer is exactly the scaled width times the scaled height.
                int[] newData = new int[ ((Config.SCALING) ? (loaded ? (width << scaleShiftX) : width * scaleNumX / frameTotal) : width)
                        * (Config.SCALING ? (loaded ? (height << scaleShiftY) : height * scaleNumY / animTotal) : height)];
                scalePixels( rgbData, newData, width, height,
                        Config.SCALING ? (loaded ? (width << scaleShiftX) : width * scaleNumX / frameTotal)
                                : width,
                        Config.SCALING ? (loaded ? (height << scaleShiftY) : height * scaleNumY / animTotal)
                                : height);
                return newData;
            } else
            {
                // The shared bufferB must hold the scaled size and is overwritten by the next
                // call.
                scalePixels(rgbData, bufferB, width, height,
                        Config.SCALING ? (loaded ? (width << scaleShiftX) : width * scaleNumX / frameTotal)
                                : width,
                        Config.SCALING ? (loaded ? (height << scaleShiftY) : height * scaleNumY / animTotal)
                                : height);
                return bufferB;
            }
        } else
        {
            return null;
        }

    }

    private static void scalePixels( int rgbData[], int newData[], int width, int height, int newWidth, int newheight)
    {
        if ( Config.SCALING)
        {
            int p = 0;
            // When loaded, scaling is by powers of two: width 10 with scaleShiftX 1 becomes 20.
            // Otherwise it is a ratio: width 10 with scaleNumX 3 and frameTotal 2 becomes 15.
            // frameTotal and animTotal must then be nonzero.
            if (loaded )
            {
                // Filling from the last pixel backwards: when enlarging, each destination index is
                // at least its source index, so no pixel still to be read is overwritten if both
                // arrays are the same.
                for ( int y = newheight - 1; y >= 0; y--)
                {

                    int i = (y >> scaleShiftY) * width;
                    p = (y + 1) * newWidth - 1;
                    for ( int x = newWidth - 1; x >= 0; x--)
                        newData[p--] = rgbData[i + (x >> scaleShiftX)];


                }

            } else
                for ( int y = newheight - 1; y >= 0; y--)
                {

                    int i = (y * height / newheight) * width;
                    p = (y + 1) * newWidth - 1;
                    for ( int x = newWidth - 1; x >= 0; x--)
                        newData[p--] = rgbData[i + x * width / newWidth];


                }

        }
    }

    public static void initCacheArrays( int frame)
    {
        if ( Config.FRAME_CACHE)
        {
            cacheKeys = new short[frame][];
            cacheOwners = new Sprite[frame][];
            cacheHeads = new int[frame];
            cacheSizes = new int[frame];
        }
    }

    public static void allocateCacheSlot(int tbl, int size)
    {
        if ( Config.FRAME_CACHE)
        {
            cacheSizes[tbl] = size;
            cacheKeys[tbl] = new short[size];
            cacheOwners[tbl] = new Sprite[size];
            // Every key starts at -1, meaning the slot holds nothing to evict.
            for (int i = 0; i < cacheKeys[tbl].length; i++)
                cacheKeys[tbl][i] = -1;

        }

    }

    public static void releaseCacheSlot(int tbl)
    {
        if ( Config.FRAME_CACHE)
        {
            cacheKeys[tbl] = null;
            cacheOwners[tbl] = null;
            cacheHeads[tbl] = 0;
            cacheSizes[tbl] = 0;
        }
    }

    public final void initFrameCache(int cacheIndex)
    {
        if ( Config.FRAME_CACHE)
        {
            cacheSlot = cacheIndex;
            // With PNG encoding only the slot is recorded, and no per-sprite arrays are created.
            if ( Config.PNG_ENCODING)
                return;
            if ( Config.SHORT_PALETTES)
            {
                if ( cachedShortFrames == null)
                {
                    cachedShortFrames = new short[paletteCount][][];
                    for (int i = 0; i < paletteCount; i++)
                        cachedShortFrames[i] = new short[moduleCount][];

                }
            } else
            if (!Config.NO_IMAGE_CACHE && (!Config.FLAG_SKIPS_IMAGE_CACHE || (flags & 1) == 0) && cachedImages == null)
            {
                cachedImages = new Image[paletteCount][];
                for (int i = 0; i < paletteCount; i++)
                    cachedImages[i] = new Image[moduleCount];

            }
        }
    }

    private void storeCacheEntry(int frameId, Object obj)
    {
        if ( Config.FRAME_CACHE)
        {
            if (cacheSlot < 0)
                return;
            if ( Config.SHORT_PALETTES)
            {
                if ( cachedShortFrames[currentPalette][frameId] != null)
                    return;
            } else
            {
                if ( cachedImages[currentPalette][frameId] != null)
                    return;
            }
            int head = cacheHeads[cacheSlot];
            short key;
            // a key holds the palette above bit 10 and the frame id in the low 10 bits
            int oldPalette = (key = cacheKeys[cacheSlot][head]) >> 10;
            int oldIndex = key & 0x3ff;
            // -1 marks an empty entry. Otherwise the oldest entry is evicted by clearing it in the
            // sprite that owns it.
            if (key >= 0)
            {
                Sprite owner;
                if ((owner = cacheOwners[cacheSlot][head]) != null)
                    if ( Config.SHORT_PALETTES)
                        owner.cachedShortFrames[oldPalette][oldIndex] = null;
                    else
                        owner.cachedImages[oldPalette][oldIndex] = null;

            }
            key = (short)((frameId & 0x3ff) + ( currentPalette << 10));
            cacheKeys[cacheSlot][head] = key;
            cacheOwners[cacheSlot][head] = this;
            // Ring buffer: the head wraps modulo the slot size, so the oldest entry is always
            // replaced next.
            cacheHeads[cacheSlot] = (cacheHeads[cacheSlot] + 1) % cacheSizes[cacheSlot];
            if ( Config.SHORT_PALETTES)
                cachedShortFrames[currentPalette][frameId] = (short[])(short[])obj;
            else
                cachedImages[currentPalette][frameId] = (Image)obj;
        }
    }

    private void initCacheEffect( int frameId)
    {
        if ( Config.CACHE_EFFECTS && cacheIndex[0] == 1)
        {
            // cacheIndex[0] == 1 enables the effect. Frames cacheIndex[6]..[8] receive it, [8]
            // being [7], or the last module when [7] is -1. [9] is the target cache id, and
            // [2]..[5] are the effect parameters.
            if ( cacheIndex[7] == -1)
                cacheIndex[8] = moduleCount - 1;
            else
                cacheIndex[8] = cacheIndex[7];
            if ( cacheIndex[1] == 0)
            {
                cacheIndex[9] = frameId;
                return;
            }
            // A negative or out-of-range target id is replaced by what growCacheArray returns.
            if (cacheIndex[9] < 0)
            {
                cacheIndex[9] = growCacheArray();
                return;
            }
            if (cacheIndex[9] >= paletteCount)
            {
                new StringBuffer().append("BCI_InitCacheEffect: CacheID parameter is out-of-range of the current valid cache's! Cache ID is ").append(cacheIndex[9]).append(" while max num is ").append(paletteCount);
                cacheIndex[9] = growCacheArray();
            }
        }
    }

    private void applyCacheEffect( int pixelData[], int width, int height, int cacheId, int frameId)
    {
        if ( Config.CACHE_EFFECTS && cacheIndex[0] == 1)
        {
            boolean fallInGroup = frameId >= cacheIndex[6] && frameId <= cacheIndex[8];
            if (cacheId != cacheIndex[9] )
            {
                // The plain frame is stored before applyColorEffect runs on the same pixelData
                // array, and only frames in range get the effected copy in the target cache.
                createCachedImage( pixelData, width, height, cacheId, frameId);
                if (fallInGroup )
                {
                    GameCore.applyColorEffect( pixelData, width, height, cacheIndex[2], cacheIndex[3], cacheIndex[4], cacheIndex[5], 0);
                    createCachedImage( pixelData, width, height, cacheIndex[9], frameId);
                }
            } else
            {
                if (fallInGroup )
                    GameCore.applyColorEffect( pixelData, width, height, cacheIndex[2], cacheIndex[3], cacheIndex[4], cacheIndex[5], 0);
                createCachedImage( pixelData, width, height, cacheId, frameId);
            }
        } else
        {
            new StringBuffer().append("Unknown Cache Effect is set: ").append(cacheIndex[0]);
        }
    }

    private int[] getCachedIntFrame( int frameId, int cacheId)
    {
        // Null when no table exists for cacheId. cacheId must still be within the array bounds.
        if (animSpanIndices != null && animSpanIndices[cacheId] != null)
            return animSpanIndices[cacheId][frameId];
        else
            return null;
    }

    private Image getCachedImageFrame( int frameId, int cacheId)
    {
        if (animSpanImages != null && animSpanImages[cacheId] != null)
            return animSpanImages[cacheId][frameId];
        else
            return null;
    }

    private boolean hasCachedImage( int frameId, int cacheId)
    {
        return (animSpanImages != null && animSpanImages[cacheId] != null && animSpanImages[cacheId][frameId] != null) || (animSpanIndices != null && animSpanIndices[cacheId] != null && animSpanIndices[cacheId][frameId] != null);
    }

    private int[] decodeIntPixels( int frameId)
    {
        if ( Config.PIXEL_DECODING && hasFrameData( frameId))
        {
            byte data[] = getFrameData( frameId);
            int offset = getFrameDataValue( frameId);
            int width = Config.SHORT_MODULE_SIZES ? moduleWidthShort[frameId] & 0xffff : moduleWidthByte[frameId] & 0xff;
            int height = Config.SHORT_MODULE_SIZES ? moduleHeightShort[frameId] & 0xffff : moduleHeightByte[frameId] & 0xff;
            // The result is the shared bufferA, overwritten by the next decode. Null is returned
            // when there is no data or the range check fails.
            if (checkDecodeRange( data, offset, width, height))
                return bufferA;
        }
        return null;
    }

    private byte[] decodeBytePixels( int frameId)
    {
        if ( hasFrameData( frameId))
        {
            byte data[] = getFrameData( frameId);
            int offset = getFrameDataValue( frameId);
            int width = Config.SHORT_MODULE_SIZES ? moduleWidthShort[frameId] & 0xffff : moduleWidthByte[frameId] & 0xff;
            int height = Config.SHORT_MODULE_SIZES ? moduleHeightShort[frameId] & 0xffff : moduleHeightByte[frameId] & 0xff;
            // Returns the shared decodedBytes array, overwritten by the next decode.
            if (checkDecodeRange( data, offset, width, height))
                return decodedBytes;
        }
        return null;
    }

    private byte[] validateBytePixels( byte src[], int offset, int width, int height)
    {
        if (checkDecodeRange( src, offset, width, height))
            return decodedBytes;
        else
            return null;
    }
}
