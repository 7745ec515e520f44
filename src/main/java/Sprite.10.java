import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font metrics, line breaking and text measuring. The break table and the measure results are
 * static, so they are shared by all instances.
 */
public final class Sprite {

    protected static final byte[] PNG_SIGNATURE = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
    protected static final byte[] HEADER_TAG = { 0x49, 0x48, 0x44, 0x52 };
    protected static final byte[] PLTE_TYPE = { 0x50, 0x4C, 0x54, 0x45 };
    protected static final byte[] TRNS_TYPE = { 0x74, 0x52, 0x4E, 0x53 };
    protected static final byte[] IDAT_TYPE = { 0x49, 0x44, 0x41, 0x54 };
    protected static final byte[] PNG_CHUNK_BYTES;
    static final byte[] PNG_STATIC_BYTES;
    public static int sharedIndex;
    public static int sharedCount;
    public static int sharedState;
    static int[] intBuffer;
    FontSource imageSource;
    boolean fixedLayout = false;
    static int bufferPos;
    static int bufferEnd;
    int lineHeight;
    int charWidth;
    private int auxZ;
    int gap;
    private int topOffset;
    boolean hasModules = false;
    boolean hasFrames = false;
    byte[] charIndex = defaultCharIndex;
    short[][] frameRects;
    private short fillValue;
    /**
     * A non-negative value scales the metric getters by activeFrame/256, e.g. a width of 10 at 384
     * gives 15. The default -1 leaves them unscaled.
     */
    private int activeFrame = -1;
    static short[] lookupTable;
    static int clipStart;
    static int clipEnd;
    short[][] moduleData;
    short[][] frameData;
    short[][] animationData;
    short[] colorIndexShort;
    short[] flagsShort;
    byte[] moduleOffsetX;
    byte[] heightBytes;
    byte[] frameFlagsTable;
    short[] charShorts;
    byte[] auxBytesX;
    int paletteCount;
    int currentPalette;
    short[][][] mappingData;
    Image[][][] imageCache;

    /**
     * Table layout: a bucket count, then one (character, glyph) pair per bucket, then any number
     * of records made of a bucket index, a pair count and that many extra pairs. Does nothing
     * outside unicodeMapping or for the fixed-layout system font.
     */
    final void loadTable(short[] shorts) {
        if (GameConfig.systemFontEnabled && fixedLayout)
            return;
        if (GameConfig.unicodeMapping) {
            int s = 0;

            fillValue = shorts[s++];
            frameRects = new short[fillValue][];

            for (int i =
                 0; i < fillValue; ++i) { // Read in the originals
                frameRects[i] = new short[2];
                frameRects[i][0] = shorts[s++];
                frameRects[i][1] = shorts[s++];
            } // for

            while (s < shorts.length) {
                short replaceIndex = shorts[s++], count = shorts[s++];
                // e.g. count 3 gives 8 slots: the original pair in 0-1 and the extras in 2-7, the
                // stride lookupChar walks.
                short[] replace = new short[count * 2
                        + 2]; // room for the original mapping as well

                replace[0] = frameRects[replaceIndex][0];
                replace[1] = frameRects[replaceIndex][1];

                for (int i =
                     0; i < count; i++) { // Read in the additional mappings
                    replace[i * 2 + 2] = shorts[s++];
                    replace[i * 2 + 3] = shorts[s++];
                } // for

                frameRects[replaceIndex] = replace; // replace the original
            } // while

            computeMetrics();
        } // if
    } // loadTable

    /**
     * Maps a character to a glyph through the bucket table built by loadTable. The bucket is c %
     * fillValue, e.g. with 64 buckets 'A' (65) lands in bucket 1. Requires loadTable to have run
     * with a nonzero bucket count. Characters not in the table map to glyph 1.
     */
    private int lookupChar(int c) {
        if (GameConfig.systemFontEnabled && fixedLayout)
            return c;
        int p = c % fillValue;

        if (frameRects[p][0] == c) {
            return frameRects[p][1];

        } else {
            int i;

            for (i = 2;
                    i < frameRects[p].length && frameRects[p][i] != c; ++i) {
                // Together with the header's ++i this steps two slots at a time, so i only lands
                // on character slots (2, 4, ...) and the matching glyph sits at i + 1.
                i++; // Find character
            }

            if (i >= frameRects[p].length) {
                // Character not available
                if (GameConfig.debugMessages) {
                    new StringBuffer()
                        .append("Character not available: char value = ")
                        .append(c)
                        .append(" and actual char = '")
                        .append((char) c)
                        .append("'");
                }
                return 1;
            }
            return frameRects[p][i + 1];
        } // if
    } // lookupChar

    private void computeMetrics() {
        // This branch reads lineHeight, so computeLineHeight must run first. computeGap here also
        // writes to imageSource.
        if (GameConfig.systemFontEnabled && fixedLayout) {
            topOffset = 0;
            computeCharWidth();
            computeGap();
            computeDescent();
        } else {
            // topOffset holds the negated Y of module 0 row 0, so lineHeight = getModuleY(0, 1) -
            // getModuleY(0, 0). e.g. -12 and 4 give 16.
            topOffset = -getModuleY(0, 0);
            lineHeight = topOffset + getModuleY(0, 1);
            computeCharWidth();
            computeGap();
        }
    } // computeMetrics

    final int getCharWidth() {
        if (GameConfig.scalingEnabled && activeFrame >= 0)
            return (charWidth * activeFrame >> 8);
        return charWidth;
    }

    final void computeCharWidth() {
        if (GameConfig.systemFontEnabled && fixedLayout) {
            // e.g. a 16-pixel line height gives 4.
            charWidth = lineHeight >> 2;
        } else if (GameConfig.unicodeMapping) {
            charWidth = getModuleY(0, 2) - getModuleY(0, 1);
        } else {
            Sprite self = this;

            // Half of the unsigned first metric entry, e.g. a stored 200 gives 100.
            charWidth = (GameConfig.shortMetrics
                    ? self.flagsShort[0] & 0xFFFF
                    : self.heightBytes[0] & 0xFF) / 2;
        } // if
    } // computeCharWidth

    final int getLineHeight() {
        if (GameConfig.scalingEnabled && activeFrame >= 0) {
            if (GameConfig.unicodeMapping)
                return lineHeight * activeFrame >> 8;
            else if (GameConfig.shortMetrics)
                return (flagsShort[0] & 0xFF) * activeFrame >> 8;
            else
                return (heightBytes[0] & 0xFF) * activeFrame >> 8;
        }
        return GameConfig.unicodeMapping
                ? lineHeight
                : (GameConfig.shortMetrics
                        ? flagsShort[0] & 0xFF
                        : heightBytes[0] & 0xFF);
    } // getLineHeight

    private int getGap() {
        if (GameConfig.scalingEnabled && activeFrame >= 0)
            return (gap * activeFrame >> 8);
        return gap;
    }

    private void computeGap() {
        if (GameConfig.systemFontEnabled && fixedLayout) {
            gap = 6;
            // The system-font source gets the same fixed space width.
            imageSource.spaceWidth = gap;
        } else {
            if (GameConfig.unicodeMapping) {
                // The space width is the X value of the glyph mapped to ' '.
                gap = getModuleX(lookupChar(32), 0);

            } else {
                gap = (GameConfig.shortMetrics
                        ? colorIndexShort[0] & 0xFFFF
                        : moduleOffsetX[0] & 0xFF);
            }
        } // if
    } // computeGap

    private int getDescent() {
        if (GameConfig.scalingEnabled && activeFrame >= 0)
            return (auxZ * activeFrame >> 8);
        return auxZ;
    }

    /**
     * auxZ is added after every glyph as extra advance. The tableSpacing entry is a signed byte,
     * so it can be negative.
     */
    private void computeDescent() {
        if (GameConfig.systemFontEnabled && fixedLayout) {
            auxZ = 1;
        } else if (GameConfig.unicodeMapping) {
            auxZ = 0;
        } else if (GameConfig.tableSpacing) {
            auxZ = frameFlagsTable[1];

        } else {
            auxZ = GameConfig.shortSpacing
                    ? charShorts[0]
                    : auxBytesX[0];
        } // if
    } // computeDescent

    final int getLineSpacing() {
        if (GameConfig.scalingEnabled && activeFrame >= 0) {
            return (lineHeight * activeFrame >> 8);
        }
        return lineHeight;
    } // getLineSpacing

    final void computeLineHeight() {
        if (GameConfig.systemFontEnabled && fixedLayout) {
            lineHeight = imageSource.lineHeight;
        } else if (GameConfig.unicodeMapping) {
            lineHeight = -getModuleY(0, 0) + getModuleY(0, 1);

        } else {
            lineHeight = GameConfig.shortMetrics
                    ? flagsShort[0] & 0xFFFF
                    : heightBytes[0] & 0xFF;
        } // if
    } // computeLineHeight

    /**
     * Returns the shared static table, so a later call overwrites an earlier result. Slot 0 holds
     * the line count. Each line then takes (end index, pixel width), or (end, width, style) with
     * lineStyles. e.g. "ab\ncd" without styles yields 2, 2, w1, 5, w2. More lines than
     * maxLineBreakEntries allows throws ArrayIndexOutOfBoundsException.
     */
    private short[] computeLineBreaks(String string, int width) {
        if (lookupTable == null)
            lookupTable = new short[GameConfig.maxLineBreakEntries];
        int length = string.length();
        short curlen = 0;
        short index = 1; // First element is the line count
        boolean inDollar = false;

        if (GameConfig.systemFontEnabled && GameConfig.systemFontWrap && fixedLayout) {
            for (int i = 0; i < length; i++) {
                char c = string.charAt(i);
                if (c == '\n') {
                    lookupTable[index++] = (short) i;
                    lookupTable[index++] = curlen;
                    if (GameConfig.lineStyles)
                        lookupTable[index++] = 0;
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
                } else if ((curlen += charAdvance(c) + getDescent()) > width) {
                    lookupTable[index++] = (short) i;
                    lookupTable[index++] = (short) (curlen - charAdvance(c) - getDescent());
                    if (GameConfig.lineStyles)
                        lookupTable[index++] = 0;
                    curlen = 0;
                    // The loop re-measures this character at the start of the new line. This needs
                    // width to hold at least one character, or the break repeats at the same
                    // index.
                    i--; // This character starts the next line
                } // if
            } // i

            lookupTable[index++] = (short) length; // Last ending
            lookupTable[index++] = curlen;
            if (GameConfig.lineStyles) {
                lookupTable[index++] = 0;
                // index is 1 plus 3 per line, so dividing by 3 drops the leading count slot.
                lookupTable[0] = (short) (index / 3);
            } else {
                lookupTable[0] = (short) (index >> 1);
            }
            return lookupTable;
        } // if

        // end is the index of the last space (the break candidate) and adjust the width measured
        // since it. The saved* values keep the style at that point so it can be restored when the
        // text after the break is scanned again.
        short end = 0; // Position of the last possible break
        boolean savedFrames = hasFrames;
        boolean savedModules = hasModules;
        int savedPalette = currentPalette;
        boolean foundSpace = false;
        short adjust = 0; // Width since the last possible break
        boolean curFrames = hasFrames;
        boolean curModules = hasModules;
        int curPalette = currentPalette;
        int lineStyle = 0;

        // Palette index in the low 12 bits, the two toggles in bits 12 and 13
        if (GameConfig.lineStyles)
            lineStyle = (curPalette & 0xFFF) | (curFrames ? 1 << 12 : 0) | (curModules ? 1 << 13 : 0);

        for (int i =
             0; i < length; i++) { // i
            char c = string.charAt(i);
            // Spaces, and '|' in the fixed-layout system font, are break candidates handled in the
            // whitespace branch.
            if (c != ' ' && (!GameConfig.systemFontEnabled || !fixedLayout || c != '|')) {
                if (GameConfig.escapeCodes && c == '\\') {
                    i++;
                    if (!GameConfig.ignoreEscapeCodes) {
                        char code = string.charAt(i);
                        if (code == '^') {
                            if (!GameConfig.disableStyleToggles)
                                curFrames = !curFrames;
                        } else if (GameConfig.lineStyles) {
                            if (code == '_') { // Toggle
                                if (!GameConfig.disableStyleToggles)
                                    curModules = !curModules;
                            } else {
                                int digit = (code & 0xFF) - '0';
                                if (digit < paletteCount)
                                    curPalette = digit;
                            } // if
                        } // if
                    } // if
                } else if (c == '\n') {
                    lookupTable[index++] = (short) i;
                    lookupTable[index++] = curlen;
                    curlen = 0;
                    adjust = 0;
                    if (GameConfig.lineStyles) {
                        lookupTable[index++] = (short) lineStyle;
                        lineStyle = (curPalette & 0xFFF) | (curFrames ? 1 << 12 : 0)
                                | (curModules ? 1 << 13 : 0);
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
                        if (GameConfig.systemFontEnabled && fixedLayout) {
                            advance = charAdvance(string.charAt(i)) + getDescent();
                        } else {
                            if (glyph > getModuleCount()) {
                                if (GameConfig.debugMessages) {
                                    new StringBuffer()
                                        .append("Character not available: c = ")
                                        .append(glyph);
                                } // if
                                glyph = 0; // replace with the first character
                            }
                            advance = charAdvance(glyph) + getDescent();
                        } // if
                    } else if (GameConfig.rawGlyphWidths) {
                        advance = charAdvance(glyph) + getDescent();
                    } else if (GameConfig.systemFontEnabled && fixedLayout) {
                        advance = charAdvance(string.charAt(i)) + getDescent();
                    } else {
                        if (glyph >= getModuleWidth(0)) {
                            if (GameConfig.debugMessages) {
                                new StringBuffer()
                                    .append("Character not available: c = ")
                                    .append(glyph);
                            }
                            glyph = 0; // replace with the first character
                        } // if
                        advance = charAdvance(glyph) + getDescent();
                    } // if

                    // Toggled by \^, this adds one pixel per glyph.
                    if (curFrames)
                        advance++;

                    adjust += advance;

                    // A line is only broken once a space has been seen, so a word wider than width
                    // stays on one line.
                    if ((curlen += advance) > width && foundSpace) {
                        if (foundSpace) {
                            foundSpace = false;
                            for (int pos = end; pos >= 0 && (string.charAt(pos) == ' '
                                                || (GameConfig.systemFontEnabled && fixedLayout
                                                    && glyph == '|'));
                                 pos--) {
                                if (string.charAt(pos) == ' ')
                                    curlen -= getGap();
                            }
                        } else {
                            end = (short) (i - 1);
                            adjust = 0;
                        } // if
                        // The line ends just past the space, so the space stays on the earlier
                        // line. The recorded width drops adjust, the part that moves to the next
                        // line.
                        lookupTable[index++] = (short) (end + 1);
                        lookupTable[index++] = (short) (curlen - adjust);
                        if (GameConfig.lineStyles) {
                            lookupTable[index++] = (short) lineStyle;
                            // Style returns to its state at the break, since the characters after
                            // it are measured again.
                            curModules = savedModules;
                            curPalette = savedPalette;
                            lineStyle = (savedPalette & 0xFFF) | (savedFrames ? 1 << 12 : 0)
                                    | (savedModules ? 1 << 13 : 0);
                        }
                        curlen = 0;
                        // A line that starts inside a $ region begins with the 23 already counted.
                        if (inDollar)
                            curlen = 23;
                        // The loop resumes at end + 1 and rescans the word that did not fit.
                        i = end;
                        curFrames = savedFrames;
                    } // if
                } // if
            } else { // whitespace
                if (c == ' ') {
                    curlen += getGap();
                    char next;
                    // Keep the space if the following punctuation would not fit
                    if (i < length - 1
                            && ((next = string.charAt(i + 1)) == '?' || next == '!' || next == ':'
                                || next == ';' || next == '/')
                            && curlen + getGap() + charAdvance(next) > width) {
                        // Not recording this space as a break makes the line break at an earlier
                        // space. The word and its punctuation then move down together.
                        continue;
                    }
                }
                // This space becomes the newest break candidate, and adjust restarts here.
                end = (short) i;
                savedFrames = curFrames;
                foundSpace = true;
                adjust = 0;
                if (GameConfig.lineStyles) {
                    savedModules = curModules;
                    savedPalette = curPalette;
                }
                // The spaces alone overflow the line. Their widths are dropped from the total and
                // the run of spaces (and bars) is skipped, so the next line starts at the first
                // character after it.
                if (curlen > width) {
                    foundSpace = false;
                    for (int pos = end; pos >= 0 && (string.charAt(pos) == ' '
                                        || (GameConfig.systemFontEnabled && fixedLayout
                                            && string.charAt(pos) == '|'));
                         pos--) {
                        if (string.charAt(pos) == ' ')
                            curlen -= getGap();
                    }
                    for (; end < length && (string.charAt(end) == ' '
                                            || (GameConfig.systemFontEnabled && fixedLayout
                                                && string.charAt(end) == '|'));
                         end++) {
                    }
                    // The decrement offsets the loop's i++, which then lands on that first
                    // character.
                    i = --end;
                    curFrames = savedFrames;
                    lookupTable[index++] = (short) (end + 1);
                    lookupTable[index++] = curlen;
                    if (GameConfig.lineStyles) {
                        lookupTable[index++] = (short) lineStyle;
                        curModules = savedModules;
                        curPalette = savedPalette;
                        lineStyle = (savedPalette & 0xFFF) | (savedFrames ? 1 << 12 : 0)
                                | (savedModules ? 1 << 13 : 0);
                    }
                    curlen = 0;
                } // if
            } // whitespace
        } // i

        lookupTable[index++] = (short) length; // Last ending
        lookupTable[index++] = curlen;
        if (GameConfig.lineStyles)
            lookupTable[index++] = (short) lineStyle;

        if (GameConfig.lineStyles)
            lookupTable[0] = (short) (index / 3);
        else
            lookupTable[0] = (short) (index / 2);

        return lookupTable; // return size as first element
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
     * Writes the widest line's width to bufferPos and the total height to bufferEnd, both static.
     * Uses string when it is non-null, otherwise cha. Negative clipStart/clipEnd mean the whole
     * text. When both are null the previous results stay.
     */
    final void measureText(String string, char[] cha) {
        if (string == null && cha == null)
            return;
        bufferPos = 0;
        bufferEnd = getLineSpacing();
        int len = 0;
        int start,
            end;
        boolean hasSentence = string != null;

        start = clipStart >= 0 ? clipStart : 0;
        end = clipEnd >= 0
                ? clipEnd : (hasSentence ? string.length() : cha.length);
        boolean curFrames = hasFrames;
        for (int i =
             start; i < end; i++) { // i
            char c = hasSentence ? string.charAt(i) : cha[i];
            if (GameConfig.escapeCodes && c == '\\') {
                i++;
                if (!GameConfig.ignoreEscapeCodes
                        && (hasSentence ? string.charAt(i) : cha[i]) == '^'
                        && !GameConfig.disableStyleToggles) {
                    curFrames = !curFrames;
                } // if
            } else {
                int glyph;
                if (c > ' ') {
                    glyph = GameConfig.unicodeMapping ? lookupChar(c) : charIndex[c] & 0xFF;
                } else { // if whitespace and linefeed

                    if (c == ' '
                            || ((GameConfig.systemFontEnabled && fixedLayout)
                                && c == '|')) {
                        if (c == ' ')
                            len += getGap();
                        continue;

                    } else if (c == ' ') {
                        len += getGap();
                        continue;
                    } else if (c == '\n') {
                        if (len > bufferPos)
                            bufferPos = len;
                        len = 0;
                        // Each newline adds the character width as well as one line spacing. The
                        // first line's spacing is set above.
                        bufferEnd += getCharWidth() + getLineSpacing();
                        continue;
                    } else if (c == 1) {
                        i++; // Don't count the next char
                        continue;
                    } else if (c != 2) {
                        continue;
                    }
                    i++; // Get character index
                    glyph = hasSentence ? string.charAt(i) : cha[i];
                } // if

                if (GameConfig.unicodeMapping) {
                    if ((GameConfig.systemFontEnabled && fixedLayout)) {
                        len += charAdvance(hasSentence ? string.charAt(i) : cha[i])
                             + getDescent();
                    } else {
                        if (GameConfig.debugMessages && glyph > getModuleCount()) {
                            new StringBuffer().append("Character not available: c = ").append(glyph);
                            glyph = 0;
                        }
                        len += charAdvance(glyph);
                    } // if

                } else if (GameConfig.rawGlyphWidths) {
                    len = len + charAdvance(glyph)
                          + getDescent();
                } else if ((GameConfig.systemFontEnabled && fixedLayout)) {
                    len += charAdvance(hasSentence ? string.charAt(i) : cha[i])
                            + getDescent();

                } else {
                    if (GameConfig.debugMessages && glyph >= getModuleWidth(0)) {
                        new StringBuffer()
                            .append("Character not available: c = ")
                            .append(glyph);
                        glyph = 0;
                    }
                    len += charAdvance(glyph) + getDescent();
                } // if

                if (curFrames)
                    len++;
            } // if
        } // i
        // The spacing after the last glyph is not part of the width. It is removed once, and only
        // when some width was measured.
        if (len > bufferPos)
            bufferPos = len;
        if (GameConfig.unicodeMapping) {
            if (bufferPos > 0)
                bufferPos -= getDescent();
        } else if (GameConfig.tableSpacing && bufferPos > 0) {
            bufferPos -= frameFlagsTable[1];

        } else if (bufferPos > 0)
            bufferPos -= getDescent();
    } // measureText

    /**
     * Passes a null char array, so the string is what gets drawn.
     */
    final void drawString(final Graphics g, String string, int strx, int stry,
            int justify, boolean reset) {
        drawString(g, string, null, strx, stry, justify, reset);
    } // drawString
}
