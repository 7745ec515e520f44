/**
 * Holds per-sprite palette and encoding settings. Decoded pixels go into static buffers shared by
 * all instances, so each decode overwrites the previous result, and callers must use the output
 * before decoding another sprite.
 */
public final class Sprite {

    public static int sharedCount;

    /**
     * Encoding tag. A branch is taken only when the tag matches and the matching GameConfig flag
     * is also on.
     */
    short colorDepth;
    /**
     * indexShift and indexMask split a run byte into a count (high bits) and a palette index (low
     * bits). They are used only by the run-length encodings that pack both into one byte.
     */
    int indexShift;
    int indexMask;
    int currentPalette;
    /**
     * One 16-bit palette per slot, selected by currentPalette.
     */
    short[][] cachedFrameMaps;
    /**
     * Shared 16-bit pixel output, used when setting65 is on and setting69 is off.
     */
    static short[] delayTable;
    /**
     * One 32-bit palette per slot, selected by currentPalette. The top byte of an entry is its
     * alpha, and zero marks the entry used for padding.
     */
    int[][] cachedFrameMapsInt;
    static byte[] decodedBytes;
    static int[] bufferA;

    // Decodes the encoded pixel data into the shared temp buffer matching the configured color mode.
    private boolean checkDecodeRange(byte[] inputArray, int currentIdx, int value, int sizeY) {
        // value is the width and sizeY the height in pixels, so valuePxs is the pixel count.
        // currentIdx is where decoding starts in inputArray. Output goes to exactly one shared
        // static buffer: bufferA if setting69 is on, else delayTable if setting65 is on, else
        // decodedBytes.
        int iterator = 0;
        int valuePxs = value * sizeY;
        // Each output buffer is allocated once, at GameConfig.setting28 cells, and never grown.
        // The sprite, including any padding, must fit in it. The writes below index it directly.
        if (GameConfig.setting69) {
            if (bufferA == null) {
                bufferA = new int[GameConfig.setting28];
            }
            if (value * sizeY > bufferA.length) {
                new StringBuffer().append("ERROR: sizeX x sizeY > temp_int.length (").append(value).append(" x ").append(sizeY).append(" = ").append(value * sizeY).append(" > ").append(bufferA.length).append(") !!!");
            }
        } else if (GameConfig.setting65) {
            if (delayTable == null) {
                delayTable = new short[GameConfig.setting28];
            }
            if (value * sizeY > delayTable.length) {
                new StringBuffer().append("ERROR: sizeX x sizeY > temp_short.length (").append(value).append(" x ").append(sizeY).append(" = ").append(value * sizeY).append(" > ").append(delayTable.length).append(") !!!");
            }
        } else {
            if (decodedBytes == null) {
                decodedBytes = new byte[GameConfig.setting28];
            }
            if (value * sizeY > decodedBytes.length) {
                new StringBuffer().append("ERROR: sizeX x sizeY > temp_byte.length (").append(value).append(" x ").append(sizeY).append(" = ").append(value * sizeY).append(" > ").append(decodedBytes.length).append(") !!!");
            }
        }
        // Palette lookup happens before any pixel is written. A missing palette set, or a missing
        // entry at currentPalette, returns false and leaves the buffer unchanged. If both
        // setting65 and setting69 are on, both palette sets must be present, and the 32-bit path
        // is the one used.
        short[] table = null;
        int[] tableInt = null;
        if (GameConfig.setting65) {
            if (cachedFrameMaps == null) {
                return false;
            }
            table = cachedFrameMaps[currentPalette];
            if (table == null) {
                return false;
            }
        }
        if (GameConfig.setting69) {
            if (cachedFrameMapsInt == null) {
                return false;
            }
            tableInt = cachedFrameMapsInt[currentPalette];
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
        // may write past valuePxs, since the loop only stops between bytes.
        if (GameConfig.setting110 && colorDepth == 25840) {
            while (iterator < valuePxs) {
                int index = inputArray[currentIdx++] & 0xff;
                if (GameConfig.setting69) {
                    color = tableInt[index & indexMask];
                } else if (GameConfig.setting65) {
                    colorSmall = table[index & indexMask];
                } else {
                    colorByte = (byte) (index & indexMask);
                }
                int number = index >> indexShift;
                while (number-- >= 0) {
                    if (GameConfig.setting69) {
                        bufferA[iterator++] = color;
                    } else if (GameConfig.setting65) {
                        delayTable[iterator++] = colorSmall;
                    } else {
                        decodedBytes[iterator++] = colorByte;
                    }
                }
            }
        } else if (GameConfig.setting111 && colorDepth == 10225) {
            // A byte above 127 starts a run: the byte minus 128 is the count, and the next byte is
            // the colour. For example, 0x85 0x10 gives index 16 five times. A byte of 128 still
            // uses up the colour byte but writes nothing. A byte of 127 or less is a single
            // literal index.
            while (iterator < valuePxs) {
                int index;
                if ((index = inputArray[currentIdx++] & 0xff) > 127) {
                    int colorValue = inputArray[currentIdx++] & 0xff;
                    if (GameConfig.setting69) {
                        color = tableInt[colorValue];
                    } else if (GameConfig.setting65) {
                        colorSmall = table[colorValue];
                    } else {
                        colorByte = (byte) colorValue;
                    }
                    for (index -= 128; index-- > 0; ) {
                        if (GameConfig.setting69) {
                            bufferA[iterator++] = color;
                        } else if (GameConfig.setting65) {
                            delayTable[iterator++] = colorSmall;
                        } else {
                            decodedBytes[iterator++] = colorByte;
                        }
                    }
                } else if (GameConfig.setting69) {
                    bufferA[iterator++] = tableInt[index];
                } else if (GameConfig.setting65) {
                    delayTable[iterator++] = table[index];
                } else {
                    decodedBytes[iterator++] = (byte) index;
                }
            }
        } else if (GameConfig.setting112 && colorDepth == 22258) {
            // Byte meanings are the reverse of the previous encoding. Above 127, the byte minus
            // 128 literal indices follow, so 0x83 a b c gives a, b, c. Otherwise the byte is a
            // count and the next byte is the repeated colour, so 0x04 x gives four x. A count of 0
            // still uses up one colour byte.
            while (iterator < valuePxs) {
                int index;
                if ((index = inputArray[currentIdx++] & 0xff) > 127) {
                    index -= 128;
                    while (index-- > 0) {
                        if (GameConfig.setting69) {
                            bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 0xff];
                        } else if (GameConfig.setting65) {
                            delayTable[iterator++] = table[inputArray[currentIdx++] & 0xff];
                        } else {
                            decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xff);
                        }
                    }
                } else {
                    if (GameConfig.setting69) {
                        color = tableInt[inputArray[currentIdx++] & 0xff];
                    } else if (GameConfig.setting65) {
                        colorSmall = table[inputArray[currentIdx++] & 0xff];
                    } else {
                        colorByte = (byte) (inputArray[currentIdx++] & 0xff);
                    }
                    while (index-- > 0) {
                        if (GameConfig.setting69) {
                            bufferA[iterator++] = color;
                        } else if (GameConfig.setting65) {
                            delayTable[iterator++] = colorSmall;
                        } else {
                            decodedBytes[iterator++] = colorByte;
                        }
                    }
                }
            }
        } else if (GameConfig.setting109 && colorDepth == 5632) {
            // Two pixels per byte, high nibble first. An odd pixel count rounds up to whole bytes:
            // 5 pixels read 3 bytes and write 6 cells, with the extra cell just past valuePxs.
            int odd = (valuePxs & 1) == 0 ? 0 : 2;
            int num = (valuePxs + odd) >> 1;
            while (--num >= 0) {
                if (GameConfig.setting69) {
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 4 & 0xf];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 0xf];
                } else if (GameConfig.setting65) {
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 4 & 0xf];
                    delayTable[iterator++] = table[inputArray[currentIdx++] & 0xf];
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 4 & 0xf);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xf);
                }
            }
        } else if (GameConfig.setting108 && colorDepth == 1024) {
            // Four 2-bit pixels per byte, most significant pair first. For example, 10 pixels read
            // (10 + 4) >> 2 = 3 bytes and write 12 cells.
            int odd = (valuePxs & 3) == 0 ? 0 : 4;
            int num = (valuePxs + odd) >> 2;
            while (--num >= 0) {
                if (GameConfig.setting69) {
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 6 & 3];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 4 & 3];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 2 & 3];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 3];
                } else if (GameConfig.setting65) {
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 6 & 3];
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 4 & 3];
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 2 & 3];
                    delayTable[iterator++] = table[inputArray[currentIdx++] & 3];
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 6 & 3);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 4 & 3);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] >> 2 & 3);
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 3);
                }
            }
        } else if (GameConfig.setting107 && colorDepth == 512) {
            // Eight 1-bit pixels per byte, high bit first. For example, 13 pixels read (13 + 8) >>
            // 3 = 2 bytes and write 16 cells.
            int odd = (valuePxs & 7) == 0 ? 0 : 8;
            int num = (valuePxs + odd) >> 3;
            while (--num >= 0) {
                if (GameConfig.setting69) {
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 7 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 6 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 5 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 4 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 3 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 2 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx] >> 1 & 1];
                    bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 1];
                } else if (GameConfig.setting65) {
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 7 & 1];
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 6 & 1];
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 5 & 1];
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 4 & 1];
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 3 & 1];
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 2 & 1];
                    delayTable[iterator++] = table[inputArray[currentIdx] >> 1 & 1];
                    delayTable[iterator++] = table[inputArray[currentIdx++] & 1];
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
        } else if (GameConfig.setting113 && colorDepth == 22018) {
            // One full byte per pixel, used as a palette index from 0 to 255.
            while (--valuePxs >= 0) {
                if (GameConfig.setting69) {
                    bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 0xff];
                } else if (GameConfig.setting65) {
                    delayTable[iterator++] = table[inputArray[currentIdx++] & 0xff];
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xff);
                }
            }
        } else if (GameConfig.setting118 && colorDepth == -23198) {
            while (--valuePxs >= 0) {
                if (GameConfig.setting69) {
                    // Java evaluates operands left to right, so the first currentIdx++ reads the
                    // alpha byte and the second reads the palette index. Swapping the two operands
                    // would swap the bytes.
                    bufferA[iterator++] = (inputArray[currentIdx++] & 0xff) << 24 | tableInt[inputArray[currentIdx++] & 0xff] & 0xffffff;
                } else if (GameConfig.setting65) {
                    delayTable[iterator++] = (short) ((inputArray[currentIdx++] & 0xf0) << 8 | table[inputArray[currentIdx++] & 0xff] & 0xfff);
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xff);
                }
            }
        } else if (GameConfig.setting114 && colorDepth == 933) {
            // One byte per pixel: the top 3 bits are alpha and the low 5 bits index a 32-entry
            // palette. Both fields come from the same byte, so currentIdx advances once after the
            // write.
            while (--valuePxs >= 0) {
                if (GameConfig.setting69) {
                    bufferA[iterator++] = (inputArray[currentIdx] & 0xe0) << 24 | tableInt[inputArray[currentIdx] & 0x1f] & 0xffffff;
                } else if (GameConfig.setting65) {
                    delayTable[iterator++] = (short) ((inputArray[currentIdx] & 0xe0) << 8 | table[inputArray[currentIdx] & 0x1f] & 0xfff);
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] & 0xff);
                }
                currentIdx++;
            }
        } else if (GameConfig.setting115 && colorDepth == 1443) {
            // One byte per pixel: 5 alpha bits and a 3-bit index into an 8-entry palette. For
            // example, 0xFA gives alpha bits 0xF8 and index 2. In 16-bit mode only the top 4 alpha
            // bits survive.
            while (--valuePxs >= 0) {
                if (GameConfig.setting69) {
                    bufferA[iterator++] = (inputArray[currentIdx] & 0xf8) << 24 | tableInt[inputArray[currentIdx] & 7] & 0xffffff;
                } else if (GameConfig.setting65) {
                    delayTable[iterator++] = (short) ((inputArray[currentIdx] & 0xf0) << 8 | table[inputArray[currentIdx] & 7] & 0xfff);
                } else {
                    decodedBytes[iterator++] = (byte) (inputArray[currentIdx] & 0xff);
                }
                currentIdx++;
            }
        } else if (GameConfig.setting116 && colorDepth == -24476) {
            // Indices are 6 bits wide, so four pixels take three bytes, most significant bits
            // first. The phase counter cycles from 0 to 3 and resets after the fourth pixel.
            // Phases 1 and 2 join the tail of one byte with the head of the next. Masking is done
            // before shifting, so a negative byte never adds sign bits.
            int index = 0;
            while (iterator < valuePxs) {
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
            int v = 0;
            // This second pass reads the 6-bit index already stored in bufferA[v] and then
            // overwrites that same cell with the final colour. This works because each cell is
            // read before it is written. An alpha byte follows the packed index data, one per
            // pixel.
            while (--valuePxs >= 0) {
                if (GameConfig.setting69) {
                    bufferA[v] = (inputArray[currentIdx++] & 0xff) << 24 | tableInt[bufferA[v] & 0xff] & 0xffffff;
                    v++;
                } else if (GameConfig.setting65) {
                    delayTable[v] = (short) ((inputArray[currentIdx++] & 0xf0) << 8 | table[inputArray[v] & 0xff] & 0xfff);
                    v++;
                } else {
                    decodedBytes[v++] = (byte) (inputArray[currentIdx++] & 0xff);
                }
            }
        } else if (GameConfig.setting117 && colorDepth == -24280) {
            // Indices are 7 bits wide, so eight pixels take seven bytes. Phases 1 to 6 each take
            // the leftover low bits of one byte and the high bits of the next. Phase 7 consumes
            // the final 7 bits and restarts the cycle.
            int index = 0;
            while (iterator < valuePxs) {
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
            int v = 0;
            while (--valuePxs >= 0) {
                if (GameConfig.setting69) {
                    bufferA[v] = (inputArray[currentIdx++] & 0xff) << 24 | tableInt[bufferA[v] & 0xff] & 0xffffff;
                    v++;
                } else if (GameConfig.setting65) {
                    delayTable[v] = (short) ((inputArray[currentIdx++] & 0xf0) << 8 | table[inputArray[v] & 0xff] & 0xfff);
                    v++;
                } else {
                    decodedBytes[v++] = (byte) (inputArray[currentIdx++] & 0xff);
                }
            }
        } else if (GameConfig.setting119 && colorDepth == -22976) {
            while (iterator < valuePxs) {
                int v = inputArray[currentIdx++] & 0xff;
                if (GameConfig.setting69) {
                    color = tableInt[v & indexMask];
                } else if (GameConfig.setting65) {
                    colorSmall = table[v & indexMask];
                } else {
                    colorByte = (byte) (v & indexMask);
                }
                int number = v >> indexShift;
                while (number-- >= 0) {
                    if (GameConfig.setting69) {
                        bufferA[iterator++] = color;
                    } else if (GameConfig.setting65) {
                        delayTable[iterator++] = colorSmall;
                    } else {
                        decodedBytes[iterator++] = colorByte;
                    }
                }
            }
            int current = 0;
            // Alpha comes as a separate stream after the colour data. A byte of 254 is an escape:
            // it is followed by a count and then an alpha repeated that many times. Any other byte
            // is the alpha for one pixel. An alpha of exactly 254 can only be written through the
            // escape, as 254, 1, 254.
            while (current < valuePxs) {
                int alpha;
                if ((alpha = inputArray[currentIdx++] & 0xff) == 254) {
                    int number = inputArray[currentIdx++] & 0xff;
                    alpha = inputArray[currentIdx++] & 0xff;
                    while (number-- > 0) {
                        if (GameConfig.setting69) {
                            bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                            current++;
                        } else if (GameConfig.setting65) {
                            delayTable[current] = (short) ((alpha & 0xf0) << 8 | delayTable[current] & 0xfff);
                            current++;
                        }
                    }
                } else if (GameConfig.setting69) {
                    bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                    current++;
                } else if (GameConfig.setting65) {
                    // In 16-bit mode only the top nibble of alpha is kept, placed in bits 12 to 15
                    // above a 12-bit colour.
                    delayTable[current] = (short) ((alpha & 0xf0) << 8 | delayTable[current] & 0xfff);
                    current++;
                }
            }
        } else if (GameConfig.setting120 && colorDepth == -24281) {
            while (iterator < valuePxs) {
                int index;
                if ((index = inputArray[currentIdx++] & 0xff) > 127) {
                    int colorValue = inputArray[currentIdx++] & 0xff;
                    if (GameConfig.setting69) {
                        color = tableInt[colorValue];
                    } else if (GameConfig.setting65) {
                        colorSmall = table[colorValue];
                    } else {
                        colorByte = (byte) colorValue;
                    }
                    for (index -= 128; index-- > 0; ) {
                        if (GameConfig.setting69) {
                            bufferA[iterator++] = color;
                        } else if (GameConfig.setting65) {
                            delayTable[iterator++] = colorSmall;
                        } else {
                            decodedBytes[iterator++] = colorByte;
                        }
                    }
                } else if (GameConfig.setting69) {
                    bufferA[iterator++] = tableInt[index];
                } else if (GameConfig.setting65) {
                    delayTable[iterator++] = table[index];
                } else {
                    decodedBytes[iterator++] = (byte) index;
                }
            }
            int current = 0;
            while (current < valuePxs) {
                int alpha;
                if ((alpha = inputArray[currentIdx++] & 0xff) == 254) {
                    int number = inputArray[currentIdx++] & 0xff;
                    alpha = inputArray[currentIdx++] & 0xff;
                    while (number-- > 0) {
                        if (GameConfig.setting69) {
                            bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                            current++;
                        } else if (GameConfig.setting65) {
                            delayTable[current] = (short) ((alpha & 0xf0) << 8 | delayTable[current] & 0xfff);
                            current++;
                        }
                    }
                } else if (GameConfig.setting69) {
                    bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                    current++;
                } else if (GameConfig.setting65) {
                    delayTable[current] = (short) ((alpha & 0xf0) << 8 | delayTable[current] & 0xfff);
                    current++;
                }
            }
        } else if (GameConfig.setting121 && colorDepth == -23978) {
            while (iterator < valuePxs) {
                int index;
                if ((index = inputArray[currentIdx++] & 0xff) > 127) {
                    index -= 128;
                    while (index-- > 0) {
                        if (GameConfig.setting69) {
                            bufferA[iterator++] = tableInt[inputArray[currentIdx++] & 0xff];
                        } else if (GameConfig.setting65) {
                            delayTable[iterator++] = table[inputArray[currentIdx++] & 0xff];
                        } else {
                            decodedBytes[iterator++] = (byte) (inputArray[currentIdx++] & 0xff);
                        }
                    }
                } else {
                    if (GameConfig.setting69) {
                        color = tableInt[inputArray[currentIdx++] & 0xff];
                    } else if (GameConfig.setting65) {
                        colorSmall = table[inputArray[currentIdx++] & 0xff];
                    } else {
                        colorByte = (byte) (inputArray[currentIdx++] & 0xff);
                    }
                    while (index-- > 0) {
                        if (GameConfig.setting69) {
                            bufferA[iterator++] = color;
                        } else if (GameConfig.setting65) {
                            delayTable[iterator++] = colorSmall;
                        } else {
                            decodedBytes[iterator++] = colorByte;
                        }
                    }
                }
            }
            int current = 0;
            while (current < valuePxs) {
                int alpha;
                if ((alpha = inputArray[currentIdx++] & 0xff) == 254) {
                    int number = inputArray[currentIdx++] & 0xff;
                    alpha = inputArray[currentIdx++] & 0xff;
                    while (number-- > 0) {
                        if (GameConfig.setting69) {
                            bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                            current++;
                        } else if (GameConfig.setting65) {
                            delayTable[current] = (short) ((alpha & 0xf0) << 8 | delayTable[current] & 0xfff);
                            current++;
                        }
                    }
                } else if (GameConfig.setting69) {
                    bufferA[current] = alpha << 24 | bufferA[current] & 0xffffff;
                    current++;
                } else if (GameConfig.setting65) {
                    delayTable[current] = (short) ((alpha & 0xf0) << 8 | delayTable[current] & 0xfff);
                    current++;
                }
            }
        } else {
            // If no branch matches because the tag is unknown or its flag is off, no pixels are
            // written. Padding still runs and the method still returns true, so the buffer holds
            // whatever the previous decode left there.
            new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(Integer.toHexString(colorDepth));
        }
        // Padding runs after decoding and needs a fill value, which is the index of the first
        // entry in palette 0 whose top byte is zero. If no entry matches, index 0 is used. Palette
        // 0 is searched whatever currentPalette is.
        if (GameConfig.setting76) {
            if (GameConfig.setting69) {
                color = 0;
                for (int v = 0; v < cachedFrameMapsInt[0].length; v++) {
                    if (cachedFrameMapsInt[0][v] >> 24 == 0) {
                        color = v;
                        break;
                    }
                }

            } else if (GameConfig.setting65) {
                colorSmall = 0;
                for (int v = 0; v < cachedFrameMaps[0].length; v++) {
                    if (cachedFrameMaps[0][v] >> 24 == 0) {
                        colorSmall = (short) v;
                        break;
                    }
                }
            } else {
                colorByte = 0;
                for (int v = 0; v < cachedFrameMapsInt[0].length; v++) {
                    if (cachedFrameMapsInt[0][v] >> 24 == 0) {
                        colorByte = (byte) v;
                        break;
                    }
                }
            }
            // Pad width and height up to even sizes, filling the new cells with the transparent color
            int mod_x = value + value % 2;
            // Odd sizes round up by one, so 5 becomes 6 and 6 stays 6.
            int mod_y = sizeY + sizeY % 2;

            // The extra bottom row starts at sizeY * mod_x. Every moved row ends at or before that
            // cell, so filling it before the row moves is fine. The buffer must hold mod_x * mod_y
            // cells; for example, a 5x3 sprite becomes 6x4 and needs 24 cells.
            if (mod_y != sizeY) {
                for (int j = 0; j < mod_x; j++) {
                    if (GameConfig.setting69) {
                        bufferA[sizeY * mod_x + j] = color;
                    } else if (GameConfig.setting65) {
                        delayTable[sizeY * mod_x + j] = colorSmall;
                    } else {
                        decodedBytes[sizeY * mod_x + j] = colorByte;
                    }
                }
            }
            // Rows are moved from stride value to stride mod_x starting with the last row, because
            // each row's new offset is at or past its old one. Moving top-down would overwrite
            // rows not yet moved: with value 5 and mod_x 6, row 1 lands at 6..10 and would cover
            // row 2's source at 10..14.
            for (int v = sizeY - 1; v >= 0; v--) {
                if (GameConfig.setting69) {
                    System.arraycopy(bufferA, value * v, bufferA, mod_x * v, value);
                    if (mod_x != value) {
                        bufferA[v * mod_x + value] = color;
                    }
                } else if (GameConfig.setting65) {
                    System.arraycopy(delayTable, value * v, delayTable, mod_x * v, value);
                    if (mod_x != value) {
                        delayTable[v * mod_x + value] = colorSmall;
                    }
                } else {
                    System.arraycopy(decodedBytes, value * v, decodedBytes, mod_x * v, value);
                    if (mod_x != value) {
                        decodedBytes[v * mod_x + value] = colorByte;
                    }
                }
            }
        }
        return true;
    }
}
