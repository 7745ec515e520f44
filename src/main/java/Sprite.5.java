import javax.microedition.lcdui.Image;

/**
 Used to load sprite image assets.
 */
public final class Sprite {
    /**
     * The standard eight-byte PNG file signature. 0x89 is written as -119 because Java bytes are
     * signed.
     */
    protected static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] chunkIend;
    public static int[] crcTable;
    public static int imageCount;
    static int imageBytes;
    static int dirtyMinY;
    static int cacheRegion;
    static int dirtyMaxY;
    static int scaleNumY;
    static int sourceDataSize;
    /**
     Number of palettes in the sprite
     */
    int paletteCount;
    /**
     Number of colours in each palette
     */
    int colorCount;
    int moduleCount;
    private byte[] rawData;
    private int cacheStamp = -1;
    /**
     Module widths and heights, kept as shorts or as bytes
     */
    short[] colorIndexShort;
    short[] flagsShort;
    byte[] moduleOffsetX;
    byte[] heightBytes;
    byte[] auxBytesW;
    byte[] auxBytesX;
    /**
     Set when a palette holds transparent colours
     */
    boolean hasTransparency;
    /**
     Set when a palette holds partly transparent colours
     */
    boolean altAlphaApplied;
    /**
     Key of the module data format
     */
    short colorDepth;
    /**
     * Together with indexShift, set only for the two index data formats handled in parseSprite.
     */
    int indexMask;
    int indexShift;
    /**
     * Indexed by palette, module and frame.
     */
    Image[][][] cachedFrames;
    /**
     * Indexed by palette and module, one image each.
     */
    Image[][] cachedImages;
    int[] columnCodes;
    int[] frameOffsetY2;
    int[] filterTypes;
    int[] altFilterTypes;
    int flags2;
    int[] frameFilters;
    byte[] frameData2;
    byte[] frameData;
    /**
     * Start of each module in frameData when setting98 is on.
     */
    short[] frameDataWide;
    int[] frameDataInt;
    byte[][] frameBuffers;
    /**
     * Colour tables indexed by palette then colour, as 4444 shorts when setting65 is on.
     */
    short[][] cachedFrameMaps;
    /**
     * Colour tables indexed by palette then colour, as ARGB ints when setting65 is off.
     */
    int[][] cachedFrameMapsInt;
    /**
     * For each module, a bitmask of which frames to build.
     */
    byte[] alphaLevels;

    /**
     * Parses the palette block and module data starting at offset and returns the offset just past
     * what it consumed. All multi-byte values are little-endian. If the setting68 gate applies or
     * offset is already past the end, nothing is read and offset comes back unchanged.
     */
    private int parseSprite(int offset, byte[] data, int paletteFlags, int imageDescriptorsSize) {
        if (((GameConfig.setting68) && ((flags2 & 0x1000000) == 0))
                || (offset >= data.length)) {
            return offset;
        }
        // Cast to short, so any key of 0x8000 or more is negative; that is why several format keys
        // are tested against negative constants.
        short pixelFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));    // Pixel format key
        if (GameConfig.setting159) {
            new StringBuffer().append("_pixel_format = 0x").append(Integer.toHexString(pixelFormat));
        }

        this.paletteCount = data[offset++] & 0xFF;    //  Number of palettes in image
        if (GameConfig.setting159) {
            new StringBuffer().append("_palettes = ").append(this.paletteCount);
        }

        colorCount = data[offset++] & 0xFF;    //  Number of colour in each palette
        // A colour count of 0 means 256
        if ((GameConfig.setting113 || GameConfig.setting112 || GameConfig.setting121) && colorCount == 0) {
            colorCount = 256;
        }

        if (GameConfig.setting159) {
            new StringBuffer().append("colors = ").append(colorCount);
        }

        if (GameConfig.setting65) {
            // Sized by setting60, not by paletteCount, so paletteCount must not exceed setting60.
            // Existing arrays are reused across calls.
            if (cachedFrameMaps == null) {
                cachedFrameMaps = new short[GameConfig.setting60][];
            }
        } else if (cachedFrameMapsInt == null) {
            cachedFrameMapsInt = new int[GameConfig.setting60][];
        }

        //  Read in each palette and convert as necessary
        for (int k = 0; k < paletteCount; k++) {
            // Bit k of paletteFlags selects palette k. Java masks int shift counts to five bits,
            // so palette 32 would test bit 0 again. With setting66 off, every palette is built.
            if (!GameConfig.setting66 || ((paletteFlags & (1 << k)) != 0)) {
                if (GameConfig.setting65) {
                    cachedFrameMaps[k] = new short[colorCount];
                } else {
                    cachedFrameMapsInt[k] = new int[colorCount];
                }

                if ((GameConfig.setting101) && (pixelFormat == -30584)) { // ARGB 8888 - pull out alpha and re-combine colours into correct form
                    for (int i = 0; i < colorCount; i++) {
                        if (GameConfig.setting65) {
                            // Entries are stored as B, G, R, A. Only the top nibble of each byte
                            // is kept; bytes 3C 80 FF 7F become 0x7F83. That alpha nibble of 7
                            // sets both transparency flags.
                            int colour = (data[offset++] & 0xF0) >> 4;    // Blue
                            colour += (data[offset++] & 0xF0);    // Green
                            colour += (data[offset++] & 0xF0) << 4;    // Red
                            colour += (data[offset++] & 0xF0) << 8;    // Alpha

                            //  write out 16-bit word - in 4444 //
                            if ((colour & 0xF000) != 0xF000) {    // Not fully opaque
                                hasTransparency = true;
                                if ((colour & 0xF000) != 0) {    // Partly transparent
                                    altAlphaApplied = true;
                                }
                            }

                            cachedFrameMaps[k][i] = (short) (colour & 0xFFFF);
                        } else {
                            int colour = (data[offset++] & 0xFF);    // Blue
                            colour += (data[offset++] & 0xFF) << 8;    // Green
                            colour += (data[offset++] & 0xFF) << 16;    // Red
                            colour += (data[offset++] & 0xFF) << 24;    // Alpha

                            //  write out 32-bit word - in ARGB //
                            if ((colour & 0xFF000000) != 0xFF000000) {    // Not fully opaque
                                hasTransparency = true;
                                if ((colour & 0xFF000000) != 0) {    // Partly transparent
                                    altAlphaApplied = true;
                                }
                            }

                            cachedFrameMapsInt[k][i] = colour;
                        }
                    }
                } else if ((GameConfig.setting103) && (pixelFormat == 17476)) { // ARGB 4444
                    for (int i = 0; i < colorCount; i++) {
                        short shortColour = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        if ((shortColour & 0xF000) != 0xF000) {    // Not fully opaque
                            hasTransparency = true;
                            if ((shortColour & 0xF000) != 0) {    // Partly transparent
                                altAlphaApplied = true;
                            }
                        }

                        if (GameConfig.setting65) {
                            cachedFrameMaps[k][i] = (short) (shortColour & 0xFFFF);
                        } else {
                            // Widens each nibble by repeating it, so 0x8C3F becomes 0x88CC33FF.
                            // Masking with the positive int 0xF000 drops the sign extension of the
                            // short.
                            cachedFrameMapsInt[k][i] = ((shortColour & 0xF000) << 16) | ((shortColour & 0xF000) << 12)
                                    | ((shortColour & 0xF00) << 12) | ((shortColour & 0xF00) << 8) |
                                    ((shortColour & 0xF0) << 8) | ((shortColour & 0xF0) << 4) | ((shortColour & 0xF) << 4)
                                    | (shortColour & 0xF);
                        }
                    }
                } else if ((GameConfig.setting104) && (pixelFormat == 21781)) {    // ARGB 1555
                    for (int i = 0; i < colorCount; i++) {
                        short shortColour = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        // The top bit is the only alpha, so this format can set hasTransparency
                        // but never altAlphaApplied.
                        int colour = 0xFF000000;    // Assume full alpha
                        if ((shortColour & 0x8000) != 0x8000) {
                            colour = 0;
                            hasTransparency = true;
                        }

                        // Each 5-bit channel lands in the top of its byte, so full intensity is
                        // 0xF8, not 0xFF. Transparent magenta 0x7C1F therefore becomes 0x00F800F8.
                        colour |= (shortColour & 0x7C00) << 9;    // *512
                        colour |= (shortColour & 0x03E0) << 6;    // *64
                        colour |= (shortColour & 0x001F) << 3;    // *8
                        if (GameConfig.setting65) {
                            //  write out 16-bit word - in 4444 //
                            colour = (((colour >> 24) & 0xF0) << 8) | (((colour >> 16) & 0xF0) << 4)
                                    | ((colour >> 8) & 0xF0) | ((colour & 0xF0) >> 4);

                            cachedFrameMaps[k][i] = (short) (colour & 0xFFFF);
                        } else {
                            // Only the transparent form matches; an opaque 0xFFF800F8 keeps alpha
                            // 0xFF and is left as it is.
                            if (colour == 0x00F800F8) {    // Snap the reduced magenta key to pure magenta
                                colour = 0x00FF00FF;
                            }

                            cachedFrameMapsInt[k][i] = colour;
                        }
                    }
                } else if ((GameConfig.setting105) && (pixelFormat == 25861)) {    // RGB 565
                    for (int i = 0; i < colorCount; i++) {
                        short shortColour = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        int colour = 0xFF000000;    // Assume full alpha
                        // 0xF81F is the only transparent value. Its channels expand to 0x00F800F8,
                        // which is then snapped below.
                        if ((shortColour & 0xFFFF) == 0xF81F) {
                            colour = 0;
                            hasTransparency = true;
                        }

                        // Green keeps six bits, so its maximum is 0xFC; red and blue reach 0xF8.
                        colour |= (shortColour & 0xF800) << 8;    // *256
                        colour |= (shortColour & 0x07E0) << 5;    // *32
                        colour |= (shortColour & 0x001F) << 3;    // *8
                        if (GameConfig.setting65) {
                            //  write out 16-bit word - in 4444 //
                            colour = (((colour >> 24) & 0xF0) << 8) | (((colour >> 16) & 0xF0) << 4)
                                    | ((colour >> 8) & 0xF0) | ((colour & 0xF0) >> 4);

                            cachedFrameMaps[k][i] = (short) (colour & 0xFFFF);
                        } else {
                            if (colour == 0x00F800F8) {    // Snap the reduced magenta key to pure magenta
                                colour = 0x00FF00FF;
                            }

                            cachedFrameMapsInt[k][i] = colour;
                        }
                    }
                } else if ((GameConfig.setting106) && (pixelFormat == 12803)) {    // RGB 332
                    for (int i = 0; i < colorCount; i++) {
                        int b = (data[offset++] & 0xFF);
                        int colour = 0xFF000000;    // Assume full alpha
                        // 0xC0 is the only transparent byte. Channel maxima are 0xE0 for red, 0xE0
                        // for green and 0xC0 for blue, and no magenta snap is applied.
                        if (b == 0xC0) {
                            colour = 0;
                            hasTransparency = true;
                        }

                        colour |= (b & 0xE0) << 16;    // Red
                        colour |= (b & 0x1C) << 11;    // Green
                        colour |= (b & 0x03) << 6;    // Blue
                        if (GameConfig.setting65) {
                            //  write out 16-bit word - in 4444 //
                            colour = (((colour >> 24) & 0xF0) << 8) | (((colour >> 16) & 0xF0) << 4)
                                    | ((colour >> 8) & 0xF0) | ((colour & 0xF0) >> 4);

                            cachedFrameMaps[k][i] = (short) (colour & 0xFFFF);
                        } else {
                            cachedFrameMapsInt[k][i] = colour;    // Write out
                        }
                    }
                } else if ((GameConfig.setting102) && (pixelFormat == -30712)) {    // RGB 888
                    // Cleared for each wanted palette of this format; hasTransparency is not
                    // cleared. The data-format check further down can set it again.
                    altAlphaApplied = false;
                    for (int i = 0; i < colorCount; i++) {
                        if (GameConfig.setting65) {
                            int colour = (data[offset++] & 0xF0) >> 4;    // Blue
                            colour += (data[offset++] & 0xF0);    // Green
                            colour += (data[offset++] & 0xF0) << 4;    // Red
                            //  write out 16-bit word - in 4444 //
                            if (colour == 0x0F0F)    // Magenta is the transparent key
                            {
                                hasTransparency = true;
                            } else
                            {
                                colour |= 0xF000;
                            }

                            cachedFrameMaps[k][i] = (short) (colour & 0xFFFF);
                        } else {
                            int colour = (data[offset++] & 0xFF);    // Blue
                            colour += ((data[offset++] & 0xFF) << 8);    // Green
                            colour += ((data[offset++] & 0xFF) << 16);    // Red
                            if (colour == 0x00FF00FF)    // Magenta is the transparent key
                            {
                                hasTransparency = true;
                            } else
                            {
                                colour |= 0xFF000000;
                            }

                            cachedFrameMapsInt[k][i] = colour;
                        }
                    }
                } else {
                    // The message is only built. Offset is not moved past this palette's entries,
                    // and its array stays zero-filled.
                    new StringBuffer()
                            .append("Sprite Pixel Format Error: Unsupported format! Format ID: 0x")
                            .append(Integer.toHexString(pixelFormat));
                }
            } else {
                // Skip a palette that is not wanted
                if (pixelFormat == (short) 0x8888) {
                    offset += (colorCount * 4);
                } else {
                    offset += (colorCount * 2);
                }
            }
        }

        colorDepth = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));    // Data format key
        if (GameConfig.setting159) {
            new StringBuffer().append("_data_format = 0x").append(Integer.toHexString(colorDepth));
        }

        // These data formats force both transparency flags, whatever the palettes contained.
        if ((GameConfig.setting119) && (colorDepth == -22976)
                || (GameConfig.setting120) && (colorDepth == -24281)
                || (GameConfig.setting121) && (colorDepth == -23978)
                || (GameConfig.setting116) && (colorDepth == -24476)
                || (GameConfig.setting117) && (colorDepth == -24280)
                || (GameConfig.setting118) && (colorDepth == -23198)
                || (GameConfig.setting114) && (colorDepth == 933)
                || GameConfig.setting115 && (colorDepth == 1443)) {
            hasTransparency = true;
            altAlphaApplied = true;
        }

        // Finds the bit width of a palette index. For example, 16 colours gives i = 15, four
        // shifts, indexShift 4 and indexMask 0xF; 200 colours rounds up to shift 8 and mask 0xFF.
        // colorCount must be at least 1: at 0, i starts at -1 and the signed shift keeps it at -1.
        if (((GameConfig.setting110) || (GameConfig.setting119)) && ((colorDepth == 25840) || (colorDepth == -22976))) {    // Work out the number of bits required to match the number of colours
            int i = colorCount - 1;
            indexMask = 0x00000001;
            indexShift = 0;
            while (i != 0) {
                i >>= 1;
                indexMask <<= 1;
                indexShift++;
            }

            indexMask--;
        }

        // With no modules, only the palettes and the data-format key are consumed.
        if (moduleCount > 0) {
            if (GameConfig.setting66) {
                if ((GameConfig.setting70) || ((!GameConfig.setting71) && (!GameConfig.setting72))) {
                    if (cachedImages == null) {
                        cachedImages = new Image[paletteCount][];
                    }
                } else {
                    renderAll(true, imageDescriptorsSize);
                    if (cachedFrames == null) {
                        cachedFrames = new Image[paletteCount][][];
                    }
                }

                for (int l = 0; l < paletteCount; l++) {
                    if ((GameConfig.setting70) || ((!GameConfig.setting71) && (!GameConfig.setting72))) {
                        // Only wanted palettes with no array yet get one, so images already built
                        // on an earlier call are kept.
                        if (((paletteFlags & (1 << l)) != 0) && (cachedImages[l] == null)) {
                            cachedImages[l] = new Image[moduleCount];
                        }
                    } else {
                        if (((paletteFlags & (1 << l)) != 0) && (cachedFrames[l] == null)) {
                            cachedFrames[l] = new Image[moduleCount][];
                            for (int i = 0; i < moduleCount; i++) {
                                // The frame count is one past the highest set bit of
                                // alphaLevels[i] among the first setting61 bits; 0b0101 gives 3.
                                // Without setting145 it stays 1.
                                int numFrames = 1;
                                for (int m = 0; m < GameConfig.setting61; m++) {
                                    if (GameConfig.setting145) {
                                        if ((GameConfig.setting145) && ((alphaLevels[i] & (1 << m)) != 0)) {
                                            numFrames = m + 1;
                                        }
                                    }
                                }

                                cachedFrames[l][i] = new Image[numFrames];
                            }
                        }
                    }
                }

                if (GameConfig.setting67) {
                    if (GameConfig.setting175) {
                        frameBuffers = new byte[moduleCount][];
                    } else {
                        // First pass: work out each module's offset and the total size
                        if (GameConfig.setting98) {
                            frameDataWide = new short[moduleCount];
                        } else {
                            frameDataInt = new int[moduleCount];
                        }

                        int totalSize = 0;
                        // The first pass only records where each module starts in frameData and
                        // adds up the total. Offset is then rewound so the second pass can copy
                        // the bytes.
                        int tmpOffset = offset;
                        for (int i = 0; i < moduleCount; i++) {
                            int bytesRead;
                            if ((flags2 & 0x80) != 0) {
                                bytesRead = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                        + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                            } else {
                                // A 2-byte size of 0x8000 or more reads as negative. The message
                                // is only built, and a negative length passed to System.arraycopy
                                // throws IndexOutOfBoundsException.
                                bytesRead = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                                if (bytesRead < 0) {
                                    new StringBuffer()
                                            .append("LoadingModules: module ")
                                            .append(i)
                                            .append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
                                }
                            }

                            if (GameConfig.setting98) {
                                // Stored as a short, so starts above 32767 wrap. Total module data
                                // must fit that range when setting98 is on.
                                frameDataWide[i] = (short) (totalSize);
                            } else {
                                frameDataInt[i] = totalSize;
                            }

                            totalSize += bytesRead;
                            offset += bytesRead;
                        }

                        offset = tmpOffset;
                        frameData = new byte[totalSize];
                    }

                    for (int i = 0; i < moduleCount; i++) {
                        int bytesRead;
                        if ((flags2 & 0x80) != 0) {
                            bytesRead = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        } else {
                            bytesRead = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            if (bytesRead < 0) {
                                new StringBuffer()
                                        .append("LoadingModules: module ")
                                        .append(i)
                                        .append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
                            }
                        }

                        if (GameConfig.setting159) {
                            new StringBuffer().append("module[").append(i).append("] size = ").append(bytesRead);
                        }

                        if (GameConfig.setting175) {
                            // Must be allocated before the copy below, which writes into the
                            // per-module buffer when setting175 is on.
                            frameBuffers[i] = new byte[bytesRead];
                        }

                        System.arraycopy(data, offset, getFrameData(i), getFrameDataValue(i), bytesRead);
                        offset += bytesRead;
                    }

                    // The trailing tables are read in this fixed order: two of paletteCount ints,
                    // then three of moduleCount ints, each 4 bytes.
                    if ((!GameConfig.setting68) || ((flags2 & 0x2000000) != 0)) {
                        columnCodes = new int[paletteCount];
                        frameOffsetY2 = new int[paletteCount];
                        filterTypes = new int[moduleCount];
                        altFilterTypes = new int[moduleCount];
                        frameFilters = new int[moduleCount];
                        for (int i = 0; i < paletteCount; i++) {
                            columnCodes[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        }

                        for (int i = 0; i < paletteCount; i++) {
                            frameOffsetY2[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        }

                        for (int i = 0; i < moduleCount; i++) {
                            filterTypes[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        }

                        for (int i = 0; i < moduleCount; i++) {
                            altFilterTypes[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        }

                        for (int i = 0; i < moduleCount; i++) {
                            frameFilters[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        }
                    }
                } else {
                    // Build an image per module for each wanted palette
                    int tmpOffset = offset;
                    for (int l = 0; l < paletteCount; l++) {
                        if ((paletteFlags & (1 << l)) == 0) {
                            continue;
                        }

                        // False only for the first image built in each palette.
                        boolean hasAlt = false;
                        offset = tmpOffset;
                        for (int i = 0; i < moduleCount; i++) {
                            // Always a 2-byte size here, even when flags2 has 0x80 set. The next
                            // module is found by this size, not by how far the pixel check reads.
                            short bytesRead = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            int tmpOff = offset;
                            int b;
                            if (GameConfig.setting125) {
                                b = colorIndexShort[i] & 0xFFFF;
                            } else {
                                b = moduleOffsetX[i] & 0xFF;
                            }

                            int h;
                            if (GameConfig.setting125) {
                                h = flagsShort[i] & 0xFFFF;
                            } else {
                                h = heightBytes[i] & 0xFF;
                            }

                            byte[] pngData = null;
                            if ((GameConfig.setting70) || ((!GameConfig.setting71) && (!GameConfig.setting72))) {
                                if ((cachedImages[l][i] == null)) {
                                    // Pixels are checked at the unrounded size, and the image is
                                    // encoded at the rounded one.
                                    pngData = validateBytePixels(data, offset, b, h);
                                    if (GameConfig.setting76) {
                                        // Rounds odd sizes up to even, so 7 becomes 8 and 8 stays
                                        // 8. Because this is idempotent, repeating it for each
                                        // frame below is harmless.
                                        b += b % 2;
                                        h += h % 2;
                                    }

                                    cachedImages[l][i] = encodeImage(l, hasAlt, pngData, b, h, 0);
                                    hasAlt = true;
                                }
                            } else {
                                for (int s = 0; s < GameConfig.setting61; s++) {
                                    // Stops at the frame count sized when the array was allocated.
                                    if (s >= cachedFrames[l][i].length) {
                                        break;
                                    }

                                    if ((GameConfig.setting145) && ((alphaLevels[i] & (1 << s)) == 0)) {
                                        continue;
                                    }

                                    if (cachedFrames[l][i][s] == null) {
                                        // Pixel data is checked once per module and shared by all
                                        // of its frames.
                                        if (pngData == null) {
                                            pngData = validateBytePixels(data, offset, b, h);
                                        }

                                        if (GameConfig.setting76) {
                                            b += b % 2;
                                            h += h % 2;
                                        }

                                        cachedFrames[l][i][s] = encodeImage(l, hasAlt, pngData, b, h, s);
                                        hasAlt = true;
                                    }
                                }
                            }

                            offset = tmpOff + bytesRead;
                        }
                    }
                }
            } else {
                //  Compute the size of the data, ignore multiple palettes
                if (GameConfig.setting175) {
                    frameBuffers = new byte[moduleCount][];
                } else {
                    if (GameConfig.setting98) {
                        frameDataWide = new short[moduleCount];
                    } else {
                        frameDataInt = new int[moduleCount];
                    }

                    int totalSize = 0;
                    int tmpOffset = offset;
                    for (int i = 0; i < moduleCount; i++) {
                        int bytesRead;
                        if ((flags2 & 0x80) != 0) {
                            bytesRead = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        } else {
                            bytesRead = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            if (bytesRead < 0) {
                                new StringBuffer()
                                        .append("LoadingModules: module ")
                                        .append(i)
                                        .append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
                            }
                        }

                        if (GameConfig.setting98) {
                            frameDataWide[i] = (short) (totalSize);
                        } else {
                            frameDataInt[i] = totalSize;
                        }

                        totalSize += bytesRead;
                        offset += bytesRead;
                    }

                    offset = tmpOffset;
                    frameData = new byte[totalSize];
                }

                for (int i = 0; i < moduleCount; i++) {
                    int bytesRead;
                    if ((flags2 & 0x80) != 0) {
                        bytesRead = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                    } else {
                        bytesRead = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        if (bytesRead < 0) {
                            new StringBuffer()
                                    .append("LoadingModules: module ")
                                    .append(i)
                                    .append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
                        }
                    }

                    if (GameConfig.setting159) {
                        new StringBuffer().append("module[").append(i).append("] size = ").append(bytesRead);
                    }

                    if (GameConfig.setting175) {
                        frameBuffers[i] = new byte[bytesRead];
                    }

                    System.arraycopy(data, offset, getFrameData(i), getFrameDataValue(i), bytesRead);
                    offset += bytesRead;
                }
            }
        }

        return offset;
    }

}
