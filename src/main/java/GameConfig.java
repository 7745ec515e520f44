/**
 * Holds the program's switches and sizes as mutable static fields read directly by other classes,
 * for example BitmapFont choosing its glyph renderer and debug printing through fontImageCache,
 * fontPixelDraw and debugOutput.
 */
final class GameConfig
{
	// SCREEN CONFIGS
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	public static boolean soundGcOnRelease = true;
	public static boolean setting4 = true;
	public static boolean setting5 = false;
	public static boolean setting6 = true;
	public static boolean setting7 = false;
	public static boolean setting8 = false;
	/**
	 * At 25 frames per second each frame lasts 40 ms.
	 */
	public static int framesPerSecond = 25;
	public static boolean setting10 = false;
	public static boolean setting11 = false;
	public static boolean setting12 = true;
	public static boolean setting13 = false;
	public static boolean setting14 = false;
	public static boolean setting15 = false;
	public static int setting16 = 16;
	public static boolean setting17 = false;
	public static boolean setting18 = true;
	/**
	 * Negative key codes fall outside MIDP's standard key numbers and are device specific.
	 */
	public static int keyCodeSoftLeftAlt = -21;
	public static int keyCodeSoftRightAlt = -22;
	public static int keyCodeClear = -8;

	public static int keyCodeUp = -1;
	public static int keyCodeSoftLeft = -6;
	public static int keyCodeDown = -2;
	public static int keyCodeFire = -5;
	public static boolean setting26 = true;
	public static boolean setting27 = false;
	public static int pixelBufferSize = 4096;
	public static int setting29 = 0;
	public static boolean setting30 = false;

	public static int fixedPointShift = 12;
	public static int angleShift = 11;
	public static boolean setting33 = true;
	public static boolean setting34 = false;

	public static boolean setting35 = false;
	public static int setting36 = 32;
	public static int setting37 = 10;
	public static boolean soundManagerEnabled = false;
	public static int soundPlayerCount = 2;
	public static boolean soundThreaded = true;
	public static boolean soundSyncQueue = false;
	public static boolean soundCachedPlayers = true;
	public static boolean soundSkipRealize = false;
	public static boolean soundSkipPrefetch = false;
	public static boolean soundRewindOnPlay = true;
	public static boolean soundTimedEnd = false;
	public static boolean soundReleaseOnStop = false;
	public static boolean soundUpdateEnabled = true;
	public static boolean soundVolumeControl = true;
	public static boolean soundLocatorPlayers = false;
	public static boolean setting51 = false;

	public static int setting52 = 256;
	public static boolean setting53 = false;
	public static boolean setting54 = true;
	public static boolean setting55 = false;
	public static boolean setting56 = false;

	public static int setting57 = -1;
	public static int setting58 = 4;

	public static int setting59 = 25;
	public static int paletteSlots = 16;
	public static int transformsPerModule = 3;
	public static int setting62 = 2400;
	public static int setting63 = -1;

	public static int setting64 = 256;
	public static boolean colors4444 = false;
	public static boolean pngModuleImages = false;
	public static boolean precomputedChecksums = false;

	public static boolean useFormatFlags = true;
	public static boolean argbPixels = true;
	public static boolean transformOnDraw = false;
	public static boolean setting71 = true;
	public static boolean setting72 = true;
	public static boolean setting73 = true;
	public static boolean storeFrameRects = true;
	public static boolean setting75 = false;
	public static boolean padToEvenSize = false;
	public static boolean setting77 = false;
	public static boolean setting78 = false;

	public static boolean setting79 = false;
	/**
	 * Consulted only when the font image cache path is not taken; when both are off, glyphs go
	 * through an ARGB buffer instead.
	 */
	public static boolean fontPixelDraw = false;		// draw font glyphs pixel by pixel
	public static boolean setting81 = false;

	public static boolean setting82 = false;
	public static boolean setting83 = false;
	public static boolean setting84 = false;
	public static boolean setting85 = false;
	public static boolean setting86 = false;

	public static boolean setting87 = true;
	public static boolean setting88 = false;
	public static boolean setting89 = true;
	public static boolean setting90 = false;
	public static boolean setting91 = false;
	public static boolean setting92 = false;
	public static boolean setting93 = false;
	public static boolean setting94 = true;
	public static int	setting95 = 16;
	public static boolean rawFrameRecords = false;
	public static boolean setting97 = false;
	public static boolean shortImageDataStarts = false;

	public static boolean setting99 = true;
	public static boolean setting100 = false;
	public static boolean paletteArgb8888 = true;
	public static boolean paletteRgb888 = false;
	public static boolean paletteArgb4444 = true;
	public static boolean paletteArgb1555 = true;
	public static boolean paletteRgb565 = true;
	public static boolean paletteRgb332 = false;
	public static boolean dataFormat1Bit = true;
	public static boolean dataFormat2Bit = true;
	public static boolean dataFormat4Bit = true;
	public static boolean dataFormatPackedRle = true;
	public static boolean dataFormatRle128 = true;
	public static boolean dataFormatRle256 = true;

	public static boolean dataFormat8Bit = false;
	public static boolean dataFormatAlpha3Index5 = false;
	public static boolean dataFormatAlpha5Index3 = false;
	public static boolean dataFormat6BitAlpha = false;
	public static boolean dataFormat7BitAlpha = false;
	public static boolean dataFormat8BitAlpha = false;
	public static boolean dataFormatPackedRleAlpha = false;
	public static boolean dataFormatRle128Alpha = false;
	public static boolean dataFormatRle256Alpha = false;
	public static boolean setting122 = false;
	public static boolean byteModulePositions = false;

	public static boolean shortModulePositions = true;
	public static boolean shortModuleSizes = true;
	public static boolean setting126 = true;
	public static boolean shortFmoduleIndicesByFlag = false;
	public static boolean shortFmoduleIndices = false;
	public static boolean shortFrameModuleCountsByFlag = false;
	public static boolean shortFrameModuleCounts = false;

	public static boolean shortFmoduleOffsets = true;
	public static boolean fmoduleExtraBytes = false;
	public static boolean setting133 = false;
	public static boolean computeFrameModuleStarts = false;
	public static boolean shortAframeOffsets = false;
	public static boolean computeAnimFrameStarts = false;
	public static boolean setting137 = true;
	public static boolean shortAframeFramesByFlag = false;
	public static boolean shortAframeFrames = false;
	public static boolean shortAnimFrameCountsByFlag = false;
	public static boolean shortAnimFrameCounts = false;
	public static boolean setting142 = false;
	public static boolean setting143 = true;
	public static boolean setting144 = false;
	public static boolean moduleUsageTable = false;
	public static boolean setting146 = false;
	public static boolean setting147 = true;
	public static boolean setting148 = false;
	public static boolean setting149 = false;
	public static boolean setting150 = false;
	public static boolean typedModules = true;
	public static boolean byteModuleColors = false;
	public static boolean setting153 = false;
	public static boolean frameRectLists = true;
	public static boolean noFrameRectData = false;
	public static boolean frameExtraRects = false;
	public static boolean setting157 = true;
	public static boolean setting158 = false;
	public static boolean debugLoading = false;
	/**
	 * BitmapFont prints an error under this flag when a glyph is drawn before load.
	 */
	public static boolean debugOutput = false;		// print debug messages
	public static boolean setting161 = false;
	public static boolean setting162 = false;
	public static boolean setting163 = false;
	public static boolean setting164 = true;
	public static boolean setting165 = true;
	public static int setting166 = 100;
	public static boolean setting167 = true;
	public static boolean setting168 = false;
	/**
	 * When true, BitmapFont.load allocates a 32-slot static image cache and drawChar uses it for
	 * fonts with non-negative styleFlags.
	 */
	public static boolean fontImageCache = false;		// font image cache
	public static boolean setting170 = false;
	public static boolean setting171 = true;
	public static boolean setting172 = false;
	public static boolean setting173 = false;
	public static boolean setting174 = false;
	public static boolean separateImageData = false;
	public static boolean setting176 = true;
	public static boolean setting177 = false;
	public static boolean setting178 = false;
	public static boolean setting179 = false;
	public static boolean setting180 = false;
	public static boolean setting181 = false;
	public static boolean setting182 = false;
	public static boolean setting183 = false;
	public static boolean setting184 = false;
	public static boolean setting185 = false;
	public static boolean setting186 = false;
	public static boolean setting187 = false;
	public static boolean setting188 = false;

	// SPRITE CONFIGS
	public static boolean extendedModuleIds = false;
	public static boolean extendedFrameIds = false;
	public static boolean moduleRemapEnabled = false;
	public static int maxPalettes = 1;
	public static boolean separateDxDyFlag = false;
	public static boolean flipAdjustsOffsets = true;
	public static boolean rotateAdjustsOffsets = true;
	public static boolean transformAnimFrames = false;
	public static boolean oneTileFlag = false;
	public static boolean extraCollisionData = false;
	public static boolean loadPalettes = false;
	public static boolean regionDrawing = false;
	public static boolean clipDrawing = false;
	public static boolean pretransformedAtlas = false;
	public static boolean loadRawData = false;
	public static boolean rgbModuleImages = true;
	public static boolean pixelArrayCache = false;
	public static boolean optionalPixelArrayCache = false;
	public static boolean keepImages = false;
	public static int maxImages = 1;
	public static boolean trackMemory = false;
	public static boolean skipGc = false;
	public static boolean trackDirty = false;
	public static boolean scaleEffect = false;
	public static boolean useCreateImage = false;
	public static boolean forceAlpha = false;
	public static boolean adjustImages = false;
	public static boolean moduleScaling = false;
	public static boolean allocScaledBuffer = false;
	public static boolean moduleImageCache = false;
	public static boolean useSpriteOption = false;
	public static boolean cacheEffects = false;
	public static boolean debugChecks = false;
	public static boolean showWarnings = false;
	public static boolean unicodeMapping = false;
	public static boolean bitmapFontSupport = true;
	public static boolean escapeCodes = false;
	public static boolean ignoreEscapeCodes = false;
	public static boolean disableStyleToggles = false;
	public static boolean fontScaling = false;
	public static boolean rawGlyphWidths = false;
	public static boolean fontFramesFromMap = false;
	public static boolean lineStyles = false;
	public static boolean systemFontWrap = false;
	public static int maxLineBreakEntries = 100;
	public static boolean altFormat = false;
	public static boolean loadImageData = true;
	public static int altBufferSize = 0;
	public static boolean useImageCache = false;
	public static boolean useLayerMask = false;
	public static boolean boundsTracking = true;
	public static boolean skipRawModules = false;
	public static boolean paintSkipEnabled = false;
	public static boolean moduleUsageTracking = false;
	public static boolean colorEffects = false;
	public static boolean exactRectSize = false;
	public static boolean bufferRendering = false;
	public static boolean lazyModuleCache = false;
	public static boolean ignoreFlipFlag = false;
	public static boolean noClipCulling = false;
	public static boolean cacheDebug = false;
	public static boolean alwaysRgbDraw = false;
	public static boolean rgbImageDraw = false;
	public static boolean filterAlphaLevels = false;
	public static int pngBufferSize = 8192;
	public static boolean rotation = true;
	public static boolean flipping = true;
	public static boolean imageCacheEnabled = false;
	public static boolean imageCacheSpecific = false;
	public static boolean cacheRecording = false;
	public static boolean cacheNoExtraParams = false;
	public static boolean checkBufferAlias = false;
	public static boolean keepCaches = false;
	public static boolean keepFrameMaps = false;
	public static boolean buildPngCache = false;
}
