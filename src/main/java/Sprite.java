import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Standard PNG file signature; PNG_PLTE and PNG_IDAT below are the ASCII PNG chunk type
     * names.
     * The standard eight-byte PNG file signature. 0x89 is written as -119 because Java bytes are
     * signed.
     * PNG 文件签名字节
     */
    protected static final byte[] PNG_SIGNATURE = {
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    protected static final byte[] PNG_IHDR = {
        73, 72, 68, 82
    };
    protected static final byte[] PNG_PLTE = {
        80, 76, 84, 69
    };
    protected static final byte[] PNG_TRNS = {
        116, 82, 78, 83
    };
    protected static final byte[] PNG_IDAT = {
        73, 68, 65, 84
    };
    protected static final byte[] PNG_IHDR_INDEXED;
    protected static final byte[] PNG_IEND;
    static final byte[] ZLIB_HEADER;
    static byte[] outputBuffer;
    /**
     * Used as the write position in outputBuffer while encoding, not as an image dimension.
     */
    static int outputPos;
    static int chunkDataStart;
    static int encodeModule;
    public static int[] crcTable;
    static int crcChunkIndex;
    int encodePalette;
    public static boolean scaleEnabled;
    public static boolean scaleByShift;
    public static int scaleShiftX;
    public static int scaleShiftY;
    public static int scaleDenX;
    public static int scaleDenY;
    public static int scaleNumX;
    public static int scaleNumY;
    /**
     * A negative slot disables storing created module images at 836.
     */
    int cacheSlot = -1;
    static short[][] cacheKeys;
    static int[] cacheHeads;
    static int[] cacheSizes;
    static Sprite[][] cacheOwners;
    private int lazyPalette = -1;
    private int cacheStamp = -1;
    private byte[] moduleStamps;
    private static final boolean SPRITE_OPTION;
    private static int[] effectParams;
    BitmapFont bitmapFont;
    private int visibleTop;
    int visibleBottom;
    boolean useBitmapFont = false;
    static int savedDrawPalette;
    static int textWidth;
    static int textHeight;
    int lineHeight;
    int spacing;
    private int charGap;
    int spaceWidth;
    private int topOffset;
    boolean underline = false;
    boolean bold = false;
    static byte[] sharedBytes;
    /**
     * Copies whatever sharedBytes holds when the sprite is constructed; reassigning sharedBytes
     * later does not change this field.
     */
    byte[] charIndex = sharedBytes;
    short[][] charBuckets;
    private short bucketCount;
    /**
     * A non-negative value scales the metric getters by fontScale/256, e.g. a width of 10 at 384
     * gives 15. The default -1 leaves them unscaled.
     * 8.8 fixed-point glyph scale. A negative value turns scaling off.
     */
    private int fontScale = -1;
    private int[] extents = new int[4];
    static short[] lineBreaks;
    /**
     * A value of -1 in clipStart or clipEnd lets drawString use the whole text.
     */
    static int clipStart;
    static int clipEnd;
    /**
     * When non-negative, drawString stops before this index.
     */
    static int anchorIndex;
    int[] fontColors;
    Object[][] recordObjects;
    short[][] recordX;
    short[][] recordY;
    short[][] recordWidth;
    short[][] recordHeight;
    short[][] recordSrcX;
    short[][] recordSrcY;
    int[][] recordTransforms;
    static int recordCount;
    static int recordSlot;
    /**
     * Mode 1 collects bounds and mode 3 records transform usage. Neither mode draws module images.
     */
    static int boundsMode;
    static int[] bufferA;
    /**
     * Shared 16-bit pixel output, used when colors4444 is on and argbPixels is off.
     */
    static short[] decodedShorts;
    static byte[] decodedBytes;
    static int[] bufferB;
    static int[] auxBuffer;
    int _nModules;
    byte[] moduleXByte;
    byte[] moduleYByte;
    short[] moduleXShort;
    short[] moduleYShort;
    /**
     * Module widths and heights, kept as shorts or as bytes
     */
    short[] moduleWidthShort;
    short[] moduleHeightShort;
    byte[] moduleWidthByte;
    byte[] moduleHeightByte;
    byte[] frameModuleCountByte;
    short[] frameModuleCountShort;
    short[] frameModuleStart;
    byte[] frameRectsByte;
    short[] frameRectsShort;
    byte[] frameExtraRectsByte;
    short[] frameExtraRectsShort;
    byte[] frameRectListByte;
    short[] frameRectListShort;
    short[] frameRectListStart;
    byte[] fmoduleRaw;
    byte[] fmoduleIndexByte;
    short[] fmoduleIndexShort;
    byte[] fmoduleFlags;
    short[] fmoduleXShort;
    short[] fmoduleYShort;
    byte[] fmoduleXByte;
    byte[] fmoduleYByte;
    byte[] fmoduleExtra;
    byte[] animFrameCountByte;
    short[] animFrameCountShort;
    short[] animFrameStart;
    byte[] aframeRaw;
    byte[] aframeFrameByte;
    short[] aframeFrameShort;
    byte[] aframeTime;
    short[] aframeXShort;
    short[] aframeYShort;
    byte[] aframeXByte;
    byte[] aframeYByte;
    byte[] aframeFlags;
    short[][] moduleRemaps;
    int currentRemap;
    byte[] imageData;
    /**
     * Start of each module in imageData when shortImageDataStarts is on.
     */
    short[] imageDataStartShort;
    int[] imageDataStartInt;
    byte[][] imageDataBuffers;
    int formatFlags;
    /**
     * Colour tables indexed by palette then colour, as 4444 shorts when colors4444 is on.
     * One 16-bit palette per slot, selected by currentPalette.
     */
    short[][] shortPalettes;
    /**
     * Colour tables indexed by palette then colour, as ARGB ints when colors4444 is off.
     * One 32-bit palette per slot, selected by currentPalette. The top byte of an entry is its
     * alpha, and zero marks the entry used for padding.
     */
    int[][] intPalettes;
    byte[] pngPalettes;
    /**
     * Number of palettes in the sprite
     */
    int paletteCount;
    /**
     * Number of colours in each palette
     */
    int colorCount;
    int currentPalette;
    /**
     * Set when a palette holds transparent colours
     */
    boolean hasTransparency;
    /**
     * Set when a palette holds partly transparent colours
     */
    boolean hasPartialAlpha;
    int cacheFlags;
    /**
     * Key of the module data format
     * Encoding tag. A branch is taken only when the tag matches and the matching GameConfig flag
     * is also on.
     */
    short dataFormat;
    /**
     * Together with indexShift, set only for the two index data formats handled in parseSprite.
     */
    int indexMask;
    /**
     * indexShift and indexMask split a run byte into a count (high bits) and a palette index (low
     * bits). They are used only by the run-length encodings that pack both into one byte.
     */
    int indexShift;
    boolean debugLog;
    /**
     * When non-null under buffer rendering, culling uses the static clip fields below instead of the
     * Graphics clip.
     */
    static int[] overrideClip;
    /**
     * Clip rectangle that blendRegion and fillRegionAlpha apply on top of the destination buffer
     * bounds.
     * The clip rectangle is static and shared by every sprite. drawBlendedLine intersects it with
     * the target buffer on each call.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int textAnchor;
    static int textLines;
    static int textCursor;
    short[][][] cachedModuleShorts;
    /**
     * Indexed by palette, module and transform.
     */
    Image[][][] cachedTransformImages;
    int[][][] cachedModuleInts;
    /**
     * Indexed by palette and module, one image each.
     */
    Image[][] cachedImages;
    int[][][] frameRgbCache;
    Image[][] frameImageCache;
    Image[] frameImages;
    int[] plteCrcs;
    int[] trnsCrcs;
    int[] ihdrCrcs;
    int[] idatAdlers;
    int[] idatCrcs;
    static int imageCount;
    static int imageBytes;
    /**
     * Indexed by flags & 7, this gives the transform passed to drawRegion or createImage. A value of
     * 0 means none.
     */
    static final int[] TRANSFORM_SWAP;
    static final int[] TRANSFORM_FLIP_X;
    static final int[] TRANSFORM_FLIP_Y;
    static final int[] TRANSFORM_ROTATE;
    byte[] moduleTypes;
    byte[] moduleColorIndex;
    int[] moduleColors;
    /**
     * For each module, a bitmask of which frames to build.
     */
    byte[] moduleUsage;
    /**
     * These bounds are grown, never shrunk, while boundsMode is 1. The max values are exclusive
     * edges.
     */
    static int dirtyMinX;
    static int dirtyMinY;
    static int dirtyMaxX;
    static int dirtyMaxY;
    static int[] scratchBounds;
    static boolean cacheSuppressed;
    static boolean skipPaint;
    static int layerMask;
    /**
     * The sign bit freezes the single-module cache key. The lower bits hold palette << 16 | module.
     */
    static int dirtyFlags;

    // Module extra parameters and, per module that has them, its index and start in moduleParams
    short[] moduleParams;
    short[] moduleParamIndex;

    static {
        final byte[] iendType = {
            73, 69, 78, 68
        };
        final byte[] ihdrRgba = {
            8, 6, 0, 0, 0
        };
        PNG_IHDR_INDEXED = new byte[] {
            8, 3, 0, 0, 0
        };
        PNG_IEND = new byte[] {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
            96, -126
        };
        ZLIB_HEADER = new byte[] {
            120, -100, 1
        };
        crcTable = new int[256];
        buildCrcTable();
        scaleEnabled = false;
        scaleByShift = false;
        scaleNumX = 0;
        scaleNumY = 0;
        // Read once at class initialisation; later changes to the config value do not reach this
        // constant.
        SPRITE_OPTION = GameConfig.useSpriteOption;
        effectParams = null;
        clipStart = -1;
        clipEnd = -1;
        anchorIndex = -1;
        recordCount = -1;
        recordSlot = -1;
        boundsMode = 0;
        // Each transform table maps every value 0..7 to a distinct value in 0..7. FLIP_X and
        // FLIP_Y undo themselves when applied twice; SWAP and ROTATE do not.
        TRANSFORM_SWAP = new int[] {0, 2, 1, 3, 5, 7, 4, 6};
        TRANSFORM_FLIP_X = new int[] {1, 0, 3, 2, 6, 7, 4, 5};
        TRANSFORM_FLIP_Y = new int[] {2, 3, 0, 1, 5, 4, 7, 6};
        TRANSFORM_ROTATE = new int[] {4, 5, 6, 7, 3, 2, 1, 0};
        scratchBounds = new int[4];
        cacheSuppressed = true;
        skipPaint = false;
    }

    final void decodeImage(final byte[] data, final int start) {
        this.loadFromBytes(data, start, 16777215, 1, null);
    }

    /**
     * Reads the module section starting at pos and returns the offset just past it, so the next
     * section reader starts where this one ends. formatFlags must be set before calling, because
     * it picks field widths and which optional fields are present.
     */
    private int readModules(int pos, final byte[] data) {
        // All multi-byte values in this data are little-endian. A count of 32768 or more becomes
        // negative after the short cast and skips all per-module reading below.
        this._nModules = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (GameConfig.debugLoading) {
            new StringBuffer().append("nModules = ").append(this._nModules);
        }
        int paramModules = 0;
        int paramCount = 0;
        short[][] paramsTemp = null;
        if (this._nModules > 0) {
            if (GameConfig.shortModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 0x20) != 0x0)) {
                this.moduleXShort = new short[this._nModules];
                this.moduleYShort = new short[this._nModules];
            }
            else if (GameConfig.byteModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 0x2) != 0x0)) {
                this.moduleXByte = new byte[this._nModules];
                this.moduleYByte = new byte[this._nModules];
            }
            if (GameConfig.shortModuleSizes) {
                this.moduleWidthShort = new short[this._nModules];
                this.moduleHeightShort = new short[this._nModules];
            }
            else {
                this.moduleWidthByte = new byte[this._nModules];
                this.moduleHeightByte = new byte[this._nModules];
            }
            if (GameConfig.typedModules) {
                this.moduleTypes = new byte[this._nModules];
                if (GameConfig.byteModuleColors) {
                    this.moduleColorIndex = new byte[this._nModules];
                }
                else {
                    this.moduleColors = new int[this._nModules];
                }
            }
            boolean hasColor = false;
            boolean hasImagePos = false;
            boolean hasSize = false;
            for (int i = 0; i < this._nModules; ++i) {
                int hasTwoParams = 0;
                int hasFourParams = 0;
                if (GameConfig.typedModules) {
                    // Type byte 0 is a plain image module with a position and a size. The 25x
                    // codes select coloured or size-only modules, and some carry two or four extra
                    // 16-bit values.
                    if ((data[pos] & 0xFF) == 0x0) {
                        ++pos;
                        this.moduleTypes[i] = 0;
                        hasColor = false;
                        hasImagePos = true;
                        hasSize = true;
                    }
                    else if ((data[pos] & 0xFF) == 255) {
                        ++pos;
                        this.moduleTypes[i] = 1;
                        hasColor = true;
                        hasImagePos = false;
                        hasSize = true;
                    }
                    else if ((data[pos] & 0xFF) == 254) {
                        ++pos;
                        this.moduleTypes[i] = 2;
                        hasColor = true;
                        hasImagePos = false;
                        hasSize = true;
                    }
                    else if ((data[pos] & 0xFF) == 253) {
                        ++pos;
                        this.moduleTypes[i] = 5;
                        hasColor = false;
                        hasImagePos = false;
                        hasSize = true;
                    }
                    else if ((data[pos] & 0xFF) == 252) {
                        ++pos;
                        this.moduleTypes[i] = 3;
                        hasColor = true;
                        hasImagePos = false;
                        hasSize = true;
                        hasTwoParams = 1;
                    }
                    else if ((data[pos] & 0xFF) == 251) {
                        ++pos;
                        this.moduleTypes[i] = 4;
                        hasColor = true;
                        hasImagePos = false;
                        hasSize = true;
                        hasTwoParams = 1;
                    }
                    else if ((data[pos] & 0xFF) == 250) {
                        ++pos;
                        this.moduleTypes[i] = 6;
                        hasColor = true;
                        hasImagePos = false;
                        hasSize = false;
                        hasFourParams = 1;
                    }
                    else if ((data[pos] & 0xFF) == 249) {
                        ++pos;
                        this.moduleTypes[i] = 7;
                        hasColor = true;
                        hasImagePos = false;
                        hasSize = false;
                        hasFourParams = 1;
                    }
                    else {
                        final StringBuffer message = new StringBuffer().append("Invalid module type : ");
                        final byte typeByte = data[pos];
                        message.append(typeByte & 0xFF).append("   module #").append(i);
                    }
                }
                else if ((data[pos] & 0xFF) == 0x0) {
                    ++pos;
                    hasColor = false;
                    hasImagePos = true;
                    hasSize = true;
                }
                else {
                    final StringBuffer message = new StringBuffer().append("Invalid module type : ");
                    final byte typeByte = data[pos];
                    message.append(typeByte & 0xFF).append("   module #").append(i);
                }
                // A colour always takes 4 bytes. In byte mode only the first byte is kept as an
                // index and the other 3 are skipped; otherwise the 4 bytes form an int, low byte
                // first.
                if (GameConfig.typedModules && hasColor) {
                    if (GameConfig.byteModuleColors) {
                        this.moduleColorIndex[i] = data[pos++];
                        pos += 3;
                    }
                    else {
                        this.moduleColors[i] = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24));
                    }
                }
                if (hasImagePos) {
                    // The position width test must match the one used for allocation above. If
                    // neither position form is enabled, no position bytes are read even for image
                    // modules.
                    if (GameConfig.shortModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 0x20) != 0x0)) {
                        this.moduleXShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.moduleYShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    else if (GameConfig.byteModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 0x2) != 0x0)) {
                        this.moduleXByte[i] = data[pos++];
                        this.moduleYByte[i] = data[pos++];
                    }
                }
                if (hasSize) {
                    if (GameConfig.shortModuleSizes) {
                        // With format flags in use and flag 0x10 clear, width and height are one
                        // unsigned byte each (0..255). Otherwise they are two bytes each.
                        if (GameConfig.useFormatFlags && (this.formatFlags & 0x10) == 0x0) {
                            this.moduleWidthShort[i] = (short)(data[pos++] & 0xFF);
                            this.moduleHeightShort[i] = (short)(data[pos++] & 0xFF);
                        }
                        else {
                            this.moduleWidthShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.moduleHeightShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                    else {
                        // Stored as raw bytes, so sizes above 127 are held as negative byte
                        // values.
                        this.moduleWidthByte[i] = data[pos++];
                        this.moduleHeightByte[i] = data[pos++];
                    }
                }
                if (GameConfig.typedModules) {
                    if (hasTwoParams != 0) {
                        // paramsTemp is created only when the first module with extra values
                        // appears, so sprites without them allocate nothing here.
                        if (paramsTemp == null) {
                            paramsTemp = new short[this._nModules][];
                        }
                        (paramsTemp[i] = new short[2])[0] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        paramsTemp[i][1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        ++paramModules;
                        paramCount += 2;
                    }
                    if (hasFourParams != 0) {
                        if (paramsTemp == null) {
                            paramsTemp = new short[this._nModules][];
                        }
                        (paramsTemp[i] = new short[4])[0] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        paramsTemp[i][1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        paramsTemp[i][2] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        paramsTemp[i][3] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        ++paramModules;
                        paramCount += 4;
                    }
                }
            }
            // The per-module values are packed into one flat array plus an index, to avoid keeping
            // one small array per module.
            if (GameConfig.typedModules && paramModules > 0) {
                this.moduleParams = new short[paramCount];
                this.moduleParamIndex = new short[paramModules << 1];
                int entry = 0;
                short paramPos = 0;
                for (short module = 0; module < this._nModules; ++module) {
                    int moduleParamCount;
                    // This must match the type codes that set hasTwoParams and hasFourParams in
                    // the first loop (types 3 and 4 take two values, 6 and 7 take four). Otherwise
                    // the copy runs past moduleParams or reads a null paramsTemp entry.
                    if (this.moduleTypes[module] == 3 || this.moduleTypes[module] == 4) {
                        moduleParamCount = 2;
                    }
                    else if (this.moduleTypes[module] == 6 || this.moduleTypes[module] == 7) {
                        moduleParamCount = 4;
                    }
                    else {
                        moduleParamCount = -1;
                    }
                    if (moduleParamCount > 0) {
                        // moduleParamIndex holds (module, start) pairs in module order. For
                        // example, with module 2 of type 3 and module 5 of type 6, moduleParams
                        // has 6 entries and moduleParamIndex is {2, 0, 5, 2}.
                        this.moduleParamIndex[(entry << 1) + 0] = module;
                        this.moduleParamIndex[(entry << 1) + 1] = paramPos;
                        for (int k = 0; k < moduleParamCount; ++k) {
                            this.moduleParams[paramPos++] = paramsTemp[module][k];
                        }
                        // Each per-module temporary array is dropped once its values are copied
                        // into the flat moduleParams array.
                        paramsTemp[module] = null;
                        ++entry;
                    }
                }
            }
        }
        if (GameConfig.moduleUsageTable) {
            if (GameConfig.debugLoading) {
                final StringBuffer message = new StringBuffer().append("Module Usage: offset = ").append(pos);
                message.append(" _nModules = ").append(this._nModules);
            }
            if (!GameConfig.useFormatFlags || (this.formatFlags & 0x40) != 0x0) {
                // The usage table is one raw byte per module, copied as-is.
                this.moduleUsage = new byte[this._nModules];
                System.arraycopy(data, pos, this.moduleUsage, 0, this._nModules);
                pos += this._nModules;
            }
        }
        return pos;
    }

    /**
     * Reads the frame-module section and returns the offset after it. Each record is read in the
     * order index, x, y, optional extra byte, flags.
     */
    private int readFrameModules(int pos, final byte[] data) {
        final short nFModules = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (GameConfig.debugLoading) {
            new StringBuffer().append("nFModules = ").append(nFModules);
        }
        if (nFModules > 0) {
            // Raw mode keeps each record as 4 unparsed bytes, so its layout must already be
            // exactly 4 bytes per record.
            if (GameConfig.rawFrameRecords) {
                // Frame modules kept as raw 4-byte records
                this.fmoduleRaw = new byte[nFModules << 2];
                System.arraycopy(data, pos, this.fmoduleRaw, 0, this.fmoduleRaw.length);
                pos += this.fmoduleRaw.length;
            }
            else {
                if (!GameConfig.shortFmoduleIndices && (!GameConfig.shortFmoduleIndicesByFlag || (this.formatFlags & 0x100000) == 0x0)) {
                    this.fmoduleIndexByte = new byte[nFModules];
                }
                else {
                    this.fmoduleIndexShort = new short[nFModules];
                }
                if (GameConfig.shortFmoduleOffsets) {
                    this.fmoduleXShort = new short[nFModules];
                    this.fmoduleYShort = new short[nFModules];
                }
                else {
                    this.fmoduleXByte = new byte[nFModules];
                    this.fmoduleYByte = new byte[nFModules];
                }
                this.fmoduleFlags = new byte[nFModules];
                if (GameConfig.fmoduleExtraBytes && (!GameConfig.useFormatFlags || (this.formatFlags & 0x4000) != 0x0)) {
                    this.fmoduleExtra = new byte[nFModules];
                }
                for (int i = 0; i < nFModules; ++i) {
                    // The index width test differs from the allocation test above but picks the
                    // same array in every case: two bytes only when flag 0x100000 is set and one
                    // of the 16-bit options is on. A one-byte index stored in the short array is
                    // zero-extended to 0..255, while one stored in the byte array keeps its raw
                    // signed value.
                    if (!GameConfig.shortFmoduleIndices && !GameConfig.shortFmoduleIndicesByFlag || (this.formatFlags & 0x100000) == 0x0) {
                        if (GameConfig.shortFmoduleIndices) {
                            this.fmoduleIndexShort[i] = (short)(data[pos++] & 0xFF);
                        }
                        else {
                            this.fmoduleIndexByte[i] = data[pos++];
                        }
                    }
                    else {
                        this.fmoduleIndexShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    if (GameConfig.shortFmoduleOffsets) {
                        // With flag 0x400 clear, offsets are one signed byte (-128..127),
                        // sign-extended into the short. Otherwise they are two bytes, low byte
                        // first.
                        if (GameConfig.useFormatFlags && (this.formatFlags & 0x400) == 0x0) {
                            this.fmoduleXShort[i] = (short)data[pos++];
                            this.fmoduleYShort[i] = (short)data[pos++];
                        }
                        else {
                            this.fmoduleXShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.fmoduleYShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                    else {
                        this.fmoduleXByte[i] = data[pos++];
                        this.fmoduleYByte[i] = data[pos++];
                    }
                    // The extra byte sits between the offsets and the flags, so its presence test
                    // must match the allocation test above.
                    if (GameConfig.fmoduleExtraBytes && (!GameConfig.useFormatFlags || (this.formatFlags & 0x4000) != 0x0)) {
                        this.fmoduleExtra[i] = data[pos++];
                    }
                    this.fmoduleFlags[i] = data[pos++];
                }
            }
        }
        return pos;
    }

    /**
     * Reads the optional rect list, then frames, frame rects and extra rects, in that fixed order,
     * and returns the offset after them.
     */
    private int readFrames(int pos, final byte[] data) {
        // When flag 0x8000 is set, the shared rect list comes before the frame count. Each rect is
        // 4 values, one byte each if flag 0x400 is clear and two bytes each otherwise.
        if (GameConfig.frameRectLists && (this.formatFlags & 0x8000) != 0x0) {
            final short rectCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if ((this.formatFlags & 0x400) == 0x0) {
                this.frameRectListByte = new byte[rectCount << 2];
                System.arraycopy(data, pos, this.frameRectListByte, 0, rectCount << 2);
                pos += rectCount << 2;
            }
            else {
                this.frameRectListShort = new short[rectCount << 2];
                pos = this.readShorts(data, pos, this.frameRectListShort, 0, rectCount << 2, false);
            }
        }
        final short nFrames = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (GameConfig.debugLoading) {
            new StringBuffer().append("nFrames = ").append(nFrames).append("    @ offset ").append(pos - 2);
        }
        if (nFrames > 0) {
            if (!GameConfig.shortFrameModuleCounts && (!GameConfig.shortFrameModuleCountsByFlag || (this.formatFlags & 0x800) == 0x0)) {
                this.frameModuleCountByte = new byte[nFrames];
            }
            else {
                this.frameModuleCountShort = new short[nFrames];
            }
            this.frameModuleStart = new short[nFrames];
            short moduleStart = 0;
            if (GameConfig.frameRectLists && (this.formatFlags & 0x8000) != 0x0) {
                this.frameRectListStart = new short[nFrames + 1];
            }
            short rectListPos = 0;
            for (int i = 0; i < nFrames; ++i) {
                if (GameConfig.debugLoading) {
                    new StringBuffer().append("    ").append(i).append("    @ offset ").append(pos);
                }
                // Count width follows the same rule as the frame-module index, with flag 0x800:
                // two bytes only with that flag and a 16-bit option; otherwise one byte,
                // zero-extended into the short array.
                if ((!GameConfig.shortFrameModuleCounts && !GameConfig.shortFrameModuleCountsByFlag) || (this.formatFlags & 0x800) == 0x0) {
                    if (GameConfig.shortFrameModuleCounts) {
                        this.frameModuleCountShort[i] = (short)(data[pos++] & 0xFF);
                    }
                    else {
                        this.frameModuleCountByte[i] = data[pos++];
                    }
                }
                else {
                    this.frameModuleCountShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                if (GameConfig.computeFrameModuleStarts) {
                    // Starts are a running sum of the counts, so frames use consecutive ranges of
                    // frame modules. For example, counts 3, 2, 4 give starts 0, 3, 5.
                    this.frameModuleStart[i] = moduleStart;
                    moduleStart += this.getFrameModuleCount(i);
                }
                else {
                    // Without computed offsets, each frame stores its own 16-bit start right after
                    // its count.
                    this.frameModuleStart[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                // The second flag test repeats the first and changes nothing.
                if (GameConfig.frameRectLists && (this.formatFlags & 0x8000) != 0x0 && (this.formatFlags & 0x8000) != 0x0) {
                    this.frameRectListStart[i] = rectListPos;
                    // The per-frame rect count is one signed byte, so it adds at most 127 per
                    // frame.
                    rectListPos += (short)data[pos++];
                }
            }
            if (GameConfig.frameRectLists && (this.formatFlags & 0x8000) != 0x0) {
                // The extra last entry holds the total rect count, so frame i owns the entries
                // from frameRectListStart[i] up to frameRectListStart[i + 1]. For example,
                // per-frame counts 2, 0, 1 give starts 0, 2, 2, 3.
                this.frameRectListStart[this.frameRectListStart.length - 1] = rectListPos;
            }
            if (!GameConfig.noFrameRectData && (this.formatFlags & 0x1000) == 0x0) {
                if (GameConfig.storeFrameRects) {
                    final int rectSize = nFrames << 2;
                    // Rect values are signed bytes when flag 0x400 is clear and 16-bit values
                    // otherwise. This is the same flag that selects the width of frame-module
                    // offsets.
                    if ((this.formatFlags & 0x400) == 0x0) {
                        this.frameRectsByte = new byte[rectSize];
                        for (int j = 0; j < rectSize; ++j) {
                            this.frameRectsByte[j] = data[pos++];
                        }
                    }
                    else {
                        this.frameRectsShort = new short[rectSize];
                        for (int j = 0; j < rectSize; ++j) {
                            this.frameRectsShort[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                }
                else if ((this.formatFlags & 0x400) == 0x0) {
                    pos += nFrames << 2;
                }
                else {
                    // Skipped rects must advance by exactly the size the load branch would read, 4
                    // bytes per frame or 4 two-byte values per frame, or every later section is
                    // read from the wrong offset.
                    pos += nFrames << 3;
                }
            }
            // Extra rects follow the frame rects and use the same 4-values-per-frame layout and
            // width rule.
            if (GameConfig.frameExtraRects && (!GameConfig.useFormatFlags || (this.formatFlags & 0x2000) != 0x0)) {
                final int extraSize = nFrames << 2;
                if ((this.formatFlags & 0x400) == 0x0) {
                    this.frameExtraRectsByte = new byte[extraSize];
                    for (int j = 0; j < extraSize; ++j) {
                        this.frameExtraRectsByte[j] = data[pos++];
                    }
                }
                else {
                    this.frameExtraRectsShort = new short[extraSize];
                    for (int j = 0; j < extraSize; ++j) {
                        this.frameExtraRectsShort[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Reads the animation-frame section and returns the offset after it. Each record is read in
     * the order frame index, time, x, y, flags.
     */
    private int readAnimFrames(int pos, final byte[] data) {
        final short nAFrames = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (GameConfig.debugLoading) {
            new StringBuffer().append("nAFrames = ").append(nAFrames);
        }
        if (nAFrames > 0) {
            if (GameConfig.rawFrameRecords) {
                // Animation frames kept as raw 5-byte records
                this.aframeRaw = new byte[nAFrames * 5];
                System.arraycopy(data, pos, this.aframeRaw, 0, this.aframeRaw.length);
                pos += this.aframeRaw.length;
            }
            else {
                if (!GameConfig.shortAframeFrames && (!GameConfig.shortAframeFramesByFlag || (this.formatFlags & 0x200000) == 0x0)) {
                    this.aframeFrameByte = new byte[nAFrames];
                }
                else {
                    this.aframeFrameShort = new short[nAFrames];
                }
                this.aframeTime = new byte[nAFrames];
                if (GameConfig.shortAframeOffsets) {
                    this.aframeXShort = new short[nAFrames];
                    this.aframeYShort = new short[nAFrames];
                }
                else {
                    this.aframeXByte = new byte[nAFrames];
                    this.aframeYByte = new byte[nAFrames];
                }
                this.aframeFlags = new byte[nAFrames];
                for (int i = 0; i < nAFrames; ++i) {
                    // The index is two bytes only when flag 0x200000 is set and a 16-bit option is
                    // on; otherwise it is one byte.
                    if (!GameConfig.shortAframeFrames && !GameConfig.shortAframeFramesByFlag || (this.formatFlags & 0x200000) == 0x0) {
                        if (GameConfig.shortAframeFrames) {
                            this.aframeFrameShort[i] = (short)(data[pos++] & 0xFF);
                        }
                        else {
                            this.aframeFrameByte[i] = data[pos++];
                        }
                    }
                    else {
                        this.aframeFrameShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    this.aframeTime[i] = data[pos++];
                    if (GameConfig.shortAframeOffsets) {
                        // With flag 0x40000 clear, offsets are one signed byte each; otherwise
                        // they are two bytes, low byte first.
                        if (GameConfig.useFormatFlags && (this.formatFlags & 0x40000) == 0x0) {
                            this.aframeXShort[i] = (short)data[pos++];
                            this.aframeYShort[i] = (short)data[pos++];
                        }
                        else {
                            this.aframeXShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.aframeYShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                    else {
                        this.aframeXByte[i] = data[pos++];
                        this.aframeYByte[i] = data[pos++];
                    }
                    this.aframeFlags[i] = data[pos++];
                }
            }
        }
        return pos;
    }

    /**
     * Reads the animation table and returns the offset after it. Each animation has a frame count
     * and a start into the animation-frame arrays.
     */
    private int readAnims(int pos, final byte[] data) {
        final short nAnims = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (GameConfig.debugLoading) {
            new StringBuffer().append("nAnims = ").append(nAnims);
        }
        if (nAnims > 0) {
            if (!GameConfig.shortAnimFrameCounts && (!GameConfig.shortAnimFrameCountsByFlag || (this.formatFlags & 0x80000) == 0x0)) {
                this.animFrameCountByte = new byte[nAnims];
            }
            else {
                this.animFrameCountShort = new short[nAnims];
            }
            this.animFrameStart = new short[nAnims];
            short frameStart = 0;
            for (int i = 0; i < nAnims; ++i) {
                // Count width follows the same rule as for frames, using flag 0x80000.
                if ((!GameConfig.shortAnimFrameCounts && !GameConfig.shortAnimFrameCountsByFlag) || (this.formatFlags & 0x80000) == 0x0) {
                    if (GameConfig.shortAnimFrameCounts) {
                        this.animFrameCountShort[i] = (short)(data[pos++] & 0xFF);
                    }
                    else {
                        this.animFrameCountByte[i] = data[pos++];
                    }
                }
                else {
                    this.animFrameCountShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                if (GameConfig.computeAnimFrameStarts) {
                    // Computed starts are a running sum of counts, as for frame modules. For
                    // example, counts 4, 1 give starts 0, 4.
                    this.animFrameStart[i] = frameStart;
                    frameStart += this.getAnimFrameCount(i);
                }
                else {
                    this.animFrameStart[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
        }
        return pos;
    }


    private void loadFromBytes(byte[] data, int offset, int paletteFlags,
        int defaultUsage, Image image)
    {
        int k = 0;
        try
        {
            if (data == null)
            {
                return;
            }
            if (GameConfig.debugLoading)
            {
                new StringBuffer().append("ASprite.Load(").append(data.length)
                        .append(" bytes, ").append(offset).append(")...").append(this);
            }
            if (!GameConfig.skipGc && cacheSuppressed)
            {
                System.gc();
            }
            // The version is little endian. Example: bytes 0xDF then 0x05 give 0x5DF.
            short r = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (GameConfig.debugLoading)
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
            formatFlags = (data[offset++] & 0xFF)
                    + ((data[offset++] & 0xFF) << 8)
                    + ((data[offset++] & 0xFF) << 16)
                    + ((data[offset++] & 0xFF) << 24);
            if (GameConfig.debugLoading)
            {
                new StringBuffer().append("  bs_flags = 0x").append(Integer.toHexString(formatFlags));
            }
            // Each reader returns the offset just past its section. The sections must be read in
            // this order because they are stored in this order.
            if (GameConfig.altFormat)
            {
                offset = readModulesAlt(offset, data);
                offset = readFrameModulesAlt(offset, data);
                offset = readFramesAlt(offset, data);
                offset = readAnimFramesAlt(offset, data);
                offset = readAnimsAlt(offset, data);
            }
            else
            {
                offset = readModules(offset, data);
                offset = readFrameModules(offset, data);
                offset = readFrames(offset, data);
                offset = readAnimFrames(offset, data);
                offset = readAnims(offset, data);
            }
            // With no frame modules, the image, palette and raw sections are never read.
            if (_nModules <= 0)
            {
                if (GameConfig.showWarnings)
                {
                    System.out
                            .println("WARNING: sprite with num modules = "
                                    + _nModules);
                }
                if (!GameConfig.skipGc && cacheSuppressed)
                {
                    System.gc();
                }
                return;
            }
            // An optional section is read only when its flag bit is set, unless useFormatFlags is off.
            // In that case every enabled section is assumed to be present.
            if (GameConfig.loadImageData && (!GameConfig.useFormatFlags || (formatFlags & 0x1000000) != 0))
            {
                offset = parseSprite(offset, data, paletteFlags, defaultUsage);
            }
            if (GameConfig.loadPalettes && (!GameConfig.useFormatFlags || (formatFlags & 0x20000000) != 0))
            {
                offset = readPaletteBlock(offset, data, paletteFlags);
            }
            if (GameConfig.loadRawData && (!GameConfig.useFormatFlags || (formatFlags & 0x8) != 0))
            {
                loadRawPixels(offset, data);
            }
            if (GameConfig.keepImages)
            {
                frameImages = new Image[GameConfig.maxImages];
                // Slot 0 always holds the image passed in, and the other slots start empty.
                frameImages[0] = image;
            }
            if (GameConfig.moduleRemapEnabled)
            {
                moduleRemaps = new short[GameConfig.maxPalettes][];
                // -1 means no remap is current yet.
                currentRemap = -1;
            }
            if (GameConfig.keepCaches && !GameConfig.keepFrameMaps)
            {
                if (!GameConfig.colors4444)
                {
                    intPalettes = null;
                }
                else
                {
                    shortPalettes = null;
                }
            }
            // Precompute the bounding box of every frame
            if (GameConfig.storeFrameRects && (GameConfig.noFrameRectData || (formatFlags & 0x1000) != 0))
            {
                int i = getFrameCount();
                if (i > 0)
                {
                    if ((formatFlags & 0x400) == 0)
                    {
                        // Each frame stores four entries: x, y, width, height. Bit 0x400 selects
                        // short storage over byte storage.
                        frameRectsByte = new byte[i << 2];
                        for (int m = 0; m < i; m++)
                        {
                            computeBounds(scratchBounds, m, 0, 0, 0);
                            // k runs across all frames, so frame m starts at entry 4 * m.
                            frameRectsByte[k++] = (byte) scratchBounds[0];
                            frameRectsByte[k++] = (byte) scratchBounds[1];
                            // Width and height are stored as max minus min. Example: bounds (-3,
                            // -5, 10, 7) are stored as -3, -5, 13, 12.
                            frameRectsByte[k++] = (byte) (scratchBounds[2] - scratchBounds[0]);
                            frameRectsByte[k++] = (byte) (scratchBounds[3] - scratchBounds[1]);
                        }
                    }
                    else
                    {
                        frameRectsShort = new short[i << 2];
                        for (int m = 0; m < i; m++)
                        {
                            computeBounds(scratchBounds, m, 0, 0, 0);
                            frameRectsShort[k++] = (short) scratchBounds[0];
                            frameRectsShort[k++] = (short) scratchBounds[1];
                            frameRectsShort[k++] = (short) (scratchBounds[2] - scratchBounds[0]);
                            frameRectsShort[k++] = (short) (scratchBounds[3] - scratchBounds[1]);
                        }
                    }
                }
            }
            if (!GameConfig.skipGc && cacheSuppressed)
            {
                System.gc();
            }
        }
        catch (Exception e)
        {
            if (GameConfig.showWarnings)
            {
                new StringBuffer().append("ASprite.Load().").append(e);
            }
            new StringBuffer().append("Asprite.Load. error while loading sprite : ")
                    .append(e);
            e.printStackTrace();
        }
        if (auxBuffer != null)
        {
            computeOffsetBounds(null, 0, 0, 0, 0);
        }
    }

    final void releaseCaches()
    {
        // With keepCaches set, nothing is ever released.
        if (GameConfig.keepCaches)
        {
            return;
        }
        if (GameConfig.loadPalettes)
        {
            if (GameConfig.trackMemory)
            {
                imageCount--;
                imageBytes -= getImageData(0).length;
            }
            if (!GameConfig.useFormatFlags || (formatFlags & 0x20000000) != 0)
            {
                pngPalettes = null;
            }
        }
        pngPalettes = null;
        shortPalettes = null;
        intPalettes = null;
        if (GameConfig.separateImageData)
        {
            if (imageDataBuffers != null)
            {
                for (int i = 0; i < imageDataBuffers.length; i++)
                {
                    imageDataBuffers[i] = null;
                }
                imageDataBuffers = null;
            }
        }
        else
        {
            imageData = null;
            if (GameConfig.shortImageDataStarts)
            {
                imageDataStartShort = null;
            }
            else
            {
                imageDataStartInt = null;
            }
        }
        // Module maps are freed only when the sprite has the raw data bit, and not while bit 0 of
        // cacheFlags locks them.
        if (GameConfig.loadRawData && (formatFlags & 0x8) != 0)
        {
            if (!GameConfig.pixelArrayCache && (!GameConfig.optionalPixelArrayCache || (cacheFlags & 0x1) == 0))
            {
                if (cachedModuleInts != null)
                {
                    for (int i = 0; i < cachedModuleInts.length; i++)
                    {
                        if (cachedModuleInts[i] != null)
                        {
                            for (int j = 0; j < cachedModuleInts[i].length; j++)
                            {
                                cachedModuleInts[i][j] = null;
                            }
                        }
                        cachedModuleInts[i] = null;
                    }
                    cachedModuleInts = null;
                }
            }
        }
        if (!GameConfig.skipGc && cacheSuppressed)
        {
            System.gc();
        }
    }

    void setCurrentRemap(int remap)
    {
        if (GameConfig.moduleRemapEnabled)
        {
            currentRemap = remap;
        }
    }

    private int getCurrentRemap()
    {
        if (GameConfig.moduleRemapEnabled)
        {
            return currentRemap;
        }
        return -1;
    }

    final int getAframeTime(int anim, int aframe)
    {
        if (GameConfig.rawFrameRecords)
        {
            // Byte 1 of the 5-byte packed entry, read unsigned.
            return aframeRaw[(animFrameStart[anim] + aframe) * 5 + 1] & 0xFF;
        }
        return aframeTime[animFrameStart[anim] + aframe] & 0xFF;
    }

    final int getAnimFrameCount(int anim)
    {
        if (!GameConfig.shortAnimFrameCounts && (!GameConfig.shortAnimFrameCountsByFlag || (formatFlags & 0x80000) == 0))
        {
            // Byte counts are read unsigned (0..255); flag 0x80000 switches to the short table.
            return animFrameCountByte[anim] & 0xFF;
        }
        return animFrameCountShort[anim];
    }

    private int getFrameModuleCount(int frame)
    {
        if (!GameConfig.shortFrameModuleCounts && (!GameConfig.shortFrameModuleCountsByFlag || (formatFlags & 0x800) == 0))
        {
            return frameModuleCountByte[frame] & 0xFF;
        }
        return frameModuleCountShort[frame];
    }

    final int getBoundsWidth(int frame)
    {
        if (GameConfig.storeFrameRects)
        {
            if ((formatFlags & 0x400) == 0)
            {
                // Width and height are read unsigned, while x and y below are read signed, so byte
                // storage gives x and y in -128..127 and size in 0..255.
                return frameRectsByte[(frame << 2) + 2] & 0xFF;
            }
            return frameRectsShort[(frame << 2) + 2] & 0xFFFF;
        }
        computeBounds(scratchBounds, frame, 0, 0, 0);
        return scratchBounds[2] - scratchBounds[0];
    }

    final int getBoundsHeight(int frame)
    {
        if (GameConfig.storeFrameRects)
        {
            if ((formatFlags & 0x400) == 0)
            {
                return frameRectsByte[(frame << 2) + 3] & 0xFF;
            }
            return frameRectsShort[(frame << 2) + 3] & 0xFFFF;
        }
        computeBounds(scratchBounds, frame, 0, 0, 0);
        return scratchBounds[3] - scratchBounds[1];
    }

    private int getBoundsX(int frame)
    {
        if (GameConfig.storeFrameRects)
        {
            if ((formatFlags & 0x400) == 0)
            {
                return frameRectsByte[(frame << 2) + 0];
            }
            return frameRectsShort[(frame << 2) + 0];
        }
        computeBounds(scratchBounds, frame, 0, 0, 0);
        return scratchBounds[0];
    }

    private int getBoundsY(int frame)
    {
        if (GameConfig.storeFrameRects)
        {
            if ((formatFlags & 0x400) == 0)
            {
                return frameRectsByte[(frame << 2) + 1];
            }
            return frameRectsShort[(frame << 2) + 1];
        }
        computeBounds(scratchBounds, frame, 0, 0, 0);
        return scratchBounds[1];
    }

    private int getElementModule(int frame, int element)
    {
        int flags;
        int moduleId;
        if (GameConfig.rawFrameRecords)
        {
            // Precedence makes this (offset + element) << 2, so each packed entry is 4 bytes: id,
            // x, y, flags. Example: offset 6, element 1 gives byte 28.
            int i = frameModuleStart[frame] + element << 2;
            flags = fmoduleRaw[i + 3] & 0xFF;
            moduleId = fmoduleRaw[i] & 0xFF;
        }
        else
        {
            int i = frameModuleStart[frame] + element;
            flags = fmoduleFlags[i] & 0xFF;
            if (!GameConfig.shortFmoduleIndices && (!GameConfig.shortFmoduleIndicesByFlag || (formatFlags & 0x100000) == 0))
            {
                moduleId = fmoduleIndexByte[i] & 0xFF;
            }
            else
            {
                moduleId = fmoduleIndexShort[i];
            }
        }
        if (GameConfig.extendedModuleIds && !GameConfig.shortFmoduleIndices
                && (!GameConfig.shortFmoduleIndicesByFlag || (formatFlags & 0x100000) == 0))
        {
            // The top two bits of the flags byte become bits 8 and 9 of the id, allowing ids up to
            // 1023. Example: id byte 0x12 with flags 0x80 gives 0x212.
            moduleId |= (flags & 0xc0) << 2;
        }
        return moduleId;
    }

    private int getModuleX(int frame, int element)
    {
        if (GameConfig.rawFrameRecords)
        {
            int i = frameModuleStart[frame] + element << 2;
            // Packed offsets are signed bytes, so they range from -128 to 127.
            return fmoduleRaw[i + 1];
        }
        int i = frameModuleStart[frame] + element;
        return (GameConfig.shortFmoduleOffsets ? this.fmoduleXShort[i] : (short) this.fmoduleXByte[i]);
    }

    private int getModuleY(int frame, int element)
    {
        if (GameConfig.rawFrameRecords)
        {
            int i = frameModuleStart[frame] + element << 2;
            return fmoduleRaw[i + 2];
        }
        int i = frameModuleStart[frame] + element;
        return (GameConfig.shortFmoduleOffsets ? this.fmoduleYShort[i] : (short) this.fmoduleYByte[i]);
    }

    final int getAframeFrame(int anim, int aframe)
    {
        if (GameConfig.rawFrameRecords)
        {
            // Packed animation entries are 5 bytes: frame id, table value, dx, dy, flags.
            int i = (animFrameStart[anim] + aframe) * 5;
            int j = aframeRaw[i] & 0xFF;
            if (GameConfig.extendedFrameIds)
            {
                j |= (aframeRaw[i + 4] & 0xc0) << 2;
            }
            return j;
        }
        int i = animFrameStart[anim] + aframe;
        int j;
        if (!GameConfig.shortAframeFrames && (!GameConfig.shortAframeFramesByFlag || (formatFlags & 0x200000) == 0))
        {
            j = aframeFrameByte[i] & 0xFF;
        }
        else
        {
            j = aframeFrameShort[i];
        }
        if (GameConfig.extendedFrameIds && (!GameConfig.shortAframeFrames
                && (!GameConfig.shortAframeFramesByFlag || (formatFlags & 0x200000) == 0)))
        {
            j |= (aframeFlags[i] & 0xc0) << 2;
        }
        return j;
    }

    // Measures a frame by running drawFrame in bounds mode
    private void computeBounds(int[] bounds, int frame, int x, int y, int transform)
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
        drawFrame(null, frame, x, y, transform, 0, 0);
        // Reset before copying the result, so later drawFrame calls paint again.
        boundsMode = 0;
        bounds[0] = dirtyMinX;
        bounds[1] = dirtyMinY;
        bounds[2] = dirtyMaxX;
        bounds[3] = dirtyMaxY;
    }

    private void computeOffsetBounds(int[] dest, int module, int startX, int startY, int transform)
    {
        dest[0] = startX;
        dest[1] = startY;
        dest[2] = startX;
        dest[3] = startY;
        // Bit 0x4 is the 90 degree rotation, so width and height swap places in the result.
        if ((transform & 0x4) == 0)
        {
            dest[2] += (GameConfig.shortModuleSizes ? this.moduleWidthShort[module] & 0xFFFF : this.moduleWidthByte[module] & 0xFF);
            dest[3] += (GameConfig.shortModuleSizes ? this.moduleHeightShort[module] & 0xFFFF : this.moduleHeightByte[module] & 0xFF);
        }
        else
        {
            dest[2] += (GameConfig.shortModuleSizes ? this.moduleHeightShort[module] & 0xFFFF : this.moduleHeightByte[module] & 0xFF);
            dest[3] += (GameConfig.shortModuleSizes ? this.moduleWidthShort[module] & 0xFFFF : this.moduleWidthByte[module] & 0xFF);
        }
    }

    /**
     * This returns the length of the per-frame module count table, which is one entry per frame,
     * and 0 before that table is loaded.
     */
    private int getFrameCount()
    {
        if (!GameConfig.shortFrameModuleCounts && (!GameConfig.shortFrameModuleCountsByFlag || (formatFlags & 0x800) == 0))
        {
            if (frameModuleCountByte == null)
            {
                return 0;
            }
            return frameModuleCountByte.length;
        }
        if (frameModuleCountShort == null)
        {
            return 0;
        }
        return frameModuleCountShort.length;
    }

    /**
     * This is true only when every buffer the current configuration reads from exists.
     */
    private boolean hasImageData(int i)
    {
        if (GameConfig.separateImageData)
        {
            if ((imageDataBuffers == null))
            {
                return false;
            }
            if ((imageDataBuffers[i] == null))
            {
                return false;
            }
        }
        else
        {
            if (GameConfig.shortImageDataStarts)
            {
                if ((imageDataStartShort == null))
                {
                    return false;
                }
            }
            else if ((imageDataStartInt == null))
            {
                return false;
            }
            if ((imageData == null))
            {
                return false;
            }
        }
        return true;
    }

    private byte[] getImageData(int index)
    {
        if (GameConfig.separateImageData)
        {
            if (imageDataBuffers == null)
            {
                return null;
            }
            return imageDataBuffers[index];
        }
        return imageData;
    }

    private int getImageDataStart(int index)
    {
        if (GameConfig.separateImageData)
        {
            return 0;
        }
        if (GameConfig.shortImageDataStarts)
        {
            return imageDataStartShort[index] & 0xFFFF;
        }
        return imageDataStartInt[index];
    }

    /**
     * Two shared buffers are used in turn: passing bufferA returns bufferB, and any other
     * input returns bufferA, so a caller can read one buffer while filling the other. Both are
     * created on first use and shared by every sprite.
     */
    public static int[] getSharedBuffer(int[] current)
    {
        if (current != null && current == Sprite.bufferA)
        {
            if (current != null)
            {
                if (current == Sprite.bufferB)
                {
                    return null;
                }
                if (Sprite.bufferB == null)
                {
                    if (GameConfig.altBufferSize > 0)
                    {
                        // B uses altBufferSize when it is positive and otherwise falls back to
                        // pixelBufferSize.
                        Sprite.bufferB = new int[GameConfig.altBufferSize];
                    }
                    else
                    {
                        Sprite.bufferB = new int[GameConfig.pixelBufferSize];
                    }
                }
                return Sprite.bufferB;
            }
        }
        if (Sprite.bufferA == null)
        {
            Sprite.bufferA = new int[GameConfig.pixelBufferSize];
        }
        return Sprite.bufferA;

    }

    /**
     * Bit 0 of cacheFlags keeps releaseCaches from freeing module maps. Its only effect is when
     * lockModuleMaps is on.
     */
    final void setRuntimeFlag(boolean enabled)
    {
        if (GameConfig.optionalPixelArrayCache)
        {
            if (enabled)
            {
                cacheFlags |= 0x1;
            }
            else
            {
                // This clears only bit 0 and keeps the other cache flags.
                cacheFlags &= 0xFFFFFFFE;
            }
        }
    }

    final void drawAframe(Graphics g, int anim, int aframe, int x, int y, int transform,
        int offsetX, int offsetY)
    {
        if (GameConfig.transformAnimFrames)
        {
            int entry = animFrameStart[anim] + aframe;
            int frameIndex;
            if (!GameConfig.shortAframeFrames && (!GameConfig.shortAframeFramesByFlag || (formatFlags & 0x200000) == 0))
            {
                frameIndex = aframeFrameByte[entry] & 0xFF;
            }
            else
            {
                frameIndex = aframeFrameShort[entry];
            }
            if (GameConfig.extendedFrameIds && !GameConfig.shortAframeFrames
                    && (!GameConfig.shortAframeFramesByFlag || (formatFlags & 0x200000) == 0))
            {
                frameIndex |= (aframeFlags[entry] & 0xc0) << 2;
            }
            int dx;
            if (GameConfig.shortAframeOffsets)
            {
                dx = this.aframeXShort[entry];
            }
            else
            {
                dx = this.aframeXByte[entry];
            }
            int dy;
            if (GameConfig.shortAframeOffsets)
            {
                dy = this.aframeYShort[entry];
            }
            else
            {
                dy = this.aframeYByte[entry];
            }
            int entryFlags = aframeFlags[entry] & 0xf;
            if ((transform & 0x1) != 0)
            {
                // The order tables remap only the low three transform bits; bit 3 is carried over
                // unchanged.
                entryFlags = TRANSFORM_FLIP_X[entryFlags & 0x7] | entryFlags & ~0x7;
                dx = -dx;
            }
            if ((transform & 0x2) != 0)
            {
                entryFlags = TRANSFORM_FLIP_Y[entryFlags & 0x7] | entryFlags & ~0x7;
                dy = -dy;
            }
            // Flips are applied before the rotation, so the rotated offset uses the already
            // negated values. Example: (3, 1) rotated becomes (-1, 3).
            if ((transform & 0x4) != 0)
            {
                entryFlags = TRANSFORM_ROTATE[entryFlags & 0x7] | entryFlags & ~0x7;
                // rotate the offset by 90 degrees
                int tmp = dx;
                dx = -dy;
                dy = tmp;
            }
            drawFrame(g, frameIndex, x + dx, y + dy, entryFlags, offsetX, offsetY);

            return;
        }
        if (GameConfig.rawFrameRecords)
        {
            int entry = (animFrameStart[anim] + aframe) * 5;
            int i = aframeRaw[entry] & 0xFF;
            if (GameConfig.extendedFrameIds)
            {
                i |= (aframeRaw[entry + 4] & 0xc0) << 2;
            }
            if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets)
            {
                // When the entry is flipped horizontally, its offset is mirrored by adding it
                // instead of subtracting it. The same applies vertically below.
                if ((transform & 0x1) != 0)
                {
                    offsetX += aframeRaw[entry + 2];
                }
                else
                {
                    offsetX -= aframeRaw[entry + 2];
                }
                if ((transform & 0x2) != 0)
                {
                    offsetY += aframeRaw[entry + 3];
                }
                else
                {
                    offsetY -= aframeRaw[entry + 3];
                }
            }
            else
            {
                offsetX -= aframeRaw[entry + 2];
                offsetY -= aframeRaw[entry + 3];
            }
            // Because ^ binds looser than &, this is the caller's transform XOR the entry's low
            // four flag bits, so a flip applied twice cancels.
            drawFrame(g, i, x - offsetX, y - offsetY, transform
                    ^ aframeRaw[entry + 4] & 0xF, offsetX, offsetY);

            return;
        }
        int entry = animFrameStart[anim] + aframe;
        int i;
        if (!GameConfig.shortAframeFrames && (!GameConfig.shortAframeFramesByFlag || (formatFlags & 0x200000) == 0))
        {
            i = aframeFrameByte[entry] & 0xFF;
        }
        else
        {
            i = aframeFrameShort[entry];
        }
        if (GameConfig.extendedFrameIds && (!GameConfig.shortAframeFrames
                && (!GameConfig.shortAframeFramesByFlag || (formatFlags & 0x200000) == 0)))
        {
            i |= (aframeFlags[entry] & 0xc0) << 2;
        }
        if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets)
        {
            if ((transform & 0x1) != 0)
            {
                if (GameConfig.shortAframeOffsets)
                {
                    offsetX += this.aframeXShort[entry];
                }
                else
                {
                    offsetX += this.aframeXByte[entry];
                }
            }
            else
            {
                if (GameConfig.shortAframeOffsets)
                {
                    offsetX -= this.aframeXShort[entry];
                }
                else
                {
                    offsetX -= this.aframeXByte[entry];
                }
            }
            if ((transform & 0x2) != 0)
            {
                if (GameConfig.shortAframeOffsets)
                {
                    offsetY += this.aframeYShort[entry];
                }
                else
                {
                    offsetY += this.aframeYByte[entry];
                }
            }
            else
            {
                if (GameConfig.shortAframeOffsets)
                {
                    offsetY -= this.aframeYShort[entry];
                }
                else
                {
                    offsetY -= this.aframeYByte[entry];
                }
            }
        }
        else
        {
            if (GameConfig.shortAframeOffsets)
            {
                offsetX -= this.aframeXShort[entry];
            }
            else
            {
                offsetX -= this.aframeXByte[entry];
            }
            if (GameConfig.shortAframeOffsets)
            {
                offsetY -= this.aframeYShort[entry];
            }
            else
            {
                offsetY -= this.aframeYByte[entry];
            }
        }
        drawFrame(g, i, x - offsetX, y - offsetY, transform
                ^ aframeFlags[entry] & 0xF, offsetX, offsetY);
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int transform, int offsetX,
        int offsetY)
    {
        int count = getFrameModuleCount(frame);
        if (GameConfig.useImageCache && boundsMode == 0 && hasCachedImage(frame, currentPalette)
                && (!GameConfig.useLayerMask || (cacheFlags & 0x2) == 0))
        {
            // A successful draw from the image cache sets count to -1, so the per-module loop is
            // skipped.
            if (drawCachedFrame(g, frame, x, y, transform))
            {
                count = -1;
            }
        }
        if (count > 0)
        {

            boolean tracking = false;
            if (GameConfig.trackDirty)
            {
                // Tracking applies only while the top bit of dirtyFlags is clear. When it is set,
                // the flags are left untouched here and after the loop.
                tracking = (dirtyFlags & 0x80000000) == 0;
            }
            if (tracking)
            {
                dirtyFlags = 0x0FffFFFF;
            }
            if (GameConfig.useLayerMask && (cacheFlags & 0x2) != 0)
            {
                // a module of type 5 selects the layer bit that gates the modules after it
                int layerBit = 0;
                // Before any type 5 module is seen, layerBit is 0, so no module is drawn.
                for (int element = 0; element < count; ++element)
                {
                    int moduleId = getElementModule(frame, element);
                    int type = 0;
                    if (GameConfig.typedModules)
                    {
                        type = moduleTypes[moduleId];
                    }
                    // The moduleId < 32 check is needed because Java masks shift counts to 5 bits, so
                    // 1 << 32 would wrap around to 1.
                    if (type == 5 && moduleId < 32)
                    {
                        layerBit = (1 << moduleId);
                    }
                    else if ((layerBit & Sprite.layerMask) != 0)
                    {
                        drawTile(g, frame, element, x, y, transform, offsetX, offsetY);
                    }
                }
            }
            else
            {
                for (int element = 0; element < count; ++element)
                {
                    drawTile(g, frame, element, x, y, transform, offsetX, offsetY);
                }
            }
            boolean resetDirty = GameConfig.trackDirty & (dirtyFlags & 0x80000000) == 0;
            if (resetDirty)
            {
                dirtyFlags = 0x0FFFFFFF;
                return;
            }
        }
    }

    /**
     * Draws animation anim at its first animation frame.
     */
    final void drawSequence(Graphics g, int anim, int x, int y, int flags)
    {
        drawAframe(g, anim, 0, x, y, flags, 0, 0);
    }

    /**
     * Selects the variant to draw. The code does not show what a variant is; it is taken to be
     * the palette.
     */
    final void setVariant(int variant)
    {
        setCurrentPalette(variant);
    }

    /**
     * Draws one element of a frame at (x, y). Transform bit 1 mirrors dx, bit 2 mirrors dy, and
     * bit 4 swaps the axes. offsetX and offsetY are only passed on to drawFrame.
     */
    private void drawTile(Graphics g, int frame, int element, int x, int y, int transform, int offsetX, int offsetY) {
        int index;
        int flags;
        int module;
        if (GameConfig.rawFrameRecords) {
            // 每个元素占 4 字节: 模块, x, y, 标志
            index = (this.frameModuleStart[frame] + element) << 2;
            flags = this.fmoduleRaw[index + 3] & 0xFF;
            module = this.fmoduleRaw[index] & 0xFF;
        } else {
            index = this.frameModuleStart[frame] + element;
            flags = this.fmoduleFlags[index] & 0xFF;
            // Index width is set globally, or per sprite when spriteFlags bit 0x100000 is set. The
            // same test must be used again below.
            if (!GameConfig.shortFmoduleIndices
                    && (!GameConfig.shortFmoduleIndicesByFlag || (this.formatFlags & 0x100000) == 0)) {
                module = this.fmoduleIndexByte[index] & 0xFF;
            } else {
                module = this.fmoduleIndexShort[index];
            }
        }
        // With byte module indices, flag bits 6-7 become index bits 8-9. For example, flags 0xC0
        // with byte 0x05 gives module 0x305, so up to 1024 modules are reachable.
        if (GameConfig.extendedModuleIds && !GameConfig.shortFmoduleIndices
                && (!GameConfig.shortFmoduleIndicesByFlag || (this.formatFlags & 0x100000) == 0)) {
            module |= (flags & 0xC0) << 2;
        }
        // This overwrites currentPalette, and the new value stays after the call. It only happens
        // when palettes are global or the sprite has flag 0x4000.
        if (GameConfig.fmoduleExtraBytes && (!GameConfig.useFormatFlags || (this.formatFlags & 0x4000) != 0)) {
            this.currentPalette = this.fmoduleExtra[index] & 0xFF;
        }
        // paintModule gets the index as it was before remapping. The remapped index is only used
        // for the size lookup.
        final int baseModule = module;
        if (GameConfig.moduleRemapEnabled && (!GameConfig.extraCollisionData || (flags & 0x10) == 0)
                && this.currentRemap >= 0) {
            // A negative currentRemap turns remapping off.
            module = this.moduleRemaps[this.currentRemap][module];
        }
        int width = 0;
        int height = 0;
        // With flag 0x10 the element refers to another frame, so width and height stay 0.
        if (!GameConfig.extraCollisionData || (flags & 0x10) == 0) {
            width = GameConfig.shortModuleSizes ? this.moduleWidthShort[module] & 0xFFFF : this.moduleWidthByte[module] & 0xFF;
            height = GameConfig.shortModuleSizes ? this.moduleHeightShort[module] & 0xFFFF : this.moduleHeightByte[module] & 0xFF;
        }
        int dx;
        int dy;
        int tmp;
        if (GameConfig.oneTileFlag) {
            if (GameConfig.rawFrameRecords) {
                // Offsets are read as signed values with no mask, so a packed byte gives
                // -128..127.
                dx = this.fmoduleRaw[index + 1];
                dy = this.fmoduleRaw[index + 2];
            } else {
                dx = GameConfig.shortFmoduleOffsets ? this.fmoduleXShort[index] : this.fmoduleXByte[index];
                dy = GameConfig.shortFmoduleOffsets ? this.fmoduleYShort[index] : this.fmoduleYByte[index];
            }
            // The size is swapped before the flips so that the mirrored offsets use the rotated
            // box.
            if ((flags & 0x4) != 0x0) {
                tmp = width;
                width = height;
                height = tmp;
            }
            if ((transform & 0x1) != 0x0) {
                // The table remaps only the low three transform bits; higher flag bits are kept.
                // The mirror about the anchor is dx = -dx - width, e.g. dx 3 and width 10 give
                // -13.
                flags = Sprite.TRANSFORM_FLIP_X[flags & 0x7] | flags & ~0x7;
                dx = -dx - width;
            }
            if ((transform & 0x2) != 0x0) {
                flags = Sprite.TRANSFORM_FLIP_Y[flags & 0x7] | flags & ~0x7;
                dy = -dy - height;
            }
            // Rotation is applied after both flips, so the order of these three blocks matters.
            if ((transform & 0x4) != 0x0) {
                flags = Sprite.TRANSFORM_ROTATE[flags & 0x7] | flags & ~0x7;
                tmp = dx;
                dx = -dy - height;
                dy = tmp;
            }
        } else {
            // Element and caller transforms are combined with a plain XOR here, not through the
            // ORDER tables.
            if (((flags ^= transform) & 0x4) != 0x0) {
                tmp = width;
                width = height;
                height = tmp;
            }
            if (GameConfig.rawFrameRecords) {
                // When rotating, the stored x offset becomes dy and the stored y offset becomes
                // dx. For example, stored (4, 6) with width 10 gives dy 4 and dx -16.
                if (!GameConfig.separateDxDyFlag && GameConfig.rotateAdjustsOffsets && (transform & 0x4) != 0x0) {
                    if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets) {
                        if ((transform & 0x1) != 0x0) {
                            dy = -(this.fmoduleRaw[index + 1] + height);
                        } else {
                            dy = this.fmoduleRaw[index + 1];
                        }
                        if ((transform & 0x2) != 0x0) {
                            dx = this.fmoduleRaw[index + 2] + width;
                        } else {
                            dx = -(this.fmoduleRaw[index + 2] + width);
                        }
                    } else {
                        dy = this.fmoduleRaw[index + 1];
                        dx = -(this.fmoduleRaw[index + 2] + width);
                    }
                } else {
                    if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets) {
                        if ((transform & 0x1) != 0x0) {
                            dx = -(this.fmoduleRaw[index + 1] + width);
                        } else {
                            dx = this.fmoduleRaw[index + 1];
                        }
                        if ((transform & 0x2) != 0x0) {
                            dy = -(this.fmoduleRaw[index + 2] + height);
                        } else {
                            dy = this.fmoduleRaw[index + 2];
                        }
                    } else {
                        dx = this.fmoduleRaw[index + 1];
                        dy = this.fmoduleRaw[index + 2];
                    }
                }
            } else if (!GameConfig.separateDxDyFlag && GameConfig.rotateAdjustsOffsets && (transform & 0x4) != 0x0) {
                if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets) {
                    if ((transform & 0x1) != 0x0) {
                        dy = -((GameConfig.shortFmoduleOffsets ? this.fmoduleXShort[index] : this.fmoduleXByte[index]) + height);
                    } else {
                        dy = GameConfig.shortFmoduleOffsets ? this.fmoduleXShort[index] : this.fmoduleXByte[index];
                    }
                    if ((transform & 0x2) != 0x0) {
                        dx = (GameConfig.shortFmoduleOffsets ? this.fmoduleYShort[index] : this.fmoduleYByte[index]) + width;
                    } else {
                        dx = -((GameConfig.shortFmoduleOffsets ? this.fmoduleYShort[index] : this.fmoduleYByte[index]) + width);
                    }
                } else {
                    dy = GameConfig.shortFmoduleOffsets ? this.fmoduleXShort[index] : this.fmoduleXByte[index];
                    dx = -((GameConfig.shortFmoduleOffsets ? this.fmoduleYShort[index] : this.fmoduleYByte[index]) + width);
                }
            } else if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets) {
                if ((transform & 0x1) != 0x0) {
                    dx = -((GameConfig.shortFmoduleOffsets ? this.fmoduleXShort[index] : this.fmoduleXByte[index]) + width);
                } else {
                    dx = GameConfig.shortFmoduleOffsets ? this.fmoduleXShort[index] : this.fmoduleXByte[index];
                }
                if ((transform & 0x2) == 0x0) {
                    dy = GameConfig.shortFmoduleOffsets ? this.fmoduleYShort[index] : this.fmoduleYByte[index];
                } else {
                    dy = -((GameConfig.shortFmoduleOffsets ? this.fmoduleYShort[index] : this.fmoduleYByte[index]) + height);
                }
            } else {
                dx = GameConfig.shortFmoduleOffsets ? this.fmoduleXShort[index] : this.fmoduleXByte[index];
                dy = GameConfig.shortFmoduleOffsets ? this.fmoduleYShort[index] : this.fmoduleYByte[index];
            }
        }
        // The setting is a percentage, and division truncates toward zero. With 150, dx 10 becomes
        // 15 and dx -7 becomes -10.
        if (GameConfig.scaleEffect && (GameCore.featureFlags & 0x800) != 0) {
            // 按百分比缩放偏移
            final int scale = GameCore.settingsTable[11][1];
            dx = scale * dx / 100;
            dy = scale * dy / 100;
        }
        final int drawX = x + dx;
        final int drawY = y + dy;
        if (GameConfig.extraCollisionData && (flags & 0x10) != 0x0) {
            // Only the low four flag bits are passed on, so bit 0x10 does not reach the callee.
            this.drawFrame(g, module, drawX, drawY, flags & 0xF, offsetX, offsetY);
        } else {
            this.paintModule(g, baseModule, drawX, drawY, flags & 0xF);
        }
    }

    /**
     * Draws frame from the cached Image, or else from the cached ARGB ints. It returns false when
     * neither is cached.
     */
    private boolean drawCachedFrame(Graphics g, int frame, int x, int y, int transform) {
        boolean drawn = false; //是否已绘制
        int width = this.getBoundsWidth(frame);
        int height = this.getBoundsHeight(frame);
        int offsetX = this.getBoundsX(frame);
        int offsetY = this.getBoundsY(frame);
        if ((transform & 1) != 0) {
            offsetX = -offsetX - width;
        }

        if ((transform & 2) != 0) {
            offsetY = -offsetY - height;
        }

        if ((transform & 4) != 0) {
            int tmp = offsetX;
            offsetX = -offsetY - height;
            offsetY = tmp;
        }

        x += offsetX;
        y += offsetY;
        Image image;
        if ((image = this.getCachedImageFrame(frame, this.currentPalette)) != null) {
            int spriteTransform;
            // A zero entry means no transform is needed, so the cheaper plain drawImage is used.
            if ((spriteTransform = TRANSFORM_SWAP[transform & 0x7]) == 0) {
                g.drawImage(image, x, y, 0);
                drawn = true;
            } else if (GameConfig.useCreateImage) {
                // This builds a new transformed Image on every call.
                g.drawImage(Image.createImage(image, 0, 0, width, height, spriteTransform), x, y, 0);
                drawn = true;
            } else {
                g.drawRegion(image, 0, 0, width, height, spriteTransform, x, y, 0);
                drawn = true;
            }
        } else {
            int[] rgb;
            if ((rgb = this.getCachedIntFrame(frame, this.currentPalette)) != null) {
                // The scan length equals width because the cached ARGB rows are stored without
                // padding.
                GameCore.drawRGB(g, rgb, 0, width, x, y, width, height, true, true, transform);
                drawn = true;
            }
        }
        return drawn;
    }

    /**
     * Writes a srcWidth×srcHeight ARGB block into dest at (dstX, dstY), clipped to the dest bounds
     * and to the static clip. mode 0 copies, mode 1 copies pixels whose alpha is nonzero, and any
     * other mode alpha-blends.
     */
    static void blendRegion(int[] dest, int destWidth, int destHeight, int blendFlag,
                            int dstX, int dstY, int[] src, int srcWidth, int srcHeight, int mode, int orientation) {
        int srcW = srcWidth;
        int srcH = srcHeight;

        if (srcW <= 0 || srcH <= 0) {
            return;
        }

        // 处理翻转方向
        if ((orientation & 4) != 0) {
            int tmp = srcW;
            srcW = srcH;
            srcH = tmp;
        }

        // 计算边界
        int dLeft = dstX > 0 ? dstX : 0;
        int dRight = (dstX + srcW) < destWidth ? (dstX + srcW) : destWidth;
        int dTop = dstY > 0 ? dstY : 0;
        int dBottom = (dstY + srcH) < destHeight ? (dstY + srcH) : destHeight;

        int sLeft = dLeft > clipX ? dLeft : clipX;
        int sRight = dRight < (clipX + clipWidth) ? dRight : (clipX + clipWidth);
        int sTop = dTop > clipY ? dTop : clipY;
        int sBottom = dBottom < (clipY + clipHeight) ? dBottom : (clipY + clipHeight);

        // An empty overlap passes this test, but the loops then run zero times.
        if (sLeft > sRight || sTop > sBottom) {
            return;
        }

        int w = sRight - sLeft;
        int h = sBottom - sTop;
        int srcSkip = srcW - w;
        int dstStep = 0;
        int dstRowStep = 0;
        int dstIdx = 0;
        int srcIdx = 0;
        int orient;
        // Width and height are swapped back so that the loops walk the source in its stored row
        // order.
        if (((orient = orientation & 0x7) & 0x4) != 0x0) {
            int tmp = w;
            w = h;
            h = tmp;
            tmp = srcW;
            srcW = srcH;
            srcH = tmp;
            srcSkip = srcW - w;
        }
        // Each start index sits one step before the first pixel because the loops pre-increment.
        // dstStep moves along one source row, and dstRowStep goes from the end of a row to the
        // slot before the next one. For orient 0 that is destWidth - w.
        if (orient == 0) {
            dstStep = 1;
            dstRowStep = destWidth - w;
            dstIdx = sTop * destWidth + sLeft - 1;
            srcIdx = (sTop - dstY) * srcW + (sLeft - dstX) - 1;
        } else if (orient == 1) {
            dstStep = -1;
            dstRowStep = destWidth + w;
            dstIdx = sTop * destWidth + sRight;
            srcIdx = (sTop - dstY) * srcW + (srcW - (sRight - dstX)) - 1;
        } else if (orient == 2) {
            dstStep = 1;
            dstRowStep = -(destWidth + w);
            dstIdx = (sBottom - 1) * destWidth + sLeft - 1;
            srcIdx = (srcH - (sBottom - dstY)) * srcW + (sLeft - dstX) - 1;
        } else if (orient == 3) {
            dstStep = -1;
            dstRowStep = -(destWidth - w);
            dstIdx = (sBottom - 1) * destWidth + sRight;
            srcIdx = (srcH - (sBottom - dstY)) * srcW + (srcW - (sRight - dstX)) - 1;
        } else if (orient == 4) {
            dstStep = destWidth;
            dstRowStep = -(destWidth * w) - 1;
            dstIdx = (sTop - 1) * destWidth + sRight - 1;
            srcIdx = (srcH - (sRight - dstX)) * srcW + (sTop - dstY) - 1;
        } else if (orient == 5) {
            dstStep = -destWidth;
            dstRowStep = destWidth * w - 1;
            dstIdx = sBottom * destWidth + sRight - 1;
            srcIdx = (srcH - (sRight - dstX)) * srcW + (srcW - (sBottom - dstY)) - 1;
        } else if (orient == 6) {
            dstStep = destWidth;
            dstRowStep = -(destWidth * w) + 1;
            dstIdx = (sTop - 1) * destWidth + sLeft;
            srcIdx = (sLeft - dstX) * srcW + (sTop - dstY) - 1;
        } else if (orient == 7) {
            dstStep = -destWidth;
            dstRowStep = destWidth * w + 1;
            dstIdx = sBottom * destWidth + sLeft;
            srcIdx = (sLeft - dstX) * srcW + (srcW - (sBottom - dstY)) - 1;
        }
        int row = h;
        if (mode == 0) {
            while (--row >= 0) {
                int col = w;

                while (--col >= 0) {
                    dstIdx += dstStep;
                    ++srcIdx;
                    dest[dstIdx] = src[srcIdx];
                }

                dstIdx += dstRowStep;
                srcIdx += srcSkip;
            }
        } else if (mode == 1) {
            while (--row >= 0) {
                int col = w;

                while (--col >= 0) {
                    dstIdx += dstStep;
                    ++srcIdx;
                    if ((src[srcIdx] & 0xFF000000) != 0x0) {
                        dest[dstIdx] = src[srcIdx];
                    }
                }

                dstIdx += dstRowStep;
                srcIdx += srcSkip;
            }
        } else if (blendFlag == 0) {
            while (--row >= 0) {
                int col = w;

                while (--col >= 0) {
                    dstIdx += dstStep;
                    ++srcIdx;
                    final int sa;
                    if ((sa = (src[srcIdx] >> 24 & 0xFF)) == 255) {
                        dest[dstIdx] = src[srcIdx];
                    } else {
                        if (sa == 0) {
                            continue;
                        }
                        final int rb = dest[dstIdx] & 0xFF00FF;
                        final int rbOut = 0xFF000000 | rb + (((src[srcIdx] & 0xFF00FF) - rb) * sa >> 8) & 0xFF00FF;
                        final int gr = dest[dstIdx] & 0xFF00;
                        dest[dstIdx] = rbOut | gr + (((src[srcIdx] & 0xFF00) - gr) * sa >> 8) & 0xFF00;
                    }
                }

                dstIdx += dstRowStep;
                srcIdx += srcSkip;
            }
        } else {
            while (--row >= 0) {
                int col = w;

                while (--col >= 0) {
                    dstIdx += dstStep;
                    ++srcIdx;
                    final int da = dest[dstIdx] >> 24 & 0xFF;
                    final int sa = src[srcIdx] >> 24 & 0xFF;
                    if (sa == 255 || da == 0) {
                        dest[dstIdx] = src[srcIdx];
                    } else {
                        if (sa == 0) {
                            continue;
                        }
                        if (da == 255) {
                            final int rb = dest[dstIdx] & 0xFF00FF;
                            final int rbOut = 0xFF000000 | rb + (((src[srcIdx] & 0xFF00FF) - rb) * sa >> 8) & 0xFF00FF;
                            final int gr = dest[dstIdx] & 0xFF00;
                            dest[dstIdx] = rbOut | gr + (((src[srcIdx] & 0xFF00) - gr) * sa >> 8) & 0xFF00;
                        } else {
                            final int oa;
                            // Subtraction binds tighter than the shift, so this is (65025 -
                            // (255-da)(255-sa)) >> 8. For da = sa = 128 that is 191.
                            if ((oa = 65025 - (255 - da) * (255 - sa) >> 8) == 0) {
                                dest[dstIdx] = 0;
                            } else {
                                final int dfactor = (255 - sa) * da;
                                int r = ((src[srcIdx] >> 16 & 0xFF) * sa + (dfactor * (dest[dstIdx] >> 16 & 0xFF) >> 8)) / oa;
                                int gr = ((src[srcIdx] >> 8 & 0xFF) * sa + (dfactor * (dest[dstIdx] >> 8 & 0xFF) >> 8)) / oa;
                                int b = ((src[srcIdx] & 0xFF) * sa + (dfactor * (dest[dstIdx] & 0xFF) >> 8)) / oa;
                                // The clamps are needed because oa is scaled by 1/256. With sa
                                // 200, da 1 and red 255, the quotient is 256.
                                if (r > 255) r = 255;
                                if (gr > 255) gr = 255;
                                if (b > 255) b = 255;
                                dest[dstIdx] = oa << 24 | r << 16 | gr << 8 | b;
                            }
                        }
                    }
                }

                dstIdx += dstRowStep;
                srcIdx += srcSkip;
            }
        }
    }

    /**
     * Fills a width×height rectangle with one ARGB colour, using the same clipping and blend rules
     * as blendRegion.
     */
    static void fillRegionAlpha(int[] dest, int destWidth, int destHeight, int blendFlag,
                                int dstX, int dstY, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }

        int dLeft = dstX > 0 ? dstX : 0;
        int dRight = (dstX + width) < destWidth ? (dstX + width) : destWidth;
        int dTop = dstY > 0 ? dstY : 0;
        int dBottom = (dstY + height) < destHeight ? (dstY + height) : destHeight;

        int sLeft = dLeft > clipX ? dLeft : clipX;
        int sRight = dRight < (clipX + clipWidth) ? dRight : (clipX + clipWidth);
        int sTop = dTop > clipY ? dTop : clipY;
        int sBottom = dBottom < (clipY + clipHeight) ? dBottom : (clipY + clipHeight);

        if (sLeft > sRight || sTop > sBottom) {
            return;
        }

        final int srgb = color;
        // A fully transparent colour changes nothing.
        if (((srgb >> 24) & 0xFF) == 0) {
            return;
        }

        int w = sRight - sLeft;
        int idx = sTop * destWidth + sLeft;
        int rowGap = destWidth - w;
        int h = sBottom - sTop;
        int idx1 = idx - 1, da;

        // An opaque colour is written directly.
        if (((srgb >> 24) & 0xFF) == 255) {
            int j = h;
            while (--j >= 0) {
                int k = w;
                while (--k >= 0) {
                    dest[++idx1] = srgb;
                }
                idx1 += rowGap;
            }
        } else {
            int alpha = (srgb >> 24) & 0xFF;
            int rb = srgb & 0xFF00FF;
            int g = srgb & 0xFF00;

            if (blendFlag == 0) {
                // inv weights the existing pixel. The colour's own weight is alpha, and the result
                // is forced opaque.
                int inv = 255 - alpha;
                int j = h;
                while (--j >= 0) {
                    int k = w;
                    while (--k >= 0) {
                        int existing = dest[++idx1];
                        int blended = rb + (((existing & 0xFF00FF) - rb) * inv >> 8);
                        blended = 0xFF000000 | (blended & 0xFF00FF);
                        blended |= g + (((existing & 0xFF00) - g) * inv >> 8) & 0xFF00;
                        dest[idx1] = blended;
                    }
                    idx1 += rowGap;
                }
            } else {
                int j = h;
                while (--j >= 0) {
                    int k = w;
                    while (--k >= 0) {
                        da = dest[++idx1] >> 24 & 0xFF;
                        if (da == 0) {
                            dest[idx1] = srgb;
                        } else if (da == 255) {
                            int existing = dest[idx1];
                            int blended = rb + (((existing & 0xFF00FF) - rb) * (255 - alpha) >> 8);
                            blended = 0xFF000000 | (blended & 0xFF00FF);
                            blended |= g + (((existing & 0xFF00) - g) * (255 - alpha) >> 8) & 0xFF00;
                            dest[idx1] = blended;
                        } else {
                            // Same compositing as blendRegion: the result alpha and the channels
                            // are divided by it, then clamped.
                            int oa = 65025 - (255 - da) * (255 - alpha) >> 8;
                            if (oa == 0) {
                                dest[idx1] = 0;
                            } else {
                                int dfactor = (255 - alpha) * da;
                                int dr = ((dest[idx1] >> 16 & 0xFF) * dfactor >> 8);
                                dr = (dr + (srgb >> 16 & 0xFF) * alpha) / oa;
                                int dg = ((dest[idx1] >> 8 & 0xFF) * dfactor >> 8);
                                dg = (dg + (srgb >> 8 & 0xFF) * alpha) / oa;
                                int db = ((dest[idx1] & 0xFF) * dfactor >> 8);
                                db = (db + (srgb & 0xFF) * alpha) / oa;
                                if (dr > 255) dr = 255;
                                if (dg > 255) dg = 255;
                                if (db > 255) db = 255;
                                dest[idx1] = oa << 24 | dr << 16 | dg << 8 | db;
                            }
                        }
                    }
                    idx1 += rowGap;
                }
            }
        }
    }

    /**
     * Outline with its right and bottom edges at x + w and y + h. Each corner pixel lies on two of
     * the lines.
     */
    static void drawRectFrame(int[] dest, int destWidth, int destHeight, int blendFlag, int x, int y, int w, int h, int color) {
        drawBlendedLine(dest, destWidth, destHeight, blendFlag, x, y, x + w, y, color);
        drawBlendedLine(dest, destWidth, destHeight, blendFlag, x, y, x, y + h, color);
        drawBlendedLine(dest, destWidth, destHeight, blendFlag, x + w, y, x + w, y + h, color);
        drawBlendedLine(dest, destWidth, destHeight, blendFlag, x, y + h, x + w, y + h, color);
    }

    /**
     * Copies a w×h window starting at (srcX, srcY) into dst at dstOffset, with dstStride per row.
     * Only the source bounds are clipped here.
     */
    static void copyRegion(int[] src, int srcWidth, int srcHeight, int[] dst, int dstOffset, int dstStride, int srcX, int srcY, int w, int h) {
        int left = srcX > 0 ? srcX : 0;
        int right = (srcX + w) < srcWidth ? (srcX + w) : srcWidth;
        int top = srcY > 0 ? srcY : 0;
        int bottom = (srcY + h) < srcHeight ? (srcY + h) : srcHeight;
        if (left > right || top > bottom) {
            return;
        }
        int dstIdx = left - srcX + (top - srcY) * dstStride - 1 + dstOffset;
        int srcIdx = left + top * srcWidth - 1;
        int copyWidth = right - left;
        int rows = bottom - top;
        // Both indices start one before their first element because of the pre-increment. After
        // each row they skip the rest of their own stride.
        while (--rows >= 0) {
            int col = copyWidth;

            while (--col >= 0) {
                dstIdx++;
                srcIdx++;
                dst[dstIdx] = src[srcIdx];
            }

            dstIdx += dstStride - copyWidth;
            srcIdx += srcWidth - copyWidth;
        }

    }

    // Bresenham line clipped to the current clip rectangle; alpha-blends the color into the pixel buffer.
    // With alphaMode 0 the result is always opaque, otherwise the destination alpha is composited.
    private static void drawBlendedLine(int[] pixels, int width, int height, int alphaMode, int x0, int y0, int x1, int y1, int color) {
        int alpha;
        if((alpha = color >> 24 & 255) == 0) {
            return;
        }

        // Intersect the shared clip rectangle with the buffer, then make the right and bottom edges
        // inclusive. For example, clipX 10 with clipWidth 20 on a 25-wide buffer gives columns
        // 10..24.
        int minX = clipX > 0?clipX:0;
        int maxX = clipX + clipWidth < width?clipX + clipWidth:width;
        int minY = clipY > 0?clipY:0;
        int maxY = clipY + clipHeight < height?clipY + clipHeight:height;
        maxX--;
        maxY--;
        // Lines whose bounding box misses the clip area are rejected before any stepping. The clip
        // edges are already inclusive here.
        if((x0 > x1?x0:x1) >= minX && (x0 < x1?x0:x1) <= maxX && (y0 > y1?y0:y1) >= minY && (y0 < y1?y0:y1) <= maxY) {
            int spanX = x1 - x0;
            int spanY = y1 - y0;
            boolean steep = false;
            if((spanY < 0?-spanY:spanY) > (spanX < 0?-spanX:spanX)) {
                // walk along y: swap the axes
                steep = true;
                int temp = x0;
                x0 = y0;
                y0 = temp;
                temp = x1;
                x1 = y1;
                y1 = temp;
                temp = minX;
                minX = minY;
                minY = temp;
                temp = maxX;
                maxX = maxY;
                maxY = temp;
            }

            if(x0 > x1) {
                int temp = x0;
                x0 = x1;
                x1 = temp;
                temp = y0;
                y0 = y1;
                y1 = temp;
            }

            int deltaX = x1 - x0;
            int deltaY = y1 - y0 < 0?-(y1 - y0):y1 - y0;
            // The error term starts at half the major span, so each minor step lands at the midpoint
            // crossing.
            int error = deltaX / 2;
            int stepY = y0 < y1?1:-1;
            // Run the error term through the clipped-off prefix without drawing. This keeps the
            // visible part on the same pixels as the unclipped line.
            if(x0 < minX) {
                for(int x = x0; x < minX; ++x) {
                    if((error -= deltaY) < 0) {
                        y0 += stepY;
                        error += deltaX;
                    }
                }

                x0 = minX;
            }

            while(y0 < minY || y0 > maxY) {
                ++x0;
                if((error -= deltaY) < 0) {
                    y0 += stepY;
                    error += deltaX;
                }
            }

            int endX = x1 < maxX?x1:maxX;
            // This is the inclusive pixel count from x0 to endX, e.g. x0 3 and endX 7 give 5. A value
            // of zero or less draws nothing.
            int count = endX - (x0 - 1);
            int offset;
            int stepMajor;
            int stepMinor;
            if(steep) {
                // In steep mode the major coordinate is the original y. The row comes from x0 and a
                // minor step moves one column.
                offset = x0 * width + y0;
                stepMajor = width;
                stepMinor = stepY;
            } else {
                offset = y0 * width + x0;
                stepMajor = 1;
                stepMinor = stepY > 0?width:-width;
            }

            if(alpha == 255) {
                while(--count >= 0) {
                    pixels[offset] = color;
                    offset += stepMajor;
                    if((error -= deltaY) < 0) {
                        y0 += stepY;
                        offset += stepMinor;
                        error += deltaX;
                        // Stop once the minor axis leaves the clip range. The major-axis limit is
                        // already folded into the count.
                        if(y0 < minY || y0 > maxY) {
                            return;
                        }
                    }
                }

                return;
            }

            // With alphaMode 0 the destination is treated as opaque and its alpha is not read.
            if(alphaMode == 0) {
                while(--count >= 0) {
                    int destRedBlue = pixels[offset] & 16711935;
                    // Red and blue are blended with one multiply each, in separate 16-bit lanes. The
                    // mask drops bits that spill between lanes, and the OR forces the result fully
                    // opaque.
                    int redBlue = -16777216 | destRedBlue + (((color & 16711935) - destRedBlue) * alpha >> 8) & 16711935;
                    int destGreen = pixels[offset] & '\uff00';
                    pixels[offset] = redBlue | destGreen + (((color & '\uff00') - destGreen) * alpha >> 8) & '\uff00';
                    offset += stepMajor;
                    if((error -= deltaY) >= 0) {
                        continue;
                    }

                    y0 += stepY;
                    offset += stepMinor;
                    error += deltaX;
                    if(y0 < minY || y0 > maxY) {
                        break;
                    }
                }

                return;
            }

            while(--count >= 0) {
                int destAlpha;
                // A fully transparent destination takes the source color unchanged, including its own
                // alpha.
                if((destAlpha = pixels[offset] >> 24 & 255) == 0) {
                    pixels[offset] = color;
                } else if(destAlpha == 255) {
                    int destRedBlue = pixels[offset] & 16711935;
                    int redBlue = -16777216 | destRedBlue + (((color & 16711935) - destRedBlue) * alpha >> 8) & 16711935;
                    int destGreen = pixels[offset] & '\uff00';
                    pixels[offset] = redBlue | destGreen + (((color & '\uff00') - destGreen) * alpha >> 8) & '\uff00';
                } else {
                    int outAlpha;
                    // This is the "over" coverage, 1-(1-a)(1-da), on a 0..255 scale. With alpha 128 and
                    // destAlpha 128: (65025-127*127)>>8 = 191.
                    if((outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8) == 0) {
                        pixels[offset] = 0;
                    } else {
                        int destWeight = (255 - alpha) * destAlpha;
                        int destRed = pixels[offset] >> 16 & 255;
                        // Channels are weighted by source alpha plus the destination's remaining
                        // coverage, then divided by outAlpha. Rounding outAlpha down can push the
                        // quotient past 255. With alpha 1 and destAlpha 1, red reaches 508, hence the
                        // clamps.
                        int red = ((color >> 16 & 255) * alpha + (destWeight * destRed >> 8)) / outAlpha;
                        int destGreen = pixels[offset] >> 8 & 255;
                        int green = ((color >> 8 & 255) * alpha + (destWeight * destGreen >> 8)) / outAlpha;
                        int destBlue = pixels[offset] & 255;
                        int blue = ((color & 255) * alpha + (destWeight * destBlue >> 8)) / outAlpha;
                        if(red > 255) {
                            red = 255;
                        }

                        if(green > 255) {
                            green = 255;
                        }

                        if(blue > 255) {
                            blue = 255;
                        }

                        pixels[offset] = outAlpha << 24 | red << 16 | green << 8 | blue;
                    }
                }

                offset += stepMajor;
                if((error -= deltaY) < 0) {
                    y0 += stepY;
                    offset += stepMinor;
                    error += deltaX;
                    if(y0 < minY || y0 > maxY) {
                        break;
                    }
                }
            }
        }
    }

    private int readModulesAlt(int offset, byte[] data) {
        // The count is a little-endian 16-bit value. Through the short cast, values of 32768 and
        // above become negative.
        this._nModules = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        if(GameConfig.debugLoading) {
            (new StringBuffer()).append("nModules = ").append(this._nModules);
        }

        if(this._nModules > 0) {
            if(GameConfig.shortModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 32) != 0)) {
                this.moduleXShort = new short[this._nModules];
                this.moduleYShort = new short[this._nModules];
            } else if(GameConfig.byteModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 2) != 0)) {
                this.moduleXByte = new byte[this._nModules];
                this.moduleYByte = new byte[this._nModules];
            }

            if(GameConfig.shortModuleSizes) {
                this.moduleWidthShort = new short[this._nModules];
                this.moduleHeightShort = new short[this._nModules];
            } else {
                this.moduleWidthByte = new byte[this._nModules];
                this.moduleHeightByte = new byte[this._nModules];
            }

            if(GameConfig.typedModules) {
                this.moduleTypes = new byte[this._nModules];
                if(GameConfig.byteModuleColors) {
                    this.moduleColorIndex = new byte[this._nModules];
                } else {
                    this.moduleColors = new int[this._nModules];
                }
            }

            // moduleTypes is allocated whenever typedModules is on, but filled only when bit 4 also
            // allows it. Otherwise it stays all zero.
            if(GameConfig.typedModules && (!GameConfig.useFormatFlags || (this.formatFlags & 4) != 0)) {
                System.arraycopy(data, offset, this.moduleTypes, 0, this._nModules);
                offset += this._nModules;
            }

            // This condition must stay identical to the allocation test above, or the read targets an
            // unallocated array.
            if(GameConfig.shortModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 32) != 0)) {
                // The inner call reads the whole X column, and its returned offset starts the Y
                // column.
                offset = readShorts(data, readShorts(data, offset, this.moduleXShort, 0, this._nModules, false), this.moduleYShort, 0, this._nModules, false);
            } else if(GameConfig.byteModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 2) != 0)) {
                System.arraycopy(data, offset, this.moduleXByte, 0, this._nModules);
                offset += this._nModules;
                System.arraycopy(data, offset, this.moduleYByte, 0, this._nModules);
                offset += this._nModules;
            }

            if(GameConfig.shortModuleSizes) {
                // Flag bit 16 selects which of the two readSamples encodings the stream uses for these
                // columns.
                if(GameConfig.useFormatFlags && (this.formatFlags & 16) == 0) {
                    offset = readShorts(data, readShorts(data, offset, this.moduleWidthShort, 0, this._nModules, true), this.moduleHeightShort, 0, this._nModules, true);
                } else {
                    offset = readShorts(data, readShorts(data, offset, this.moduleWidthShort, 0, this._nModules, false), this.moduleHeightShort, 0, this._nModules, false);
                }
            } else {
                System.arraycopy(data, offset, this.moduleWidthByte, 0, this._nModules);
                offset += this._nModules;
                System.arraycopy(data, offset, this.moduleHeightByte, 0, this._nModules);
                offset += this._nModules;
            }
        }

        if(GameConfig.moduleUsageTable) {
            if(GameConfig.debugLoading) {
                (new StringBuffer()).append("Module usage... offset = ").append(offset).append(" _nModules = ").append(this._nModules);
            }

            // This is read even when moduleCount is 0, which gives an empty array.
            if(!GameConfig.useFormatFlags || (this.formatFlags & 64) != 0) {
                this.moduleUsage = new byte[this._nModules];
                System.arraycopy(data, offset, this.moduleUsage, 0, this._nModules);
                offset += this._nModules;
            }
        }

        return offset;
    }

    private int readFrameModulesAlt(int offset, byte[] data) {
        short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        if(GameConfig.debugLoading) {
            (new StringBuffer()).append("nFModules = ").append(count);
        }

        if(count > 0) {
            if(GameConfig.rawFrameRecords) {
                // four interleaved byte columns per frame module
                this.fmoduleRaw = new byte[count << 2];
                // Each column is stored contiguously in the stream. The call order 0..3 must follow
                // the stream order.
                offset = copyBytesStrided(data, offset, this.fmoduleRaw, count, 0, 4);
                offset = copyBytesStrided(data, offset, this.fmoduleRaw, count, 1, 4);
                offset = copyBytesStrided(data, offset, this.fmoduleRaw, count, 2, 4);
                offset = copyBytesStrided(data, offset, this.fmoduleRaw, count, 3, 4);
            } else {
                if(!GameConfig.shortFmoduleIndices && (!GameConfig.shortFmoduleIndicesByFlag || (this.formatFlags & 1048576) == 0)) {
                    this.fmoduleIndexByte = new byte[count];
                } else {
                    this.fmoduleIndexShort = new short[count];
                }

                if(GameConfig.shortFmoduleOffsets) {
                    this.fmoduleXShort = new short[count];
                    this.fmoduleYShort = new short[count];
                } else {
                    this.fmoduleXByte = new byte[count];
                    this.fmoduleYByte = new byte[count];
                }

                this.fmoduleFlags = new byte[count];
                // The allocation above picks shorts under the same flags. With bit 1048576 set, wide
                // values use the other readSamples encoding.
                if(!GameConfig.shortFmoduleIndices && !GameConfig.shortFmoduleIndicesByFlag || (this.formatFlags & 1048576) == 0) {
                    if(GameConfig.shortFmoduleIndices) {
                        offset = readShorts(data, offset, this.fmoduleIndexShort, 0, count, true);
                    } else {
                        System.arraycopy(data, offset, this.fmoduleIndexByte, 0, count);
                        offset += count;
                    }
                } else {
                    offset = readShorts(data, offset, this.fmoduleIndexShort, 0, count, false);
                }

                if(GameConfig.shortFmoduleOffsets) {
                    if(GameConfig.useFormatFlags && (this.formatFlags & 1024) == 0) {
                        offset = readShorts(data, readShorts(data, offset, this.fmoduleXShort, 0, count, true), this.fmoduleYShort, 0, count, true);
                    } else {
                        offset = readShorts(data, readShorts(data, offset, this.fmoduleXShort, 0, count, false), this.fmoduleYShort, 0, count, false);
                    }
                } else {
                    System.arraycopy(data, offset, this.fmoduleXByte, 0, count);
                    offset += count;
                    System.arraycopy(data, offset, this.fmoduleYByte, 0, count);
                    offset += count;
                }

                if(GameConfig.fmoduleExtraBytes && (!GameConfig.useFormatFlags || (this.formatFlags & 16384) != 0)) {
                    this.fmoduleExtra = new byte[count];
                    System.arraycopy(data, offset, this.fmoduleExtra, 0, count);
                    offset += count;
                }

                System.arraycopy(data, offset, this.fmoduleFlags, 0, count);
                offset += count;
            }
        }

        return offset;
    }

    private int readFramesAlt(int offset, byte[] data) {
        // This tests the same flag bit as the cumulative-size table below. Both must agree, or the
        // stream offset drifts.
        if(GameConfig.frameRectLists && (this.formatFlags & '耀') != 0) {
            short extraCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if((this.formatFlags & 1024) == 0) {
                // Each extra entry holds four values, stored as bytes unless flag bit 1024 selects
                // shorts.
                this.frameRectListByte = new byte[extraCount << 2];
                System.arraycopy(data, offset, this.frameRectListByte, 0, extraCount << 2);
                offset += extraCount << 2;
            } else {
                this.frameRectListShort = new short[extraCount << 2];
                offset = readShorts(data, offset, this.frameRectListShort, 0, extraCount << 2, false);
            }
        }

        short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        if(GameConfig.debugLoading) {
            (new StringBuffer()).append("nFrames = ").append(count);
        }

        if(count > 0) {
            if(!GameConfig.shortFrameModuleCounts && (!GameConfig.shortFrameModuleCountsByFlag || (this.formatFlags & 2048) == 0)) {
                this.frameModuleCountByte = new byte[count];
            } else {
                this.frameModuleCountShort = new short[count];
            }

            this.frameModuleStart = new short[count];
            // The running sum is a short, so totals past 32767 wrap.
            short runningOffset = 0;
            if(!GameConfig.shortFrameModuleCounts && !GameConfig.shortFrameModuleCountsByFlag || (this.formatFlags & 2048) == 0) {
                if(GameConfig.shortFrameModuleCounts) {
                    offset = readShorts(data, offset, this.frameModuleCountShort, 0, count, true);
                } else {
                    System.arraycopy(data, offset, this.frameModuleCountByte, 0, count);
                    offset += count;
                }
            } else {
                offset = readShorts(data, offset, this.frameModuleCountShort, 0, count, false);
            }

            // Here the offsets are computed rather than read, as prefix sums of getModuleWidth.
            // Widths 3 and 2 give offsets 0 and 3. No stream bytes are consumed.
            if(GameConfig.computeFrameModuleStarts) {
                for(int i = 0; i < count; ++i) {
                    this.frameModuleStart[i] = runningOffset;
                    runningOffset += this.getFrameModuleCount(i);
                }
            } else {
                offset = readShorts(data, offset, this.frameModuleStart, 0, count, false);
            }

            if(GameConfig.frameRectLists && (this.formatFlags & '耀') != 0) {
                // There is one extra slot, so the size of frame i is entry i+1 minus entry i. Stream
                // bytes 2 and 3 give 0, 2, 5. Bytes are signed, so values of 128 and above subtract.
                this.frameRectListStart = new short[count + 1];
                short total = 0;

                for(int i = 0; i < count; ++i) {
                    this.frameRectListStart[i] = total;
                    total += data[offset++];
                }

                this.frameRectListStart[this.frameRectListStart.length - 1] = total;
            }

            if(!GameConfig.noFrameRectData) {
                if(GameConfig.storeFrameRects) {
                    int size = count << 2;
                    if((this.formatFlags & 1024) == 0) {
                        this.frameRectsByte = new byte[size];
                        offset = copyBytesStrided(data, offset, this.frameRectsByte, count, 0, 4);
                        offset = copyBytesStrided(data, offset, this.frameRectsByte, count, 1, 4);
                        offset = copyBytesStrided(data, offset, this.frameRectsByte, count, 2, 4);
                        offset = copyBytesStrided(data, offset, this.frameRectsByte, count, 3, 4);
                    }
                } else if((this.formatFlags & 1024) == 0) {
                    // When the table isn't kept, its bytes are still skipped so later fields stay
                    // aligned. The table is 4 bytes per frame, or 8 when bit 1024 selects shorts.
                    offset += count << 2;
                } else {
                    offset += count << 3;
                }
            }

            if(GameConfig.frameExtraRects && (!GameConfig.useFormatFlags || (this.formatFlags & 8192) != 0)) {
                int size = count << 2;
                if((this.formatFlags & 1024) == 0) {
                    this.frameExtraRectsByte = new byte[size];
                    offset = copyBytesStrided(data, offset, this.frameExtraRectsByte, count, 0, 4);
                    offset = copyBytesStrided(data, offset, this.frameExtraRectsByte, count, 1, 4);
                    offset = copyBytesStrided(data, offset, this.frameExtraRectsByte, count, 2, 4);
                    offset = copyBytesStrided(data, offset, this.frameExtraRectsByte, count, 3, 4);
                }
            }
        }

        return offset;
    }

    private int readAnimFramesAlt(int offset, byte[] data) {
        short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        if(GameConfig.debugLoading) {
            (new StringBuffer()).append("nAFrames = ").append(count);
        }

        if(count > 0) {
            if(GameConfig.rawFrameRecords) {
                // five interleaved byte columns per animation frame
                this.aframeRaw = new byte[count * 5];
                offset = copyBytesStrided(data, offset, this.aframeRaw, count, 0, 5);
                offset = copyBytesStrided(data, offset, this.aframeRaw, count, 1, 5);
                offset = copyBytesStrided(data, offset, this.aframeRaw, count, 2, 5);
                offset = copyBytesStrided(data, offset, this.aframeRaw, count, 3, 5);
                offset = copyBytesStrided(data, offset, this.aframeRaw, count, 4, 5);
            } else {
                if(!GameConfig.shortAframeFrames && (!GameConfig.shortAframeFramesByFlag || (this.formatFlags & 2097152) == 0)) {
                    this.aframeFrameByte = new byte[count];
                } else {
                    this.aframeFrameShort = new short[count];
                }

                this.aframeTime = new byte[count];
                if(GameConfig.shortAframeOffsets) {
                    this.aframeXShort = new short[count];
                    this.aframeYShort = new short[count];
                } else {
                    this.aframeXByte = new byte[count];
                    this.aframeYByte = new byte[count];
                }

                this.aframeFlags = new byte[count];
                // This pairs with the allocation above. Byte indices are read straight, and shorts use
                // the encoding chosen by bit 2097152.
                if(!GameConfig.shortAframeFrames && !GameConfig.shortAframeFramesByFlag || (this.formatFlags & 2097152) == 0) {
                    if(GameConfig.shortAframeFrames) {
                        offset = readShorts(data, offset, this.aframeFrameShort, 0, count, true);
                    } else {
                        System.arraycopy(data, offset, this.aframeFrameByte, 0, count);
                        offset += count;
                    }
                } else {
                    offset = readShorts(data, offset, this.aframeFrameShort, 0, count, false);
                }

                // The field order is fixed by the stream: indices, flags, x/y, then the second flag
                // byte.
                System.arraycopy(data, offset, this.aframeTime, 0, count);
                offset += count;
                if(GameConfig.shortAframeOffsets) {
                    if(GameConfig.useFormatFlags && (this.formatFlags & 262144) == 0) {
                        offset = readShorts(data, readShorts(data, offset, this.aframeXShort, 0, count, true), this.aframeYShort, 0, count, true);
                    } else {
                        offset = readShorts(data, readShorts(data, offset, this.aframeXShort, 0, count, false), this.aframeYShort, 0, count, false);
                    }
                } else {
                    System.arraycopy(data, offset, this.aframeXByte, 0, count);
                    offset += count;
                    System.arraycopy(data, offset, this.aframeYByte, 0, count);
                    offset += count;
                }

                System.arraycopy(data, offset, this.aframeFlags, 0, count);
                offset += count;
            }
        }

        return offset;
    }

    private int readAnimsAlt(int offset, byte[] data) {
        short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        if(GameConfig.debugLoading) {
            (new StringBuffer()).append("nAnims = ").append(count);
        }

        if(count > 0) {
            if(!GameConfig.shortAnimFrameCounts && (!GameConfig.shortAnimFrameCountsByFlag || (this.formatFlags & 524288) == 0)) {
                this.animFrameCountByte = new byte[count];
            } else {
                this.animFrameCountShort = new short[count];
            }

            this.animFrameStart = new short[count];
            short runningOffset = 0;
            // The read path must mirror the allocation test above, or the wrong array is filled.
            if(!GameConfig.shortAnimFrameCounts && !GameConfig.shortAnimFrameCountsByFlag || (this.formatFlags & 524288) == 0) {
                if(GameConfig.shortAnimFrameCounts) {
                    offset = readShorts(data, offset, this.animFrameCountShort, 0, count, true);
                } else {
                    System.arraycopy(data, offset, this.animFrameCountByte, 0, count);
                    offset += count;
                }
            } else {
                offset = readShorts(data, offset, this.animFrameCountShort, 0, count, false);
            }

            // As with frames, offsets are prefix sums of each animation's frame count. Counts 4 and 6
            // give 0 and 4.
            if(GameConfig.computeAnimFrameStarts) {
                for(int i = 0; i < count; ++i) {
                    this.animFrameStart[i] = runningOffset;
                    runningOffset += this.getAnimFrameCount(i);
                }
            } else {
                offset = readShorts(data, offset, this.animFrameStart, 0, count, false);
            }
        }

        return offset;
    }

    /**
     * Parses the palette block and module data starting at offset and returns the offset just past
     * what it consumed. All multi-byte values are little-endian. If the useFormatFlags gate applies or
     * offset is already past the end, nothing is read and offset comes back unchanged.
     */
    private int parseSprite(int offset, byte[] data, int paletteFlags, int defaultUsage) {
        if (((GameConfig.useFormatFlags) && ((formatFlags & 0x1000000) == 0))
                || (offset >= data.length)) {
            return offset;
        }
        // Cast to short, so any key of 0x8000 or more is negative; that is why several format keys
        // are tested against negative constants.
        short pixelFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));    // Pixel format key
        if (GameConfig.debugLoading) {
            new StringBuffer().append("_pixel_format = 0x").append(Integer.toHexString(pixelFormat));
        }

        this.paletteCount = data[offset++] & 0xFF;    //  Number of palettes in image
        if (GameConfig.debugLoading) {
            new StringBuffer().append("_palettes = ").append(this.paletteCount);
        }

        colorCount = data[offset++] & 0xFF;    //  Number of colour in each palette
        // A colour count of 0 means 256
        if ((GameConfig.dataFormat8Bit || GameConfig.dataFormatRle256 || GameConfig.dataFormatRle256Alpha) && colorCount == 0) {
            colorCount = 256;
        }

        if (GameConfig.debugLoading) {
            new StringBuffer().append("colors = ").append(colorCount);
        }

        if (GameConfig.colors4444) {
            // Sized by paletteSlots, not by paletteCount, so paletteCount must not exceed paletteSlots.
            // Existing arrays are reused across calls.
            if (shortPalettes == null) {
                shortPalettes = new short[GameConfig.paletteSlots][];
            }
        } else if (intPalettes == null) {
            intPalettes = new int[GameConfig.paletteSlots][];
        }

        //  Read in each palette and convert as necessary
        for (int k = 0; k < paletteCount; k++) {
            // Bit k of paletteFlags selects palette k. Java masks int shift counts to five bits,
            // so palette 32 would test bit 0 again. With pngModuleImages off, every palette is built.
            if (!GameConfig.pngModuleImages || ((paletteFlags & (1 << k)) != 0)) {
                if (GameConfig.colors4444) {
                    shortPalettes[k] = new short[colorCount];
                } else {
                    intPalettes[k] = new int[colorCount];
                }

                if ((GameConfig.paletteArgb8888) && (pixelFormat == -30584)) { // ARGB 8888 - pull out alpha and re-combine colours into correct form
                    for (int i = 0; i < colorCount; i++) {
                        if (GameConfig.colors4444) {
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
                                    hasPartialAlpha = true;
                                }
                            }

                            shortPalettes[k][i] = (short) (colour & 0xFFFF);
                        } else {
                            int colour = (data[offset++] & 0xFF);    // Blue
                            colour += (data[offset++] & 0xFF) << 8;    // Green
                            colour += (data[offset++] & 0xFF) << 16;    // Red
                            colour += (data[offset++] & 0xFF) << 24;    // Alpha

                            //  write out 32-bit word - in ARGB //
                            if ((colour & 0xFF000000) != 0xFF000000) {    // Not fully opaque
                                hasTransparency = true;
                                if ((colour & 0xFF000000) != 0) {    // Partly transparent
                                    hasPartialAlpha = true;
                                }
                            }

                            intPalettes[k][i] = colour;
                        }
                    }
                } else if ((GameConfig.paletteArgb4444) && (pixelFormat == 17476)) { // ARGB 4444
                    for (int i = 0; i < colorCount; i++) {
                        short shortColour = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        if ((shortColour & 0xF000) != 0xF000) {    // Not fully opaque
                            hasTransparency = true;
                            if ((shortColour & 0xF000) != 0) {    // Partly transparent
                                hasPartialAlpha = true;
                            }
                        }

                        if (GameConfig.colors4444) {
                            shortPalettes[k][i] = (short) (shortColour & 0xFFFF);
                        } else {
                            // Widens each nibble by repeating it, so 0x8C3F becomes 0x88CC33FF.
                            // Masking with the positive int 0xF000 drops the sign extension of the
                            // short.
                            intPalettes[k][i] = ((shortColour & 0xF000) << 16) | ((shortColour & 0xF000) << 12)
                                    | ((shortColour & 0xF00) << 12) | ((shortColour & 0xF00) << 8) |
                                    ((shortColour & 0xF0) << 8) | ((shortColour & 0xF0) << 4) | ((shortColour & 0xF) << 4)
                                    | (shortColour & 0xF);
                        }
                    }
                } else if ((GameConfig.paletteArgb1555) && (pixelFormat == 21781)) {    // ARGB 1555
                    for (int i = 0; i < colorCount; i++) {
                        short shortColour = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        // The top bit is the only alpha, so this format can set hasTransparency
                        // but never hasPartialAlpha.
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
                        if (GameConfig.colors4444) {
                            //  write out 16-bit word - in 4444 //
                            colour = (((colour >> 24) & 0xF0) << 8) | (((colour >> 16) & 0xF0) << 4)
                                    | ((colour >> 8) & 0xF0) | ((colour & 0xF0) >> 4);

                            shortPalettes[k][i] = (short) (colour & 0xFFFF);
                        } else {
                            // Only the transparent form matches; an opaque 0xFFF800F8 keeps alpha
                            // 0xFF and is left as it is.
                            if (colour == 0x00F800F8) {    // Snap the reduced magenta key to pure magenta
                                colour = 0x00FF00FF;
                            }

                            intPalettes[k][i] = colour;
                        }
                    }
                } else if ((GameConfig.paletteRgb565) && (pixelFormat == 25861)) {    // RGB 565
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
                        if (GameConfig.colors4444) {
                            //  write out 16-bit word - in 4444 //
                            colour = (((colour >> 24) & 0xF0) << 8) | (((colour >> 16) & 0xF0) << 4)
                                    | ((colour >> 8) & 0xF0) | ((colour & 0xF0) >> 4);

                            shortPalettes[k][i] = (short) (colour & 0xFFFF);
                        } else {
                            if (colour == 0x00F800F8) {    // Snap the reduced magenta key to pure magenta
                                colour = 0x00FF00FF;
                            }

                            intPalettes[k][i] = colour;
                        }
                    }
                } else if ((GameConfig.paletteRgb332) && (pixelFormat == 12803)) {    // RGB 332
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
                        if (GameConfig.colors4444) {
                            //  write out 16-bit word - in 4444 //
                            colour = (((colour >> 24) & 0xF0) << 8) | (((colour >> 16) & 0xF0) << 4)
                                    | ((colour >> 8) & 0xF0) | ((colour & 0xF0) >> 4);

                            shortPalettes[k][i] = (short) (colour & 0xFFFF);
                        } else {
                            intPalettes[k][i] = colour;    // Write out
                        }
                    }
                } else if ((GameConfig.paletteRgb888) && (pixelFormat == -30712)) {    // RGB 888
                    // Cleared for each wanted palette of this format; hasTransparency is not
                    // cleared. The data-format check further down can set it again.
                    hasPartialAlpha = false;
                    for (int i = 0; i < colorCount; i++) {
                        if (GameConfig.colors4444) {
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

                            shortPalettes[k][i] = (short) (colour & 0xFFFF);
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

                            intPalettes[k][i] = colour;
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
                } else if (pixelFormat == -30712) {
                    offset += (colorCount * 3);
                } else if (pixelFormat == 12803) {
                    offset += colorCount;
                } else {
                    offset += (colorCount * 2);
                }
            }
        }

        dataFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));    // Data format key
        if (GameConfig.debugLoading) {
            new StringBuffer().append("_data_format = 0x").append(Integer.toHexString(dataFormat));
        }

        // These data formats force both transparency flags, whatever the palettes contained.
        if ((GameConfig.dataFormatPackedRleAlpha) && (dataFormat == -22976)
                || (GameConfig.dataFormatRle128Alpha) && (dataFormat == -24281)
                || (GameConfig.dataFormatRle256Alpha) && (dataFormat == -23978)
                || (GameConfig.dataFormat6BitAlpha) && (dataFormat == -24476)
                || (GameConfig.dataFormat7BitAlpha) && (dataFormat == -24280)
                || (GameConfig.dataFormat8BitAlpha) && (dataFormat == -23198)
                || (GameConfig.dataFormatAlpha3Index5) && (dataFormat == 933)
                || GameConfig.dataFormatAlpha5Index3 && (dataFormat == 1443)) {
            hasTransparency = true;
            hasPartialAlpha = true;
        }

        // Finds the bit width of a palette index. For example, 16 colours gives i = 15, four
        // shifts, indexShift 4 and indexMask 0xF; 200 colours rounds up to shift 8 and mask 0xFF.
        // colorCount must be at least 1: at 0, i starts at -1 and the signed shift keeps it at -1.
        if (((GameConfig.dataFormatPackedRle) || (GameConfig.dataFormatPackedRleAlpha)) && ((dataFormat == 25840) || (dataFormat == -22976))) {    // Work out the number of bits required to match the number of colours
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
        if (_nModules > 0) {
            if (GameConfig.pngModuleImages) {
                if ((GameConfig.transformOnDraw) || ((!GameConfig.setting71) && (!GameConfig.setting72))) {
                    if (cachedImages == null) {
                        cachedImages = new Image[paletteCount][];
                    }
                } else {
                    renderAll(true, defaultUsage);
                    if (cachedTransformImages == null) {
                        cachedTransformImages = new Image[paletteCount][][];
                    }
                }

                for (int l = 0; l < paletteCount; l++) {
                    if ((GameConfig.transformOnDraw) || ((!GameConfig.setting71) && (!GameConfig.setting72))) {
                        // Only wanted palettes with no array yet get one, so images already built
                        // on an earlier call are kept.
                        if (((paletteFlags & (1 << l)) != 0) && (cachedImages[l] == null)) {
                            cachedImages[l] = new Image[_nModules];
                        }
                    } else {
                        if (((paletteFlags & (1 << l)) != 0) && (cachedTransformImages[l] == null)) {
                            cachedTransformImages[l] = new Image[_nModules][];
                            for (int i = 0; i < _nModules; i++) {
                                // The frame count is one past the highest set bit of
                                // alphaLevels[i] among the first transformsPerModule bits; 0b0101 gives 3.
                                // Without moduleUsageTable it stays 1.
                                int numFrames = 1;
                                for (int m = 0; m < GameConfig.transformsPerModule; m++) {
                                    if (GameConfig.moduleUsageTable) {
                                        if ((GameConfig.moduleUsageTable) && ((moduleUsage[i] & (1 << m)) != 0)) {
                                            numFrames = m + 1;
                                        }
                                    }
                                }

                                cachedTransformImages[l][i] = new Image[numFrames];
                            }
                        }
                    }
                }

                if (GameConfig.precomputedChecksums) {
                    if (GameConfig.separateImageData) {
                        imageDataBuffers = new byte[_nModules][];
                    } else {
                        // First pass: work out each module's offset and the total size
                        if (GameConfig.shortImageDataStarts) {
                            imageDataStartShort = new short[_nModules];
                        } else {
                            imageDataStartInt = new int[_nModules];
                        }

                        int totalSize = 0;
                        // The first pass only records where each module starts in imageData and
                        // adds up the total. Offset is then rewound so the second pass can copy
                        // the bytes.
                        int tmpOffset = offset;
                        for (int i = 0; i < _nModules; i++) {
                            int bytesRead;
                            if ((formatFlags & 0x80) != 0) {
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

                            if (GameConfig.shortImageDataStarts) {
                                // Stored as a short, so starts above 32767 wrap. Total module data
                                // must fit that range when shortImageDataStarts is on.
                                imageDataStartShort[i] = (short) (totalSize);
                            } else {
                                imageDataStartInt[i] = totalSize;
                            }

                            totalSize += bytesRead;
                            offset += bytesRead;
                        }

                        offset = tmpOffset;
                        imageData = new byte[totalSize];
                    }

                    for (int i = 0; i < _nModules; i++) {
                        int bytesRead;
                        if ((formatFlags & 0x80) != 0) {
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

                        if (GameConfig.debugLoading) {
                            new StringBuffer().append("module[").append(i).append("] size = ").append(bytesRead);
                        }

                        if (GameConfig.separateImageData) {
                            // Must be allocated before the copy below, which writes into the
                            // per-module buffer when separateImageData is on.
                            imageDataBuffers[i] = new byte[bytesRead];
                        }

                        System.arraycopy(data, offset, getImageData(i), getImageDataStart(i), bytesRead);
                        offset += bytesRead;
                    }

                    // The trailing tables are read in this fixed order: two of paletteCount ints,
                    // then three of moduleCount ints, each 4 bytes.
                    if ((!GameConfig.useFormatFlags) || ((formatFlags & 0x2000000) != 0)) {
                        plteCrcs = new int[paletteCount];
                        trnsCrcs = new int[paletteCount];
                        ihdrCrcs = new int[_nModules];
                        idatAdlers = new int[_nModules];
                        idatCrcs = new int[_nModules];
                        for (int i = 0; i < paletteCount; i++) {
                            plteCrcs[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        }

                        for (int i = 0; i < paletteCount; i++) {
                            trnsCrcs[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        }

                        for (int i = 0; i < _nModules; i++) {
                            ihdrCrcs[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        }

                        for (int i = 0; i < _nModules; i++) {
                            idatAdlers[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        }

                        for (int i = 0; i < _nModules; i++) {
                            idatCrcs[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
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
                        boolean paletteWritten = false;
                        offset = tmpOffset;
                        for (int i = 0; i < _nModules; i++) {
                            // Always a 2-byte size here, even when flags2 has 0x80 set. The next
                            // module is found by this size, not by how far the pixel check reads.
                            short bytesRead = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            int tmpOff = offset;
                            int width;
                            if (GameConfig.shortModuleSizes) {
                                width = moduleWidthShort[i] & 0xFFFF;
                            } else {
                                width = moduleWidthByte[i] & 0xFF;
                            }

                            int height;
                            if (GameConfig.shortModuleSizes) {
                                height = moduleHeightShort[i] & 0xFFFF;
                            } else {
                                height = moduleHeightByte[i] & 0xFF;
                            }

                            byte[] pngData = null;
                            if ((GameConfig.transformOnDraw) || ((!GameConfig.setting71) && (!GameConfig.setting72))) {
                                if ((cachedImages[l][i] == null)) {
                                    // Pixels are checked at the unrounded size, and the image is
                                    // encoded at the rounded one.
                                    pngData = validateBytePixels(data, offset, width, height);
                                    if (GameConfig.padToEvenSize) {
                                        // Rounds odd sizes up to even, so 7 becomes 8 and 8 stays
                                        // 8. Because this is idempotent, repeating it for each
                                        // frame below is harmless.
                                        width += width % 2;
                                        height += height % 2;
                                    }

                                    cachedImages[l][i] = encodeImage(l, paletteWritten, pngData, width, height, 0);
                                    paletteWritten = true;
                                }
                            } else {
                                for (int s = 0; s < GameConfig.transformsPerModule; s++) {
                                    // Stops at the frame count sized when the array was allocated.
                                    if (s >= cachedTransformImages[l][i].length) {
                                        break;
                                    }

                                    if ((GameConfig.moduleUsageTable) && ((moduleUsage[i] & (1 << s)) == 0)) {
                                        continue;
                                    }

                                    if (cachedTransformImages[l][i][s] == null) {
                                        // Pixel data is checked once per module and shared by all
                                        // of its frames.
                                        if (pngData == null) {
                                            pngData = validateBytePixels(data, offset, width, height);
                                        }

                                        if (GameConfig.padToEvenSize) {
                                            width += width % 2;
                                            height += height % 2;
                                        }

                                        cachedTransformImages[l][i][s] = encodeImage(l, paletteWritten, pngData, width, height, s);
                                        paletteWritten = true;
                                    }
                                }
                            }

                            offset = tmpOff + bytesRead;
                        }
                    }
                }
            } else {
                //  Compute the size of the data, ignore multiple palettes
                if (GameConfig.separateImageData) {
                    imageDataBuffers = new byte[_nModules][];
                } else {
                    if (GameConfig.shortImageDataStarts) {
                        imageDataStartShort = new short[_nModules];
                    } else {
                        imageDataStartInt = new int[_nModules];
                    }

                    int totalSize = 0;
                    int tmpOffset = offset;
                    for (int i = 0; i < _nModules; i++) {
                        int bytesRead;
                        if ((formatFlags & 0x80) != 0) {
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

                        if (GameConfig.shortImageDataStarts) {
                            imageDataStartShort[i] = (short) (totalSize);
                        } else {
                            imageDataStartInt[i] = totalSize;
                        }

                        totalSize += bytesRead;
                        offset += bytesRead;
                    }

                    offset = tmpOffset;
                    imageData = new byte[totalSize];
                }

                for (int i = 0; i < _nModules; i++) {
                    int bytesRead;
                    if ((formatFlags & 0x80) != 0) {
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

                    if (GameConfig.debugLoading) {
                        new StringBuffer().append("module[").append(i).append("] size = ").append(bytesRead);
                    }

                    if (GameConfig.separateImageData) {
                        imageDataBuffers[i] = new byte[bytesRead];
                    }

                    System.arraycopy(data, offset, getImageData(i), getImageDataStart(i), bytesRead);
                    offset += bytesRead;
                }
            }
        }

        return offset;
    }

    /**
     * Reads an embedded PNG (prefixed by its byte length), then a palette count, a color count and
     * every palette after the first, and returns the position just past them. When format
     * filtering is on and flag 0x20000000 is clear, nothing is read and bufferPos comes back
     * unchanged.
     */
    private int readPaletteBlock(int bufferPos, byte[] spriteData, int requiredPalettes) {
        if (!GameConfig.useFormatFlags || (formatFlags & 0x20000000) != 0) {
            int palDataSize = 0;
            // Flag 0x80 selects a 4-byte little-endian length; otherwise the length takes 2 bytes.
            if ((formatFlags & 0x80) != 0) {
                palDataSize = ((spriteData[bufferPos++] & 0xFF) + ((spriteData[bufferPos++] & 0xFF) << 8) + ((spriteData[bufferPos++] & 0xFF) << 16) + ((spriteData[bufferPos++] & 0xFF) << 24));
            } else {
                palDataSize = (spriteData[bufferPos++] & 0xFF) + ((spriteData[bufferPos++] & 0xFF) << 8);
            }
            if (GameConfig.debugLoading) {
                new StringBuffer().append("png size = ").append(palDataSize);
            }

            int headerLen = 0;

            // In this mode the PNG is not copied. headerLen records where it starts inside
            // spriteData, and palettes are later patched straight into the caller's array.
            if (GameConfig.pngModuleImages) {
                if (GameConfig.separateImageData) {
                    imageDataBuffers = new byte[1][];
                    imageDataBuffers[0] = spriteData;
                } else {
                    imageData = spriteData;
                }

                headerLen = bufferPos;
                bufferPos += palDataSize;
            } else {
                if (GameConfig.separateImageData) {
                    imageDataBuffers = new byte[1][];
                    imageDataBuffers[0] = new byte[palDataSize];
                    System.arraycopy(spriteData, bufferPos, imageDataBuffers[0], 0, palDataSize);
                } else {
                    imageData = new byte[palDataSize];
                    System.arraycopy(spriteData, bufferPos, imageData, 0, palDataSize);
                }
                bufferPos += palDataSize;
            }

            paletteCount = spriteData[bufferPos++] & 0xFF;
            if (GameConfig.debugLoading) {
                new StringBuffer().append("_palettes = ").append(paletteCount);
            }
            // A stored color count of 0 stands for 256, since the count has to fit in one byte.
            colorCount = spriteData[bufferPos++] & 0xFF;
            if (colorCount == 0) {
                colorCount = 256;
            }
            if (GameConfig.debugLoading) {
                new StringBuffer().append("colors = ").append(colorCount);
            }

            // Each palette keeps the PLTE chunk data (3 bytes per color) and the tRNS data (1 byte
            // per color), each followed by its 4-byte chunk CRC. For 16 colors this gives rgbSize
            // 52, alphaSize 20 and paletteSize 72.
            int rgbSize = (3 * colorCount) + 4;

            int alphaSize = colorCount + 4;

            int paletteSize = rgbSize + alphaSize;

            if (GameConfig.debugLoading) {
                new StringBuffer().append("pal_size = ").append(paletteSize);
            }
            // Palette 0 is taken from the PNG itself and the paletteCount - 1 others follow in the
            // stream. paletteCount must be at least 1, because with 0 the copy length below goes
            // negative and arraycopy throws.
            pngPalettes = new byte[paletteCount * paletteSize];
            // the PLTE data starts 41 bytes into the PNG: signature, IHDR chunk, PLTE chunk header
            if (GameConfig.separateImageData) {
                System.arraycopy(imageDataBuffers[0], 41 + headerLen, pngPalettes, 0, rgbSize);
                // The extra 8 bytes skip the length and type fields of the chunk that follows
                // PLTE.
                System.arraycopy(imageDataBuffers[0], 41 + rgbSize + 8 + headerLen, pngPalettes, rgbSize, alphaSize);
            } else {
                System.arraycopy(imageData, 41 + headerLen, pngPalettes, 0, rgbSize);
                System.arraycopy(imageData, 41 + rgbSize + 8 + headerLen, pngPalettes, rgbSize, alphaSize);
            }

            System.arraycopy(spriteData, bufferPos, pngPalettes, paletteSize, paletteSize * (paletteCount - 1));
            bufferPos += paletteSize * (paletteCount - 1);

            if (GameConfig.pngModuleImages) {
                if (GameConfig.transformOnDraw || (!GameConfig.setting71 && !GameConfig.setting72)) {
                    cachedImages = new Image[paletteCount][];
                } else {
                    cachedTransformImages = new Image[paletteCount][][];
                }

                for (int j = 0; j < paletteCount; j++) {

                    // requiredPalettes is a bitmask in which bit j asks for palette j. Java masks
                    // the shift count to 5 bits, so palette 32 would test bit 0 again.
                    if ((requiredPalettes & (1 << j)) != 0) {

                        // The palette has to be written into the PNG bytes before createImage is
                        // called, because each decode reads whatever palette the buffer holds at
                        // that moment.
                        if (GameConfig.separateImageData) {
                            System.arraycopy(pngPalettes, j * paletteSize, imageDataBuffers[0], 41 + headerLen, rgbSize);
                            System.arraycopy(pngPalettes, j * paletteSize + rgbSize, imageDataBuffers[0], 41 + rgbSize + 8 + headerLen, alphaSize);
                        } else {
                            System.arraycopy(pngPalettes, j * paletteSize, imageData, 41 + headerLen, rgbSize);
                            System.arraycopy(pngPalettes, j * paletteSize + rgbSize, imageData, 41 + rgbSize + 8 + headerLen, alphaSize);
                        }

                        if (GameConfig.transformOnDraw || (!GameConfig.setting71 && !GameConfig.setting72)) {
                            cachedImages[j] = new Image[1];

                            if (GameConfig.separateImageData) {
                                cachedImages[j][0] = GameConfig.adjustImages ? GameCore.postProcessImage(Image.createImage(imageDataBuffers[0], headerLen, palDataSize)) : Image.createImage(imageDataBuffers[0], headerLen,
                                        palDataSize);

                            } else {
                                cachedImages[j][0] = GameConfig.adjustImages ? GameCore.postProcessImage(Image.createImage(imageData, headerLen, palDataSize)) : Image.createImage(imageData, headerLen,
                                        palDataSize);
                            }

                            if (GameConfig.trackMemory) {
                                imageCount++;
                                imageBytes += (cachedImages[j][0].getWidth() * cachedImages[j][0].getHeight());
                            }
                        } else {
                            cachedTransformImages[j] = new Image[1][1];
                            if (GameConfig.separateImageData) {
                                cachedTransformImages[j][0][0] = GameConfig.adjustImages ? GameCore.postProcessImage(Image.createImage(imageDataBuffers[0], headerLen, palDataSize)) : Image.createImage(imageDataBuffers[0], headerLen,
                                        palDataSize);
                            } else {
                                cachedTransformImages[j][0][0] = GameConfig.adjustImages ? GameCore.postProcessImage(Image.createImage(imageData, headerLen, palDataSize)) : Image.createImage(imageData, headerLen,
                                        palDataSize);
                            }

                            if (GameConfig.trackMemory) {
                                imageCount++;
                                imageBytes += (cachedTransformImages[j][0][0].getWidth() * cachedTransformImages[j][0][0].getHeight());
                            }
                        }

                    }
                }
                // After loading in this mode the palette table and PNG bytes are released, so no
                // palette can be rebuilt from them later.
                pngPalettes = null;
                if (GameConfig.separateImageData) {
                    imageDataBuffers[0] = null;
                    imageDataBuffers = null;
                } else {
                    imageData = null;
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
        if ((formatFlags & 0x40000000) != 0) {
            paletteCount = spriteData[bufferPos++] & 0xFF;
            if (GameConfig.debugLoading) {
                new StringBuffer().append("LoadData_useRaw: Loading RAW Module Images with ").append(paletteCount).append(" images (aka palettes)");
            }
        } else {
            paletteCount = 1;
        }

        // Maps that already exist are reused, and only missing entries are allocated.
        if (cachedModuleInts == null) {
            cachedModuleInts = new int[paletteCount][][];
        }

        // -30584: RGBA 8888, -30712: RGB 888, 17476: RGBA 4444
        if (format == -30584) {
            hasTransparency = true;
            hasPartialAlpha = true;
            if (GameConfig.debugLoading) {
            }
        } else if (format == -30712) {
            hasTransparency = false;
            hasPartialAlpha = false;
            if (GameConfig.debugLoading) {
            }
        } else if (format == 17476) {
            hasTransparency = false;
            hasPartialAlpha = false;
        }

        for (int p = 0; p < paletteCount; p++) {
            if (cachedModuleInts[p] == null) {
                cachedModuleInts[p] = new int[_nModules][];
            }

            for (int i = 0; i < _nModules; i++) {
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
                        final int alpha = (spriteData[bufferPos] & 0xF0) | (spriteData[bufferPos] >> 4) & 0x0F;
                        final int red = ((spriteData[bufferPos] & 0x0F) << 4) | (spriteData[bufferPos] & 0x0F);
                        final int green = (spriteData[bufferPos + 1] & 0xF0) | (spriteData[bufferPos + 1] >> 4) & 0x0F;
                        final int blue = ((spriteData[bufferPos + 1] & 0x0F) << 4) | (spriteData[bufferPos + 1] & 0x0F);
                        bufferPos += 2;

                        pixels[j] = (alpha << 24) | (red << 16) | (green << 8) | blue;

                        if ((pixels[j] & 0xFFFFFF) == 0xFF00FF) {
                            pixels[j] = 0xFF00FF;

                            hasTransparency = true;
                        }
                        // Any alpha below 255 marks the sprite as transparent. A value strictly
                        // between 0 and 255 also marks partial alpha.
                        if (alpha != 255) {
                            hasTransparency = true;

                            if (alpha != 0) {
                                hasPartialAlpha = true;
                            }
                        }
                    }
                } else {
                    new StringBuffer().append("LoadData_useRaw: Unknown Pixel Format: 0x").append(Integer.toHexString(format));
                }
                cachedModuleInts[p][i] = pixels;
            }
        }
        return bufferPos;
    }

    /**
     * Builds the cache for palette palIndex over modules firstModule through lastModule inclusive,
     * where -1 means through the last module. When sourcePalette >= 0 nothing is decoded: entries are shared
     * with palette sourcePalette, which must already be built.
     */
    final void buildCacheImages(int palIndex, int firstModule, int lastModule, int sourcePalette) {
        ensureCacheArray(palIndex);

        if (SPRITE_OPTION && effectParams != null) {
            initCacheEffect(palIndex);
        }

        if (GameConfig.pngModuleImages) {
            if (GameConfig.buildPngCache) {
                if (GameConfig.debugLoading) {
                    new StringBuffer().append("BuildCacheImages(").append(palIndex).append(", ").append(firstModule).append(", ").append(lastModule).append(", ").append(sourcePalette).append(")... ").append(this);
                }

                if (_nModules == 0) {
                    return;
                }

                // -1 is widened to the last module index. With moduleCount 0 the method has
                // already returned, so this never yields -1.
                if (lastModule == -1) {
                    lastModule = _nModules - 1;
                }

                if (GameConfig.transformOnDraw || (!GameConfig.setting71 && !GameConfig.setting72)) {
                    if (cachedImages == null) {
                        cachedImages = new Image[paletteCount][];
                    }
                    if (cachedImages[palIndex] == null) {
                        cachedImages[palIndex] = new Image[_nModules];
                    }
                } else {
                    if (cachedTransformImages == null) {
                        cachedTransformImages = new Image[paletteCount][][];
                    }
                    if (cachedTransformImages[palIndex] == null) {
                        cachedTransformImages[palIndex] = new Image[_nModules][1];
                    }
                }

                if (sourcePalette >= 0) {

                    if (GameConfig.transformOnDraw || (!GameConfig.setting71 && !GameConfig.setting72)) {
                        for (int i = firstModule; i <= lastModule; i++) {
                            // These are shared references, so both palettes end up pointing at the
                            // same Image objects.
                            cachedImages[palIndex][i] = cachedImages[sourcePalette][i];
                        }
                    } else {
                        for (int i = firstModule; i <= lastModule; i++) {
                            cachedTransformImages[palIndex][i] = cachedTransformImages[sourcePalette][i];
                        }
                    }

                } else {

                    // currentPalette is set to the target for the whole build and restored
                    // afterwards, leaving the sprite's own selection untouched.
                    int savedPalette = currentPalette;
                    currentPalette = palIndex;

                    // Collection is forced only while cacheSuppressed is set and skipGc is off.
                    if (!GameConfig.skipGc && cacheSuppressed) {
                        System.gc();
                    }

                    if (GameConfig.transformOnDraw || (!GameConfig.setting71 && !GameConfig.setting72)) {
                        for (int i = firstModule; i <= lastModule; i++) {
                            if (!GameConfig.typedModules || moduleTypes[i] == 0) {

                                if (GameConfig.debugLoading) {
                                    new StringBuffer().append(" Caching image for module ").append(i);
                                }
                                // Modules with zero width or height get no image, so their slot
                                // stays null.
                                if ((GameConfig.shortModuleSizes ? moduleWidthShort[i] & 0xffff : moduleWidthByte[i] & 0xff) > 0 && (GameConfig.shortModuleSizes ? moduleHeightShort[i] & 0xffff : moduleHeightByte[i] & 0xff) > 0) {
                                    cachedImages[palIndex][i] = createImageFromCache(currentPalette, false, i, GameConfig.shortModuleSizes ? moduleWidthShort[i] & 0xffff : moduleWidthByte[i] & 0xff,
                                            GameConfig.shortModuleSizes ? moduleHeightShort[i] & 0xffff : moduleHeightByte[i] & 0xff,
                                            0);
                                }
                            }
                        }

                    } else {
                        for (int i = firstModule; i <= lastModule; i++) {
                            if (!GameConfig.typedModules || moduleTypes[i] == 0) {

                                if (GameConfig.debugLoading) {
                                    new StringBuffer().append(" Caching image for module ").append(i);
                                }
                                if ((GameConfig.shortModuleSizes ? moduleWidthShort[i] & 0xffff : moduleWidthByte[i] & 0xff) > 0 && (GameConfig.shortModuleSizes ? moduleHeightShort[i] & 0xffff : moduleHeightByte[i] & 0xff) > 0) {
                                    cachedTransformImages[palIndex][i][0] = createImageFromCache(currentPalette, false, i, GameConfig.shortModuleSizes ? moduleWidthShort[i] & 0xffff : moduleWidthByte[i] & 0xff,
                                            GameConfig.shortModuleSizes ? moduleHeightShort[i] & 0xffff : moduleHeightByte[i] & 0xff,
                                            0);
                                }
                            }
                        }

                    }

                    if (!GameConfig.skipGc && cacheSuppressed) {
                        System.gc();
                    }

                    currentPalette = savedPalette;

                }

                if (!GameConfig.skipGc && cacheSuppressed) {
                    System.gc();
                }
            }

        } else {
            if (GameConfig.debugLoading) {
                new StringBuffer().append("BuildCacheImages(").append(palIndex).append(", ").append(firstModule).append(", ").append(lastModule).append(", ").append(sourcePalette).append(")... ").append(this);
            }

            if (_nModules == 0) {
                return;
            }

            if (lastModule == -1) {
                lastModule = _nModules - 1;
            }

            if (GameConfig.rgbModuleImages && (!GameConfig.useFormatFlags || (formatFlags & 0x1000008) != 0)) {

                if (sourcePalette >= 0) {
                    for (int i = firstModule; i <= lastModule; i++) {
                        if (GameConfig.pixelArrayCache || (GameConfig.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {
                            cachedModuleInts[palIndex][i] = cachedModuleInts[sourcePalette][i];
                        } else {
                            cachedImages[palIndex][i] = cachedImages[sourcePalette][i];
                        }

                    }

                } else {

                    int savedPalette = currentPalette;
                    currentPalette = palIndex;

                    if (!GameConfig.skipGc && cacheSuppressed) {
                        System.gc();
                    }

                    for (int i = firstModule; i <= lastModule; i++) {
                        if ((!GameConfig.filterAlphaLevels || moduleUsage == null || moduleUsage[i] != 0) && (!GameConfig.typedModules || moduleTypes[i] == 0)) {

                            if (GameConfig.debugLoading) {
                                new StringBuffer().append(" Caching image for module ").append(i);
                            }

                            int cachedWidth = GameConfig.shortModuleSizes ? moduleWidthShort[i] & 0xffff : moduleWidthByte[i] & 0xff;
                            int cachedHeight = GameConfig.shortModuleSizes ? moduleHeightShort[i] & 0xffff : moduleHeightByte[i] & 0xff;
                            int pixelCount = cachedWidth * cachedHeight;
                            if (cachedWidth > 0 && cachedHeight > 0) {
                                final int[] pixels;

                                if (GameConfig.loadRawData && (formatFlags & 8) != 0) {
                                    pixels = cachedModuleInts[palIndex][i];
                                } else if (GameConfig.moduleScaling && scaleEnabled) {
                                    pixels = getScaledPixels(i);
                                    cachedWidth = GameConfig.shortModuleSizes ? moduleWidthShort[i] & 0xffff : moduleWidthByte[i] & 0xff;
                                    if (GameConfig.moduleScaling) {
                                        // When scaleByShift is set the size is scaled by a shift,
                                        // otherwise by a ratio. For width 10 a shift of 1 gives
                                        // 20, while scaleNumX 3 over scaleDenX 2 gives 15.
                                        cachedWidth = scaleByShift ? cachedWidth << scaleShiftX : (cachedWidth * scaleNumX) / scaleDenX;
                                    }
                                    cachedHeight = GameConfig.shortModuleSizes ? moduleHeightShort[i] & 0xffff : moduleHeightByte[i] & 0xff;
                                    if (GameConfig.moduleScaling) {
                                        cachedHeight = scaleByShift ? cachedHeight << scaleShiftY : (cachedHeight * scaleNumY) / scaleDenY;
                                    }
                                    pixelCount = cachedWidth * cachedHeight;
                                } else {
                                    pixels = decodeIntPixels(i);
                                }

                                if (pixels != null) {
                                    // When SPRITE_OPTION is set and effectParams exists,
                                    // pixels are routed through applyCacheEffect instead of being
                                    // stored directly.
                                    if (SPRITE_OPTION && effectParams != null) {

                                        applyCacheEffect(pixels, cachedWidth, cachedHeight, palIndex, i);

                                    } else {
                                        createCachedImage(pixels, cachedWidth, cachedHeight, palIndex, i);
                                    }

                                    if (GameConfig.trackMemory) {
                                        imageCount++;
                                        // In this path imageBytes grows by the pixel count (width
                                        // × height), not by bytes.
                                        imageBytes += pixelCount;
                                    }
                                }
                            }
                        }
                    }

                    if (!GameConfig.skipGc && cacheSuppressed) {
                        System.gc();
                    }

                    currentPalette = savedPalette;
                }
            }

            if (GameConfig.loadPalettes && (!GameConfig.useFormatFlags || (formatFlags & 0x20000000) != 0)) {
                try {
                    if (GameConfig.pixelArrayCache || (GameConfig.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {
                        if (cachedModuleInts[palIndex] == null) {
                            cachedModuleInts[palIndex] = new int[1][];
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
                    byte[] tmpData = getImageData(0);

                    System.arraycopy(pngPalettes, (palIndex) * (rgbSize + alphaSize), tmpData, 41, rgbSize);
                    System.arraycopy(pngPalettes, (palIndex) * (rgbSize + alphaSize) + rgbSize, tmpData, 41 + rgbSize + 8, alphaSize);

                    if (GameConfig.pixelArrayCache || (GameConfig.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {
                        Image sheet = Image.createImage(tmpData, 0, tmpData.length);
                        cachedModuleInts[palIndex][0] = new int[sheet.getWidth() * sheet.getHeight()];
                        sheet.getRGB(cachedModuleInts[palIndex][0], 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
                        if (GameConfig.trackMemory) {
                            imageCount++;
                            // This branch adds the PNG byte length, unlike the other branches,
                            // which add width × height.
                            imageBytes += tmpData.length;
                        }
                    } else {
                        cachedImages[palIndex][0] = GameConfig.adjustImages ? GameCore.postProcessImage(Image.createImage(tmpData, 0, tmpData.length)) : Image.createImage(tmpData, 0,
                                tmpData.length);

                        if (GameConfig.trackMemory) {
                            imageCount++;
                            imageBytes += (cachedImages[palIndex][0].getWidth() * cachedImages[palIndex][0].getHeight());
                        }
                    }
                } catch (Exception e) {
                    new StringBuffer().append("exception ").append(e);
                }
            }
            if (!GameConfig.skipGc && cacheSuppressed) {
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
        if (GameConfig.pixelArrayCache || (GameConfig.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {

            // raw module pixels are already held in the cache
            if (!GameConfig.loadRawData || (formatFlags & 8) == 0) {
                if (cachedModuleInts[palIndex][moduleIndex] == null || cachedModuleInts[palIndex][moduleIndex].length != cachedPixelsSize) {
                    cachedModuleInts[palIndex][moduleIndex] = new int[cachedPixelsSize];
                }
                System.arraycopy(pixels, 0, cachedModuleInts[palIndex][moduleIndex], 0, cachedPixelsSize);
            }

        } else {

            // This local shadows the static hasAlpha field.
            boolean SPRITE_OPTION = false;
            for (int i = 0; i < cachedPixelsSize; i++) {
                if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                    SPRITE_OPTION = true;
                    break;
                }
            }

            final Image image;

            if (GameConfig.forceAlpha) {
                image = Image.createRGBImage(pixels, cachedWidth, cachedHeight, true);
            } else {
                image = Image.createRGBImage(pixels, cachedWidth, cachedHeight, SPRITE_OPTION);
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
        if (GameConfig.colors4444) {
            if (GameConfig.optionalPixelArrayCache && (cacheFlags & 1) != 0) {

                if (cachedModuleShorts == null) {
                    cachedModuleShorts = new short[paletteCount][][];
                }
                if (cachedModuleShorts[palIndex] == null) {
                    cachedModuleShorts[palIndex] = new short[_nModules][];
                }
            } else {

                if (cachedImages == null) {
                    cachedImages = new Image[paletteCount][];
                }
                if (cachedImages[palIndex] == null) {
                    cachedImages[palIndex] = new Image[_nModules];
                }
            }
        }

        else if (GameConfig.pixelArrayCache || (GameConfig.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {

            if (cachedModuleInts == null) {
                cachedModuleInts = new int[paletteCount][][];
            }
            if (cachedModuleInts[palIndex] == null) {
                cachedModuleInts[palIndex] = new int[_nModules][];
            }

        } else {

            if (cachedImages == null) {
                cachedImages = new Image[paletteCount][];
            }
            if (cachedImages[palIndex] == null) {
                cachedImages[palIndex] = new Image[_nModules];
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
        if (GameConfig.colors4444) {
            if (GameConfig.optionalPixelArrayCache && (cacheFlags & 1) != 0) {

                if (cachedModuleShorts != null) {
                    final int p = cachedModuleShorts.length + 1;
                    short[][][] tmp = cachedModuleShorts;
                    cachedModuleShorts = new short[p][][];
                    for (int j = 0; j < p - 1; j++) {
                        cachedModuleShorts[j] = tmp[j];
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

            if (GameConfig.pixelArrayCache || (GameConfig.optionalPixelArrayCache && (cacheFlags & 1) != 0)) {

                if (cachedModuleInts != null) {
                    final int p = cachedModuleInts.length + 1;
                    int[][][] tmp = cachedModuleInts;
                    cachedModuleInts = new int[p][][];
                    for (int j = 0; j < p - 1; j++) {
                        cachedModuleInts[j] = tmp[j];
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
     * moduleParamIndex holds flat pairs [key, value, key, value, ...]. The first matching key wins, and -1
     * is returned when there is no match or no map.
     */
    private int lookupIndexMapping(int key) {
        if (moduleParamIndex != null) {
            for (int j = 0; j < moduleParamIndex.length; j += 2) {
                if (moduleParamIndex[j] == key) {
                    return moduleParamIndex[j + 1];
                }
            }
        }
        return -1;
    }

    /**
      * Draws one module at (x, y). The low three bits of flags select mirroring, and bit 2 also swaps
      * the extent. Depending on mode the call may only record usage or bounds, draw a primitive, or
      * draw from cached or freshly decoded pixels. Several paths return without drawing.
      */
    final void paintModule(Graphics graphics, int moduleIndex, int x, int y, int flags) {
        if (GameConfig.paintSkipEnabled && skipPaint) {
            return;
        }

        if (debugLog) {
            StringBuffer sb = new StringBuffer();
            sb.append("PaintModule(g_  ").append(moduleIndex).append(", ").append(x).append(", ").append(y)
                    .append(", 0x").append(Integer.toHexString(flags)).append(")");
        }

        // The module index is remapped through the current remap table before any per-module array
        // is read. Every later lookup uses the remapped index.
        if (GameConfig.moduleRemapEnabled && currentRemap >= 0) {
            moduleIndex = moduleRemaps[currentRemap][moduleIndex];
        }

        // Only record which transform flags the module is drawn with.
        if (GameConfig.moduleUsageTracking && boundsMode == 3) {
            moduleUsage[moduleIndex] |= 1 << (flags & 7);
            return;
        }

        // Sizes are read unsigned, so a stored byte of -56 means 200.
        int width = GameConfig.shortModuleSizes
                ? this.moduleWidthShort[moduleIndex] & 0xFFFF
                : this.moduleWidthByte[moduleIndex] & 255;
        int height = GameConfig.shortModuleSizes
                ? this.moduleHeightShort[moduleIndex] & 0xFFFF
                : this.moduleHeightByte[moduleIndex] & 255;

        // The untransformed size is kept because decoded pixel buffers are in stored orientation. The
        // drawRgb scan length and the effect input both need it, whatever width and height become.
        int origWidth = width;
        int origHeight = height;

        // A 90-degree turn exchanges the on-screen extent, so bit 2 swaps width and height.
        if ((flags & 4) != 0) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // A primitive module needs a Graphics. With null graphics it falls to the later branches.
        if (GameConfig.typedModules && this.moduleTypes[moduleIndex] != 0 && graphics != null) {
            if (GameConfig.byteModuleColors) {
                graphics.setColor(this.moduleColorIndex[moduleIndex]);
            } else if (GameConfig.colorEffects) {
                if ((GameCore.featureFlags & 128) != 0) {
                    graphics.setColor(GameCore.transformColor(this.moduleColors[moduleIndex]));
                } else {
                    graphics.setColor(this.moduleColors[moduleIndex]);
                }
            } else {
                graphics.setColor(this.moduleColors[moduleIndex]);
            }

            // Scaling truncates, so 33% of 10 gives 3.
            if (GameConfig.scaleEffect && (GameCore.featureFlags & 2048) != 0) {
                int percent = GameCore.settingsTable[11][1];
                width = width * percent / 100;
                height = height * percent / 100;
            }

            switch (this.moduleTypes[moduleIndex]) {
                case 1:
                    // MIDP drawRect outlines a box one pixel larger than its width and height. Decrementing
                    // first makes the outline cover exactly width by height pixels.
                    if (!GameConfig.exactRectSize) {
                        width--;
                        height--;
                    }

                    if (GameConfig.colorEffects) {
                        if ((GameCore.featureFlags & 1024) != 0) {
                            int alpha = GameCore.settingsTable[10][1];
                            // The module color's alpha byte is replaced by the effect alpha. For example, alpha
                            // 128 on 0x00FF00 gives 0x8000FF00. Only the low 8 bits of alpha survive the shift.
                            GameCore.drawAlphaRect(
                                    graphics, x, y, width, height, this.moduleColors[moduleIndex] & 16777215 | alpha << 24);
                        } else {
                            graphics.drawRect(x, y, width, height);
                        }
                    } else {
                        graphics.drawRect(x, y, width, height);
                    }
                    break;
                case 2:
                    if (GameConfig.byteModuleColors) {
                        GameCore.fillRect(graphics, x, y, width, height);
                    } else {
                        // A top byte of 0xFF or 0 takes the plain fillRect path with the color already set.
                        // Only partial alpha uses fillColorRect.
                        if ((this.moduleColors[moduleIndex] & -16777216) == -16777216
                                || (this.moduleColors[moduleIndex] & -16777216) == 0) {
                            if (GameConfig.colorEffects) {
                                if ((GameCore.featureFlags & 1024) != 0) {
                                    int alpha = GameCore.settingsTable[10][1];
                                    GameCore.setFillColor(this.moduleColors[moduleIndex] & 16777215 | alpha << 24);
                                    GameCore.fillColorRect(graphics, x, y, width, height);
                                } else {
                                    GameCore.fillRect(graphics, x, y, width, height);
                                }
                            } else {
                                GameCore.fillRect(graphics, x, y, width, height);
                            }
                        } else if (GameConfig.colorEffects) {
                            if ((GameCore.featureFlags & 128) != 0) {
                                GameCore.setFillColor(GameCore.transformColor(this.moduleColors[moduleIndex]));
                                GameCore.fillColorRect(graphics, x, y, width, height);
                            } else {
                                GameCore.setFillColor(this.moduleColors[moduleIndex]);
                                GameCore.fillColorRect(graphics, x, y, width, height);
                            }
                        } else {
                            GameCore.setFillColor(this.moduleColors[moduleIndex]);
                            GameCore.fillColorRect(graphics, x, y, width, height);
                        }
                    }
                    break;
                case 3:
                case 4:
                    {
                        int base;
                        // A mapping of -1 means the module has no vertex data and draws nothing.
                        if ((base = lookupIndexMapping(moduleIndex)) == -1) {
                            break;
                        }

                        int startAngle = this.moduleParams[base + 0];
                        int arcAngle = this.moduleParams[base + 1];

                        // The adjustments apply in order: bit 0, then bit 1, then bit 2. For example, flags 3
                        // with a start of 30 becomes 60, then -60. Bit 1 also negates the sweep, which
                        // reverses its direction.
                        if ((flags & 1) != 0) {
                            startAngle = 90 - startAngle;
                        }

                        if ((flags & 2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }

                        if ((flags & 4) != 0) {
                            startAngle -= 90;
                        }

                        if (this.moduleTypes[moduleIndex] == 3) {
                            graphics.drawArc(x, y, width, height, startAngle, arcAngle);
                        } else {
                            graphics.fillArc(x, y, width, height, startAngle, arcAngle);
                        }
                    }
                    break;
                case 6:
                case 7:
                    {
                        int base;
                        if ((base = lookupIndexMapping(moduleIndex)) == -1) {
                            break;
                        }

                        // Vertex offsets are relative to (x, y), which is itself the first corner. Flags do
                        // not alter them.
                        short x1 = this.moduleParams[base + 0];
                        short y1 = this.moduleParams[base + 1];
                        short x2 = this.moduleParams[base + 2];
                        short y2 = this.moduleParams[base + 3];
                        if (this.moduleTypes[moduleIndex] == 6) {
                            graphics.drawLine(x, y, x + x1, y + y1);
                            graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
                            graphics.drawLine(x, y, x + x2, y + y2);
                        } else {
                            graphics.fillTriangle(x, y, x + x1, y + y1, x + x2, y + y2);
                        }
                    }
            }
        } else if (GameConfig.boundsTracking && boundsMode == 1) {
            // Only grow the tracked bounds instead of drawing.
            if (x < dirtyMinX) {
                dirtyMinX = x;
            }

            if (y < dirtyMinY) {
                dirtyMinY = y;
            }

            // The max edges are exclusive and use the post-swap size. Bounds only grow, so they must be
            // reset before a new measuring pass.
            if (x + width > dirtyMaxX) {
                dirtyMaxX = x + width;
            }

            if (y + height > dirtyMaxY) {
                dirtyMaxY = y + height;
            }
        } else if (!GameConfig.bufferRendering || !GameConfig.typedModules || this.moduleTypes[moduleIndex] == 0) {
            // Each module's moduleStamps byte holds the stamp it was last built with. Only the low 8 bits of
            // cacheStamp are compared, so 300 is stored as 44. A mismatch rebuilds just this module for
            // the current palette.
            if (GameConfig.lazyModuleCache
                    && this.currentPalette == this.lazyPalette
                    && this.moduleStamps != null
                    && this.moduleStamps[moduleIndex] != (byte) this.cacheStamp) {
                // Suppression is lifted only for this rebuild and then restored, so the caller's setting
                // is unchanged on return.
                boolean saved = cacheSuppressed;
                cacheSuppressed = false;
                buildCacheImages(this.currentPalette, moduleIndex, moduleIndex, -1);
                cacheSuppressed = saved;
                this.moduleStamps[moduleIndex] = (byte) this.cacheStamp;
            }

            if (GameConfig.pngModuleImages) {
                // This second swap undoes the one made for bit 2 above, so width and height are back to
                // the module's stored size. Pre-rendered images and sheet offsets are laid out in that
                // stored orientation.
                if ((flags & 4) != 0) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }

                // Flags2 bit 29 keeps all modules in one image. A module is drawn by clipping to its
                // rectangle and offsetting the whole image by the module's source position.
                if (GameConfig.loadPalettes && (this.formatFlags & 536870912) != 0) {
                    int palette = currentPalette;
                    if (width > 0 && height > 0) {
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipW = graphics.getClipWidth();
                        int clipH = graphics.getClipHeight();
                        // This intersects the module rectangle with the current clip. For example, a module
                        // spanning 10..30 in a clip of 20..100 gives 20..30.
                        int cx0 = x;
                        int cy0 = y;
                        int cx1 = x + width;
                        int cy1 = y + height;
                        if (x < clipX) {
                            cx0 = clipX;
                        }

                        if (y < clipY) {
                            cy0 = clipY;
                        }

                        if (cx1 > clipX + clipW) {
                            cx1 = clipX + clipW;
                        }

                        if (cy1 > clipY + clipH) {
                            cy1 = clipY + clipH;
                        }

                        // With region drawing the source rectangle already limits the output, so the clip is
                        // neither changed here nor restored below.
                        if (!GameConfig.regionDrawing) {
                            graphics.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
                        }

                        // In this mode slot [0][0] of the palette holds the whole sheet.
                        if (!GameConfig.transformOnDraw && (GameConfig.setting71 || GameConfig.setting72)) {
                            if (GameConfig.byteModulePositions) {
                                // Byte offsets are read unsigned, from 0 to 255. Short offsets keep their sign.
                                if (recordGlyph(
                                        this.cachedTransformImages[palette][0][0],
                                        x,
                                        y,
                                        width,
                                        height,
                                        0,
                                        this.moduleXByte[moduleIndex] & 255,
                                        this.moduleYByte[moduleIndex] & 255)) {
                                    graphics.drawImage(
                                            this.cachedTransformImages[palette][0][0],
                                            x - (this.moduleXByte[moduleIndex] & 255),
                                            y - (this.moduleYByte[moduleIndex] & 255),
                                            0);
                                }
                            } else if (GameConfig.shortModulePositions
                                    && recordGlyph(
                                            this.cachedTransformImages[palette][0][0],
                                            x,
                                            y,
                                            width,
                                            height,
                                            0,
                                            this.moduleXShort[moduleIndex],
                                            this.moduleYShort[moduleIndex])) {
                                graphics.drawImage(
                                        this.cachedTransformImages[palette][0][0],
                                        x - this.moduleXShort[moduleIndex],
                                        y - this.moduleYShort[moduleIndex],
                                        0);
                            }
                        } else if (!GameConfig.regionDrawing) {
                            if (GameConfig.byteModulePositions) {
                                if (recordGlyph(
                                        this.cachedImages[palette][0],
                                        x,
                                        y,
                                        width,
                                        height,
                                        0,
                                        this.moduleXByte[moduleIndex] & 255,
                                        this.moduleYByte[moduleIndex] & 255)) {
                                    graphics.drawImage(
                                            this.cachedImages[palette][0],
                                            x - (this.moduleXByte[moduleIndex] & 255),
                                            y - (this.moduleYByte[moduleIndex] & 255),
                                            0);
                                }
                            } else if (GameConfig.shortModulePositions
                                    && recordGlyph(
                                            this.cachedImages[palette][0],
                                            x,
                                            y,
                                            width,
                                            height,
                                            0,
                                            this.moduleXShort[moduleIndex],
                                            this.moduleYShort[moduleIndex])) {
                                graphics.drawImage(
                                        this.cachedImages[palette][0],
                                        x - this.moduleXShort[moduleIndex],
                                        y - this.moduleYShort[moduleIndex],
                                        0);
                            }
                        } else if (GameConfig.byteModulePositions) {
                            if (recordGlyph(
                                    this.cachedImages[palette][0],
                                    x,
                                    y,
                                    width,
                                    height,
                                    0,
                                    this.moduleXByte[moduleIndex] & 255,
                                    this.moduleYByte[moduleIndex] & 255)) {
                                if (GameConfig.useCreateImage) {
                                    graphics.drawImage(
                                            Image.createImage(
                                                    this.cachedImages[palette][0],
                                                    this.moduleXByte[moduleIndex] & 255,
                                                    this.moduleYByte[moduleIndex] & 255,
                                                    width,
                                                    height,
                                                    0),
                                            x,
                                            y,
                                            0);
                                } else {
                                    graphics.drawRegion(
                                            this.cachedImages[palette][0],
                                            this.moduleXByte[moduleIndex] & 255,
                                            this.moduleYByte[moduleIndex] & 255,
                                            width,
                                            height,
                                            0,
                                            x,
                                            y,
                                            0);
                                }
                            }
                        } else if (GameConfig.shortModulePositions
                                && recordGlyph(
                                        this.cachedImages[palette][0],
                                        x,
                                        y,
                                        width,
                                        height,
                                        0,
                                        this.moduleXShort[moduleIndex],
                                        this.moduleYShort[moduleIndex])) {
                            if (GameConfig.useCreateImage) {
                                graphics.drawImage(
                                        Image.createImage(
                                                this.cachedImages[palette][0],
                                                this.moduleXShort[moduleIndex],
                                                this.moduleYShort[moduleIndex],
                                                width,
                                                height,
                                                0),
                                        x,
                                        y,
                                        0);
                            } else {
                                graphics.drawRegion(
                                        this.cachedImages[palette][0],
                                        this.moduleXShort[moduleIndex],
                                        this.moduleYShort[moduleIndex],
                                        width,
                                        height,
                                        0,
                                        x,
                                        y,
                                        0);
                            }
                        }

                        // The caller's clip is restored here. Any return added between the narrowing and this
                        // line would leave the clip narrowed for later drawing.
                        if (!GameConfig.regionDrawing) {
                            graphics.setClip(clipX, clipY, clipW, clipH);
                        }
                    }
                } else if (!GameConfig.transformOnDraw && (GameConfig.setting71 || GameConfig.setting72)) {
                    if (this.cachedTransformImages == null
                            || currentPalette >= this.cachedTransformImages.length
                            || this.cachedTransformImages[currentPalette] == null
                            || moduleIndex >= this.cachedTransformImages[currentPalette].length
                            || this.cachedTransformImages[currentPalette][moduleIndex] == null
                            || flags >= this.cachedTransformImages[currentPalette][moduleIndex].length
                            || this.cachedTransformImages[currentPalette][moduleIndex][flags] == null) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Not loaded module image: pal = ")
                                .append(currentPalette)
                                .append(" module = ")
                                .append(moduleIndex)
                                .append(" flags = ")
                                .append(flags);
                    }

                    int frameFlags;
                    // Flags2 bit 25 makes every transform use the untransformed image in slot 0.
                    if (GameConfig.ignoreFlipFlag && GameConfig.useFormatFlags && (this.formatFlags & 33554432) != 0) {
                        frameFlags = 0;
                    } else {
                        frameFlags = flags;
                    }

                    Image image = null;
                    // A flags value past the cached variants leaves the image null, so it is created on
                    // demand.
                    if (frameFlags < this.cachedTransformImages[currentPalette][moduleIndex].length) {
                        image = this.cachedTransformImages[currentPalette][moduleIndex][frameFlags];
                    }

                    if (image == null) {
                        image = createImageFromCache(currentPalette, false, moduleIndex, width, height, frameFlags);
                    }

                    if (recordGlyph(image, x, y, width, height, 0, 0, 0)) {
                        graphics.drawImage(image, x, y, 0);
                    }
                } else {
                    if (this.cachedImages == null
                            || currentPalette >= this.cachedImages.length
                            || this.cachedImages[currentPalette] == null
                            || moduleIndex >= this.cachedImages[currentPalette].length) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Not loaded module image: pal = ")
                                .append(currentPalette)
                                .append(" module = ")
                                .append(moduleIndex);
                    }

                    // The same bit forces the untransformed image and returns before any transform path.
                    if (GameConfig.ignoreFlipFlag && GameConfig.useFormatFlags && (this.formatFlags & 33554432) != 0) {
                        Image image;
                        if ((image = this.cachedImages[currentPalette][moduleIndex]) == null) {
                            image = createImageFromCache(currentPalette, false, moduleIndex, width, height, 0);
                        }

                        if (recordGlyph(image, x, y, width, height, 0, 0, 0)) {
                            graphics.drawImage(image, x, y, 0);
                        }

                        return;
                    }

                    if (GameConfig.transformOnDraw) {
                        if (recordGlyph(
                                this.cachedImages[currentPalette][moduleIndex],
                                x,
                                y,
                                width,
                                height,
                                TRANSFORM_SWAP[flags & 7],
                                0,
                                0)) {
                            // Transform 0 means no change, so the plain drawImage call avoids a region copy.
                            if (TRANSFORM_SWAP[flags & 7] == 0) {
                                graphics.drawImage(this.cachedImages[currentPalette][moduleIndex], x, y, 0);
                                return;
                            }

                            if (GameConfig.useCreateImage) {
                                graphics.drawImage(
                                        Image.createImage(
                                                this.cachedImages[currentPalette][moduleIndex],
                                                0,
                                                0,
                                                width,
                                                height,
                                                TRANSFORM_SWAP[flags & 7]),
                                        x,
                                        y,
                                        0);
                            } else {
                                graphics.drawRegion(
                                        this.cachedImages[currentPalette][moduleIndex],
                                        0,
                                        0,
                                        width,
                                        height,
                                        TRANSFORM_SWAP[flags & 7],
                                        x,
                                        y,
                                        0);
                            }
                        }
                    } else if (recordGlyph(this.cachedImages[currentPalette][moduleIndex], x, y, width, height, 0, 0, 0)) {
                        graphics.drawImage(this.cachedImages[currentPalette][moduleIndex], x, y, 0);
                    }
                }
            } else {
                // A zero or negative size draws nothing. This check comes before clip culling.
                if (width <= 0 || height <= 0) {
                    return;
                }

                int[] rgb = null;
                Image image = null;
                // Skip modules that lie entirely outside the clip area.
                if (!GameConfig.noClipCulling
                        && (GameConfig.bufferRendering && overrideClip != null || graphics != null)) {
                    int areaX;
                    int areaY;
                    int areaW;
                    int areaH;
                    if (GameConfig.bufferRendering && overrideClip != null) {
                        areaX = clipX;
                        areaY = clipY;
                        areaW = clipWidth;
                        areaH = clipHeight;
                    } else {
                        areaX = graphics.getClipX();
                        areaY = graphics.getClipY();
                        areaW = graphics.getClipWidth();
                        areaH = graphics.getClipHeight();
                    }

                    // The culling size matches the scaled size that the primitive path draws. For example,
                    // 40 x 20 at 150% is tested as 60 x 30.
                    if (GameConfig.scaleEffect && (GameCore.featureFlags & 2048) != 0) {
                        int percent = GameCore.settingsTable[11][1];
                        int w2 = width * percent / 100;
                        int h2 = height * percent / 100;
                        if (x + w2 < areaX
                                || y + h2 < areaY
                                || x >= areaX + areaW
                                || y >= areaY + areaH) {
                            return;
                        }
                    } else if (x + width < areaX
                            || y + height < areaY
                            || x >= areaX + areaW
                            || y >= areaY + areaH) {
                        return;
                    }
                }

                // Scaling comes after culling, so culling used unscaled coordinates. When scaleByShift, the
                // position is shifted: 3 << 1 gives 6. Otherwise a ratio is used: 10 * 3 / 2 gives 15, and
                // -5 * 3 / 2 gives -7, because division truncates toward zero. In that case scaleDenX and
                // scaleDenY must be nonzero.
                if (GameConfig.moduleScaling && scaleEnabled) {
                    int tmpX = x;
                    x = GameConfig.moduleScaling ? (scaleByShift ? tmpX << scaleShiftX : tmpX * scaleNumX / scaleDenX) : tmpX;
                    int tmpY = y;
                    y = GameConfig.moduleScaling ? (scaleByShift ? tmpY << scaleShiftY : tmpY * scaleNumY / scaleDenY) : tmpY;
                }

                // This swap also restores the stored size, and it stays restored for every later path in
                // this call. If the branch is skipped, width and height stay swapped when bit 2 is set.
                if (GameConfig.loadPalettes && (!GameConfig.useFormatFlags || (this.formatFlags & 536870912) != 0)) {
                    if ((flags & 4) != 0) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                    }

                    if (!GameConfig.useFormatFlags || (this.formatFlags & 536870912) != 0) {
                        // The whole sheet as int pixels sits in slot 0, built on first use for the palette.
                        if (GameConfig.pixelArrayCache || GameConfig.optionalPixelArrayCache && (this.cacheFlags & 1) != 0) {
                            if (this.cachedModuleInts == null || this.cachedModuleInts[currentPalette] == null) {
                                buildCacheImages(currentPalette, 0, 0, 0);
                            }

                            if (recordGlyph(
                                    this.cachedModuleInts[currentPalette][0],
                                    x,
                                    y,
                                    width,
                                    height,
                                    0,
                                    0,
                                    0)) {
                                GameCore.drawRGB(
                                        graphics,
                                        this.cachedModuleInts[currentPalette][0],
                                        0,
                                        width,
                                        x,
                                        y,
                                        width,
                                        height,
                                        this.hasTransparency,
                                        this.hasPartialAlpha,
                                        0);
                            }
                        } else {
                            int srcX = 0;
                            int srcY = 0;
                            if (this.cachedImages == null || this.cachedImages[currentPalette] == null) {
                                buildCacheImages(currentPalette, 0, 0, 0);
                            }

                            // Short offsets win over byte offsets when both are enabled. The checks in the
                            // palette image path below run in the opposite order.
                            if (GameConfig.shortModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 32) != 0)) {
                                srcX = this.moduleXShort[moduleIndex];
                                srcY = this.moduleYShort[moduleIndex];
                            } else if (GameConfig.byteModulePositions && (!GameConfig.useFormatFlags || (this.formatFlags & 2) != 0)) {
                                srcX = this.moduleXByte[moduleIndex] & 255;
                                srcY = this.moduleYByte[moduleIndex] & 255;
                            }

                            // Transforms 1 and 2 select mirrored copies of the sheet in slots 1 and 2. The
                            // source rectangle is mirrored to match: a 128-wide sheet with a module at x 10 and
                            // width 20 gives srcX 98. Larger transform codes fall back to slot 0.
                            if (GameConfig.pretransformedAtlas) {
                                int imgIdx;
                                if ((imgIdx = TRANSFORM_SWAP[flags & 7]) > 2) {
                                    imgIdx = 0;
                                }

                                image = this.cachedImages[currentPalette][imgIdx];
                                if (TRANSFORM_SWAP[flags & 7] == 2) {
                                    srcX = image.getWidth() - (srcX + width);
                                } else if (TRANSFORM_SWAP[flags & 7] == 1) {
                                    srcY = image.getHeight() - (srcY + height);
                                }
                            } else {
                                image = this.cachedImages[currentPalette][0];
                            }

                            // This path draws the whole sheet, shifted so the module lands at (x, y) inside a
                            // clip cut to the module. Transform flags are not applied here.
                            if (GameConfig.clipDrawing) {
                                int clipX = graphics.getClipX();
                                int clipY = graphics.getClipY();
                                int clipW = graphics.getClipWidth();
                                int clipH = graphics.getClipHeight();
                                int cx0 = x;
                                int cy0 = y;
                                int cx1 = x + width;
                                int cy1 = y + height;
                                if (x < clipX) {
                                    cx0 = clipX;
                                }

                                if (y < clipY) {
                                    cy0 = clipY;
                                }

                                if (cx1 > clipX + clipW) {
                                    cx1 = clipX + clipW;
                                }

                                if (cy1 > clipY + clipH) {
                                    cy1 = clipY + clipH;
                                }

                                graphics.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
                                if (recordGlyph(image, x, y, width, height, 0, srcX, srcY)) {
                                    graphics.drawImage(image, x - srcX, y - srcY, 0);
                                }

                                graphics.setClip(clipX, clipY, clipW, clipH);
                            } else if (recordGlyph(
                                    image, x, y, width, height, TRANSFORM_SWAP[flags & 7], srcX, srcY)) {
                                if (GameConfig.useCreateImage) {
                                    graphics.drawImage(
                                            Image.createImage(image, srcX, srcY, width, height, TRANSFORM_SWAP[flags & 7]),
                                            x,
                                            y,
                                            0);
                                } else {
                                    graphics.drawRegion(
                                            image, srcX, srcY, width, height, TRANSFORM_SWAP[flags & 7], x, y, 0);
                                }
                            }
                        }
                    }
                }

                // A per-palette frame image, when present, replaces the image chosen above. Byte offsets
                // are checked before short offsets here.
                if (GameConfig.keepImages) {
                    if (this.frameImages != null && this.frameImages[currentPalette] != null) {
                        image = this.frameImages[currentPalette];
                    }

                    if (image != null) {
                        int srcX = 0;
                        int srcY = 0;
                        if (GameConfig.byteModulePositions) {
                            srcX = this.moduleXByte[moduleIndex] & 255;
                            srcY = this.moduleYByte[moduleIndex] & 255;
                        } else if (GameConfig.shortModulePositions) {
                            srcX = this.moduleXShort[moduleIndex];
                            srcY = this.moduleYShort[moduleIndex];
                        }

                        if (recordGlyph(image, x, y, width, height, TRANSFORM_SWAP[flags & 7], srcX, srcY)) {
                            if (GameConfig.useCreateImage) {
                                graphics.drawImage(
                                        Image.createImage(image, srcX, srcY, width, height, TRANSFORM_SWAP[flags & 7]),
                                        x,
                                        y,
                                        0);
                            } else {
                                graphics.drawRegion(
                                        image, srcX, srcY, width, height, TRANSFORM_SWAP[flags & 7], x, y, 0);
                            }
                        }
                    }
                }

                // The mask 16777224 is bit 24 plus bit 3. Either bit enables raw decoding for this sprite.
                if (GameConfig.rgbModuleImages && (!GameConfig.useFormatFlags || (this.formatFlags & 16777224) != 0)) {
                    if (GameConfig.skipRawModules) {
                        return;
                    }

                    if (this.cachedImages != null && this.cachedImages[currentPalette] != null) {
                        image = this.cachedImages[currentPalette][moduleIndex];
                    }

                    if (this.cachedModuleInts != null && this.cachedModuleInts[currentPalette] != null) {
                        rgb = this.cachedModuleInts[currentPalette][moduleIndex];
                    }

                    // The last decoded module is remembered as palette << 16 | module.
                    if (GameConfig.trackDirty
                            && rgb == null
                            && image == null
                            && (!GameConfig.trackDirty || (dirtyFlags & Integer.MIN_VALUE) == 0)
                            && moduleIndex == (dirtyFlags & 0xFFFF)
                            && currentPalette == (dirtyFlags & 268369920) >> 16) {
                        // The key in dirtyFlags is palette << 16 | module. For example, palette 2 and module 5
                        // give 0x00020005. The mask 0x0FFF0000 keeps bits 16 to 27, so palettes above 4095
                        // never match. A hit reuses the shared buffer that still holds the last decode.
                        rgb = getSharedBuffer(null);
                        if (GameConfig.cacheDebug) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("PaintModule: Single Frame Module Cache Hit! Pal[")
                                    .append(currentPalette)
                                    .append("] and Module[")
                                    .append(moduleIndex)
                                    .append("]");
                        }
                    }

                    // Transparency starts from the sprite and may be replaced by effect output.
                    boolean transparent = hasTransparency;
                    if (!GameConfig.pixelArrayCache && (!GameConfig.optionalPixelArrayCache || (this.cacheFlags & 1) == 0)) {
                        if (image == null) {
                            int[] pixels = rgb;
                            if (rgb == null) {
                                pixels = decodeIntPixels(moduleIndex);
                            }

                            // If decoding fails, nothing is drawn and the single-module key is left unchanged.
                            if (pixels == null) {
                                return;
                            }

                            // The key is recorded only after a successful decode. While the sign bit of
                            // dirtyFlags is set, the key stays frozen and no hit is taken.
                            if (GameConfig.trackDirty && (dirtyFlags & Integer.MIN_VALUE) == 0) {
                                dirtyFlags = currentPalette << 16 | moduleIndex;
                            }

                            // The mask 3552 covers bits 5, 6, 7, 8, 10 and 11. Effects take the stored-size
                            // buffer and the original flags, then return output that is already transformed.
                            // Flags are therefore reset to 0 and the size is taken from the effect, and null
                            // means nothing is drawn.
                            if (GameConfig.alwaysRgbDraw || GameCore.effectsEnabled && (GameCore.featureFlags & 3552) != 0) {
                                if (GameCore.effectsEnabled && (GameCore.featureFlags & 3552) != 0) {
                                    if ((pixels =
                                                    GameCore.applyEffects(
                                                            graphics,
                                                            pixels,
                                                            x,
                                                            y,
                                                            origWidth,
                                                            origHeight,
                                                            flags,
                                                            transparent,
                                                            hasPartialAlpha))
                                            == null) {
                                        return;
                                    }

                                    transparent = GameCore.effectAlpha;
                                    width = GameCore.effectWidth;
                                    height = GameCore.effectHeight;
                                    flags = 0;
                                    origWidth = width;
                                    origHeight = height;
                                    if (GameConfig.rgbImageDraw) {
                                        image =
                                                GameConfig.forceAlpha
                                                        ? Image.createRGBImage(pixels, width, height, true)
                                                        : Image.createRGBImage(pixels, width, height, transparent);
                                        graphics.drawImage(image, x, y, 0);
                                        return;
                                    }
                                }

                                // This is only taken with a non-negative cache slot. The table is allocated once
                                // as paletteCount by moduleCount.
                                if (GameConfig.moduleImageCache && this.cacheSlot >= 0) {
                                    if (this.cachedImages == null) {
                                        this.cachedImages = new Image[this.paletteCount][];

                                        for (int paletteIndex = 0; paletteIndex < this.paletteCount; ++paletteIndex) {
                                            this.cachedImages[paletteIndex] = new Image[this._nModules];
                                        }
                                    }

                                    // With bit 2 set, width and height hold swapped values. Passing them back in
                                    // reverse builds the image in stored orientation, and drawRegion then rotates
                                    // it.
                                    if ((flags & 4) != 0) {
                                        image =
                                                GameConfig.forceAlpha
                                                        ? Image.createRGBImage(pixels, height, width, true)
                                                        : Image.createRGBImage(pixels, height, width, this.hasTransparency);
                                    } else {
                                        image =
                                                GameConfig.forceAlpha
                                                        ? Image.createRGBImage(pixels, width, height, true)
                                                        : Image.createRGBImage(pixels, width, height, this.hasTransparency);
                                    }

                                    // The new image is cached before drawing, so later calls for this palette and
                                    // module skip decoding.
                                    storeCacheEntry(moduleIndex, image);
                                    if (recordGlyph(
                                            image,
                                            x,
                                            y,
                                            width,
                                            height,
                                            TRANSFORM_SWAP[flags & 7],
                                            0,
                                            0)) {
                                        if (TRANSFORM_SWAP[flags & 7] == 0) {
                                            graphics.drawImage(image, x, y, 0);
                                        } else if ((flags & 4) != 0) {
                                            graphics.drawRegion(
                                                    image,
                                                    0,
                                                    0,
                                                    height,
                                                    width,
                                                    TRANSFORM_SWAP[flags & 7],
                                                    x,
                                                    y,
                                                    0);
                                        } else {
                                            graphics.drawRegion(
                                                    image, 0, 0, width, height, TRANSFORM_SWAP[flags & 7], x, y, 0);
                                        }
                                    }
                                    return;
                                }

                                // drawRgb applies the flags itself, so the pixels stay in stored orientation.
                                GameCore.drawRGB(
                                        graphics,
                                        pixels,
                                        0,
                                        origWidth,
                                        x,
                                        y,
                                        origWidth,
                                        origHeight,
                                        transparent,
                                        transparent,
                                        flags);
                                return;
                            }

                            if (GameConfig.bufferRendering && overrideClip != null) {
                                GameCore.drawRGB(
                                        graphics,
                                        pixels,
                                        0,
                                        origWidth,
                                        x,
                                        y,
                                        origWidth,
                                        origHeight,
                                        transparent,
                                        transparent,
                                        flags);
                                return;
                            }

                            // The image is created at stored size, as in the cached branch above, because the
                            // pixels are in stored orientation.
                            if ((flags & 4) != 0) {
                                image =
                                        GameConfig.forceAlpha
                                                ? Image.createRGBImage(pixels, height, width, true)
                                                : Image.createRGBImage(pixels, height, width, this.hasTransparency);
                            } else {
                                image =
                                        GameConfig.forceAlpha
                                                ? Image.createRGBImage(pixels, width, height, true)
                                                : Image.createRGBImage(pixels, width, height, this.hasTransparency);
                            }
                        }

                        // The image's pixels are read back at stored size into the shared buffer, so effects
                        // see the same layout as freshly decoded pixels.
                        if (GameCore.effectsEnabled && (GameCore.featureFlags & 3552) != 0) {
                            int[] pixels = getSharedBuffer(null);
                            GameCore.getRgb(image, pixels, 0, origWidth, 0, 0, origWidth, origHeight);
                            int[] result;
                            if ((result =
                                            GameCore.applyEffects(
                                                    graphics,
                                                    pixels,
                                                    x,
                                                    y,
                                                    origWidth,
                                                    origHeight,
                                                    flags,
                                                    transparent,
                                                    hasPartialAlpha))
                                    == null) {
                                return;
                            }

                            boolean resultAlpha = GameCore.effectAlpha;
                            int resultWidth = GameCore.effectWidth;
                            int resultHeight = GameCore.effectHeight;
                            if (!GameConfig.rgbImageDraw) {
                                GameCore.drawRGB(
                                        graphics,
                                        result,
                                        0,
                                        resultWidth,
                                        x,
                                        y,
                                        resultWidth,
                                        resultHeight,
                                        resultAlpha,
                                        true,
                                        0);
                                return;
                            }

                            Image effectImage =
                                    GameConfig.forceAlpha
                                            ? Image.createRGBImage(result, resultWidth, resultHeight, true)
                                            : Image.createRGBImage(result, resultWidth, resultHeight, resultAlpha);
                            graphics.drawImage(effectImage, x, y, 0);
                        } else {
                            int imageWidth = image.getWidth();
                            int imageHeight = image.getHeight();
                            // In override-clip buffer mode an Image is never drawn directly. Its pixels go
                            // through drawRgb with the transform flags.
                            if (GameConfig.bufferRendering && overrideClip != null) {
                                int[] pixels = getSharedBuffer(null);
                                GameCore.getRgb(image, pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                                GameCore.drawRGB(
                                        graphics,
                                        pixels,
                                        0,
                                        imageWidth,
                                        x,
                                        y,
                                        imageWidth,
                                        imageHeight,
                                        transparent,
                                        transparent,
                                        flags);
                                return;
                            }

                            storeCacheEntry(moduleIndex, image);
                            if (recordGlyph(image, x, y, imageWidth, imageHeight, TRANSFORM_SWAP[flags & 7], 0, 0)) {
                                if (TRANSFORM_SWAP[flags & 7] == 0) {
                                    graphics.drawImage(image, x, y, 0);
                                    return;
                                }

                                if (GameConfig.useCreateImage) {
                                    graphics.drawImage(
                                            Image.createImage(image, 0, 0, imageWidth, imageHeight, TRANSFORM_SWAP[flags & 7]),
                                            x,
                                            y,
                                            0);
                                    return;
                                }

                                graphics.drawRegion(
                                        image, 0, 0, imageWidth, imageHeight, TRANSFORM_SWAP[flags & 7], x, y, 0);
                            }
                        }
                    } else {
                        // This RGB path never creates an Image. Decoded pixels go straight to drawRgb, using
                        // the stored width as the scan length.
                        if (rgb == null) {
                            rgb = decodeIntPixels(moduleIndex);
                            if (rgb == null) {
                                return;
                            }

                            if (GameConfig.trackDirty && (dirtyFlags & Integer.MIN_VALUE) == 0) {
                                dirtyFlags = currentPalette << 16 | moduleIndex;
                            }
                        }

                        if (GameCore.effectsEnabled && (GameCore.featureFlags & 3552) != 0) {
                            if ((rgb =
                                            GameCore.applyEffects(
                                                    graphics,
                                                    rgb,
                                                    x,
                                                    y,
                                                    origWidth,
                                                    origHeight,
                                                    flags,
                                                    transparent,
                                                    hasPartialAlpha))
                                    == null) {
                                return;
                            }

                            transparent = GameCore.effectAlpha;
                            width = GameCore.effectWidth;
                            height = GameCore.effectHeight;
                            flags = 0;
                            origWidth = width;
                            origHeight = height;
                            if (GameConfig.rgbImageDraw) {
                                image =
                                        GameConfig.forceAlpha
                                                ? Image.createRGBImage(rgb, width, height, true)
                                                : Image.createRGBImage(rgb, width, height, transparent);
                                graphics.drawImage(image, x, y, 0);
                                return;
                            }
                        }

                        // Raw flags are passed here. The image paths pass COLUMN_ORDER[flags & 7] instead.
                        if (recordGlyph(rgb, x, y, width, height, flags, 0, 0)) {
                            GameCore.drawRGB(
                                    graphics,
                                    rgb,
                                    0,
                                    origWidth,
                                    x,
                                    y,
                                    origWidth,
                                    origHeight,
                                    transparent,
                                    transparent,
                                    flags);
                        }
                    }
                }
            }
        }
    }

    /**
     * crcTable must already be allocated with 256 entries. This fills it but does not create it.
     */
    private static void buildCrcTable()
    {
        if ( GameConfig.pngModuleImages )
        {
            outputBuffer = new byte[GameConfig.pngBufferSize];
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
        if ( GameConfig.pngModuleImages)
        {
            System.arraycopy(data, 0, outputBuffer, outputPos, data.length);
            outputPos += data.length;
        }
    }

    private static void appendInt( int value)
    {
        if ( GameConfig.pngModuleImages)
        {
            outputBuffer[outputPos++] = (byte) (value >> 24 & 0xff);
            outputBuffer[outputPos++] = (byte) (value >> 16 & 0xff);
            outputBuffer[outputPos++] = (byte) (value >> 8 & 0xff);
            outputBuffer[outputPos++] = (byte) (value & 0xff);
        }
    }

    private static void appendChunk( byte[] tag, int length)
    {
        if ( GameConfig.pngModuleImages)
        {
            appendInt(length);
            // The CRC covers the type and data but not the length, so the start is recorded after
            // the length is written.
            chunkDataStart = outputPos;
            appendBytes(tag);
        }
    }

    private void appendChunkCrc()
    {
        if ( GameConfig.pngModuleImages)
        {
            if ( GameConfig.precomputedChecksums )
            {
                if (!GameConfig.useFormatFlags || ( formatFlags & 0x2000000) != 0)
                    switch (crcChunkIndex)
                    {
                        case 0:
                            appendInt(ihdrCrcs[encodeModule]);

                            break;

                        case 1:
                            appendInt(plteCrcs[encodePalette]);

                            break;

                        case 2:
                            appendInt(trnsCrcs[encodePalette]);

                            break;

                        case 3:
                            appendInt(idatCrcs[encodeModule]);

                            break;
                    }
                else
                    appendInt(computeCrc(outputBuffer, chunkDataStart, outputPos - chunkDataStart, 0));
                crcChunkIndex++;
            } else
            {
                appendInt(computeCrc(outputBuffer, chunkDataStart, outputPos - chunkDataStart, 0));
            }

        }

    }

    private Image createImageFromCache( int palette, boolean paletteWritten, int module, int width, int height, int transform)
    {
        if ( GameConfig.pngModuleImages)
        {
            // encodeModule here holds the module index that selects the precomputed CRC and Adler
            // entries.
            encodeModule = module;
            return encodeImage( palette, paletteWritten, decodeBytePixels( module), width, height, transform);
        } else
        {
            return null;
        }

    }

    private Image encodeImage(int palette, boolean paletteWritten, byte[] source, int width, int height, int transform)
    {
        if ( !GameConfig.pngModuleImages)
            return null;
        // encodePalette selects the palette and its precomputed CRC entries, and the chunk
        // counter restarts for this image.
        if ( GameConfig.precomputedChecksums)
        {
            encodePalette = palette;
            crcChunkIndex = 0;
        }
        if ( width == 0 || height == 0)
            return null;
        // Bit 4 transposes the image, so the output size swaps width and height.
        if ( GameConfig.rotation && (transform & 4) != 0)
        {
            int t = width;
            width = height;
            height = t;
        }
        outputPos = 0;
        appendBytes(PNG_SIGNATURE); // 8
        // 13 = 4 bytes width + 4 bytes height + 5 bytes HEADER_DATA. With length, type and CRC,
        // the chunk is 25 bytes, so it ends at offset 33 after the 8-byte signature.
        appendChunk(PNG_IHDR, 0xd); // 13
        appendInt(width);
        appendInt(height);
        appendBytes(PNG_IHDR_INDEXED); // 5
        appendChunkCrc();
        if (paletteWritten)
        {
            if ( GameConfig.colors4444)
            {
                // Palette and transparency bytes are skipped, not written, so outputBuffer must
                // still hold them from an earlier encode. Each chunk takes 12 bytes of length,
                // type and CRC, plus 3 bytes (palette) or 1 byte (transparency) per entry,
                // matching what the else branch writes.
                outputPos += 12 + shortPalettes[encodePalette].length * 3;
                if ( hasTransparency)
                    outputPos += 12 + shortPalettes[encodePalette].length;
            } else
            {
                outputPos += 12 + intPalettes[encodePalette].length * 3;
                if (hasTransparency)
                    outputPos += 12 + intPalettes[encodePalette].length;
            }
            // Advances the chunk counter past the palette and transparency slots, so the image
            // data chunk still takes case 3 in appendChunkCrc.
            if ( GameConfig.precomputedChecksums)
            {
                crcChunkIndex++;
                crcChunkIndex++;
            }

        } else
        {

            int length;
            if ( GameConfig.colors4444)
                length = shortPalettes[encodePalette].length;
            else
                length = intPalettes[encodePalette].length;

            appendChunk(PNG_PLTE, length * 3);
            for ( int p = 0; p < length; p++)
            {
                int color;
                if ( GameConfig.colors4444)
                    color = shortPalettes[encodePalette][p];
                else
                    color = intPalettes[encodePalette][p];

                outputBuffer[outputPos++] = (byte)((color & 0xFF0000) >>> 16);
                outputBuffer[outputPos++] = (byte)((color & 0xFF00) >>> 8);
                outputBuffer[outputPos++] = (byte)(color & 0xFF);
            }

            appendChunkCrc();
            if (hasTransparency)
            {
                appendChunk(PNG_TRNS, length);
                for ( int p = 0; p < length; p++)
                    if ( GameConfig.colors4444)
                        outputBuffer[outputPos++] = (byte)((shortPalettes[encodePalette][p] & 0xFF000000) >>> 24);
                    else
                        outputBuffer[outputPos++] = (byte)((intPalettes[encodePalette][p] & 0xFF000000) >>> 24);
                appendChunkCrc();
            } else if ( GameConfig.precomputedChecksums)
            {
                // No transparency chunk: its slot in the chunk counter is skipped all the same.
                crcChunkIndex++;
            }
        }
        int dataLength = width * height + height;
        // The stored block's length is written in only 16 bits, so width * height + height must
        // not exceed 65535. For example, 64x64 gives 4096 + 64 = 4160, while 256x256 gives 65792,
        // which does not fit. The 11 extra bytes are 3 header bytes, 4 length bytes and 4 Adler-32
        // bytes.
        appendChunk(PNG_IDAT, dataLength + 11);

        System.arraycopy(ZLIB_HEADER, 0, outputBuffer, outputPos, 3);
        outputPos += 3;
        // The length and its complement are little-endian, unlike every other integer in the file,
        // which appendInt writes big-endian.
        outputBuffer[outputPos++] = (byte)(dataLength & 0xFF);
        outputBuffer[outputPos++] = (byte)((dataLength & 0xFF00) >> 8);
        outputBuffer[outputPos++] = (byte)(~dataLength & 0xFF);
        outputBuffer[outputPos++] = (byte)((~dataLength & 0xFF00) >> 8);

        int rowStart = outputPos;
        // Every row starts with a zero filter byte, then one byte per pixel. Bit 1 mirrors each
        // row, bit 2 reverses the row order, and bit 4 reads columns of the source, which is
        // stored with rows of length height after the swap.
        switch (transform & 7)
        {
            case 0:
                for ( int y = 0; y < height; y++)
                {
                    outputBuffer[outputPos++] = 0;
                    System.arraycopy(source, y * width, outputBuffer, outputPos, width);
                    outputPos += width;
                }

                break;

            case 1:
                if ( GameConfig.flipping)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        int offset;
                        outputBuffer[outputPos++] = 0;
                        for ( offset = (y + 1) * width; --offset >= y * width;)
                            outputBuffer[outputPos++] = source[offset];

                    }

                }

                break;

            case 2: // '\002'
                if ( GameConfig.flipping)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[outputPos++] = 0;
                        System.arraycopy(source, (height - y - 1) * width, outputBuffer, outputPos, width);
                        outputPos += width;
                    }

                }

                break;

            case 3: // '\003'
                if ( GameConfig.flipping)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        int offset = (height - y) * width;
                        outputBuffer[outputPos++] = 0;
                        for ( ; --offset >= (height - y - 1) * width;)
                            outputBuffer[outputPos++] = source[offset];

                    }

                }

                break;

            case 4: // '\004'
                if ( GameConfig.rotation)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[outputPos++] = 0;
                        int offset = (width - 1) * height + y;
                        for ( int x = 0; x < width; x++)
                        {
                            outputBuffer[outputPos++] = source[offset];
                            offset -= height;
                        }

                    }

                }
                break;
            case 5: // '\005'
                if ( GameConfig.rotation && GameConfig.flipping)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[outputPos++] = 0;
                        int offset = (width - 1) * height + (height - 1 - y);
                        for ( int x = 0; x < width; x++)
                        {
                            outputBuffer[outputPos++] = source[offset];
                            offset -= height;
                        }

                    }

                }
                break;
            case 6: // '\006'
                if ( GameConfig.rotation && GameConfig.flipping)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[outputPos++] = 0;
                        int offset = y;
                        for ( int x = 0; x < width; x++)
                        {
                            outputBuffer[outputPos++] = source[offset];
                            offset += height;
                        }

                    }

                }
                break;
            case 7: // '\007'
                if ( GameConfig.rotation && GameConfig.flipping)
                {
                    for ( int y = 0; y < height; y++)
                    {
                        outputBuffer[outputPos++] = 0;
                        int offset = height - 1 - y;
                        for ( int x = 0; x < width; x++)
                        {
                            outputBuffer[outputPos++] = source[offset];
                            offset += height;
                        }

                    }

                }
                break;
        }
        if ( GameConfig.precomputedChecksums && (!GameConfig.useFormatFlags || ( formatFlags & 0x2000000) != 0))
            appendInt(idatAdlers[encodeModule]);
        else
            appendInt((int)updateAdler(1L, outputBuffer, rowStart, dataLength));
        appendChunkCrc();
        appendBytes(PNG_IEND);
        if ( GameConfig.adjustImages)
            return ( GameCore.postProcessImage( Image.createImage(outputBuffer, 0, outputPos)));
        else
            return Image.createImage( outputBuffer, 0, outputPos);

    }

    private static int computeCrc( byte[] data, int offset, int count, int start)
    {
        if ( GameConfig.pngModuleImages)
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
        if ( GameConfig.pngModuleImages)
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
        if ( GameConfig.moduleScaling)
        {
            int rgbData[] = decodeIntPixels( index);
            int width = GameConfig.shortModuleSizes ? moduleWidthShort[index] & 0xffff : moduleWidthByte[index] & 0xff;
            int height = GameConfig.shortModuleSizes ? moduleHeightShort[index] & 0xffff : moduleHeightByte[index] & 0xff;
            if (GameConfig.allocScaledBuffer )
            {
                // The allocated buffer is exactly the scaled width times the scaled height.
                int[] newData = new int[ ((GameConfig.moduleScaling) ? (scaleByShift ? (width << scaleShiftX) : width * scaleNumX / scaleDenX) : width)
                        * (GameConfig.moduleScaling ? (scaleByShift ? (height << scaleShiftY) : height * scaleNumY / scaleDenY) : height)];
                scalePixels( rgbData, newData, width, height,
                        GameConfig.moduleScaling ? (scaleByShift ? (width << scaleShiftX) : width * scaleNumX / scaleDenX)
                                : width,
                        GameConfig.moduleScaling ? (scaleByShift ? (height << scaleShiftY) : height * scaleNumY / scaleDenY)
                                : height);
                return newData;
            } else
            {
                // The shared bufferB must hold the scaled size and is overwritten by the next
                // call.
                scalePixels(rgbData, bufferB, width, height,
                        GameConfig.moduleScaling ? (scaleByShift ? (width << scaleShiftX) : width * scaleNumX / scaleDenX)
                                : width,
                        GameConfig.moduleScaling ? (scaleByShift ? (height << scaleShiftY) : height * scaleNumY / scaleDenY)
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
        if ( GameConfig.moduleScaling)
        {
            int p = 0;
            // When scaleByShift, scaling is by powers of two: width 10 with scaleShiftX 1 becomes 20.
            // Otherwise it is a ratio: width 10 with scaleNumX 3 and scaleDenX 2 becomes 15.
            // scaleDenX and scaleDenY must then be nonzero.
            if (scaleByShift )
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

    public static void initCacheArrays( int slotCount)
    {
        if ( GameConfig.moduleImageCache)
        {
            cacheKeys = new short[slotCount][];
            cacheOwners = new Sprite[slotCount][];
            cacheHeads = new int[slotCount];
            cacheSizes = new int[slotCount];
        }
    }

    public static void allocateCacheSlot(int slot, int size)
    {
        if ( GameConfig.moduleImageCache)
        {
            cacheSizes[slot] = size;
            cacheKeys[slot] = new short[size];
            cacheOwners[slot] = new Sprite[size];
            // Every key starts at -1, meaning the slot holds nothing to evict.
            for (int i = 0; i < cacheKeys[slot].length; i++)
                cacheKeys[slot][i] = -1;

        }

    }

    public static void releaseCacheSlot(int slot)
    {
        if ( GameConfig.moduleImageCache)
        {
            cacheKeys[slot] = null;
            cacheOwners[slot] = null;
            cacheHeads[slot] = 0;
            cacheSizes[slot] = 0;
        }
    }

    public final void initFrameCache(int slot)
    {
        if ( GameConfig.moduleImageCache)
        {
            cacheSlot = slot;
            // With PNG encoding only the slot is recorded, and no per-sprite arrays are created.
            if ( GameConfig.pngModuleImages)
                return;
            if ( GameConfig.colors4444)
            {
                if ( cachedModuleShorts == null)
                {
                    cachedModuleShorts = new short[paletteCount][][];
                    for (int i = 0; i < paletteCount; i++)
                        cachedModuleShorts[i] = new short[_nModules][];

                }
            } else
            if (!GameConfig.pixelArrayCache && (!GameConfig.optionalPixelArrayCache || (cacheFlags & 1) == 0) && cachedImages == null)
            {
                cachedImages = new Image[paletteCount][];
                for (int i = 0; i < paletteCount; i++)
                    cachedImages[i] = new Image[_nModules];

            }
        }
    }

    private void storeCacheEntry(int module, Object entry)
    {
        if ( GameConfig.moduleImageCache)
        {
            if (cacheSlot < 0)
                return;
            if ( GameConfig.colors4444)
            {
                if ( cachedModuleShorts[currentPalette][module] != null)
                    return;
            } else
            {
                if ( cachedImages[currentPalette][module] != null)
                    return;
            }
            int head = cacheHeads[cacheSlot];
            short key;
            // a key holds the palette above bit 10 and the module index in the low 10 bits
            int oldPalette = (key = cacheKeys[cacheSlot][head]) >> 10;
            int oldIndex = key & 0x3ff;
            // -1 marks an empty entry. Otherwise the oldest entry is evicted by clearing it in the
            // sprite that owns it.
            if (key >= 0)
            {
                Sprite owner;
                if ((owner = cacheOwners[cacheSlot][head]) != null)
                    if ( GameConfig.colors4444)
                        owner.cachedModuleShorts[oldPalette][oldIndex] = null;
                    else
                        owner.cachedImages[oldPalette][oldIndex] = null;

            }
            key = (short)((module & 0x3ff) + ( currentPalette << 10));
            cacheKeys[cacheSlot][head] = key;
            cacheOwners[cacheSlot][head] = this;
            // Ring buffer: the head wraps modulo the slot size, so the oldest entry is always
            // replaced next.
            cacheHeads[cacheSlot] = (cacheHeads[cacheSlot] + 1) % cacheSizes[cacheSlot];
            if ( GameConfig.colors4444)
                cachedModuleShorts[currentPalette][module] = (short[])entry;
            else
                cachedImages[currentPalette][module] = (Image)entry;
        }
    }

    private void initCacheEffect( int palIndex)
    {
        if ( GameConfig.cacheEffects && effectParams[0] == 1)
        {
            // effectParams[0] == 1 enables the effect. Modules effectParams[6]..[8] receive it, [8]
            // being [7], or the last module when [7] is -1. [9] is the target cache id, and
            // [2]..[5] are the effect parameters.
            if ( effectParams[7] == -1)
                effectParams[8] = _nModules - 1;
            else
                effectParams[8] = effectParams[7];
            if ( effectParams[1] == 0)
            {
                effectParams[9] = palIndex;
                return;
            }
            // A negative or out-of-range target id is replaced by what growCacheArray returns.
            if (effectParams[9] < 0)
            {
                effectParams[9] = growCacheArray();
                return;
            }
            if (effectParams[9] >= paletteCount)
            {
                new StringBuffer().append("BCI_InitCacheEffect: CacheID parameter is out-of-range of the current valid cache's! Cache ID is ").append(effectParams[9]).append(" while max num is ").append(paletteCount);
                effectParams[9] = growCacheArray();
            }
        }
    }

    private void applyCacheEffect( int pixelData[], int width, int height, int palIndex, int moduleIndex)
    {
        if ( GameConfig.cacheEffects && effectParams[0] == 1)
        {
            boolean fallInGroup = moduleIndex >= effectParams[6] && moduleIndex <= effectParams[8];
            if (palIndex != effectParams[9] )
            {
                // The plain module image is stored before applyColorEffect runs on the same pixelData
                // array, and only modules in range get the effected copy in the target cache.
                createCachedImage( pixelData, width, height, palIndex, moduleIndex);
                if (fallInGroup )
                {
                    GameCore.applyColorEffect( pixelData, width, height, effectParams[2], effectParams[3], effectParams[4], effectParams[5], 0);
                    createCachedImage( pixelData, width, height, effectParams[9], moduleIndex);
                }
            } else
            {
                if (fallInGroup )
                    GameCore.applyColorEffect( pixelData, width, height, effectParams[2], effectParams[3], effectParams[4], effectParams[5], 0);
                createCachedImage( pixelData, width, height, palIndex, moduleIndex);
            }
        } else
        {
            new StringBuffer().append("Unknown Cache Effect is set: ").append(effectParams[0]);
        }
    }

    private int[] getCachedIntFrame( int frame, int palette)
    {
        // Null when no table exists for palette. palette must still be within the array bounds.
        if (frameRgbCache != null && frameRgbCache[palette] != null)
            return frameRgbCache[palette][frame];
        else
            return null;
    }

    private Image getCachedImageFrame( int frame, int palette)
    {
        if (frameImageCache != null && frameImageCache[palette] != null)
            return frameImageCache[palette][frame];
        else
            return null;
    }

    private boolean hasCachedImage( int frame, int palette)
    {
        return (frameImageCache != null && frameImageCache[palette] != null && frameImageCache[palette][frame] != null) || (frameRgbCache != null && frameRgbCache[palette] != null && frameRgbCache[palette][frame] != null);
    }

    private int[] decodeIntPixels( int module)
    {
        if ( GameConfig.argbPixels && hasImageData( module))
        {
            byte data[] = getImageData( module);
            int offset = getImageDataStart( module);
            int width = GameConfig.shortModuleSizes ? moduleWidthShort[module] & 0xffff : moduleWidthByte[module] & 0xff;
            int height = GameConfig.shortModuleSizes ? moduleHeightShort[module] & 0xffff : moduleHeightByte[module] & 0xff;
            // The result is the shared bufferA, overwritten by the next decode. Null is returned
            // when there is no data or the range check fails.
            if (checkDecodeRange( data, offset, width, height))
                return bufferA;
        }
        return null;
    }

    private byte[] decodeBytePixels( int module)
    {
        if ( hasImageData( module))
        {
            byte data[] = getImageData( module);
            int offset = getImageDataStart( module);
            int width = GameConfig.shortModuleSizes ? moduleWidthShort[module] & 0xffff : moduleWidthByte[module] & 0xff;
            int height = GameConfig.shortModuleSizes ? moduleHeightShort[module] & 0xffff : moduleHeightByte[module] & 0xff;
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

    // Decodes the encoded pixel data into the shared temp buffer matching the configured color mode.
    private boolean checkDecodeRange(byte[] inputArray, int currentIdx, int width, int height) {
        // width and height are in pixels, so pixelCount is the pixel count.
        // currentIdx is where decoding starts in inputArray. Output goes to exactly one shared
        // static buffer: bufferA if argbPixels is on, else decodedShorts if colors4444 is on, else
        // decodedBytes. The 6-bit and 7-bit encodings also unpack their indices into bufferA first.
        int iterator = 0;
        int pixelCount = width * height;
        // Each output buffer is allocated once, at GameConfig.pixelBufferSize cells, and never grown.
        // The sprite, including any padding, must fit in it. The writes below index it directly.
        if (GameConfig.argbPixels) {
            if (bufferA == null) {
                bufferA = new int[GameConfig.pixelBufferSize];
            }
            if (width * height > bufferA.length) {
                new StringBuffer().append("ERROR: sizeX x sizeY > temp_int.length (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(bufferA.length).append(") !!!");
            }
        } else if (GameConfig.colors4444) {
            if (decodedShorts == null) {
                decodedShorts = new short[GameConfig.pixelBufferSize];
            }
            if (width * height > decodedShorts.length) {
                new StringBuffer().append("ERROR: sizeX x sizeY > temp_short.length (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(decodedShorts.length).append(") !!!");
            }
        } else {
            if (decodedBytes == null) {
                decodedBytes = new byte[GameConfig.pixelBufferSize];
            }
            if (width * height > decodedBytes.length) {
                new StringBuffer().append("ERROR: sizeX x sizeY > temp_byte.length (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(decodedBytes.length).append(") !!!");
            }
        }
        // Palette lookup happens before any pixel is written. A missing palette set, or a missing
        // entry at currentPalette, returns false and leaves the buffer unchanged. If both
        // colors4444 and argbPixels are on, both palette sets must be present, and the 32-bit path
        // is the one used.
        short[] table = null;
        int[] tableInt = null;
        if (GameConfig.colors4444) {
            if (shortPalettes == null) {
                return false;
            }
            table = shortPalettes[currentPalette];
            if (table == null) {
                return false;
            }
        }
        if (GameConfig.argbPixels) {
            if (intPalettes == null) {
                return false;
            }
            tableInt = intPalettes[currentPalette];
            if (tableInt == null) {
                return false;
            }
        }
        int color = 0;
        short colorSmall = 0;
        byte colorByte = 0;
        // Each byte holds a palette index in its indexMask bits and a run length in the bits above
        // indexShift. Because of "number-- >= 0", the run writes number + 1 pixels. For example,
        // with indexShift 5 and indexMask 0x1F, byte 0x43 gives index 3 repeated 3 times. A run
        // may write past pixelCount, since the loop only stops between bytes.
        if (GameConfig.dataFormatPackedRle && dataFormat == 25840) {
            while (iterator < pixelCount) {
                int index = inputArray[currentIdx++] & 0xff;
                if (GameConfig.argbPixels) {
                    color = tableInt[index & indexMask];
                } else if (GameConfig.colors4444) {
                    colorSmall = table[index & indexMask];
                } else {
                    colorByte = (byte) (index & indexMask);
                }
                int number = index >> indexShift;
                while (number-- >= 0) {
                    if (GameConfig.argbPixels) {
                        bufferA[iterator++] = color;
                    } else if (GameConfig.colors4444) {
                        decodedShorts[iterator++] = colorSmall;
                    } else {
                        decodedBytes[iterator++] = colorByte;
                    }
                }
            }
        } else if (GameConfig.dataFormatRle128 && dataFormat == 10225) {
            // A byte above 127 starts a run: the byte minus 128 is the count, and the next byte is
            // the colour. For example, 0x85 0x10 gives index 16 five times. A byte of 128 still
            // uses up the colour byte but writes nothing. A byte of 127 or less is a single
            // literal index.
            while (iterator < pixelCount) {
                int index;
                if ((index = inputArray[currentIdx++] & 0xff) > 127) {
                    int colorValue = inputArray[currentIdx++] & 0xff;
                    if (GameConfig.argbPixels) {
                        color = tableInt[colorValue];
                    } else if (GameConfig.colors4444) {
                        colorSmall = table[colorValue];
                    } else {
                        colorByte = (byte) colorValue;
                    }
                    for (index -= 128; index-- > 0; ) {
                        if (GameConfig.argbPixels) {
                            bufferA[iterator++] = color;
                        } else if (GameConfig.colors4444) {
                            decodedShorts[iterator++] = colorSmall;
                        } else {
                            decodedBytes[iterator++] = colorByte;
                        }
                    }
                } else if (GameConfig.argbPixels) {
                    bufferA[iterator++] = tableInt[index];
                } else if (GameConfig.colors4444) {
                    decodedShorts[iterator++] = table[index];
                } else {
                    decodedBytes[iterator++] = (byte) index;
                }
            }
        } else if (GameConfig.dataFormatRle256 && dataFormat == 22258) {
            // Byte meanings are the reverse of the previous encoding. Above 127, the byte minus
            // 128 literal indices follow, so 0x83 a b c gives a, b, c. Otherwise the byte is a
            // count and the next byte is the repeated colour, so 0x04 x gives four x. A count of 0
            // still uses up one colour byte.
            while (iterator < pixelCount) {
                int index;
                if ((index = inputArray[currentIdx++] & 0xff) > 127) {
                    index -= 128;
                    while (index-- > 0) {
                        if (GameConfig.argbPixels) {
                            bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 0xff];
                        } else if (GameConfig.colors4444) {
                            decodedShorts[iterator++] = table[inputArray[currentIdx++] & 0xff];
                        } else {
                            decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xff);
                        }
                    }
                } else {
                    if (GameConfig.argbPixels) {
                        color = tableInt[inputArray[currentIdx++] & 0xff];
                    } else if (GameConfig.colors4444) {
                        colorSmall = table[inputArray[currentIdx++] & 0xff];
                    } else {
                        colorByte = (byte) (inputArray[currentIdx++] & 0xff);
                    }
                    while (index-- > 0) {
                        if (GameConfig.argbPixels) {
                            bufferA[iterator++] = color;
                        } else if (GameConfig.colors4444) {
                            decodedShorts[iterator++] = colorSmall;
                        } else {
                            decodedBytes[iterator++] = colorByte;
                        }
                    }
                }
            }
        } else if (GameConfig.dataFormat4Bit && dataFormat == 5632) {
            // Two pixels per byte, high nibble first. An odd pixel count rounds up to whole bytes:
            // 5 pixels read 3 bytes and write 6 cells, with the extra cell just past pixelCount.
            int odd = (pixelCount & 1) == 0 ? 0 : 2;
            int num = (pixelCount + odd) >> 1;
            while (--num >= 0) {
                if (GameConfig.argbPixels) {
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 4 & 0xf];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 0xf];
                } else if (GameConfig.colors4444) {
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 4 & 0xf];
                    decodedShorts[iterator++] = table[inputArray[currentIdx++] & 0xf];
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 4 & 0xf);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xf);
                }
            }
        } else if (GameConfig.dataFormat2Bit && dataFormat == 1024) {
            // Four 2-bit pixels per byte, most significant pair first. For example, 10 pixels read
            // (10 + 4) >> 2 = 3 bytes and write 12 cells.
            int odd = (pixelCount & 3) == 0 ? 0 : 4;
            int num = (pixelCount + odd) >> 2;
            while (--num >= 0) {
                if (GameConfig.argbPixels) {
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 6 & 3];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 4 & 3];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 2 & 3];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 3];
                } else if (GameConfig.colors4444) {
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 6 & 3];
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 4 & 3];
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 2 & 3];
                    decodedShorts[iterator++] = table[inputArray[currentIdx++] & 3];
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 6 & 3);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 4 & 3);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 2 & 3);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 3);
                }
            }
        } else if (GameConfig.dataFormat1Bit && dataFormat == 512) {
            // Eight 1-bit pixels per byte, high bit first. For example, 13 pixels read (13 + 8) >>
            // 3 = 2 bytes and write 16 cells.
            int odd = (pixelCount & 7) == 0 ? 0 : 8;
            int num = (pixelCount + odd) >> 3;
            while (--num >= 0) {
                if (GameConfig.argbPixels) {
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 7 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 6 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 5 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 4 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 3 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 2 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 1 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 1];
                } else if (GameConfig.colors4444) {
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 7 & 1];
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 6 & 1];
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 5 & 1];
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 4 & 1];
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 3 & 1];
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 2 & 1];
                    decodedShorts[iterator++] = table[inputArray[currentIdx] >> 1 & 1];
                    decodedShorts[iterator++] = table[inputArray[currentIdx++] & 1];
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 7 & 1);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 6 & 1);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 5 & 1);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 4 & 1);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 3 & 1);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 2 & 1);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 1 & 1);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 1);
                }
            }
        } else if (GameConfig.dataFormat8Bit && dataFormat == 22018) {
            // One full byte per pixel, used as a palette index from 0 to 255.
            while (--pixelCount >= 0) {
                if (GameConfig.argbPixels) {
                    bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 0xff];
                } else if (GameConfig.colors4444) {
                    decodedShorts[iterator++] = table[inputArray[currentIdx++] & 0xff];
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xff);
                }
            }
        } else if (GameConfig.dataFormat8BitAlpha && dataFormat == -23198) {
            while (--pixelCount >= 0) {
                if (GameConfig.argbPixels) {
                    // Java evaluates operands left to right, so the first currentIdx++ reads the
                    // alpha byte and the second reads the palette index. Swapping the two operands
                    // would swap the bytes.
                    bufferA[iterator++] = (inputArray[currentIdx++] & 0xff) << 24 | tableInt[inputArray[currentIdx++] & 0xff] & 0xffffff;
                } else if (GameConfig.colors4444) {
                    decodedShorts[iterator++] = (short) ((inputArray[currentIdx++] & 0xf0) << 8 | table[inputArray[currentIdx++] & 0xff] & 0xfff);
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xff);
                }
            }
        } else if (GameConfig.dataFormatAlpha3Index5 && dataFormat == 933) {
            // One byte per pixel: the top 3 bits are alpha and the low 5 bits index a 32-entry
            // palette. Both fields come from the same byte, so currentIdx advances once after the
            // write.
            while (--pixelCount >= 0) {
                if (GameConfig.argbPixels) {
                    bufferA[iterator++] = (inputArray[currentIdx] & 0xe0) << 24 | tableInt[inputArray[currentIdx] & 0x1f] & 0xffffff;
                } else if (GameConfig.colors4444) {
                    decodedShorts[iterator++] = (short) ((inputArray[currentIdx] & 0xe0) << 8 | table[inputArray[currentIdx] & 0x1f] & 0xfff);
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] & 0xff);
                }
                currentIdx++;
            }
        } else if (GameConfig.dataFormatAlpha5Index3 && dataFormat == 1443) {
            // One byte per pixel: 5 alpha bits and a 3-bit index into an 8-entry palette. For
            // example, 0xFA gives alpha bits 0xF8 and index 2. In 16-bit mode only the top 4 alpha
            // bits survive.
            while (--pixelCount >= 0) {
                if (GameConfig.argbPixels) {
                    bufferA[iterator++] = (inputArray[currentIdx] & 0xf8) << 24 | tableInt[inputArray[currentIdx] & 7] & 0xffffff;
                } else if (GameConfig.colors4444) {
                    decodedShorts[iterator++] = (short) ((inputArray[currentIdx] & 0xf0) << 8 | table[inputArray[currentIdx] & 7] & 0xfff);
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] & 0xff);
                }
                currentIdx++;
            }
        } else if (GameConfig.dataFormat6BitAlpha && dataFormat == -24476) {
            // Indices are 6 bits wide, so four pixels take three bytes, most significant bits
            // first. The phase counter cycles from 0 to 3 and resets after the fourth pixel.
            // Phases 1 and 2 join the tail of one byte with the head of the next. Masking is done
            // before shifting, so a negative byte never adds sign bits.
            if (bufferA == null) {
                bufferA = new int[GameConfig.pixelBufferSize];
            }
            int index = 0;
            while (iterator < pixelCount) {
                switch (index) {
                    case 0:
                        bufferA[iterator] = (inputArray[currentIdx] & 0xfc) >> 2;
                        iterator++;
                        break;
                    case 1:
                        bufferA[iterator] = (inputArray[currentIdx] & 3) << 4;
                        currentIdx++;

                        bufferA[iterator] = ((inputArray[currentIdx] & 0xf0) >> 4) | bufferA[iterator];
                        iterator++;
                        break;
                    case 2:
                        bufferA[iterator] = (inputArray[currentIdx] & 0xf) << 2;
                        currentIdx++;

                        bufferA[iterator] = ((inputArray[currentIdx] & 0xc0) >> 6) | bufferA[iterator];
                        iterator++;
                        break;
                    case 3:
                        bufferA[iterator] = inputArray[currentIdx] & 0x3f;
                        iterator++;
                        currentIdx++;
                        index = -1;
                        break;
                }
                index++;
            }
            // A pixel count that is not a multiple of four leaves the last index byte partly
            // used; the alpha bytes start after it.
            if (index != 0) {
                currentIdx++;
            }
            int v = 0;
            // This second pass reads the 6-bit index already stored in bufferA[v] and then
            // overwrites that same cell with the final colour. This works because each cell is
            // read before it is written. An alpha byte follows the packed index data, one per
            // pixel.
            while (--pixelCount >= 0) {
                if (GameConfig.argbPixels) {
                    bufferA[v] = (inputArray[currentIdx++] & 0xff) << 24 | tableInt[bufferA[v] & 0xff] & 0xffffff;
                    v++;
                } else if (GameConfig.colors4444) {
                    decodedShorts[v] = (short) ((inputArray[currentIdx++] & 0xf0) << 8 | table[bufferA[v] & 0xff] & 0xfff);
                    v++;
                } else {
                    decodedBytes[v] = (byte) bufferA[v];
                    v++;
                }
            }
        } else if (GameConfig.dataFormat7BitAlpha && dataFormat == -24280) {
            // Indices are 7 bits wide, so eight pixels take seven bytes. Phases 1 to 6 each take
            // the leftover low bits of one byte and the high bits of the next. Phase 7 consumes
            // the final 7 bits and restarts the cycle.
            if (bufferA == null) {
                bufferA = new int[GameConfig.pixelBufferSize];
            }
            int index = 0;
            while (iterator < pixelCount) {
                switch (index) {
                    case 0:
                        bufferA[iterator] = (inputArray[currentIdx] & 0xfe) >> 1;
                        iterator++;
                        break;
                    case 1:
                        bufferA[iterator] = (inputArray[currentIdx] & 1) << 6;
                        currentIdx++;

                        bufferA[iterator] = ((inputArray[currentIdx] & 0xfc) >> 2) | bufferA[iterator];
                        iterator++;
                        break;
                    case 2:
                        bufferA[iterator] = (inputArray[currentIdx] & 3) << 5;
                        currentIdx++;

                        bufferA[iterator] = ((inputArray[currentIdx] & 0xf8) >> 3) | bufferA[iterator];
                        iterator++;
                        break;
                    case 3:
                        bufferA[iterator] = (inputArray[currentIdx] & 7) << 4;
                        currentIdx++;

                        bufferA[iterator] = ((inputArray[currentIdx] & 0xf0) >> 4) | bufferA[iterator];
                        iterator++;
                        break;
                    case 4:
                        bufferA[iterator] = (inputArray[currentIdx] & 0xf) << 3;
                        currentIdx++;

                        bufferA[iterator] = ((inputArray[currentIdx] & 0xe0) >> 5) | bufferA[iterator];
                        iterator++;
                        break;
                    case 5:
                        bufferA[iterator] = (inputArray[currentIdx] & 0x1f) << 2;
                        currentIdx++;

                        bufferA[iterator] = ((inputArray[currentIdx] & 0xc0) >> 6) | bufferA[iterator];
                        iterator++;
                        break;
                    case 6:
                        bufferA[iterator] = (inputArray[currentIdx] & 0x3f) << 1;
                        currentIdx++;

                        bufferA[iterator] = ((inputArray[currentIdx] & 0x80) >> 7) | bufferA[iterator];
                        iterator++;
                        break;
                    case 7:
                        bufferA[iterator] = inputArray[currentIdx] & 0x7f;
                        currentIdx++;
                        iterator++;
                        index = -1;
                        break;
                }
                index++;

            }
            // As above, a partly used last index byte is skipped.
            if (index != 0) {
                currentIdx++;
            }
            int v = 0;
            while (--pixelCount >= 0) {
                if (GameConfig.argbPixels) {
                    bufferA[v] = (inputArray[currentIdx++] & 0xff) << 24 | tableInt[bufferA[v] & 0xff] & 0xffffff;
                    v++;
                } else if (GameConfig.colors4444) {
                    decodedShorts[v] = (short) ((inputArray[currentIdx++] & 0xf0) << 8 | table[bufferA[v] & 0xff] & 0xfff);
                    v++;
                } else {
                    decodedBytes[v] = (byte) bufferA[v];
                    v++;
                }
            }
        } else if (GameConfig.dataFormatPackedRleAlpha && dataFormat == -22976) {
            while (iterator < pixelCount) {
                int v = inputArray[currentIdx++] & 0xff;
                if (GameConfig.argbPixels) {
                    color = tableInt[v & indexMask];
                } else if (GameConfig.colors4444) {
                    colorSmall = table[v & indexMask];
                } else {
                    colorByte = (byte) (v & indexMask);
                }
                int number = v >> indexShift;
                while (number-- >= 0) {
                    if (GameConfig.argbPixels) {
                        bufferA[iterator++] = color;
                    } else if (GameConfig.colors4444) {
                        decodedShorts[iterator++] = colorSmall;
                    } else {
                        decodedBytes[iterator++] = colorByte;
                    }
                }
            }
            int current = 0;
            // Alpha comes as a separate stream after the colour data. A byte of 254 is an escape:
            // it is followed by a count and then an alpha repeated that many times. Any other byte
            // is the alpha for one pixel. An alpha of exactly 254 can only be written through the
            // escape, as 254, 1, 254. 8-bit output keeps no alpha, so there the stream is not read.
            while ((GameConfig.argbPixels || GameConfig.colors4444) && current < pixelCount) {
                int alpha;
                if ((alpha = inputArray[currentIdx++] & 0xff) == 254) {
                    int number = inputArray[currentIdx++] & 0xff;
                    alpha = inputArray[currentIdx++] & 0xff;
                    while (number-- > 0) {
                        if (GameConfig.argbPixels) {
                            bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                            current++;
                        } else if (GameConfig.colors4444) {
                            decodedShorts[current] = (short) ((alpha & 0xf0) << 8 | decodedShorts[current] & 0xfff);
                            current++;
                        }
                    }
                } else if (GameConfig.argbPixels) {
                    bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                    current++;
                } else if (GameConfig.colors4444) {
                    // In 16-bit mode only the top nibble of alpha is kept, placed in bits 12 to 15
                    // above a 12-bit colour.
                    decodedShorts[current] = (short) ((alpha & 0xf0) << 8 | decodedShorts[current] & 0xfff);
                    current++;
                }
            }
        } else if (GameConfig.dataFormatRle128Alpha && dataFormat == -24281) {
            while (iterator < pixelCount) {
                int index;
                if ((index = inputArray[currentIdx++] & 0xff) > 127) {
                    int colorValue = inputArray[currentIdx++] & 0xff;
                    if (GameConfig.argbPixels) {
                        color = tableInt[colorValue];
                    } else if (GameConfig.colors4444) {
                        colorSmall = table[colorValue];
                    } else {
                        colorByte = (byte) colorValue;
                    }
                    for (index -= 128; index-- > 0; ) {
                        if (GameConfig.argbPixels) {
                            bufferA[iterator++] = color;
                        } else if (GameConfig.colors4444) {
                            decodedShorts[iterator++] = colorSmall;
                        } else {
                            decodedBytes[iterator++] = colorByte;
                        }
                    }
                } else if (GameConfig.argbPixels) {
                    bufferA[iterator++] = tableInt[index];
                } else if (GameConfig.colors4444) {
                    decodedShorts[iterator++] = table[index];
                } else {
                    decodedBytes[iterator++] = (byte) index;
                }
            }
            int current = 0;
            while ((GameConfig.argbPixels || GameConfig.colors4444) && current < pixelCount) {
                int alpha;
                if ((alpha = inputArray[currentIdx++] & 0xff) == 254) {
                    int number = inputArray[currentIdx++] & 0xff;
                    alpha = inputArray[currentIdx++] & 0xff;
                    while (number-- > 0) {
                        if (GameConfig.argbPixels) {
                            bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                            current++;
                        } else if (GameConfig.colors4444) {
                            decodedShorts[current] = (short) ((alpha & 0xf0) << 8 | decodedShorts[current] & 0xfff);
                            current++;
                        }
                    }
                } else if (GameConfig.argbPixels) {
                    bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                    current++;
                } else if (GameConfig.colors4444) {
                    decodedShorts[current] = (short) ((alpha & 0xf0) << 8 | decodedShorts[current] & 0xfff);
                    current++;
                }
            }
        } else if (GameConfig.dataFormatRle256Alpha && dataFormat == -23978) {
            while (iterator < pixelCount) {
                int index;
                if ((index = inputArray[currentIdx++] & 0xff) > 127) {
                    index -= 128;
                    while (index-- > 0) {
                        if (GameConfig.argbPixels) {
                            bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 0xff];
                        } else if (GameConfig.colors4444) {
                            decodedShorts[iterator++] = table[inputArray[currentIdx++] & 0xff];
                        } else {
                            decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xff);
                        }
                    }
                } else {
                    if (GameConfig.argbPixels) {
                        color = tableInt[inputArray[currentIdx++] & 0xff];
                    } else if (GameConfig.colors4444) {
                        colorSmall = table[inputArray[currentIdx++] & 0xff];
                    } else {
                        colorByte = (byte) (inputArray[currentIdx++] & 0xff);
                    }
                    while (index-- > 0) {
                        if (GameConfig.argbPixels) {
                            bufferA[iterator++] = color;
                        } else if (GameConfig.colors4444) {
                            decodedShorts[iterator++] = colorSmall;
                        } else {
                            decodedBytes[iterator++] = colorByte;
                        }
                    }
                }
            }
            int current = 0;
            while ((GameConfig.argbPixels || GameConfig.colors4444) && current < pixelCount) {
                int alpha;
                if ((alpha = inputArray[currentIdx++] & 0xff) == 254) {
                    int number = inputArray[currentIdx++] & 0xff;
                    alpha = inputArray[currentIdx++] & 0xff;
                    while (number-- > 0) {
                        if (GameConfig.argbPixels) {
                            bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                            current++;
                        } else if (GameConfig.colors4444) {
                            decodedShorts[current] = (short) ((alpha & 0xf0) << 8 | decodedShorts[current] & 0xfff);
                            current++;
                        }
                    }
                } else if (GameConfig.argbPixels) {
                    bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                    current++;
                } else if (GameConfig.colors4444) {
                    decodedShorts[current] = (short) ((alpha & 0xf0) << 8 | decodedShorts[current] & 0xfff);
                    current++;
                }
            }
        } else {
            // If no branch matches because the tag is unknown or its flag is off, no pixels are
            // written. Padding still runs and the method still returns true, so the buffer holds
            // whatever the previous decode left there.
            new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(Integer.toHexString(dataFormat));
        }
        // Padding runs after decoding and needs a fill value, which is the index of the first
        // entry in palette 0 whose alpha (the top byte, or the top nibble of a 4444 entry) is
        // zero. If no entry matches, index 0 is used. Palette 0 is searched whatever
        // currentPalette is.
        if (GameConfig.padToEvenSize) {
            if (GameConfig.argbPixels) {
                color = 0;
                for (int v = 0; v < intPalettes[0].length; v++) {
                    if (intPalettes[0][v] >> 24 == 0) {
                        color = v;
                        break;
                    }
                }

            } else if (GameConfig.colors4444) {
                colorSmall = 0;
                for (int v = 0; v < shortPalettes[0].length; v++) {
                    if ((shortPalettes[0][v] & 0xf000) == 0) {
                        colorSmall = (short) v;
                        break;
                    }
                }
            } else {
                colorByte = 0;
                for (int v = 0; v < intPalettes[0].length; v++) {
                    if (intPalettes[0][v] >> 24 == 0) {
                        colorByte = (byte) v;
                        break;
                    }
                }
            }
            // Pad width and height up to even sizes, filling the new cells with the transparent color
            int paddedWidth = width + width % 2;
            // Odd sizes round up by one, so 5 becomes 6 and 6 stays 6.
            int paddedHeight = height + height % 2;

            // The extra bottom row starts at height * paddedWidth. Every moved row ends at or before that
            // cell, so filling it before the row moves is fine. The buffer must hold paddedWidth * paddedHeight
            // cells; for example, a 5x3 sprite becomes 6x4 and needs 24 cells.
            if (paddedHeight != height) {
                for (int j = 0; j < paddedWidth; j++) {
                    if (GameConfig.argbPixels) {
                        bufferA[height * paddedWidth + j] = color;
                    } else if (GameConfig.colors4444) {
                        decodedShorts[height * paddedWidth + j] = colorSmall;
                    } else {
                        decodedBytes[height * paddedWidth + j] = colorByte;
                    }
                }
            }
            // Rows are moved from stride width to stride paddedWidth starting with the last row, because
            // each row's new offset is at or past its old one. Moving top-down would overwrite
            // rows not yet moved: with width 5 and paddedWidth 6, row 1 lands at 6..10 and would cover
            // row 2's source at 10..14.
            for (int v = height - 1; v >= 0; v--) {
                if (GameConfig.argbPixels) {
                    System.arraycopy(bufferA, width * v, bufferA, paddedWidth * v, width);
                    if (paddedWidth != width) {
                        bufferA[v * paddedWidth + width] = color;
                    }
                } else if (GameConfig.colors4444) {
                    System.arraycopy(decodedShorts, width * v, decodedShorts, paddedWidth * v, width);
                    if (paddedWidth != width) {
                        decodedShorts[v * paddedWidth + width] = colorSmall;
                    }
                } else {
                    System.arraycopy(decodedBytes, width * v, decodedBytes, paddedWidth * v, width);
                    if (paddedWidth != width) {
                        decodedBytes[v * paddedWidth + width] = colorByte;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Table layout: a bucket count, then one (character, glyph) pair per bucket, then any number
     * of records made of a bucket index, a pair count and that many extra pairs. Does nothing
     * outside unicodeMapping or for the fixed-layout system font.
     */
    final void loadTable(short[] shorts) {
        if (GameConfig.bitmapFontSupport && useBitmapFont)
            return;
        if (GameConfig.unicodeMapping) {
            int s = 0;

            bucketCount = shorts[s++];
            charBuckets = new short[bucketCount][];

            for (int i =
                 0; i < bucketCount; ++i) { // Read in the originals
                charBuckets[i] = new short[2];
                charBuckets[i][0] = shorts[s++];
                charBuckets[i][1] = shorts[s++];
            } // for

            while (s < shorts.length) {
                short replaceIndex = shorts[s++], count = shorts[s++];
                // e.g. count 3 gives 8 slots: the original pair in 0-1 and the extras in 2-7, the
                // stride lookupChar walks.
                short[] replace = new short[count * 2
                        + 2]; // room for the original mapping as well

                replace[0] = charBuckets[replaceIndex][0];
                replace[1] = charBuckets[replaceIndex][1];

                for (int i =
                     0; i < count; i++) { // Read in the additional mappings
                    replace[i * 2 + 2] = shorts[s++];
                    replace[i * 2 + 3] = shorts[s++];
                } // for

                charBuckets[replaceIndex] = replace; // replace the original
            } // while

            computeMetrics();
        } // if
    } // loadTable

    /**
     * Maps a character to a glyph through the bucket table built by loadTable. The bucket is c %
     * bucketCount, e.g. with 64 buckets 'A' (65) lands in bucket 1. Requires loadTable to have run
     * with a nonzero bucket count. Characters not in the table map to glyph 1.
     */
    private int lookupChar(int c) {
        if (GameConfig.bitmapFontSupport && useBitmapFont)
            return c;
        int p = c % bucketCount;

        if (charBuckets[p][0] == c) {
            return charBuckets[p][1];

        } else {
            int i;

            for (i = 2;
                    i < charBuckets[p].length && charBuckets[p][i] != c; ++i) {
                // Together with the header's ++i this steps two slots at a time, so i only lands
                // on character slots (2, 4, ...) and the matching glyph sits at i + 1.
                i++; // Find character
            }

            if (i >= charBuckets[p].length) {
                // Character not available
                if (GameConfig.debugChecks) {
                    new StringBuffer()
                        .append("Character not available: char value = ")
                        .append(c)
                        .append(" and actual char = '")
                        .append((char) c)
                        .append("'");
                }
                return 1;
            }
            return charBuckets[p][i + 1];
        } // if
    } // lookupChar

    private void computeMetrics() {
        // This branch reads lineHeight, so computeLineHeight must run first. computeSpaceWidth here also
        // writes to bitmapFont.
        if (GameConfig.bitmapFontSupport && useBitmapFont) {
            topOffset = 0;
            computeSpacing();
            computeSpaceWidth();
            computeCharGap();
        } else {
            // topOffset holds the negated Y of module 0 row 0, so lineHeight = getModuleY(0, 1) -
            // getModuleY(0, 0). e.g. -12 and 4 give 16.
            topOffset = -getModuleY(0, 0);
            lineHeight = topOffset + getModuleY(0, 1);
            computeSpacing();
            computeSpaceWidth();
        }
    } // computeMetrics

    final int getSpacing() {
        if (GameConfig.fontScaling && fontScale >= 0)
            return (spacing * fontScale >> 8);
        return spacing;
    }

    final void computeSpacing() {
        if (GameConfig.bitmapFontSupport && useBitmapFont) {
            // e.g. a 16-pixel line height gives 4.
            spacing = lineHeight >> 2;
        } else if (GameConfig.unicodeMapping) {
            spacing = getModuleY(0, 2) - getModuleY(0, 1);
        } else {
            // Half of the unsigned first metric entry, e.g. a stored 200 gives 100.
            spacing = (GameConfig.shortModuleSizes
                    ? moduleHeightShort[0] & 0xFFFF
                    : moduleHeightByte[0] & 0xFF) / 2;
        } // if
    } // computeSpacing

    final int getLineHeight() {
        if (GameConfig.fontScaling && fontScale >= 0) {
            if (GameConfig.unicodeMapping)
                return lineHeight * fontScale >> 8;
            else if (GameConfig.shortModuleSizes)
                return (moduleHeightShort[0] & 0xFFFF) * fontScale >> 8;
            else
                return (moduleHeightByte[0] & 0xFF) * fontScale >> 8;
        }
        return GameConfig.unicodeMapping
                ? lineHeight
                : (GameConfig.shortModuleSizes
                        ? moduleHeightShort[0] & 0xFFFF
                        : moduleHeightByte[0] & 0xFF);
    } // getLineHeight

    private int getSpaceWidth() {
        if (GameConfig.fontScaling && fontScale >= 0)
            return (spaceWidth * fontScale >> 8);
        return spaceWidth;
    }

    private void computeSpaceWidth() {
        if (GameConfig.bitmapFontSupport && useBitmapFont) {
            spaceWidth = 6;
            // The system-font source gets the same fixed space width.
            bitmapFont.spaceWidth = spaceWidth;
        } else {
            if (GameConfig.unicodeMapping) {
                // The space width is the X value of the glyph mapped to ' '.
                spaceWidth = getModuleX(lookupChar(32), 0);

            } else {
                spaceWidth = (GameConfig.shortModuleSizes
                        ? moduleWidthShort[0] & 0xFFFF
                        : moduleWidthByte[0] & 0xFF);
            }
        } // if
    } // computeSpaceWidth

    private int getCharGap() {
        if (GameConfig.fontScaling && fontScale >= 0)
            return (charGap * fontScale >> 8);
        return charGap;
    }

    /**
     * charGap is added after every glyph as extra advance. The tableSpacing entry is a signed byte,
     * so it can be negative.
     */
    private void computeCharGap() {
        if (GameConfig.bitmapFontSupport && useBitmapFont) {
            charGap = 1;
        } else if (GameConfig.unicodeMapping) {
            charGap = 0;
        } else if (GameConfig.rawFrameRecords) {
            charGap = fmoduleRaw[1];

        } else {
            charGap = GameConfig.shortFmoduleOffsets
                    ? fmoduleXShort[0]
                    : fmoduleXByte[0];
        } // if
    } // computeCharGap

    final int getFontHeight() {
        if (GameConfig.fontScaling && fontScale >= 0) {
            return (lineHeight * fontScale >> 8);
        }
        return lineHeight;
    } // getLineSpacing

    final void computeLineHeight() {
        if (GameConfig.bitmapFontSupport && useBitmapFont) {
            lineHeight = bitmapFont.glyphHeight;
        } else if (GameConfig.unicodeMapping) {
            lineHeight = -getModuleY(0, 0) + getModuleY(0, 1);

        } else {
            lineHeight = GameConfig.shortModuleSizes
                    ? moduleHeightShort[0] & 0xFFFF
                    : moduleHeightByte[0] & 0xFF;
        } // if
    } // computeLineHeight

    /**
     * Returns the shared static table, so a later call overwrites an earlier result. Slot 0 holds
     * the line count. Each line then takes (end index, pixel width), or (end, width, style) with
     * lineStyles. e.g. "ab\ncd" without styles yields 2, 2, w1, 5, w2. More lines than
     * maxLineBreakEntries allows throws ArrayIndexOutOfBoundsException.
     */
    private short[] computeLineBreaks(String string, int width) {
        if (lineBreaks == null)
            lineBreaks = new short[GameConfig.maxLineBreakEntries];
        int length = string.length();
        short curlen = 0;
        short index = 1; // First element is the line count
        boolean inDollar = false;

        if (GameConfig.bitmapFontSupport && GameConfig.systemFontWrap && useBitmapFont) {
            for (int i = 0; i < length; i++) {
                char c = string.charAt(i);
                if (c == '\n') {
                    lineBreaks[index++] = (short) i;
                    lineBreaks[index++] = curlen;
                    if (GameConfig.lineStyles)
                        lineBreaks[index++] = 0;
                    curlen = 0;
                    // Inside a $ region each newline widens the limit by another 23.
                    if (inDollar)
                        width += 23;
                } else if (GameConfig.escapeCodes && c == '\\') {
                    i++; // Skip the escaped character
                } else if (c == '$') {
                    inDollar = !inDollar;
                    if (inDollar)
                        width += 23;
                    else
                        width -= 23;
                } else if ((curlen += charWidth(c) + getCharGap()) > width) {
                    lineBreaks[index++] = (short) i;
                    lineBreaks[index++] = (short) (curlen - charWidth(c) - getCharGap());
                    if (GameConfig.lineStyles)
                        lineBreaks[index++] = 0;
                    curlen = 0;
                    // The loop re-measures this character at the start of the new line. This needs
                    // width to hold at least one character, or the break repeats at the same
                    // index.
                    i--; // This character starts the next line
                } // if
            } // i

            lineBreaks[index++] = (short) length; // Last ending
            lineBreaks[index++] = curlen;
            if (GameConfig.lineStyles) {
                lineBreaks[index++] = 0;
                // index is 1 plus 3 per line, so dividing by 3 drops the leading count slot.
                lineBreaks[0] = (short) (index / 3);
            } else {
                lineBreaks[0] = (short) (index >> 1);
            }
            return lineBreaks;
        } // if

        // end is the index of the last space (the break candidate) and adjust the width measured
        // since it. The saved* values keep the style at that point so it can be restored when the
        // text after the break is scanned again.
        short end = 0; // Position of the last possible break
        boolean savedBold = bold;
        boolean savedUnderline = underline;
        int savedPalette = currentPalette;
        boolean foundSpace = false;
        short adjust = 0; // Width since the last possible break
        boolean curBold = bold;
        boolean curUnderline = underline;
        int curPalette = currentPalette;
        int lineStyle = 0;

        // Palette index in the low 12 bits, the two toggles in bits 12 and 13
        if (GameConfig.lineStyles)
            lineStyle = (curPalette & 0xFFF) | (curBold ? 1 << 12 : 0) | (curUnderline ? 1 << 13 : 0);

        for (int i =
             0; i < length; i++) { // i
            char c = string.charAt(i);
            // Spaces, and '|' in the fixed-layout system font, are break candidates handled in the
            // whitespace branch.
            if (c != ' ' && (!GameConfig.bitmapFontSupport || !useBitmapFont || c != '|')) {
                if (GameConfig.escapeCodes && c == '\\') {
                    i++;
                    if (!GameConfig.ignoreEscapeCodes) {
                        char code = string.charAt(i);
                        if (code == '^') {
                            if (!GameConfig.disableStyleToggles)
                                curBold = !curBold;
                        } else if (GameConfig.lineStyles) {
                            if (code == '_') { // Toggle
                                if (!GameConfig.disableStyleToggles)
                                    curUnderline = !curUnderline;
                            } else {
                                int digit = (code & 0xFF) - '0';
                                if (digit >= 0 && digit < paletteCount)
                                    curPalette = digit;
                            } // if
                        } // if
                    } // if
                } else if (c == '\n') {
                    lineBreaks[index++] = (short) i;
                    lineBreaks[index++] = curlen;
                    curlen = 0;
                    adjust = 0;
                    if (GameConfig.lineStyles) {
                        lineBreaks[index++] = (short) lineStyle;
                        lineStyle = (curPalette & 0xFFF) | (curBold ? 1 << 12 : 0)
                                | (curUnderline ? 1 << 13 : 0);
                    }
                } else if (c == '$') {
                    // Unlike the system-font path, here a $ region adds 23 to the measured length
                    // instead of widening the limit.
                    inDollar = !inDollar;
                    if (inDollar)
                        curlen += 23;
                    else
                        curlen -= 23;
                } else {
                    int glyph;
                    if (c < 32) {
                        // Code 1 hides the next character, and code 2 takes the next character as
                        // a raw glyph index. Other codes below 32 take no width.
                        if (c == 1) {
                            i++; // Don't count the next char
                            continue;
                        } else if (c == 2) {
                            i++; // Get character index
                            glyph = string.charAt(i);
                        } else
                            continue;
                    } else {
                        if (GameConfig.unicodeMapping) {
                            glyph = lookupChar(c);
                        } else {
                            // c must be within charIndex's length.
                            glyph = charIndex[c] & 0xFF;
                        } // if
                    } // if

                    int advance;
                    if (GameConfig.unicodeMapping) {
                        if (GameConfig.bitmapFontSupport && useBitmapFont) {
                            advance = charWidth(string.charAt(i)) + getCharGap();
                        } else {
                            if (glyph >= getFrameCount()) {
                                if (GameConfig.debugChecks) {
                                    new StringBuffer()
                                        .append("Character not available: c = ")
                                        .append(glyph);
                                } // if
                                glyph = 0; // replace with the first character
                            }
                            advance = charWidth(glyph) + getCharGap();
                        } // if
                    } else if (GameConfig.rawGlyphWidths) {
                        advance = charWidth(glyph) + getCharGap();
                    } else if (GameConfig.bitmapFontSupport && useBitmapFont) {
                        advance = charWidth(string.charAt(i)) + getCharGap();
                    } else {
                        if (glyph >= getFrameModuleCount(0)) {
                            if (GameConfig.debugChecks) {
                                new StringBuffer()
                                    .append("Character not available: c = ")
                                    .append(glyph);
                            }
                            glyph = 0; // replace with the first character
                        } // if
                        advance = charWidth(glyph) + getCharGap();
                    } // if

                    // Toggled by \^, this adds one pixel per glyph.
                    if (curBold)
                        advance++;

                    adjust += advance;

                    // A line is only broken once a space has been seen, so a word wider than width
                    // stays on one line.
                    if ((curlen += advance) > width && foundSpace) {
                        if (foundSpace) {
                            foundSpace = false;
                            for (int pos = end; pos >= 0 && (string.charAt(pos) == ' '
                                                || (GameConfig.bitmapFontSupport && useBitmapFont
                                                    && string.charAt(pos) == '|'));
                                 pos--) {
                                if (string.charAt(pos) == ' ')
                                    curlen -= getSpaceWidth();
                            }
                        } else {
                            end = (short) (i - 1);
                            adjust = 0;
                        } // if
                        // The line ends just past the space, so the space stays on the earlier
                        // line. The recorded width drops adjust, the part that moves to the next
                        // line.
                        lineBreaks[index++] = (short) (end + 1);
                        lineBreaks[index++] = (short) (curlen - adjust);
                        if (GameConfig.lineStyles) {
                            lineBreaks[index++] = (short) lineStyle;
                            // Style returns to its state at the break, since the characters after
                            // it are measured again.
                            curUnderline = savedUnderline;
                            curPalette = savedPalette;
                            lineStyle = (savedPalette & 0xFFF) | (savedBold ? 1 << 12 : 0)
                                    | (savedUnderline ? 1 << 13 : 0);
                        }
                        curlen = 0;
                        // A line that starts inside a $ region begins with the 23 already counted.
                        if (inDollar)
                            curlen = 23;
                        // The loop resumes at end + 1 and rescans the word that did not fit.
                        i = end;
                        curBold = savedBold;
                    } // if
                } // if
            } else { // whitespace
                if (c == ' ') {
                    curlen += getSpaceWidth();
                    char next;
                    // Keep the space if the following punctuation would not fit
                    if (i < length - 1
                            && ((next = string.charAt(i + 1)) == '?' || next == '!' || next == ':'
                                || next == ';' || next == '/')
                            && curlen + charWidth(next) > width) {
                        // Not recording this space as a break makes the line break at an earlier
                        // space. The word and its punctuation then move down together.
                        continue;
                    }
                }
                // This space becomes the newest break candidate, and adjust restarts here.
                end = (short) i;
                savedBold = curBold;
                foundSpace = true;
                adjust = 0;
                if (GameConfig.lineStyles) {
                    savedUnderline = curUnderline;
                    savedPalette = curPalette;
                }
                // The spaces alone overflow the line. Their widths are dropped from the total and
                // the run of spaces (and bars) is skipped, so the next line starts at the first
                // character after it.
                if (curlen > width) {
                    foundSpace = false;
                    for (int pos = end; pos >= 0 && (string.charAt(pos) == ' '
                                        || (GameConfig.bitmapFontSupport && useBitmapFont
                                            && string.charAt(pos) == '|'));
                         pos--) {
                        if (string.charAt(pos) == ' ')
                            curlen -= getSpaceWidth();
                    }
                    for (; end < length && (string.charAt(end) == ' '
                                            || (GameConfig.bitmapFontSupport && useBitmapFont
                                                && string.charAt(end) == '|'));
                         end++) {
                    }
                    // The decrement offsets the loop's i++, which then lands on that first
                    // character.
                    i = --end;
                    curBold = savedBold;
                    lineBreaks[index++] = (short) (end + 1);
                    lineBreaks[index++] = curlen;
                    if (GameConfig.lineStyles) {
                        lineBreaks[index++] = (short) lineStyle;
                        curUnderline = savedUnderline;
                        curPalette = savedPalette;
                        lineStyle = (savedPalette & 0xFFF) | (savedBold ? 1 << 12 : 0)
                                | (savedUnderline ? 1 << 13 : 0);
                    }
                    curlen = 0;
                } // if
            } // whitespace
        } // i

        lineBreaks[index++] = (short) length; // Last ending
        lineBreaks[index++] = curlen;
        if (GameConfig.lineStyles)
            lineBreaks[index++] = (short) lineStyle;

        if (GameConfig.lineStyles)
            lineBreaks[0] = (short) (index / 3);
        else
            lineBreaks[0] = (short) (index / 2);

        return lineBreaks; // return size as first element
    } // computeLineBreaks

    /**
     * Rebuilds the text with a newline at each computed break. e.g. "hello world" broken after the
     * space gives "hello \nworld".
     */
    final String wrapString(String string, int width) {
        String newstr = "";
        int i = 0, cl = 0;
        short lt[] = computeLineBreaks(string, width);

        for (i = 0; i < lt[0]; i++) {
            // A line ended by '\n' ends at the newline's index. The next piece then already begins
            // with it, and no extra newline is added.
            if ((cl != 0) && (cl >= string.length()
                              || (string.charAt(cl) != '\n')))
                newstr = newstr + "\n";

            if (GameConfig.lineStyles) {
                newstr = newstr + string.substring(cl, lt[3 * i + 1]);
                cl = lt[3 * i + (1)];
            } else {
                newstr = newstr + string.substring(cl, lt[(i << 1) + 1]);
                cl = lt[(i << 1) + (1)];
            } // if
        } // for
        return newstr;
    } // wrapString

    /**
     * Writes the widest line's width to textWidth and the total height to textHeight, both static.
     * Uses string when it is non-null, otherwise chars. Negative clipStart/clipEnd mean the whole
     * text. When both are null the previous results stay.
     */
    final void measureText(String string, char[] chars) {
        if (string == null && chars == null)
            return;
        textWidth = 0;
        textHeight = getFontHeight();
        int len = 0;
        int start,
            end;
        boolean hasSentence = string != null;

        start = clipStart >= 0 ? clipStart : 0;
        end = clipEnd >= 0
                ? clipEnd : (hasSentence ? string.length() : chars.length);
        boolean curBold = bold;
        for (int i =
             start; i < end; i++) { // i
            char c = hasSentence ? string.charAt(i) : chars[i];
            if (GameConfig.escapeCodes && c == '\\') {
                i++;
                if (!GameConfig.ignoreEscapeCodes
                        && (hasSentence ? string.charAt(i) : chars[i]) == '^'
                        && !GameConfig.disableStyleToggles) {
                    curBold = !curBold;
                } // if
            } else {
                int glyph;
                if (c > ' ' && (c != '|' || !GameConfig.bitmapFontSupport || !useBitmapFont)) {
                    glyph = GameConfig.unicodeMapping ? lookupChar(c) : charIndex[c] & 0xFF;
                } else { // if whitespace and linefeed

                    if (c == ' '
                            || ((GameConfig.bitmapFontSupport && useBitmapFont)
                                && c == '|')) {
                        if (c == ' ')
                            len += getSpaceWidth();
                        continue;

                    } else if (c == ' ') {
                        len += getSpaceWidth();
                        continue;
                    } else if (c == '\n') {
                        if (len > textWidth)
                            textWidth = len;
                        len = 0;
                        // Each newline adds the character width as well as one line spacing. The
                        // first line's spacing is set above.
                        textHeight += getSpacing() + getFontHeight();
                        continue;
                    } else if (c == 1) {
                        i++; // Don't count the next char
                        continue;
                    } else if (c != 2) {
                        continue;
                    }
                    i++; // Get character index
                    glyph = hasSentence ? string.charAt(i) : chars[i];
                } // if

                if (GameConfig.unicodeMapping) {
                    if ((GameConfig.bitmapFontSupport && useBitmapFont)) {
                        len += charWidth(hasSentence ? string.charAt(i) : chars[i])
                             + getCharGap();
                    } else {
                        if (GameConfig.debugChecks && glyph >= getFrameCount()) {
                            new StringBuffer().append("Character not available: c = ").append(glyph);
                            glyph = 0;
                        }
                        len += charWidth(glyph);
                    } // if

                } else if (GameConfig.rawGlyphWidths) {
                    len = len + charWidth(glyph)
                          + getCharGap();
                } else if ((GameConfig.bitmapFontSupport && useBitmapFont)) {
                    len += charWidth(hasSentence ? string.charAt(i) : chars[i])
                            + getCharGap();

                } else {
                    if (GameConfig.debugChecks && glyph >= getFrameModuleCount(0)) {
                        new StringBuffer()
                            .append("Character not available: c = ")
                            .append(glyph);
                        glyph = 0;
                    }
                    len += charWidth(glyph) + getCharGap();
                } // if

                if (curBold)
                    len++;
            } // if
        } // i
        // The spacing after the last glyph is not part of the width. It is removed once, and only
        // when some width was measured.
        if (len > textWidth)
            textWidth = len;
        if (GameConfig.unicodeMapping) {
            if (textWidth > 0)
                textWidth -= getCharGap();
        } else if (GameConfig.rawFrameRecords && textWidth > 0) {
            textWidth -= fmoduleRaw[1];

        } else if (textWidth > 0)
            textWidth -= getCharGap();
    } // measureText

    /**
     * Passes a null char array, so the string is what gets drawn.
     */
    final void drawString(final Graphics g, String string, int x, int y,
            int anchor, boolean restorePalette) {
        drawString(g, string, null, x, y, anchor, restorePalette);
    } // drawString


    final void drawString(Graphics g, String str, char[] chars, int x,
                          int y, int anchor, boolean restorePalette){
        GameCore.profileBegin("DrawString");

        if (str == null && chars == null) {
            return;
        }

        boolean hasString = (str != null);

        // fontScale is 8.8 fixed point: 256 means unscaled and a negative value turns scaling off.
        // Example: baselineOffset 10 with fontScale 384 moves the text down 15.
        if (GameConfig.unicodeMapping) {
            if(GameConfig.fontScaling && fontScale >= 0)
                y += ((topOffset * fontScale) >> 8);
            else
                y += topOffset;
        } else {
            // Otherwise the first character entry's y offset lifts the text: byte 2 of
            // frameFlagsTable's four-byte entries, or frameDys / frameYBytes.
            if (GameConfig.rawFrameRecords) {
                y -= fmoduleRaw[0 + 2];
            } else {
                if (GameConfig.shortFmoduleOffsets) {
                    y -= fmoduleYShort[0];
                } else {
                    y -= fmoduleYByte[0];
                }
            }
        }
        // LEFT, TOP and BASELINE need no shift. The branches below rely on getTextBounds leaving
        // the text width in textWidth and its height in textHeight. RIGHT takes precedence over
        // HCENTER, and BOTTOM over VCENTER.
        if ((anchor & 0x2b/* RIGHT | HCENTER | BOTTOM | VCENTER */) != 0) {
            measureText(str, chars);
            if ((anchor & 0x08/* RIGHT */) != 0) {
                x -= textWidth;
            } else {
                if ((anchor & 0x01/* HCENTER */) != 0) {
                    x -= textWidth >> 1;
                }
            }
            if ((anchor & 0x20/* BOTTOM */) != 0) {
                y -= textHeight;
            } else {
                if ((anchor & 0x02/* VCENTER */) != 0) {
                    y -= textHeight >> 1;
                }
            }
        }

        int curX = x;
        int curY = y;

        // The palette is saved in the static savedDrawPalette and put back at the end, so palette
        // escapes inside the text do not outlast the call. A 0x01 0xFF sequence also returns to
        // this saved value.
        if (restorePalette) {
            savedDrawPalette = currentPalette;
        }

        // A negative clipStart or clipEnd means the start or end of the text. A non-negative
        // anchorIndex cuts the end further.
        int startIdx = (clipStart >= 0) ? clipStart : 0;
        int endIdx = (hasString) ? ((clipEnd >= 0) ? clipEnd
                : str.length()) : ((clipEnd >= 0) ? clipEnd : chars.length);
        if (anchorIndex >= 0 && endIdx > anchorIndex) {
            endIdx = anchorIndex;
        }
        boolean colorTagOn = false;
        for (int i = startIdx; i < endIdx; i++) {
            char c;
            // '$' toggles a 23-pixel indent
            if ((c = (hasString) ? str.charAt(i) : chars[i]) == '$') {
                colorTagOn = !colorTagOn ? true : false;
                if (colorTagOn) {
                    curX += 23;
                } else {
                    curX -= 23;
                }
            } else {
                // The character after a backslash is consumed even when escape codes are skipped.
                // The text must not end in a backslash, because the next index is read without a
                // bounds check.
                if (GameConfig.escapeCodes && c == '\\') {
                    i++;
                    if (!GameConfig.ignoreEscapeCodes) {
                        c = (hasString) ? str.charAt(i) : chars[i];
                        // '_' and '^' toggle instance flags that stay set after the call. Below,
                        // underline draws an underscore under each glyph or space, and bold
                        // draws each glyph a second time one pixel to the right.
                        if (c == '_') {
                            if (!GameConfig.disableStyleToggles) {
                                underline = !underline;
                            }
                        } else if (c == '^') {
                            if (!GameConfig.disableStyleToggles) {
                                bold = !bold;
                            }
                        } else {
                            // Any other escaped character picks a palette by its offset from '0',
                            // so "\3" selects palette 3. setCurrentPalette ignores values outside
                            // 0..paletteCount - 1.
                            setCurrentPalette((c & 0xFF) - 0x30/* '0' */);
                        }
                    }
                } else {
                    int glyphIndex;
                    if (c > 0x20/* ' ' */ && (c != 0x7C || !GameConfig.bitmapFontSupport || !useBitmapFont)) {
                        if (GameConfig.unicodeMapping) {
                            glyphIndex = lookupChar(c);
                        } else {
                            if (GameConfig.debugChecks) {
                                if (charIndex == null) {
                                    System.out.println("ERROR: _pMapChar is null !!!");
                                }
                            }
                            // Masking keeps the mapped glyph in 0..255 although the table holds
                            // signed bytes.
                            glyphIndex = (char) (charIndex[c] & 0xFF);
                        }
                    }
                    else {
                        if (GameConfig.bitmapFontSupport && useBitmapFont) {
                            if(c == 0x7C)
                                continue;
                        }
                        if (c == 0x20/* ' ' */) {
                            if (underline) {
                                if (GameConfig.unicodeMapping) {
                                    if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                        // The underscore is centred in the space cell. Example:
                                        // space width 6 and underscore width 4 give an offset of
                                        // 1.
                                        int underlineX = curX + ((getSpaceWidth()
                                                - charWidth(95/* '_' */)) >> 1);
                                        // Bitmap-font glyphs are drawn only when curY lies within
                                        // visibleTop..visibleBottom inclusive. The pen still
                                        // advances for lines outside that range.
                                        if(curY >= visibleTop && curY <= visibleBottom) {
                                            bitmapFont.drawChar(g, '_', underlineX, curY);
                                        }
                                    } else {
                                        glyphIndex = lookupChar(95/* '_' */);
                                        int spaceOffset = (getSpaceWidth()
                                                - charWidth(glyphIndex)) >> 1;
                                        drawFrame(g, glyphIndex, curX + spaceOffset, curY, 0, 0, 0);
                                    }
                                } else {
                                    if (GameConfig.fontFramesFromMap) {
                                        glyphIndex = (char) (charIndex[95/* '_' */] & 0xFF);
                                        int spaceOffset = (getSpaceWidth()
                                                - charWidth(glyphIndex)) >> 1;
                                        if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                            if(curY >= visibleTop && curY <= visibleBottom) {
                                                bitmapFont.drawChar(g, '_', curX + spaceOffset, curY);
                                            }
                                        } else {
                                            drawFrame(g, glyphIndex,
                                                    curX + spaceOffset, curY, 0, 0, 0);
                                        }
                                    } else {
                                        glyphIndex = (char) (charIndex[95/* '_' */] & 0xFF);
                                        if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                            int underlineX = curX + ((getSpaceWidth()
                                                    - charWidth(95)) >> 1);
                                            if(curY >= visibleTop && curY <= visibleBottom) {
                                                bitmapFont.drawChar(g, '_', underlineX, curY);
                                            }
                                        } else {
                                            int spaceOffset = (getSpaceWidth()
                                                    - charWidth(glyphIndex) >> 1);
                                            drawTile(g, 0, glyphIndex, curX + spaceOffset,
                                                    curY, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                            curX += getSpaceWidth();
                            continue;
                        } else if (c == 0xA/* '\n' */) {
                            // A newline returns to the start x but keeps the '$' indent, and moves
                            // down by font height plus line spacing.
                            curX = x;
                            if (colorTagOn) {
                                curX += 23;
                            }
                            curY += getFontHeight() + getSpacing();
                            continue;
                        } else if (c == 0x1) {
                            // 0x01: the next char selects a palette, 0xFF restores the saved one
                            i++;
                            char ch = (hasString) ? str.charAt(i)
                                    : chars[i];
                            // Values at or above paletteCount are ignored, not clamped. The
                            // following char is consumed either way and the pen does not move.
                            if (ch < paletteCount) {
                                setCurrentPalette(ch);
                            }
                            if (ch == 0xFF) {
                                currentPalette = savedDrawPalette;
                            }
                            continue;
                        } else if (c == 0x2) {
                            // 0x02: the next char is a raw glyph index
                            i++;
                            // The raw index bypasses the character map and falls through to the
                            // normal draw and advance below.
                            glyphIndex = (hasString) ? str.charAt(i)
                                    : chars[i];
                        } else {
                            // Other control characters are dropped without advancing.
                            continue;
                        }
                    }
                    // Only debug builds check the index, replacing an out-of-range glyph with
                    // glyph 0.
                    if ((!GameConfig.bitmapFontSupport || !useBitmapFont)
                            && GameConfig.debugChecks) {
                        if (GameConfig.unicodeMapping) {
                            if (glyphIndex >= getFrameCount()) {
                                new StringBuffer().append("Character not available: c = ").append(glyphIndex);
                                glyphIndex = 0;
                            }
                        } else {
                            if (glyphIndex >= getFrameModuleCount(0)) {
                                new StringBuffer().append("Character not available: c = ").append(glyphIndex);
                                glyphIndex = 0;
                            }
                        }
                    }
                    if (GameConfig.unicodeMapping) {
                        if (GameConfig.bitmapFontSupport && useBitmapFont) {
                            if(curY >= visibleTop && curY <= visibleBottom)
                                bitmapFont.drawChar(g, (hasString) ? str.charAt(i) : chars[i], curX, curY);
                        } else {
                            drawFrame(g, glyphIndex, curX, curY, 0, 0, 0);
                        }
                        if (underline) {
                            if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                int underlineX = curX + ((charWidth((hasString) ? str.charAt(i) : chars[i])
                                        - charWidth(95)) >> 1);
                                if(curY >= visibleTop && curY <= visibleBottom)
                                    bitmapFont.drawChar(g, '_', underlineX, curY);
                            } else {
                                int spChar = lookupChar(95/* '_' */);
                                int spaceOffset = (charWidth(glyphIndex)
                                        - charWidth(spChar)) >> 1;
                                drawFrame(g, spChar, curX + spaceOffset, curY, 0, 0, 0);
                            }
                        }
                        if (bold) {
                            // The bold copy shifts curX by one, so each bold glyph advances one
                            // extra pixel.
                            curX++;
                            if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                if(curY >= visibleTop && curY <= visibleBottom)
                                    bitmapFont.drawChar(g, (hasString) ? str.charAt(i) : chars[i], curX, curY);
                            } else {
                                drawFrame(g, glyphIndex, curX, curY, 0, 0, 0);
                            }
                        }
                        if (GameConfig.bitmapFontSupport && useBitmapFont) {
                            curX += charWidth((hasString) ? str.charAt(i) : chars[i]) + getCharGap();
                        } else {
                            curX += charWidth(glyphIndex) + getCharGap();
                        }
                    } else {
                        if (GameConfig.fontFramesFromMap) {
                            if (underline) {
                                if(GameConfig.fontFramesFromMap) {
                                    if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                        int underlineX = curX + ((getSpaceWidth() - charWidth(95)) >> 1);
                                        if(curY >= visibleTop && curY <= visibleBottom)
                                            bitmapFont.drawChar(g, '_', underlineX, curY);
                                    } else {
                                        int spChar = (char) (charIndex[95]
                                                & 0xFF);
                                        int spaceOffset = (getSpaceWidth()
                                                - charWidth(spChar)) >> 1;
                                        drawFrame(g, spChar, curX + spaceOffset, curY, 0, 0, 0);
                                    }
                                }
                            }
                            if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                if(curY >= visibleTop && curY <= visibleBottom)
                                    bitmapFont.drawChar(g, (hasString) ? str.charAt(i) : chars[i], curX, curY);
                                curX += charWidth((hasString) ? str.charAt(i) : chars[i]) + getCharGap();
                            } else {
                                drawFrame(g, glyphIndex, curX, curY, 0, 0, 0);
                                curX += charWidth(glyphIndex) + getCharGap();
                            }
                        } else {
                            if (underline) {
                                int spChar = (char) (charIndex[95]
                                        & 0xFF);
                                if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                    int offset = charWidth((hasString) ? str.charAt(i) : chars[i]) - charWidth(95);
                                    if(curY >= visibleTop && curY <= visibleBottom)
                                        bitmapFont.drawChar(g, '_', curX + (offset >> 1), curY);
                                } else {
                                    int offset = charWidth(glyphIndex) - charWidth(spChar);
                                    drawTile(g, 0, spChar, curX + (offset >> 1),
                                            curY, 0, 0, 0);
                                }
                            }
                            if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                if(curY >= visibleTop && curY <= visibleBottom)
                                    bitmapFont.drawChar(g, (hasString) ? str.charAt(i) : chars[i], curX, curY);
                            } else {
                                drawTile(g, 0, glyphIndex, curX, curY, 0, 0, 0);
                            }

                            if (GameConfig.bitmapFontSupport && useBitmapFont) {
                                curX += charWidth((hasString) ? str.charAt(i) : chars[i]) + getCharGap();
                            } else {
                                curX += charWidth(glyphIndex) + getCharGap();
                            }
                        }
                    }
                }
            }
        }

        if (restorePalette) {
            currentPalette = savedDrawPalette;
        }
        GameCore.profileEnd();
    }

    /**
     * Fills result with the separator positions, framed by startIdx - 1 and endIdx, so segment n
     * spans result[n] + 1 up to result[n + 1]. Returns the segment count, one more than the
     * separators found, so result needs room for separators + 2 entries. Example: "ab\ncd" over
     * 0..5 gives {-1, 2, 5} and returns 2. An empty range gives one empty segment.
     */
    private static int findSplits(String fullStr, int startIdx, int endIdx, char separator, int[] result) {
        int cnt = 0;
        result[0] = startIdx - 1;
        for (int i = startIdx; i < endIdx; i++) {
            if (fullStr.charAt(i) == separator) {
                cnt++;
                result[cnt] = i;
            }
        }
        cnt++;
        result[cnt] = endIdx;

        return cnt;
    }

    final void drawMultiLine(Graphics g, String str, int x, int y,
                                    int anchor, int startIdx, int endIdx) {
        // Starts at 2 so the array holds every newline plus the two framing entries findSplits
        // writes.
        int lineNum = 2;
        for (int i = startIdx; i < endIdx; i++) {
            if (str.charAt(i) == '\n') {
                lineNum++;
            }
        }
        int[] lineStart = new int[lineNum];
        int lineNumA = findSplits(str, startIdx, endIdx, '\n', lineStart);
        int lineHeight = getFontHeight() + getSpacing();
        // Only the block's extra lines are offset here, since each drawString call still aligns
        // its own line with the same anchor. Example: three lines of height 12 anchored BOTTOM
        // move up by 24.
        if ((anchor & 32) != 0) {
            y -= lineHeight * (lineNumA - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lineNumA - 1) >> 1;
        }

        // Each line is passed as a clipStart/clipEnd range. Both go back to -1 afterwards because
        // drawString honours them on every later call.
        for (int i = 0; i < lineNumA; i++) {
            clipStart = lineStart[i] + 1;
            clipEnd = lineStart[i + 1];
            drawString(g, str, x, y + i * lineHeight, anchor, false);
        }
        clipStart = -1;
        clipEnd = -1;
    }

    /**
     * Returns the advance width of one glyph, scaled by fontScale when scaling is on. The index is
     * a char code in bitmap-font mode and a glyph index otherwise.
     */
    private final int charWidth(int index) {
        int width = 0;
        if (GameConfig.bitmapFontSupport && useBitmapFont) {
            if(GameConfig.fontScaling && fontScale >= 0) {
                return ((bitmapFont.charWidth((char)index)
                        * fontScale) >> 8);
            } else {
                return bitmapFont.charWidth((char) index);
            }
        } else {
            if (GameConfig.unicodeMapping) {
                if(GameConfig.fontScaling && fontScale >= 0) {
                    return ((getModuleX(index, 0)
                            * fontScale) >> 8);
                } else {
                    return getModuleX(index, 0);
                }
            } else {
                if (GameConfig.fontFramesFromMap) {
                    // computeBounds leaves the glyph's left edge in extents[0] and its right edge
                    // in extents[2].
                    computeBounds(extents, index, 0, 0, 0);
                    if(GameConfig.fontScaling && fontScale >= 0) {
                        return (((extents[2] - extents[0])
                                * fontScale) >> 8);
                    } else {
                        return extents[2] - extents[0];
                    }
                } else {
                    // The glyph's module comes from byte 0 of its four-byte info entry. Otherwise
                    // it comes from frameOps when module indices are 16-bit (always, or when
                    // flags2 bit 0x00100000 is set), else from frameTypes.
                    int i = -1;
                    if (GameConfig.rawFrameRecords) {
                        i = fmoduleRaw[index << 2] & 0xFF;
                    } else {
                        if (GameConfig.shortFmoduleIndices || (GameConfig.shortFmoduleIndicesByFlag && (formatFlags & 0x00100000) != 0))
                            i = fmoduleIndexShort[index];
                        else
                            i = fmoduleIndexByte[index] & 0xff;
                    }
                    // A module index at or past moduleCount yields a width of 0.
                    if (i >= _nModules) {
                        if (GameConfig.debugChecks) {
                            new StringBuffer().append("Character module not available: c = ").append(index).append("  m = ").append(i >> 1);
                        }
                        i = 0;
                    } else {
                        // Width is the module width minus the glyph's x offset, taken from byte 1
                        // of its info entry or from charShorts / auxBytesX. Example: module width
                        // 9 and offset 1 give 8.
                        if (GameConfig.rawFrameRecords) {
                            if (GameConfig.fontScaling && fontScale >= 0) {
                                return (((((GameConfig.shortModuleSizes) ? (moduleWidthShort[i] & 0xffff) : (moduleWidthByte[i] & 0xff)) - fmoduleRaw[(index << 2) + 1]) * fontScale) >> 8);
                            } else {
                                return (((GameConfig.shortModuleSizes) ? (moduleWidthShort[i] & 0xffff) : (moduleWidthByte[i] & 0xff)) - fmoduleRaw[(index << 2) + 1]);
                            }
                        } else {
                            if (GameConfig.fontScaling && fontScale >= 0) {
                                return (((((GameConfig.shortModuleSizes) ? (moduleWidthShort[i] & 0xffff) : (moduleWidthByte[i] & 0xff)) - ((GameConfig.shortFmoduleOffsets) ? (fmoduleXShort[index]) : (fmoduleXByte[index]))) * fontScale) >> 8);
                            } else {
                                return (((GameConfig.shortModuleSizes) ? (moduleWidthShort[i] & 0xffff) : (moduleWidthByte[i] & 0xff)) - ((GameConfig.shortFmoduleOffsets) ? (fmoduleXShort[index]) : (fmoduleXByte[index])));
                            }
                        }
                    }
                }
            }
        }
        return width;
    }

    /**
     * Indices outside 0..paletteCount - 1 are ignored. For bitmap fonts, fontColors holds two
     * colors per palette: the main color at 2 * index and the shadow color at 2 * index + 1.
     * currentPalette changes even when these are missing.
     */
    final void setCurrentPalette(int index) {
        if (index >= paletteCount || index < 0) {
            return;
        }

        currentPalette = index;

        if (GameConfig.bitmapFontSupport && useBitmapFont && bitmapFont != null) {
            if (fontColors != null) {
                if (index * 2 + 1 < fontColors.length) {
                    bitmapFont.styleFlags = currentPalette;
                    bitmapFont
                            .setColor(fontColors[(index * 2 + 0)]);
                    bitmapFont
                            .setShadowColor(fontColors[(index * 2 + 1)]);
                } else {
                    if (GameConfig.debugChecks) {
                        System.out
                                .println(new StringBuffer()
                                        .append(
                                                "ERROR: SetCurrentPalette() set the ")
                                        .append(index)
                                        .append(
                                                " palette but you only have ")
                                        .append(
                                                fontColors.length >> 1)
                                        .append(
                                                "palette. Please modify your palette array by SetBitmapFontPalette()")
                                        .toString());
                    }
                }
            } else {
                if (GameConfig.debugChecks) {
                    System.out
                            .println("ERROR: Not call SetBitmapFontPalette() yet (m_aiBitmapFontPal == null)");
                }
            }
        }
    }

    final void modifyPaletteAlpha(int paletteIndex, int alpha) {
        applyPaletteAlpha(paletteIndex, alpha, hasTransparency, hasPartialAlpha);
    }

    /**
     * When flag1 is set, each entry's alpha is scaled by alpha / 256. Otherwise alpha replaces it:
     * for every entry when flag is false, or when flag is true only for entries with non-zero
     * alpha whose color is not 0xF0F (4444) or 0xFF00FF (int).
     */
    private void applyPaletteAlpha(int paletteIndex, int alpha, boolean transparent, boolean partialAlpha) {
        if (paletteIndex >= paletteCount)
            new StringBuffer().append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ")
                    .append(paletteIndex);
        if (GameConfig.colors4444) {
            int count = shortPalettes[paletteIndex].length;
            if (partialAlpha)
                for (int j = count - 1; j >= 0; j--) {
                    int entryAlpha = shortPalettes[paletteIndex][j] >> 12 & 0xf;
                    // 4444 entries keep alpha in the top nibble. Example: alpha 15 scaled by 128
                    // gives 7.
                    entryAlpha = entryAlpha * alpha >> 8 & 0xf;
                    shortPalettes[paletteIndex][j] = (short) (entryAlpha << 12 | shortPalettes[paletteIndex][j]
                            & 0xfff);
                }
            else if (!transparent) {
                // Only the top four bits of alpha fit the 4444 nibble, so 0x80 becomes 8.
                int nibble = alpha >> 4 & 0xf;
                for (int j = count - 1; j >= 0; j--)
                    shortPalettes[paletteIndex][j] = (short) (nibble << 12 | shortPalettes[paletteIndex][j]
                            & 0xfff);
            } else {
                int nibble = alpha >> 4 & 0xf;
                for (int j = count - 1; j >= 0; j--)
                    if ((shortPalettes[paletteIndex][j] & 0xfff) != 3855 && shortPalettes[paletteIndex][j] >> 12 != 0)
                        shortPalettes[paletteIndex][j] = (short) (nibble << 12 | shortPalettes[paletteIndex][j]
                                & 0xfff);

            }
        } else {
            int count = intPalettes[paletteIndex].length;
            if (partialAlpha) {
                for (int j = count - 1; j >= 0; j--) {
                    int entryAlpha = intPalettes[paletteIndex][j] >> 24 & 0xff;
                    // Example: alpha 255 scaled by 128 gives 127.
                    entryAlpha = entryAlpha * alpha >> 8 & 0xff;
                    intPalettes[paletteIndex][j] = intPalettes[paletteIndex][j] & 0xffffff | entryAlpha << 24;
                }

                return;
            }
            if (!transparent) {
                for (int j = count - 1; j >= 0; j--)
                    intPalettes[paletteIndex][j] = intPalettes[paletteIndex][j] & 0xffffff | (alpha & 0xff) << 24;

                return;
            }
            for (int j = count - 1; j >= 0; j--)
                if ((intPalettes[paletteIndex][j] & 0xffffff) != 0xff00ff
                        && intPalettes[paletteIndex][j] >> 24 != 0)
                    intPalettes[paletteIndex][j] = intPalettes[paletteIndex][j] & 0xffffff | (alpha & 0xff) << 24;

        }
    }

    /**
     * Copies the red channel of the alpha palette into the alpha of each matching entry of the
     * primary palette. It skips the same excluded entries as applyPaletteAlpha. The alpha palette
     * must have at least as many entries as the primary one. It also switches later
     * modifyPaletteAlpha calls to multiply mode, so they scale the copied alpha instead of
     * replacing it.
     */
    private void modifyPaletteAlphaUsingAltPalette(int primaryPaletteIndex, int alphaPaletteIndex) {
        if (primaryPaletteIndex >= paletteCount)
            new StringBuffer().append("ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: ").append(primaryPaletteIndex);
        if (alphaPaletteIndex >= paletteCount)
            new StringBuffer().append("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: ").append(alphaPaletteIndex);
        hasTransparency = true;
        hasPartialAlpha = true;
        if (GameConfig.colors4444) {
            for (int k = 0; k < shortPalettes[primaryPaletteIndex].length; k++)
                if ((shortPalettes[primaryPaletteIndex][k] & 0xfff) != 3855 && shortPalettes[primaryPaletteIndex][k] >> 12 != 0) {
                    shortPalettes[primaryPaletteIndex][k] &= 0xfff;
                    // The red nibble (0xF00) shifted left by 4 lands in the alpha nibble.
                    shortPalettes[primaryPaletteIndex][k] |= (shortPalettes[alphaPaletteIndex][k] & 0xf00) << 4;
                }

        } else {
            for (int k = 0; k < intPalettes[primaryPaletteIndex].length; k++)
                if ((intPalettes[primaryPaletteIndex][k] & 0xffffff) != 0xff00ff
                        && intPalettes[primaryPaletteIndex][k] >> 24 != 0) {
                    intPalettes[primaryPaletteIndex][k] &= 0xffffff;
                    // The red byte shifted left by 8 lands in the alpha byte.
                    intPalettes[primaryPaletteIndex][k] |= (intPalettes[alphaPaletteIndex][k] & 0xff0000) << 8;
                }

        }
    }

    final void applyAltPaletteAlpha(int primaryPaletteIndex) {
        // The last palette serves as the alpha source.
        modifyPaletteAlphaUsingAltPalette(primaryPaletteIndex, paletteCount - 1);
    }

    /**
     * Does nothing unless both image-cache options are set. A non-zero i, cut to a byte, is stored
     * in alphaLevels for every module. boundsMode is 3 during the pass and 0 again at the end.
     */
    private void renderAll(boolean includeFrames, int usage) {
        if (!GameConfig.imageCacheEnabled || !GameConfig.imageCacheSpecific)
            return;
        if (usage != 0) {
            moduleUsage = new byte[_nModules];
            for (int j = 0; j < _nModules; j++)
                moduleUsage[j] = (byte) usage;

        }
        int frameCount = getFrameCount();
        if (frameCount == 0)
            return;
        boundsMode = 3;
        int animCount = 0;
        // This is the number of animation entries, taken from whichever table matches the
        // configured animation index width. A missing table counts as 0.
        animCount = !GameConfig.shortAnimFrameCounts && (!GameConfig.shortAnimFrameCountsByFlag || (formatFlags & 0x80000) == 0) ? animFrameCountByte == null ? 0 : animFrameCountByte.length : animFrameCountShort == null ? 0 : animFrameCountShort.length;
        if (GameConfig.moduleRemapEnabled) {
            int savedRemap = getCurrentRemap();
            // Set -1 covers the default. Sets without cached data are skipped, and the caller's
            // current remap is restored afterwards.
            for (int set = -1; set < GameConfig.maxPalettes; set++) {
                if (set >= 0 && moduleRemaps[set] == null)
                    continue;
                setCurrentRemap(set);
                if (includeFrames)
                    for (int frame = 0; frame < frameCount; frame++)
                        drawFrame(null, frame, 0, 0, 0, 0, 0);

                for (int anim = 0; anim < animCount; anim++) {
                    int aframeCount = getAnimFrameCount(anim);
                    for (int aframe = 0; aframe < aframeCount; aframe++)
                        recordGlyph(null, anim, aframe, 0, 0, 0, 0, 0);

                }

            }

            setCurrentRemap(savedRemap);
        } else {
            if (includeFrames) {
                for (int frame = 0; frame < frameCount; frame++)
                    drawFrame(null, frame, 0, 0, 0, 0, 0);

            }
            for (int anim = 0; anim < animCount; anim++) {
                int aframeCount = getAnimFrameCount(anim);
                for (int aframe = 0; aframe < aframeCount; aframe++)
                    recordGlyph(null, anim, aframe, 0, 0, 0, 0, 0);

            }

        }
        boundsMode = 0;
    }

    /**
     * With a non-null object, returns true only when recording is off or boundsMode is 0. In
     * boundsMode 2 it appends one entry to the parallel arrays of slot recordSlot at recordCount
     * and bumps recordCount, so the caller must ensure the arrays have room. x, y, width, height, srcX and srcY
     * are stored as shorts, so bits beyond 16 are lost.
     */
    private boolean recordGlyph(Object object, int x, int y, int width, int height,
                                int transform, int srcX, int srcY) {
        if (object == null)
            return false;
        if (!GameConfig.cacheRecording)
            return true;
        if (boundsMode == 0)
            return true;
        if (boundsMode == 2) {
            recordObjects[recordSlot][recordCount] = object;
            recordX[recordSlot][recordCount] = (short) x;
            recordY[recordSlot][recordCount] = (short) y;
            recordWidth[recordSlot][recordCount] = (short) width;
            recordHeight[recordSlot][recordCount] = (short) height;
            recordTransforms[recordSlot][recordCount] = transform;
            if (!GameConfig.cacheNoExtraParams) {
                recordSrcX[recordSlot][recordCount] = (short) srcX;
                recordSrcY[recordSlot][recordCount] = (short) srcY;
            }
            recordCount++;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Copies count consecutive bytes from src into every dstStride-th byte of dst, starting at
     * dstOffset. It returns the next source offset so calls can be chained. Example: count 3,
     * offset 1 and stride 4 write dst[1], dst[5] and dst[9].
     */
    private static int copyBytesStrided(byte[] src, int srcOffset, byte[] dst, int count, int dstOffset, int dstStride) {
        for (int i = 0; i < count; i++) {
            dst[dstStride * i + dstOffset] = src[srcOffset++];
        }
        return srcOffset;
    }

    // ===================== PNG 与采样读取 =====================

    /**
     * 读取 count 个采样到 samples：lowByte 为 true 时每个采样为一个有符号字节，
     * 否则为两个字节的小端序值。返回读取后的新偏移。
     */
    private static int readShorts(byte[] data, int offset, short[] samples, int samplesOffset, int count, boolean lowByte) {
        int pos = offset;
        for (int i = 0; i < count; i++) {
            if (lowByte) {
                // The byte is sign-extended, so 0x80 becomes -128.
                samples[i + samplesOffset] = (short) data[pos++];
            } else {
                // Java evaluates operands left to right, so the first byte is the low half. The
                // cast keeps the sign, so bytes 0xFF, 0xFF give -1.
                samples[i + samplesOffset] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }
        return pos;
    }

    // ===================== 像素方向转换 =====================

    /** 按 orientation 的低 3 位对像素做翻转/旋转，为 0 时原样返回。 */
    static final int[] applyOrientation(int[] pixels, int width, int height, int orientation) {
        // Only the low 3 bits count. With none set, the input array itself is returned, not a
        // copy.
        if ((orientation & 0x7) != 0) {
            int[] result = obtainPixelBuffer(pixels, width, height);
            switch (orientation & 0x7) {
                case 0x1:
                    // Each row is written reversed into the same row, so a 3x2 image [a b c / d e
                    // f] becomes [c b a / f e d]. sourceY steps back two widths because the inner
                    // loop already advanced it by one.
                    for (int y = height, destY = width * height, sourceY = width * (height - 1); --y >= 0; sourceY -= width << 1) {
                        for (int x = width; --x >= 0; ) {
                            result[--destY] = pixels[sourceY++];
                        }
                    }
                    break;
                case 0x2:
                    // Row order is reversed, and each row is copied unchanged.
                    for (int y = (height - 1) * width, sourceY = 0, row = height; --row >= 0; y -= width, sourceY += width) {
                        System.arraycopy(pixels, sourceY, result, y, width);
                    }
                    break;
                case 0x3:
                    // Reversing the whole array turns the image 180 degrees.
                    for (int i = width * height - 1, x = 0; i >= 0; i--, x++) {
                        result[x] = pixels[i];
                    }
                    break;
                case 0x4:
                    for (int x = height, destX = width * height; --x >= 0; ) {
                        // Cases 4 to 7 step through the source with a stride of height, not width.
                        for (int y = x, row = width; --row >= 0; y += height) {
                            result[--destX] = pixels[y];
                        }
                    }
                    break;
                case 0x5:
                    for (int x = height, destX = width * height; --x >= 0; ) {
                        for (int y = height - 1 - x, row = width; --row >= 0; y += height) {
                            result[--destX] = pixels[y];
                        }
                    }
                    break;
                case 0x6:
                    for (int x = height, destX = width * height, sourceX = width * height - 1; --x >= 0; ) {
                        for (int y = sourceX--, row = width; --row >= 0; y -= height) {
                            result[--destX] = pixels[y];
                        }
                    }
                    break;
                case 0x7:
                    for (int x = height, destX = width * height, sourceX = width * height - height; --x >= 0; ) {
                        for (int y = sourceX++, row = width; --row >= 0; y -= height) {
                            result[--destX] = pixels[y];
                        }
                    }
                    break;
            }
            return result;
        }
        return pixels;
    }

    // ===================== 缓冲管理 =====================

    /** 取得输出缓冲；若缓存缓冲与输入为同一数组，则另行分配。 */
    static final int[] obtainPixelBuffer(int[] check, int width, int height) {
        int[] cached = null;
        if (GameConfig.checkBufferAlias) {
            cached = getSharedBuffer(null);
            // The transforms read from pixels while writing into the result, so writing into the
            // input array itself would overwrite pixels not yet read.
            if (cached == check) {
                cached = new int[width * height];
            }
        } else {
            cached = getSharedBuffer(check);
        }
        return cached;
    }

    Sprite() {}
}
