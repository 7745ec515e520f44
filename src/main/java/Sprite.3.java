import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds module sizes and per-frame element tables. The GameConfig flags choose the storage: either
 * packed 4-byte records or separate arrays, with byte or short entries.
 */
public final class Sprite {

    /**
     * Standard PNG file signature; PLTE_TYPE and IDAT_TYPE below are the ASCII PNG chunk type
     * names.
     */
    protected static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    protected static final byte[] PLTE_TYPE = {0x50, 0x4C, 0x54, 0x45};
    protected static final byte[] IDAT_TYPE = {0x49, 0x44, 0x41, 0x54};
    public static boolean scaleEnabled;
    public static int scaleShiftX;
    public static int scaleNumY;
    static short[] lookupTable;
    Object[][] cachedObjects;
    short[] moduleWidthsShort;
    short[] moduleHeightsShort;
    byte[] moduleWidths;
    byte[] moduleHeights;
    short[] frameStartIndices;
    byte[] packedFrameElements;
    byte[] frameModuleIndices;
    short[] frameModuleIndicesShort;
    byte[] frameElementFlags;
    short[] frameOffsetXShort;
    short[] frameOffsetYShort;
    byte[] frameOffsetX;
    byte[] frameOffsetY;
    byte[] framePalettes;
    short[][] cachedFrameData;
    private int currentFrame;
    int spriteFlags;
    int currentPalette;
    /**
     * Clip rectangle that blendRegion and fillRegionAlpha apply on top of the destination buffer
     * bounds.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int imageBytes;
    static final int[] COLUMN_ORDER;
    static final int[] ORDER_B;
    static final int[] ORDER_C;
    static final int[] ORDER_D;
    static int dirtyMinY;
    static int renderStateR;
    static int dirtyMaxY;
    static int renderStateT;

    /**
     * Draws one element of a frame at (x, y). Transform bit 1 mirrors dx, bit 2 mirrors dy, and
     * bit 4 swaps the axes. subFrameArg1 and subFrameArg2 are only passed on to drawFrame.
     */
    private void drawTile(Graphics g, int frame, int element, int x, int y, int transform, int subFrameArg1, int subFrameArg2) {
        int index;
        int flags;
        int module;
        if (GameConfig.cachedOffsetsFlag) {
            // 每个元素占 4 字节: 模块, x, y, 标志
            index = (this.frameStartIndices[frame] + element) << 2;
            flags = this.packedFrameElements[index + 3] & 0xFF;
            module = this.packedFrameElements[index] & 0xFF;
        } else {
            index = this.frameStartIndices[frame] + element;
            flags = this.frameElementFlags[index] & 0xFF;
            // Index width is set globally, or per sprite when spriteFlags bit 0x100000 is set. The
            // same test must be used again below.
            if (!GameConfig.shortModuleIndices
                    && (!GameConfig.shortModuleIndicesPerSprite || (this.spriteFlags & 0x100000) == 0)) {
                module = this.frameModuleIndices[index] & 0xFF;
            } else {
                module = this.frameModuleIndicesShort[index];
            }
        }
        // With byte module indices, flag bits 6-7 become index bits 8-9. For example, flags 0xC0
        // with byte 0x05 gives module 0x305, so up to 1024 modules are reachable.
        if (GameConfig.extraLookupsFlag && !GameConfig.shortModuleIndices
                && (!GameConfig.shortModuleIndicesPerSprite || (this.spriteFlags & 0x100000) == 0)) {
            module |= (flags & 0xC0) << 2;
        }
        // This overwrites currentPalette, and the new value stays after the call. It only happens
        // when palettes are global or the sprite has flag 0x4000.
        if (GameConfig.cachedObjects1d && (!GameConfig.palettePerSprite || (this.spriteFlags & 0x4000) != 0)) {
            this.currentPalette = this.framePalettes[index] & 0xFF;
        }
        // paintModule gets the index as it was before remapping. The remapped index is only used
        // for the size lookup.
        final int baseModule = module;
        if (GameConfig.moduleRemapEnabled && (!GameConfig.extraCollisionData || (flags & 0x10) == 0)
                && this.currentFrame >= 0) {
            // A negative currentFrame turns remapping off.
            module = this.cachedFrameData[this.currentFrame][module];
        }
        int width = 0;
        int height = 0;
        // With flag 0x10 the element refers to another frame, so width and height stay 0.
        if (!GameConfig.extraCollisionData || (flags & 0x10) == 0) {
            width = GameConfig.shortModuleSizes ? this.moduleWidthsShort[module] & 0xFFFF : this.moduleWidths[module] & 0xFF;
            height = GameConfig.shortModuleSizes ? this.moduleHeightsShort[module] & 0xFFFF : this.moduleHeights[module] & 0xFF;
        }
        int dx;
        int dy;
        int tmp;
        if (GameConfig.oneTileFlag) {
            if (GameConfig.cachedOffsetsFlag) {
                // Offsets are read as signed values with no mask, so a packed byte gives
                // -128..127.
                dx = this.packedFrameElements[index + 1];
                dy = this.packedFrameElements[index + 2];
            } else {
                dx = GameConfig.frameObjectShort ? this.frameOffsetXShort[index] : this.frameOffsetX[index];
                dy = GameConfig.frameObjectShort ? this.frameOffsetYShort[index] : this.frameOffsetY[index];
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
                flags = Sprite.ORDER_B[flags & 0x7] | flags & ~0x7;
                dx = -dx - width;
            }
            if ((transform & 0x2) != 0x0) {
                flags = Sprite.ORDER_C[flags & 0x7] | flags & ~0x7;
                dy = -dy - height;
            }
            // Rotation is applied after both flips, so the order of these three blocks matters.
            if ((transform & 0x4) != 0x0) {
                flags = Sprite.ORDER_D[flags & 0x7] | flags & ~0x7;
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
            if (GameConfig.cachedOffsetsFlag) {
                // When rotating, the stored x offset becomes dy and the stored y offset becomes
                // dx. For example, stored (4, 6) with width 10 gives dy 4 and dx -16.
                if (!GameConfig.separateDxDyFlag && GameConfig.rotateAdjustsOffsets && (transform & 0x4) != 0x0) {
                    if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets) {
                        if ((transform & 0x1) != 0x0) {
                            dy = -(this.packedFrameElements[index + 1] + height);
                        } else {
                            dy = this.packedFrameElements[index + 1];
                        }
                        if ((transform & 0x2) != 0x0) {
                            dx = this.packedFrameElements[index + 2] + width;
                        } else {
                            dx = -(this.packedFrameElements[index + 2] + width);
                        }
                    } else {
                        dy = this.packedFrameElements[index + 1];
                        dx = -(this.packedFrameElements[index + 2] + width);
                    }
                } else {
                    if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets) {
                        if ((transform & 0x1) != 0x0) {
                            dx = -(this.packedFrameElements[index + 1] + width);
                        } else {
                            dx = this.packedFrameElements[index + 1];
                        }
                        if ((transform & 0x2) != 0x0) {
                            dy = -(this.packedFrameElements[index + 2] + height);
                        } else {
                            dy = this.packedFrameElements[index + 2];
                        }
                    } else {
                        dx = this.packedFrameElements[index + 1];
                        dy = this.packedFrameElements[index + 2];
                    }
                }
            } else if (!GameConfig.separateDxDyFlag && GameConfig.rotateAdjustsOffsets && (transform & 0x4) != 0x0) {
                if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets) {
                    if ((transform & 0x1) != 0x0) {
                        dy = -((GameConfig.frameObjectShort ? this.frameOffsetXShort[index] : this.frameOffsetX[index]) + height);
                    } else {
                        dy = GameConfig.frameObjectShort ? this.frameOffsetXShort[index] : this.frameOffsetX[index];
                    }
                    if ((transform & 0x2) != 0x0) {
                        dx = (GameConfig.frameObjectShort ? this.frameOffsetYShort[index] : this.frameOffsetY[index]) + width;
                    } else {
                        dx = -((GameConfig.frameObjectShort ? this.frameOffsetYShort[index] : this.frameOffsetY[index]) + width);
                    }
                } else {
                    dy = GameConfig.frameObjectShort ? this.frameOffsetXShort[index] : this.frameOffsetX[index];
                    dx = -((GameConfig.frameObjectShort ? this.frameOffsetYShort[index] : this.frameOffsetY[index]) + width);
                }
            } else if (!GameConfig.separateDxDyFlag && GameConfig.flipAdjustsOffsets) {
                if ((transform & 0x1) != 0x0) {
                    dx = -((GameConfig.frameObjectShort ? this.frameOffsetXShort[index] : this.frameOffsetX[index]) + width);
                } else {
                    dx = GameConfig.frameObjectShort ? this.frameOffsetXShort[index] : this.frameOffsetX[index];
                }
                if ((transform & 0x2) == 0x0) {
                    dy = GameConfig.frameObjectShort ? this.frameOffsetYShort[index] : this.frameOffsetY[index];
                } else {
                    dy = -((GameConfig.frameObjectShort ? this.frameOffsetYShort[index] : this.frameOffsetY[index]) + height);
                }
            } else {
                dx = GameConfig.frameObjectShort ? this.frameOffsetXShort[index] : this.frameOffsetX[index];
                dy = GameConfig.frameObjectShort ? this.frameOffsetYShort[index] : this.frameOffsetY[index];
            }
        }
        // The setting is a percentage, and division truncates toward zero. With 150, dx 10 becomes
        // 15 and dx -7 becomes -10.
        if (GameConfig.scaleOffsetsEnabled && (GameCore.featureFlags & 0x800) != 0) {
            // 按百分比缩放偏移
            final int scale = GameCore.settingsTable[11][1];
            dx = scale * dx / 100;
            dy = scale * dy / 100;
        }
        final int drawX = x + dx;
        final int drawY = y + dy;
        if (GameConfig.extraCollisionData && (flags & 0x10) != 0x0) {
            // Only the low four flag bits are passed on, so bit 0x10 does not reach the callee.
            this.drawFrame(g, module, drawX, drawY, flags & 0xF, subFrameArg1, subFrameArg2);
        } else {
            this.paintModule(g, baseModule, drawX, drawY, flags & 0xF);
        }
    }

    /**
     * Draws module from the cached Image, or else from the cached ARGB ints. It returns false when
     * neither is cached.
     */
    private boolean drawSprite(Graphics g, int module, int x, int y, int transform) {
        boolean flag = false; //是否已绘制
        int width = this.getBoundsWidth(module);
        int height = this.getBoundsHeight(module);
        int offsetX = this.getBoundsX(module);
        int offsetY = this.getBoundsY(module);
        if ((transform & 4) != 0) {
            int tmp = offsetX;
            offsetX = offsetY;
            offsetY = tmp;
        }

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
        if ((image = this.getCachedImageFrame(module, this.currentPalette)) != null) {
            int spriteTransform;
            // A zero entry means no transform is needed, so the cheaper plain drawImage is used.
            if ((spriteTransform = COLUMN_ORDER[transform & 0x7]) == 0) {
                g.drawImage(image, x, y, 0);
                flag = true;
            } else if (GameConfig.useCreateImage) {
                // This builds a new transformed Image on every call.
                g.drawImage(Image.createImage(image, 0, 0, width, height, spriteTransform), x, y, 0);
                flag = true;
            } else {
                g.drawRegion(image, 0, 0, width, height, spriteTransform, x, y, 0);
                flag = true;
            }
        } else {
            int[] rgb;
            if ((rgb = this.getCachedIntFrame(module, this.currentPalette)) != null) {
                // The scan length equals width because the cached ARGB rows are stored without
                // padding.
                GameCore.drawRgb(g, rgb, 0, width, x, y, width, height, true, true, transform);
                flag = true;
            }
        }
        return flag;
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
        int dstIdx = w - (right - left) + (h - (bottom - top)) * dstStride - 1 + dstOffset;
        int srcIdx = srcX + w - (right - left) + (srcY + h - (bottom - top)) * srcWidth - 1;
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

}
