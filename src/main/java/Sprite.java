import javax.microedition.lcdui.Image;

public final class Sprite
{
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
    static byte[] pngBuffer;
    static int pngPos;
    static int pngLength;
    static int pngChunkStart;
    public static int[] crcTable;
    static int crcValue;
    int offset;
    public static boolean cmdFlag;
    public static boolean usingLZ;
    public static int charTwipX;
    public static int charTwipY;
    public static int charH;
    public static int charSet;
    public static int charShr;
    public static int charW;
    int palette = -1;
    static short[][] mappingTables;
    static int[] tempPixels;
    static int[] tempPalette;
    static Sprite[][] spriteTable;
    private int lastFrame = -1;
    private int lastAnim = -1;
    private byte[] rawData;
    private static final boolean SPRITE_OPTION;
    private static int[] scratchBuffer;
    SpriteHost host;
    private int posX;
    private int posY;
    boolean loaded = false;
    static int tmpX;
    static int tmpY;
    static int tmpW;
    int width;
    int height;
    private int anchorX;
    int imageCount;
    private int paletteCount;
    boolean useCache = false;
    boolean cacheDone = false;
    static byte[] sharedBytes;
    /**
     * Copies whatever sharedBytes holds when the sprite is constructed; reassigning sharedBytes
     * later does not change this field.
     */
    byte[] bytes = sharedBytes;
    short[][] moduleMaps;
    private short currentMap;
    private int currentModule = -1;
    private int[] rect = new int[4];
    static short[] sharedShorts;
    static int cachedPalette;
    static int cachedColor;
    static int cachedIndex;
    int[] colors;
    Object[][] imageCache;
    short[][] moduleWidthMaps;
    short[][] moduleHeightMaps;
    short[][] fmoduleMaps;
    short[][] frameMaps;
    short[][] aframeMaps;
    short[][] animMaps;
    int[][] palettes;
    static int textStart;
    static int textEnd;
    static int textLength;
    static int[] lineWidths;
    static short[] lineBreaks;
    static byte[] textBytes;
    static int[] textColors;
    static int[] textPositions;
    int _nModules;
    byte[] moduleXByte;
    byte[] moduleYByte;
    short[] moduleXShort;
    short[] moduleYShort;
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
    short[][] frameBounds;
    private int dataOffset;
    byte[] imageData;
    short[] imageOffsets;
    int[] imageSizes;
    byte[][] imageChunks;
    int formatFlags;
    short[][] fontMaps;
    int[][] paletteVariants;
    byte[] charMap;
    int imageFormat;
    int imageWidth;
    int imageHeight;
    boolean hasAlpha;
    boolean isIndexed;
    int colorCount;
    short transparentIndex;
    int lineHeight;
    int lineSpacing;
    boolean cacheImages;
    static int[] rowBuffer;
    static int textX;
    static int textY;
    static int textW;
    static int textH;
    static int textAnchor;
    static int textLines;
    static int textCursor;
    short[][][] moduleMapSets;
    Image[][][] frameImageCache;
    int[][][] frameImageInfo;
    Image[][] moduleImageCache;
    int[][][] moduleImageInfo;
    Image[][] paletteImages;
    Image[] images;
    int[] cacheX;
    int[] cacheY;
    int[] cacheW;
    int[] cacheH;
    int[] cacheFlags;
    static int lastWidth;
    static int lastHeight;
    static final int[] TRANSFORM_SWAP;
    static final int[] TRANSFORM_FLIP_X;
    static final int[] TRANSFORM_FLIP_Y;
    static final int[] TRANSFORM_ROTATE;
    byte[] moduleTypes;
    byte[] moduleColorIndex;
    int[] moduleColors;
    byte[] moduleUsage;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    static int[] savedClip;
    static boolean clipEnabled;
    static boolean clipSaved;
    static int offsetX;
    static int offsetY;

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
        cmdFlag = false;
        usingLZ = false;
        charShr = 0;
        charW = 0;
        // Read once at class initialisation; later changes to the config value do not reach this
        // constant.
        SPRITE_OPTION = GameConfig.useSpriteOption;
        scratchBuffer = null;
        cachedPalette = -1;
        cachedColor = -1;
        cachedIndex = -1;
        textStart = -1;
        textEnd = -1;
        textLength = 0;
        // Each transform table maps every value 0..7 to a distinct value in 0..7. FLIP_X and
        // FLIP_Y undo themselves when applied twice; SWAP and ROTATE do not.
        TRANSFORM_SWAP = new int[] {0, 2, 1, 3, 5, 7, 4, 6};
        TRANSFORM_FLIP_X = new int[] {1, 0, 3, 2, 6, 7, 4, 5};
        TRANSFORM_FLIP_Y = new int[] {2, 3, 0, 1, 5, 4, 7, 6};
        TRANSFORM_ROTATE = new int[] {4, 5, 6, 7, 3, 2, 1, 0};
        savedClip = new int[4];
        clipEnabled = true;
        clipSaved = false;
    }

    final void decodeImage(final byte[] data, final int start) {
        this.loadFromBytes(data, start, 16777215, 1, (Image)null);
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
            if (GameConfig.moduleImagePosShort && (!GameConfig.useFormatFlags || (this.formatFlags & 0x20) != 0x0)) {
                this.moduleXShort = new short[this._nModules];
                this.moduleYShort = new short[this._nModules];
            }
            else if (GameConfig.moduleImagePosByte && (!GameConfig.useFormatFlags || (this.formatFlags & 0x2) != 0x0)) {
                this.moduleXByte = new byte[this._nModules];
                this.moduleYByte = new byte[this._nModules];
            }
            if (GameConfig.moduleSizeShort) {
                this.moduleWidthShort = new short[this._nModules];
                this.moduleHeightShort = new short[this._nModules];
            }
            else {
                this.moduleWidthByte = new byte[this._nModules];
                this.moduleHeightByte = new byte[this._nModules];
            }
            if (GameConfig.useModuleTypes) {
                this.moduleTypes = new byte[this._nModules];
                if (GameConfig.moduleColorAsByte) {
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
                if (GameConfig.useModuleTypes) {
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
                    final StringBuffer message2 = new StringBuffer().append("Invalid module type : ");
                    final byte typeByte2 = data[pos];
                    message2.append(typeByte2 & 0xFF).append("   module #").append(i);
                }
                // A colour always takes 4 bytes. In byte mode only the first byte is kept as an
                // index and the other 3 are skipped; otherwise the 4 bytes form an int, low byte
                // first.
                if (GameConfig.useModuleTypes && hasColor) {
                    if (GameConfig.moduleColorAsByte) {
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
                    if (GameConfig.moduleImagePosShort && (!GameConfig.useFormatFlags || (this.formatFlags & 0x20) != 0x0)) {
                        this.moduleXShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.moduleYShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    else if (GameConfig.moduleImagePosByte && (!GameConfig.useFormatFlags || (this.formatFlags & 0x2) != 0x0)) {
                        this.moduleXByte[i] = data[pos++];
                        this.moduleYByte[i] = data[pos++];
                    }
                }
                if (hasSize) {
                    if (GameConfig.moduleSizeShort) {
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
                if (GameConfig.useModuleTypes) {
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
            if (GameConfig.useModuleTypes && paramModules > 0) {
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
        if (GameConfig.loadModuleUsage) {
            if (GameConfig.debugLoading) {
                final StringBuffer message3 = new StringBuffer().append("Module Usage: offset = ").append(pos);
                final int nModules = this._nModules;
                message3.append(" _nModules = ").append(nModules);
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
            if (GameConfig.rawFrameData) {
                // Frame modules kept as raw 4-byte records
                this.fmoduleRaw = new byte[nFModules << 2];
                System.arraycopy(data, pos, this.fmoduleRaw, 0, this.fmoduleRaw.length);
                pos += this.fmoduleRaw.length;
            }
            else {
                if (!GameConfig.fmoduleIndexShort && (!GameConfig.fmoduleIndex16Bit || (this.formatFlags & 0x100000) == 0x0)) {
                    this.fmoduleIndexByte = new byte[nFModules];
                }
                else {
                    this.fmoduleIndexShort = new short[nFModules];
                }
                if (GameConfig.fmoduleOffsetShort) {
                    this.fmoduleXShort = new short[nFModules];
                    this.fmoduleYShort = new short[nFModules];
                }
                else {
                    this.fmoduleXByte = new byte[nFModules];
                    this.fmoduleYByte = new byte[nFModules];
                }
                this.fmoduleFlags = new byte[nFModules];
                if (GameConfig.fmoduleExtraByte && (!GameConfig.useFormatFlags || (this.formatFlags & 0x4000) != 0x0)) {
                    this.fmoduleExtra = new byte[nFModules];
                }
                for (int i = 0; i < nFModules; ++i) {
                    // The index width test differs from the allocation test above but picks the
                    // same array in every case: two bytes only when flag 0x100000 is set and one
                    // of the 16-bit options is on. A one-byte index stored in the short array is
                    // zero-extended to 0..255, while one stored in the byte array keeps its raw
                    // signed value.
                    if (!GameConfig.fmoduleIndexShort && !GameConfig.fmoduleIndex16Bit || (this.formatFlags & 0x100000) == 0x0) {
                        if (GameConfig.fmoduleIndexShort) {
                            this.fmoduleIndexShort[i] = (short)(data[pos++] & 0xFF);
                        }
                        else {
                            this.fmoduleIndexByte[i] = data[pos++];
                        }
                    }
                    else {
                        this.fmoduleIndexShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    if (GameConfig.fmoduleOffsetShort) {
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
                    if (GameConfig.fmoduleExtraByte && (!GameConfig.useFormatFlags || (this.formatFlags & 0x4000) != 0x0)) {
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
        if (GameConfig.useFrameRectLists && (this.formatFlags & 0x8000) != 0x0) {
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
            if (!GameConfig.frameModuleCountShort && (!GameConfig.frameModuleCount16Bit || (this.formatFlags & 0x800) == 0x0)) {
                this.frameModuleCountByte = new byte[nFrames];
            }
            else {
                this.frameModuleCountShort = new short[nFrames];
            }
            this.frameModuleStart = new short[nFrames];
            short moduleStart = 0;
            if (GameConfig.useFrameRectLists && (this.formatFlags & 0x8000) != 0x0) {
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
                if ((!GameConfig.frameModuleCountShort && !GameConfig.frameModuleCount16Bit) || (this.formatFlags & 0x800) == 0x0) {
                    if (GameConfig.frameModuleCountShort) {
                        this.frameModuleCountShort[i] = (short)(data[pos++] & 0xFF);
                    }
                    else {
                        this.frameModuleCountByte[i] = data[pos++];
                    }
                }
                else {
                    this.frameModuleCountShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                if (GameConfig.computeFrameOffsets) {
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
                if (GameConfig.useFrameRectLists && (this.formatFlags & 0x8000) != 0x0 && (this.formatFlags & 0x8000) != 0x0) {
                    this.frameRectListStart[i] = rectListPos;
                    // The per-frame rect count is one signed byte, so it adds at most 127 per
                    // frame.
                    rectListPos += (short)data[pos++];
                }
            }
            if (GameConfig.useFrameRectLists && (this.formatFlags & 0x8000) != 0x0) {
                // The extra last entry holds the total rect count, so frame i owns the entries
                // from frameRectListStart[i] up to frameRectListStart[i + 1]. For example,
                // per-frame counts 2, 0, 1 give starts 0, 2, 2, 3.
                this.frameRectListStart[this.frameRectListStart.length - 1] = rectListPos;
            }
            if (!GameConfig.noFrameRects && (this.formatFlags & 0x1000) == 0x0) {
                if (GameConfig.loadFrameRects) {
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
            if (GameConfig.loadFrameExtraRects && (!GameConfig.useFormatFlags || (this.formatFlags & 0x2000) != 0x0)) {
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
            if (GameConfig.rawFrameData) {
                // Animation frames kept as raw 5-byte records
                this.aframeRaw = new byte[nAFrames * 5];
                System.arraycopy(data, pos, this.aframeRaw, 0, this.aframeRaw.length);
                pos += this.aframeRaw.length;
            }
            else {
                if (!GameConfig.aframeFrameIndexShort && (!GameConfig.aframeFrameIndex16Bit || (this.formatFlags & 0x200000) == 0x0)) {
                    this.aframeFrameByte = new byte[nAFrames];
                }
                else {
                    this.aframeFrameShort = new short[nAFrames];
                }
                this.aframeTime = new byte[nAFrames];
                if (GameConfig.aframeOffsetShort) {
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
                    if (!GameConfig.aframeFrameIndexShort && !GameConfig.aframeFrameIndex16Bit || (this.formatFlags & 0x200000) == 0x0) {
                        if (GameConfig.aframeFrameIndexShort) {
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
                    if (GameConfig.aframeOffsetShort) {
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
            if (!GameConfig.animFrameCountShort && (!GameConfig.animFrameCount16Bit || (this.formatFlags & 0x80000) == 0x0)) {
                this.animFrameCountByte = new byte[nAnims];
            }
            else {
                this.animFrameCountShort = new short[nAnims];
            }
            this.animFrameStart = new short[nAnims];
            short frameStart = 0;
            for (int i = 0; i < nAnims; ++i) {
                // Count width follows the same rule as for frames, using flag 0x80000.
                if ((!GameConfig.animFrameCountShort && !GameConfig.animFrameCount16Bit) || (this.formatFlags & 0x80000) == 0x0) {
                    if (GameConfig.animFrameCountShort) {
                        this.animFrameCountShort[i] = (short)(data[pos++] & 0xFF);
                    }
                    else {
                        this.animFrameCountByte[i] = data[pos++];
                    }
                }
                else {
                    this.animFrameCountShort[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                if (GameConfig.computeAnimOffsets) {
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
}
