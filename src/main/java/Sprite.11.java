import javax.microedition.lcdui.Graphics;

/**
 * The static layout fields (clip range, anchor index, text bounds, saved palette) are shared by
 * all instances, so drawing calls must not overlap.
 */
public final class Sprite {
    protected static final byte[] PNG_SIGNATURE = {
            (byte) 137,      80,      78,      71,      13,      10,      26,      10
    };
    protected static final byte[] PLTE_TYPE = {
            80,      76,      84,      69
    };
    protected static final byte[] chunkTrns = {
            116,      82,      78,      83
    };
    protected static final byte[] IDAT_TYPE = {
            73,      68,      65,      84
    };
    protected static final byte[] HEADER_DATA;
    protected static final byte[] chunkIend;
    static final byte[] ZLIB_HEADER;

    public static int animTotal;

    public static int scaleNumX;

    public static int scaleNumY;

    int cacheSlot = -1;

    BitmapFont imageSource;

    private int visibleTop;

    private int visibleBottom;

    boolean fixedLayout = false;

    static int bufferSize;

    static int bufferPos;

    static int bufferEnd;

    private int baselineOffset;

    boolean hasModules = false;

    boolean hasFrames = false;

     byte[] charIndex = ((Sprite) null).sourceBytes;

    private short fillValue;

    /**
     * 8.8 fixed-point glyph scale. A negative value turns scaling off.
     */
    private int fontScale = -1;

    private int[] extents = new int[4];

    /**
     * A value of -1 in clipStart or clipEnd lets drawString use the whole text.
     */
    static int clipStart;

    static int clipEnd;

    /**
     * When non-negative, drawString stops before this index.
     */
    static int anchorIndex;

    int[] modulePositions;

    Object[][] cachedObjects;

    short[][] moduleOffsets;

    short[][] frameOffsets;

    short[][] animTimes;

    short[][] animFrames;

    short[][] advanceTable;

    short[][] frameColors;

    int[][] cachedPixels;

    static int recordCount;

    static int blendMode;

    static int boundsMode;

    int moduleCount;

     short[] colorIndexShort;

     byte[] moduleOffsetX;

     byte[] frameFlagsTable;

    byte[] frameTypes;

    short[] frameOps;

    short[] charShorts;

    short[] frameDys;

    byte[] auxBytesX;

    byte[] frameYBytes;

     byte[] animFrameCounts;

     short[] animFrameRefs;

    short[][] cachedFrameData;

    int flags2;

    short[][] cachedFrameMaps;

    int[][] cachedFrameMapsInt;

    int paletteCount;

    int paletteState;

    int currentPalette;

    boolean alphaKeepTransparent;

    boolean alphaMultiply;

    short[][][] moduleDataTables;

    byte[] alphaLevels;

    final void drawString(Graphics g, String str, char[] chars, int xx,
                          int yy, int anchor, boolean restorePalette){
        GameCore.profileBegin("DrawString");

        if (str == null && chars == null) {
            return;
        }

        boolean hasString = (str != null);

        // fontScale is 8.8 fixed point: 256 means unscaled and a negative value turns scaling off.
        // Example: baselineOffset 10 with fontScale 384 moves the text down 15.
        if (GameConfig.fontFramePerChar) {
            if(GameConfig.fontScaling && fontScale >= 0)
                yy += ((baselineOffset * fontScale) >> 8);
            else
                yy += baselineOffset;
        } else {
            // Otherwise the first character entry's y offset lifts the text: byte 2 of
            // frameFlagsTable's four-byte entries, or frameDys / frameYBytes.
            if (GameConfig.fontCharInfoTable) {
                yy -= frameFlagsTable[0 + 2];
            } else {
                if (GameConfig.fontOffsetsShort) {
                    yy -= frameDys[0];
                } else {
                    yy -= frameYBytes[0];
                }
            }
        }
        // LEFT, TOP and BASELINE need no shift. The branches below rely on getTextBounds leaving
        // the text width in bufferPos and its height in bufferEnd. RIGHT takes precedence over
        // HCENTER, and BOTTOM over VCENTER.
        if ((anchor & 0x2b/* RIGHT | HCENTER | BOTTOM | VCENTER */) != 0) {
            getTextBounds(str, chars);
            if ((anchor & 0x08/* RIGHT */) != 0) {
                xx -= bufferPos;
            } else {
                if ((anchor & 0x01/* HCENTER */) != 0) {
                    xx -= bufferPos >> 1;
                }
            }
            if ((anchor & 0x20/* BOTTOM */) != 0) {
                yy -= bufferEnd;
            } else {
                if ((anchor & 0x02/* VCENTER */) != 0) {
                    yy -= bufferEnd >> 1;
                }
            }
        }

        int curX = xx;
        int curY = yy;

        // The palette is saved in the static bufferSize and put back at the end, so palette
        // escapes inside the text do not outlast the call. A 0x01 0xFF sequence also returns to
        // this saved value.
        if (restorePalette) {
            bufferSize = currentPalette;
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
                if (GameConfig.fontEscapeCodes && c == '\\') {
                    i++;
                    if (!GameConfig.fontSkipEscapeCodes) {
                        c = (hasString) ? str.charAt(i) : chars[i];
                        // '_' and '^' toggle instance flags that stay set after the call. Below,
                        // hasModules draws an underscore under each glyph or space, and hasFrames
                        // draws each glyph a second time one pixel to the right.
                        if (c == '_') {
                            if (!GameConfig.fontNoStyleToggle) {
                                hasModules = !hasModules;
                            }
                        } else if (c == '^') {
                            if (!GameConfig.fontNoStyleToggle) {
                                hasFrames = !hasFrames;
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
                    if (c > 0x20/* ' ' */) {
                        if (GameConfig.fontFramePerChar) {
                            glyphIndex = getGlyphIndex(c);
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
                        if (GameConfig.bitmapFontSupport && fixedLayout) {
                            if(c == 0x7C)
                                continue;
                        }
                        if (c == 0x20/* ' ' */) {
                            if (hasModules) {
                                if (GameConfig.fontFramePerChar) {
                                    if (GameConfig.bitmapFontSupport && fixedLayout) {
                                        // The underscore is centred in the space cell. Example:
                                        // space width 6 and underscore width 4 give an offset of
                                        // 1.
                                        int underlineX = curX + ((getSpaceWidth()
                                                - charWidth(95/* '_' */)) >> 1);
                                        // Bitmap-font glyphs are drawn only when curY lies within
                                        // visibleTop..visibleBottom inclusive. The pen still
                                        // advances for lines outside that range.
                                        if(curY >= visibleTop && curY <= visibleBottom) {
                                            imageSource.drawChar(g, '_', underlineX, curY);
                                        }
                                    } else {
                                        glyphIndex = getGlyphIndex(95/* '_' */);
                                        int spaceOffset = (getSpaceWidth()
                                                - charWidth(glyphIndex)) >> 1;
                                        Graphics curGraphics = g;
                                        drawFrameSub(curGraphics, glyphIndex, curX + spaceOffset, curY, 0, 0, 0);
                                    }
                                } else {
                                    if (GameConfig.fontFramesFromMap) {
                                        glyphIndex = (char) (charIndex[95/* '_' */] & 0xFF);
                                        int spaceOffset = (getSpaceWidth()
                                                - charWidth(glyphIndex)) >> 1;
                                        if (GameConfig.bitmapFontSupport && fixedLayout) {
                                            if(curY >= visibleTop && curY <= visibleBottom) {
                                                imageSource.drawChar(g, '_', curX + spaceOffset, curY);
                                            }
                                        } else {
                                            drawFrameSub(g, glyphIndex,
                                                    curX + spaceOffset, curY, 0, 0, 0);
                                        }
                                    } else {
                                        glyphIndex = (char) (charIndex[95/* '_' */] & 0xFF);
                                        if (GameConfig.bitmapFontSupport && fixedLayout) {
                                            int underlineX = curX + ((getSpaceWidth()
                                                    - charWidth(95)) >> 1);
                                            if(curY >= visibleTop && curY <= visibleBottom) {
                                                imageSource.drawChar(g, '_', underlineX, curY);
                                            }
                                        } else {
                                            int spaceOffset = (getSpaceWidth()
                                                    - charWidth(glyphIndex) >> 1);
                                            drawBitmapSub(g, 0, glyphIndex, curX + spaceOffset,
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
                            curX = xx;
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
                                currentPalette = bufferSize;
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
                    if ((!GameConfig.bitmapFontSupport || !fixedLayout)
                            && GameConfig.debugChecks) {
                        if (GameConfig.fontFramePerChar) {
                            if (glyphIndex > getBitmapModuleTotal()) {
                                new StringBuffer().append("Character not available: c = ").append(glyphIndex);
                                glyphIndex = 0;
                            }
                        } else {
                            if (glyphIndex >= getBitmapModuleWidth(0)) {
                                new StringBuffer().append("Character not available: c = ").append(glyphIndex);
                                glyphIndex = 0;
                            }
                        }
                    }
                    if (GameConfig.fontFramePerChar) {
                        Graphics curG = g;
                        if (GameConfig.bitmapFontSupport && fixedLayout) {
                            if(curY >= visibleTop && curY <= visibleBottom)
                                imageSource.drawChar(g, (hasString) ? str.charAt(i) : chars[i], curX, curY);
                        } else {
                            drawFrameSub(curG, (int) glyphIndex, curX, curY, 0, 0, 0);
                        }
                        if (hasModules) {
                            if (GameConfig.bitmapFontSupport && fixedLayout) {
                                int underlineX = curX + ((charWidth((hasString) ? str.charAt(i) : chars[i])
                                        - charWidth(95)) >> 1);
                                if(curY >= visibleTop && curY <= visibleBottom)
                                    imageSource.drawChar(g, '_', underlineX, curY);
                            } else {
                                int spChar = getGlyphIndex(95/* '_' */);
                                int spaceOffset = (charWidth(glyphIndex)
                                        - charWidth(spChar)) >> 1;
                                drawFrameSub(g, spChar, curX + spaceOffset, curY, 0, 0, 0);
                            }
                        }
                        if (hasFrames) {
                            // The bold copy shifts curX by one, so each bold glyph advances one
                            // extra pixel.
                            curX++;
                            if (GameConfig.bitmapFontSupport && fixedLayout) {
                                if(curY >= visibleTop && curY <= visibleBottom)
                                    imageSource.drawChar(g, (hasString) ? str.charAt(i) : chars[i], curX, curY);
                            } else {
                                drawFrameSub(g, (int) glyphIndex, curX, curY, 0, 0, 0);
                            }
                        }
                        if (GameConfig.bitmapFontSupport && fixedLayout) {
                            curX += charWidth((hasString) ? str.charAt(i) : chars[i]) + getCharGap();
                        } else {
                            curX += charWidth(glyphIndex) + getCharGap();
                        }
                    } else {
                        Graphics curG = g;
                        if (GameConfig.fontFramesFromMap) {
                            if (hasModules) {
                                if(GameConfig.fontFramesFromMap) {
                                    if (GameConfig.bitmapFontSupport && fixedLayout) {
                                        int underlineX = curX + ((getSpaceWidth() - charWidth(95)) >> 1);
                                        if(curY >= visibleTop && curY <= visibleBottom)
                                            imageSource.drawChar(g, '_', underlineX, curY);
                                    } else {
                                        int spChar = (char) (charIndex[95]
                                                & 0xFF);
                                        int spaceOffset = (getSpaceWidth()
                                                - charWidth(spChar)) >> 1;
                                        drawFrameSub(g, spChar, curX + spaceOffset, curY, 0, 0, 0);
                                    }
                                }
                            }
                            if (GameConfig.bitmapFontSupport && fixedLayout) {
                                if(curY >= visibleTop && curY <= visibleBottom)
                                    imageSource.drawChar(g, (hasString) ? str.charAt(i) : chars[i], curX, curY);
                                curX += charWidth((hasString) ? str.charAt(i) : chars[i]) + getCharGap();
                            } else {
                                drawFrameSub(g, glyphIndex, curX, curY, 0, 0, 0);
                                curX += charWidth(glyphIndex) + getCharGap();
                            }
                        } else {
                            if (hasModules) {
                                int spChar = (char) (charIndex[95]
                                        & 0xFF);
                                if (GameConfig.bitmapFontSupport && fixedLayout) {
                                    int offset = charWidth(glyphIndex) - charWidth((hasString) ? str.charAt(i) : chars[i]);
                                    if(curY >= visibleTop && curY <= visibleBottom)
                                        imageSource.drawChar(g, '_', curX + (offset >> 1), curY);
                                } else {
                                    int offset = charWidth(glyphIndex) - charWidth(spChar);
                                    drawBitmapSub(curG, 0, spChar, curX + (offset >> 1),
                                            curY, 0, 0, 0);
                                }
                            }
                            if (GameConfig.bitmapFontSupport && fixedLayout) {
                                if(curY >= visibleTop && curY <= visibleBottom)
                                    imageSource.drawChar(g, (hasString) ? str.charAt(i) : chars[i], curX, curY);
                            } else {
                                drawBitmapSub(curG, 0, glyphIndex, curX, curY, 0, 0, 0);
                            }

                            if (GameConfig.bitmapFontSupport && fixedLayout) {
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
            currentPalette = bufferSize;
        }
        GameCore.profileEnd();
    }

    /**
     * Fills result with the separator positions, framed by startIdx - 1 and endIdx, so segment n
     * spans result[n] + 1 up to result[n + 1]. Returns the segment count, one more than the
     * separators found, so result needs room for separators + 2 entries. Example: "ab\ncd" over
     * 0..5 gives {-1, 2, 5} and returns 2. An empty range gives one empty segment.
     */
    private static int findSplits(String fullStr, int startIdx, int endIdx, char sr, int[] result) {
        int cnt = 0;
        result[0] = startIdx - 1;
        for (int i = startIdx; i < endIdx; i++) {
            if (fullStr.charAt(i) == sr) {
                cnt++;
                result[cnt] = i;
            }
        }
        cnt++;
        result[cnt] = endIdx;

        return cnt;
    }

    final void drawMultiLine(Graphics g, String str, int xx, int yy,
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
            yy -= lineHeight * (lineNumA - 1);
        } else if ((anchor & 2) != 0) {
            yy -= lineHeight * (lineNumA - 1) >> 1;
        }

        // Each line is passed as a clipStart/clipEnd range. Both go back to -1 afterwards because
        // drawString honours them on every later call.
        for (int i = 0; i < lineNumA; i++) {
            clipStart = lineStart[i] + 1;
            clipEnd = lineStart[i + 1];
            drawString(g, str, xx, yy + i * lineHeight, anchor, false);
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
        if (GameConfig.bitmapFontSupport && fixedLayout) {
            if(GameConfig.fontScaling && fontScale >= 0) {
                return ((imageSource.charWidth((char)index)
                        * fontScale) >> 8);
            } else {
                return imageSource.charWidth((char) index);
            }
        } else {
            if (GameConfig.fontFramePerChar) {
                if(GameConfig.fontScaling && fontScale >= 0) {
                    return ((getBitmapModuleX(index, 0)
                            * fontScale) >> 8);
                } else {
                    return getBitmapModuleX(index, 0);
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
                    if (GameConfig.fontCharInfoTable) {
                        i = frameFlagsTable[index << 2] & 0xFF;
                    } else {
                        if (GameConfig.moduleIndexShort || (GameConfig.moduleIndexShortOptional && (flags2 & 0x00100000) != 0))
                            i = frameOps[index];
                        else
                            i = frameTypes[index] & 0xff;
                    }
                    // A module index at or past moduleCount yields a width of 0.
                    if (i >= moduleCount) {
                        if (GameConfig.debugChecks) {
                            new StringBuffer().append("Character module not available: c = ").append(index).append("  m = ").append(i >> 1);
                        }
                        i = 0;
                    } else {
                        // Width is the module width minus the glyph's x offset, taken from byte 1
                        // of its info entry or from charShorts / auxBytesX. Example: module width
                        // 9 and offset 1 give 8.
                        if (GameConfig.fontCharInfoTable) {
                            if (GameConfig.fontScaling && fontScale >= 0) {
                                return (((((GameConfig.moduleSizeShort) ? (int) (colorIndexShort[i] & 0xffff) : (int) (moduleOffsetX[i] & 0xff)) - frameFlagsTable[(index << 2) + 1]) * fontScale) >> 8);
                            } else {
                                return (((GameConfig.moduleSizeShort) ? (int) (colorIndexShort[i] & 0xffff) : (int) (moduleOffsetX[i] & 0xff)) - frameFlagsTable[(index << 2) + 1]);
                            }
                        } else {
                            if (GameConfig.fontScaling && fontScale >= 0) {
                                return (((((GameConfig.moduleSizeShort) ? (int) (colorIndexShort[i] & 0xffff) : (int) (moduleOffsetX[i] & 0xff)) - ((GameConfig.fontOffsetsShort) ? (int) (charShorts[index]) : (int) (auxBytesX[index]))) * fontScale) >> 8);
                            } else {
                                return (((GameConfig.moduleSizeShort) ? (int) (colorIndexShort[i] & 0xffff) : (int) (moduleOffsetX[i] & 0xff)) - ((GameConfig.fontOffsetsShort) ? (int) (charShorts[index]) : (int) (auxBytesX[index])));
                            }
                        }
                    }
                }
            }
        }
        return width;
    }

    /**
     * Indices outside 0..paletteCount - 1 are ignored. For bitmap fonts, modulePositions holds two
     * colors per palette: the main color at 2 * index and the shadow color at 2 * index + 1.
     * currentPalette changes even when these are missing.
     */
    final void setCurrentPalette(int index) {
        if (index >= paletteCount || index < 0) {
            return;
        }

        currentPalette = index;

        if (GameConfig.bitmapFontSupport && fixedLayout && imageSource != null) {
            if (modulePositions != null) {
                if (index * 2 + 1 < modulePositions.length) {
                    imageSource.styleFlags = currentPalette;
                    imageSource
                            .setColor(modulePositions[(index * 2 + 0)]);
                    imageSource
                            .setShadowColor(modulePositions[(index * 2 + 1)]);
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
                                                modulePositions.length >> 1)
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

    final void modifyPaletteAlpha(int palletIndx, int alpha) {
        applyPaletteAlpha(palletIndx, alpha, alphaKeepTransparent, alphaMultiply);
    }

    /**
     * When flag1 is set, each entry's alpha is scaled by alpha / 256. Otherwise alpha replaces it:
     * for every entry when flag is false, or when flag is true only for entries with non-zero
     * alpha whose color is not 0xF0F (4444) or 0xFF00FF (int).
     */
    private void applyPaletteAlpha(int palletIdx, int alpha, boolean flag, boolean flag1) {
        if (palletIdx >= paletteCount)
            new StringBuffer().append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ")
                    .append(palletIdx);
        if (GameConfig.palette4444) {
            int i = cachedFrameMaps[palletIdx].length;
            if (flag1)
                for (int j = i - 1; j >= 0; j--) {
                    int j1 = cachedFrameMaps[palletIdx][j] >> 12 & 0xf;
                    // 4444 entries keep alpha in the top nibble. Example: alpha 15 scaled by 128
                    // gives 7.
                    j1 = j1 * alpha >> 8 & 0xf;
                    cachedFrameMaps[palletIdx][j] = (short) (j1 << 12 | cachedFrameMaps[palletIdx][j]
                            & 0xfff);
                }
            else if (!flag) {
                // Only the top four bits of alpha fit the 4444 nibble, so 0x80 becomes 8.
                int k = alpha >> 4 & 0xf;
                for (int k1 = i - 1; k1 >= 0; k1--)
                    cachedFrameMaps[palletIdx][k1] = (short) (k << 12 | cachedFrameMapsInt[palletIdx][k1]
                            & 0xffffff);
            } else {
                int l = alpha >> 4 & 0xf;
                for (int l1 = i - 1; l1 >= 0; l1--)
                    if ((cachedFrameMaps[palletIdx][l1] & 0xfff) != 3855 && cachedFrameMaps[palletIdx][l1] >> 12 != 0)
                        cachedFrameMaps[palletIdx][l1] = (short) (l << 12 | cachedFrameMaps[palletIdx][l1]
                                & 0xfff);

            }
        } else {
            int j1 = cachedFrameMapsInt[palletIdx].length;
            if (flag1) {
                for (int k1 = j1 - 1; k1 >= 0; k1--) {
                    int l1 = cachedFrameMapsInt[palletIdx][k1] >> 24 & 0xff;
                    // Example: alpha 255 scaled by 128 gives 127.
                    l1 = l1 * alpha >> 8 & 0xff;
                    cachedFrameMapsInt[palletIdx][k1] = cachedFrameMapsInt[palletIdx][k1] & 0xffffff | l1 << 24;
                }

                return;
            }
            if (!flag) {
                for (int i2 = j1 - 1; i2 >= 0; i2--)
                    cachedFrameMapsInt[palletIdx][i2] = cachedFrameMapsInt[palletIdx][i2] & 0xffffff | (alpha & 0xff) << 24;

                return;
            }
            for (int j2 = j1 - 1; j2 >= 0; j2--)
                if ((cachedFrameMapsInt[palletIdx][j2] & 0xffffff) != 0xff00ff
                        && cachedFrameMapsInt[palletIdx][j2] >> 24 != 0)
                    cachedFrameMapsInt[palletIdx][j2] = cachedFrameMapsInt[palletIdx][j2] & 0xffffff | (alpha & 0xff) << 24;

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
        alphaKeepTransparent = true;
        alphaMultiply = true;
        if (GameConfig.palette4444) {
            for (int k = 0; k < cachedFrameMaps[primaryPaletteIndex].length; k++)
                if ((cachedFrameMaps[primaryPaletteIndex][k] & 0xfff) != 3855 && cachedFrameMaps[primaryPaletteIndex][k] >> 12 != 0) {
                    cachedFrameMaps[primaryPaletteIndex][k] &= 0xfff;
                    // The red nibble (0xF00) shifted left by 4 lands in the alpha nibble.
                    cachedFrameMaps[primaryPaletteIndex][k] |= (cachedFrameMaps[alphaPaletteIndex][k] & 0xf00) << 4;
                }

        } else {
            for (int i1 = 0; i1 < cachedFrameMapsInt[primaryPaletteIndex].length; i1++)
                if ((cachedFrameMapsInt[primaryPaletteIndex][i1] & 0xffffff) != 0xff00ff
                        && cachedFrameMapsInt[primaryPaletteIndex][i1] >> 24 != 0) {
                    cachedFrameMapsInt[primaryPaletteIndex][i1] &= 0xffffff;
                    // The red byte shifted left by 8 lands in the alpha byte.
                    cachedFrameMapsInt[primaryPaletteIndex][i1] |= (cachedFrameMapsInt[alphaPaletteIndex][i1] & 0xff0000) << 8;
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
    private void renderAll(boolean flag, int i) {
        if (!GameConfig.IMAGECACHE || !GameConfig.IMAGECACHE_SPECIFIC)
            return;
        if (i != 0) {
            alphaLevels = new byte[moduleCount];
            for (int j = 0; j < moduleCount; j++)
                alphaLevels[j] = (byte) i;

        }
        int k = getBitmapModuleTotal();
        if (k == 0)
            return;
        boundsMode = 3;
        int j1 = 0;
        // This is the number of animation entries, taken from whichever table matches the
        // configured animation index width. A missing table counts as 0.
        j1 = !GameConfig.animFrameIndexShort && (!GameConfig.animFrameIndexShortOptional || (flags2 & 0x80000) == 0) ? animFrameCounts == null ? 0 : animFrameCounts.length : animFrameRefs == null ? 0 : animFrameRefs.length;
        if (GameConfig.cacheAllFrameSets) {
            int l = getCurrentFrame();
            // Set -1 covers the default. Sets without cached data are skipped, and the caller's
            // current frame is restored afterwards.
            for (int j2 = -1; j2 < GameConfig.frameSetCount; j2++) {
                if (j2 >= 0 && cachedFrameData[j2] == null)
                    continue;
                setCurrentFrame(j2);
                if (flag)
                    for (int l1 = 0; l1 < k; l1++)
                        drawFrameSub(null, l1, 0, 0, 0, 0, 0);

                for (int k1 = 0; k1 < j1; k1++) {
                    int i2 = getFrameIndex(k1);
                    for (int j3 = 0; j3 < i2; j3++)
                        recordGlyph(null, k1, j3, 0, 0, 0, 0, 0);

                }

            }

            setCurrentFrame(l);
        } else {
            if (flag) {
                for (int k2 = 0; k2 < k; k2++)
                    drawFrameSub(null, k2, 0, 0, 0, 0, 0);

            }
            for (int l2 = 0; l2 < j1; l2++) {
                int k3 = getFrameIndex(l2);
                for (int i3 = 0; i3 < k3; i3++)
                    recordGlyph(null, l2, i3, 0, 0, 0, 0, 0);

            }

        }
        boundsMode = 0;
    }

    /**
     * With a non-null obj, returns true only when recording is off or boundsMode is 0. In
     * boundsMode 2 it appends one entry to the parallel arrays of slot blendMode at recordCount
     * and bumps recordCount, so the caller must ensure the arrays have room. i, j, k, l, j1 and k1
     * are stored as shorts, so bits beyond 16 are lost.
     */
    private boolean recordGlyph(Object obj, int i, int j, int k, int l,
                                int i1, int j1, int k1) {
        if (obj == null)
            return false;
        if (!GameConfig.cacheRecording)
            return true;
        if (boundsMode == 0)
            return true;
        if (boundsMode == 2) {
            cachedObjects[blendMode][recordCount] = obj;
            moduleOffsets[blendMode][recordCount] = (short) i;
            frameOffsets[blendMode][recordCount] = (short) j;
            animTimes[blendMode][recordCount] = (short) k;
            animFrames[blendMode][recordCount] = (short) l;
            cachedPixels[blendMode][recordCount] = i1;
            if (!GameConfig.cacheNoExtraParams) {
                advanceTable[blendMode][recordCount] = (short) j1;
                frameColors[blendMode][recordCount] = (short) k1;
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
}
