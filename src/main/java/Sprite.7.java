import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
  protected static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
  static final byte[] BYTE_TABLE;

  byte[] moduleTypes;
  byte[] colorIndices;
  int[] colors;
  byte[] alphaLevels;

  /**
   * These bounds are grown, never shrunk, while boundsMode is 1. The max values are exclusive
   * edges.
   */
  static int dirtyMinX;
  static int dirtyMinY;
  static int dirtyMaxX;
  static int dirtyMaxY;

  static boolean forceFlag;
  /**
   * The sign bit freezes the single-module cache key. The lower bits hold palette << 16 | module.
   */
  static int dirtyFlags;

  /**
   * Mode 1 collects bounds and mode 3 records transform usage. Neither mode draws module images.
   */
  static int boundsMode;

  /**
   * When non-null under buffer rendering, culling uses the static clip fields below instead of the
   * Graphics clip.
   */
  static int[] overrideClip;
  static int clipX;
  static int clipY;
  static int clipWidth;
  static int clipHeight;

  static boolean cacheSuppressed;

  /**
   * Indexed by flags & 7, this gives the transform passed to drawRegion or createImage. A value of
   * 0 means none.
   */
  static final int[] COLUMN_ORDER;

  public static boolean scaleEnabled;
  public static boolean loaded;
  public static int scaleShiftX;
  public static int scaleShiftY;
  public static int frameTotal;
  public static int animTotal;
  public static int scaleNumX;
  public static int scaleNumY;

  /**
   * A negative slot disables storing created module images at 836.
   */
  int cacheSlot = -1;

  private int cacheOwner = -1;
  private int cacheStamp = -1;

  private int currentFrame;

  private byte[] rawData;

  private int auxX;
  private int auxY;
  private int auxZ;

  int flags2;

  int paletteCount;
  int currentPalette;

  boolean hasTransparency;
  boolean altAlphaApplied;
  int cacheFlags;

  int moduleCount;
  byte[] frameX;
  byte[] frameY;
  short[] frameOffsetX;
  short[] frameOffsetY;
  short[] colorIndexShort;
  short[] flagsShort;
  byte[] moduleOffsetX;
  byte[] heightBytes;
  short[] moduleVertices;
  byte[] frameData2;
  short[][] cachedFrameData;

  Image[][][] cachedFrames;
  int[][][] cachedModuleMaps;
  Image[][] cachedImages;
  int[][][] animSpanIndices;
  Image[] frameImages;

  static int imageCount;
  static int imageBytes;

  boolean debugLog;

  /**
   * Draws one module at (x, y). The low three bits of flags select mirroring, and bit 2 also swaps
   * the extent. Depending on mode the call may only record usage or bounds, draw a primitive, or
   * draw from cached or freshly decoded pixels. Several paths return without drawing.
   */
  final void paintModule(Graphics graphics, int moduleIndex, int x, int y, int flags) {
    if (Config.paintSkipEnabled && forceFlag) {
      return;
    }

    if (debugLog) {
      StringBuffer sb = new StringBuffer();
      sb.append("PaintModule(g_  ").append(moduleIndex).append(", ").append(x).append(", ").append(y)
          .append(", 0x").append(Integer.toHexString(flags)).append(")");
    }

    // The module index is remapped through the current frame's table before any per-module array
    // is read. Every later lookup uses the remapped index.
    if (Config.frameModuleRemap && currentFrame >= 0) {
      moduleIndex = cachedFrameData[currentFrame][moduleIndex];
    }

    // Only record which transform flags the module is drawn with.
    if (Config.moduleUsageTracking && boundsMode == 3) {
      alphaLevels[moduleIndex] |= 1 << (flags & 7);
      return;
    }

    // Sizes are read unsigned, so a stored byte of -56 means 200.
    int width = Config.shortModuleSizes
        ? this.colorIndexShort[moduleIndex] & 0xFFFF
        : this.moduleOffsetX[moduleIndex] & 255;
    int height = Config.shortModuleSizes
        ? this.flagsShort[moduleIndex] & 0xFFFF
        : this.heightBytes[moduleIndex] & 255;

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
    if (Config.primitiveModules && this.moduleTypes[moduleIndex] != 0 && graphics != null) {
      if (Config.primitiveColorIndices) {
        graphics.setColor(this.colorIndices[moduleIndex]);
      } else if (Config.colorEffects) {
        if ((GfxUtil.effectFlags & 128) != 0) {
          graphics.setColor(GfxUtil.transformColor(this.colors[moduleIndex]));
        } else {
          graphics.setColor(this.colors[moduleIndex]);
        }
      } else {
        graphics.setColor(this.colors[moduleIndex]);
      }

      // Scaling truncates, so 33% of 10 gives 3.
      if (Config.scaleEffect && (GfxUtil.effectFlags & 2048) != 0) {
        int percent = GfxUtil.effectParams[11][1];
        width = width * percent / 100;
        height = height * percent / 100;
      }

      switch (this.moduleTypes[moduleIndex]) {
        case 1:
          // MIDP drawRect outlines a box one pixel larger than its width and height. Decrementing
          // first makes the outline cover exactly width by height pixels.
          if (!Config.exactRectSize) {
            width--;
            height--;
          }

          if (Config.colorEffects) {
            if ((GfxUtil.effectFlags & 1024) != 0) {
              int alpha = GfxUtil.effectParams[10][1];
              // The module color's alpha byte is replaced by the effect alpha. For example, alpha
              // 128 on 0x00FF00 gives 0x8000FF00. Only the low 8 bits of alpha survive the shift.
              GfxUtil.drawAlphaRect(
                  graphics, x, y, width, height, this.colors[moduleIndex] & 16777215 | alpha << 24);
            } else {
              GfxUtil.drawRect(x, y, width, height);
            }
          } else {
            GfxUtil.drawRect(x, y, width, height);
          }
          break;
        case 2:
          if (Config.primitiveColorIndices) {
            GfxUtil.fillRect(graphics, x, y, width, height);
          } else {
            // A top byte of 0xFF or 0 takes the plain fillRect path with the color already set.
            // Only partial alpha uses fillColorRect.
            if ((this.colors[moduleIndex] & -16777216) == -16777216
                || (this.colors[moduleIndex] & -16777216) == 0) {
              if (Config.colorEffects) {
                if ((GfxUtil.effectFlags & 1024) != 0) {
                  int alpha = GfxUtil.effectParams[10][1];
                  GfxUtil.setFillColor(this.colors[moduleIndex] & 16777215 | alpha << 24);
                  GfxUtil.fillColorRect(graphics, x, y, width, height);
                } else {
                  GfxUtil.fillRect(graphics, x, y, width, height);
                }
              } else {
                GfxUtil.fillRect(graphics, x, y, width, height);
              }
            } else if (Config.colorEffects) {
              if ((GfxUtil.effectFlags & 128) != 0) {
                GfxUtil.setFillColor(GfxUtil.transformColor(this.colors[moduleIndex]));
                GfxUtil.fillColorRect(graphics, x, y, width, height);
              } else {
                GfxUtil.setFillColor(this.colors[moduleIndex]);
                GfxUtil.fillColorRect(graphics, x, y, width, height);
              }
            } else {
              GfxUtil.setFillColor(this.colors[moduleIndex]);
              GfxUtil.fillColorRect(graphics, x, y, width, height);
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

            int startAngle = this.moduleVertices[base + 0];
            int arcAngle = this.moduleVertices[base + 1];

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
            short x1 = this.moduleVertices[base + 0];
            short y1 = this.moduleVertices[base + 1];
            short x2 = this.moduleVertices[base + 2];
            short y2 = this.moduleVertices[base + 3];
            if (this.moduleTypes[moduleIndex] == 6) {
              graphics.drawLine(x, y, x + x1, y + y1);
              graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
              graphics.drawLine(x, y, x + x2, y + y2);
            } else {
              graphics.fillTriangle(x, y, x + x1, y + y1, x + x2, y + y2);
            }
          }
      }
    } else if (Config.boundsTracking && boundsMode == 1) {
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
    } else if (!Config.bufferRendering || !Config.primitiveModules || this.moduleTypes[moduleIndex] == 0) {
      // Each module's rawData byte holds the stamp it was last built with. Only the low 8 bits of
      // cacheStamp are compared, so 300 is stored as 44. A mismatch rebuilds just this module for
      // the current palette.
      if (Config.lazyModuleCache
          && this.currentPalette == this.cacheOwner
          && this.rawData != null
          && this.rawData[moduleIndex] != (byte) this.cacheStamp) {
        // Suppression is lifted only for this rebuild and then restored, so the caller's setting
        // is unchanged on return.
        boolean saved = cacheSuppressed;
        cacheSuppressed = false;
        buildCacheImages(this.currentPalette, moduleIndex, moduleIndex, -1);
        cacheSuppressed = saved;
        this.rawData[moduleIndex] = (byte) this.cacheStamp;
      }

      if (Config.preRenderedModules) {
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
        if (Config.singleImageModules && (this.flags2 & 536870912) != 0) {
          int cacheIndex = currentPalette;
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
            if (!Config.regionDrawing) {
              graphics.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
            }

            // In this mode slot [0][0] of the palette holds the whole sheet.
            if (!Config.transformedDrawing && (Config.flipImageCache || Config.transformImageCache)) {
              if (Config.byteModuleOffsets) {
                // Byte offsets are read unsigned, from 0 to 255. Short offsets keep their sign.
                if (isImageVisible(
                    this.cachedFrames[cacheIndex][0][0],
                    x,
                    y,
                    width,
                    height,
                    0,
                    this.frameX[moduleIndex] & 255,
                    this.frameY[moduleIndex] & 255)) {
                  graphics.drawImage(
                      this.cachedFrames[cacheIndex][0][0],
                      x - (this.frameX[moduleIndex] & 255),
                      y - (this.frameY[moduleIndex] & 255),
                      0);
                }
              } else if (Config.shortModuleOffsets
                  && isImageVisible(
                      this.cachedFrames[cacheIndex][0][0],
                      x,
                      y,
                      width,
                      height,
                      0,
                      this.frameOffsetX[moduleIndex],
                      this.frameOffsetY[moduleIndex])) {
                graphics.drawImage(
                    this.cachedFrames[cacheIndex][0][0],
                    x - this.frameOffsetX[moduleIndex],
                    y - this.frameOffsetY[moduleIndex],
                    0);
              }
            } else if (!Config.regionDrawing) {
              if (Config.byteModuleOffsets) {
                if (isImageVisible(
                    this.cachedImages[cacheIndex][0],
                    x,
                    y,
                    width,
                    height,
                    0,
                    this.frameX[moduleIndex] & 255,
                    this.frameY[moduleIndex] & 255)) {
                  graphics.drawImage(
                      this.cachedImages[cacheIndex][0],
                      x - (this.frameX[moduleIndex] & 255),
                      y - (this.frameY[moduleIndex] & 255),
                      0);
                }
              } else if (Config.shortModuleOffsets
                  && isImageVisible(
                      this.cachedImages[cacheIndex][0],
                      x,
                      y,
                      width,
                      height,
                      0,
                      this.frameOffsetX[moduleIndex],
                      this.frameOffsetY[moduleIndex])) {
                graphics.drawImage(
                    this.cachedImages[cacheIndex][0],
                    x - this.frameOffsetX[moduleIndex],
                    y - this.frameOffsetY[moduleIndex],
                    0);
              }
            } else if (Config.byteModuleOffsets) {
              if (isImageVisible(
                  this.cachedImages[cacheIndex][0],
                  x,
                  y,
                  width,
                  height,
                  0,
                  this.frameX[moduleIndex] & 255,
                  this.frameY[moduleIndex] & 255)) {
                if (Config.createImageTransform) {
                  graphics.drawImage(
                      Image.createImage(
                          this.cachedImages[cacheIndex][0],
                          this.frameX[moduleIndex] & 255,
                          this.frameY[moduleIndex] & 255,
                          width,
                          height,
                          0),
                      x,
                      y,
                      0);
                } else {
                  graphics.drawRegion(
                      this.cachedImages[cacheIndex][0],
                      this.frameX[moduleIndex] & 255,
                      this.frameY[moduleIndex] & 255,
                      width,
                      height,
                      0,
                      x,
                      y,
                      0);
                }
              }
            } else if (Config.shortModuleOffsets
                && isImageVisible(
                    this.cachedImages[cacheIndex][0],
                    x,
                    y,
                    width,
                    height,
                    0,
                    this.frameOffsetX[moduleIndex],
                    this.frameOffsetY[moduleIndex])) {
              if (Config.createImageTransform) {
                graphics.drawImage(
                    Image.createImage(
                        this.cachedImages[cacheIndex][0],
                        this.frameOffsetX[moduleIndex],
                        this.frameOffsetY[moduleIndex],
                        width,
                        height,
                        0),
                    x,
                    y,
                    0);
              } else {
                graphics.drawRegion(
                    this.cachedImages[cacheIndex][0],
                    this.frameOffsetX[moduleIndex],
                    this.frameOffsetY[moduleIndex],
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
            if (!Config.regionDrawing) {
              graphics.setClip(clipX, clipY, clipW, clipH);
            }
          }
        } else if (!Config.transformedDrawing && (Config.flipImageCache || Config.transformImageCache)) {
          if (this.cachedFrames == null
              || currentPalette >= this.cachedFrames.length
              || this.cachedFrames[currentPalette] == null
              || moduleIndex >= this.cachedFrames[currentPalette].length
              || this.cachedFrames[currentPalette][moduleIndex] == null
              || flags >= this.cachedFrames[currentPalette][moduleIndex].length
              || this.cachedFrames[currentPalette][moduleIndex][flags] == null) {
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
          if (Config.ignoreFlipFlag && Config.perSpriteFlags && (this.flags2 & 33554432) != 0) {
            frameFlags = 0;
          } else {
            frameFlags = flags;
          }

          Image image = null;
          // A flags value past the cached variants leaves the image null, so it is created on
          // demand.
          if (frameFlags < this.cachedFrames[currentPalette][moduleIndex].length) {
            image = this.cachedFrames[currentPalette][moduleIndex][frameFlags];
          }

          if (image == null) {
            image = createImageFromCache(currentPalette, false, moduleIndex, width, height, frameFlags);
          }

          if (isImageVisible(image, x, y, width, height, 0, 0, 0)) {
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
          if (Config.ignoreFlipFlag && Config.perSpriteFlags && (this.flags2 & 33554432) != 0) {
            Image image;
            if ((image = this.cachedImages[currentPalette][moduleIndex]) == null) {
              image = createImageFromCache(currentPalette, false, moduleIndex, width, height, 0);
            }

            if (isImageVisible(image, x, y, width, height, 0, 0, 0)) {
              graphics.drawImage(image, x, y, 0);
            }

            return;
          }

          if (Config.transformedDrawing) {
            if (isImageVisible(
                this.cachedImages[currentPalette][moduleIndex],
                x,
                y,
                width,
                height,
                COLUMN_ORDER[flags & 7],
                0,
                0)) {
              // Transform 0 means no change, so the plain drawImage call avoids a region copy.
              if (COLUMN_ORDER[flags & 7] == 0) {
                graphics.drawImage(this.cachedImages[currentPalette][moduleIndex], x, y, 0);
                return;
              }

              if (Config.createImageTransform) {
                graphics.drawImage(
                    Image.createImage(
                        this.cachedImages[currentPalette][moduleIndex],
                        0,
                        0,
                        width,
                        height,
                        COLUMN_ORDER[flags & 7]),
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
                    COLUMN_ORDER[flags & 7],
                    x,
                    y,
                    0);
              }
            }
          } else if (isImageVisible(this.cachedImages[currentPalette][moduleIndex], x, y, width, height, 0, 0, 0)) {
            graphics.drawImage(this.cachedImages[currentPalette][moduleIndex], x, y, 0);
          }
        }
      } else {
        // A zero or negative size draws nothing. This check comes before clip culling.
        if (width <= 0 || height <= 0) {
          return;
        }

        int[] indexMap = null;
        Image image = null;
        // Skip modules that lie entirely outside the clip area.
        if (!Config.noClipCulling
            && (Config.bufferRendering && overrideClip != null || graphics != null)) {
          int areaX;
          int areaY;
          int areaW;
          int areaH;
          if (Config.bufferRendering && overrideClip != null) {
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
          if (Config.scaleEffect && (GfxUtil.effectFlags & 2048) != 0) {
            int percent = GfxUtil.effectParams[11][1];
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

        // Scaling comes after culling, so culling used unscaled coordinates. When loaded, the
        // position is shifted: 3 << 1 gives 6. Otherwise a ratio is used: 10 * 3 / 2 gives 15, and
        // -5 * 3 / 2 gives -7, because division truncates toward zero. In that case frameTotal and
        // animTotal must be nonzero.
        if (Config.coordinateScaling && scaleEnabled) {
          int tmpX = x;
          x = Config.coordinateScaling ? (loaded ? tmpX << scaleShiftX : tmpX * scaleNumX / frameTotal) : tmpX;
          int tmpY = y;
          y = Config.coordinateScaling ? (loaded ? tmpY << scaleShiftY : tmpY * scaleNumY / animTotal) : tmpY;
        }

        // This swap also restores the stored size, and it stays restored for every later path in
        // this call. If the branch is skipped, width and height stay swapped when bit 2 is set.
        if (Config.singleImageModules && (!Config.perSpriteFlags || (this.flags2 & 536870912) != 0)) {
          if ((flags & 4) != 0) {
            int tmp = width;
            width = height;
            height = tmp;
          }

          if (!Config.perSpriteFlags || (this.flags2 & 536870912) != 0) {
            // The whole sheet as int pixels sits in slot 0, built on first use for the palette.
            if (Config.rgbModules || Config.rgbModulesOptional && (this.cacheFlags & 1) != 0) {
              if (this.cachedModuleMaps == null || this.cachedModuleMaps[currentPalette] == null) {
                buildCacheImages(currentPalette, 0, 0, 0);
              }

              if (isPixelsVisible(
                  this.cachedModuleMaps[currentPalette][0],
                  x,
                  y,
                  width,
                  height,
                  0,
                  0,
                  0)) {
                GfxUtil.drawRgb(
                    graphics,
                    this.cachedModuleMaps[currentPalette][0],
                    0,
                    width,
                    x,
                    y,
                    width,
                    height,
                    this.hasTransparency,
                    this.altAlphaApplied,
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
              if (Config.shortModuleOffsets && (!Config.perSpriteFlags || (this.flags2 & 32) != 0)) {
                srcX = this.frameOffsetX[moduleIndex];
                srcY = this.frameOffsetY[moduleIndex];
              } else if (Config.byteModuleOffsets && (!Config.perSpriteFlags || (this.flags2 & 2) != 0)) {
                srcX = this.frameX[moduleIndex] & 255;
                srcY = this.frameY[moduleIndex] & 255;
              }

              // Transforms 1 and 2 select mirrored copies of the sheet in slots 1 and 2. The
              // source rectangle is mirrored to match: a 128-wide sheet with a module at x 10 and
              // width 20 gives srcX 98. Larger transform codes fall back to slot 0.
              if (Config.pretransformedAtlas) {
                int imgIdx;
                if ((imgIdx = COLUMN_ORDER[flags & 7]) > 2) {
                  imgIdx = 0;
                }

                image = this.cachedImages[currentPalette][imgIdx];
                if (COLUMN_ORDER[flags & 7] == 2) {
                  srcX = image.getWidth() - (srcX + width);
                } else if (COLUMN_ORDER[flags & 7] == 1) {
                  srcY = image.getHeight() - (srcY + height);
                }
              } else {
                image = this.cachedImages[currentPalette][0];
              }

              // This path draws the whole sheet, shifted so the module lands at (x, y) inside a
              // clip cut to the module. Transform flags are not applied here.
              if (Config.clipDrawing) {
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
                if (isImageVisible(image, x, y, width, height, 0, srcX, srcY)) {
                  graphics.drawImage(image, x - srcX, y - srcY, 0);
                }

                graphics.setClip(clipX, clipY, clipW, clipH);
              } else if (isImageVisible(
                  image, x, y, width, height, COLUMN_ORDER[flags & 7], srcX, srcY)) {
                if (Config.createImageTransform) {
                  graphics.drawImage(
                      Image.createImage(image, srcX, srcY, width, height, COLUMN_ORDER[flags & 7]),
                      x,
                      y,
                      0);
                } else {
                  graphics.drawRegion(
                      image, srcX, srcY, width, height, COLUMN_ORDER[flags & 7], x, y, 0);
                }
              }
            }
          }
        }

        // A per-palette frame image, when present, replaces the image chosen above. Byte offsets
        // are checked before short offsets here.
        if (Config.paletteImages) {
          if (this.frameImages != null && this.frameImages[currentPalette] != null) {
            image = this.frameImages[currentPalette];
          }

          if (image != null) {
            int srcX = 0;
            int srcY = 0;
            if (Config.byteModuleOffsets) {
              srcX = this.frameX[moduleIndex] & 255;
              srcY = this.frameY[moduleIndex] & 255;
            } else if (Config.shortModuleOffsets) {
              srcX = this.frameOffsetX[moduleIndex];
              srcY = this.frameOffsetY[moduleIndex];
            }

            if (isImageVisible(image, x, y, width, height, COLUMN_ORDER[flags & 7], srcX, srcY)) {
              if (Config.createImageTransform) {
                graphics.drawImage(
                    Image.createImage(image, srcX, srcY, width, height, COLUMN_ORDER[flags & 7]),
                    x,
                    y,
                    0);
              } else {
                graphics.drawRegion(
                    image, srcX, srcY, width, height, COLUMN_ORDER[flags & 7], x, y, 0);
              }
            }
          }
        }

        // The mask 16777224 is bit 24 plus bit 3. Either bit enables raw decoding for this sprite.
        if (Config.rawModuleDecoding && (!Config.perSpriteFlags || (this.flags2 & 16777224) != 0)) {
          if (Config.skipRawModules) {
            return;
          }

          if (this.cachedImages != null && this.cachedImages[currentPalette] != null) {
            image = this.cachedImages[currentPalette][moduleIndex];
          }

          if (this.cachedModuleMaps != null && this.cachedModuleMaps[currentPalette] != null) {
            indexMap = this.cachedModuleMaps[currentPalette][moduleIndex];
          }

          // The last decoded module is remembered as palette << 16 | module.
          if (Config.singleModuleCache
              && indexMap == null
              && image == null
              && (!Config.singleModuleCache || (dirtyFlags & Integer.MIN_VALUE) == 0)
              && moduleIndex == (dirtyFlags & 0xFFFF)
              && currentPalette == (dirtyFlags & 268369920) >> 16) {
            // The key in dirtyFlags is palette << 16 | module. For example, palette 2 and module 5
            // give 0x00020005. The mask 0x0FFF0000 keeps bits 16 to 27, so palettes above 4095
            // never match. A hit reuses the shared buffer that still holds the last decode.
            indexMap = getCachedIndices((int[]) null);
            if (Config.cacheDebug) {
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
          if (!Config.rgbModules && (!Config.rgbModulesOptional || (this.cacheFlags & 1) == 0)) {
            if (image == null) {
              int[] pixels = indexMap;
              if (indexMap == null) {
                pixels = decodeIntPixels(moduleIndex);
              }

              // If decoding fails, nothing is drawn and the single-module key is left unchanged.
              if (pixels == null) {
                return;
              }

              // The key is recorded only after a successful decode. While the sign bit of
              // dirtyFlags is set, the key stays frozen and no hit is taken.
              if (Config.singleModuleCache && (dirtyFlags & Integer.MIN_VALUE) == 0) {
                dirtyFlags = currentPalette << 16 | moduleIndex;
              }

              // The mask 3552 covers bits 5, 6, 7, 8, 10 and 11. Effects take the stored-size
              // buffer and the original flags, then return output that is already transformed.
              // Flags are therefore reset to 0 and the size is taken from the effect, and null
              // means nothing is drawn.
              if (Config.alwaysRgbDraw || GfxUtil.effectsEnabled && (GfxUtil.effectFlags & 3552) != 0) {
                if (GfxUtil.effectsEnabled && (GfxUtil.effectFlags & 3552) != 0) {
                  if ((pixels =
                          GfxUtil.applyEffects(
                              graphics,
                              pixels,
                              x,
                              y,
                              origWidth,
                              origHeight,
                              flags,
                              transparent,
                              altAlphaApplied))
                      == null) {
                    return;
                  }

                  transparent = GfxUtil.effectAlpha;
                  width = GfxUtil.effectWidth;
                  height = GfxUtil.effectHeight;
                  flags = 0;
                  origWidth = width;
                  origHeight = height;
                  if (Config.rgbImageDraw) {
                    image =
                        Config.forceAlpha
                            ? Image.createRGBImage(pixels, width, height, true)
                            : Image.createRGBImage(pixels, width, height, transparent);
                    graphics.drawImage(image, x, y, 0);
                    return;
                  }
                }

                // This is only taken with a non-negative cache slot. The table is allocated once
                // as paletteCount by moduleCount.
                if (Config.moduleImageCache && this.cacheSlot >= 0) {
                  if (this.cachedImages == null) {
                    this.cachedImages = new Image[this.paletteCount][];

                    for (int paletteIndex = 0; paletteIndex < this.paletteCount; ++paletteIndex) {
                      this.cachedImages[paletteIndex] = new Image[this.moduleCount];
                    }
                  }

                  // With bit 2 set, width and height hold swapped values. Passing them back in
                  // reverse builds the image in stored orientation, and drawRegion then rotates
                  // it.
                  if ((flags & 4) != 0) {
                    image =
                        Config.forceAlpha
                            ? Image.createRGBImage(pixels, height, width, true)
                            : Image.createRGBImage(pixels, height, width, this.hasTransparency);
                  } else {
                    image =
                        Config.forceAlpha
                            ? Image.createRGBImage(pixels, width, height, true)
                            : Image.createRGBImage(pixels, width, height, this.hasTransparency);
                  }

                  // The new image is cached before drawing, so later calls for this palette and
                  // module skip decoding.
                  storeCacheEntry(moduleIndex, image);
                  if (isImageVisible(
                      image,
                      x,
                      y,
                      width,
                      height,
                      COLUMN_ORDER[flags & 7],
                      0,
                      0)) {
                    if (COLUMN_ORDER[flags & 7] == 0) {
                      graphics.drawImage(image, x, y, 0);
                    } else if ((flags & 4) != 0) {
                      graphics.drawRegion(
                          image,
                          0,
                          0,
                          height,
                          width,
                          COLUMN_ORDER[flags & 7],
                          x,
                          y,
                          0);
                    } else {
                      graphics.drawRegion(
                          image, 0, 0, width, height, COLUMN_ORDER[flags & 7], x, y, 0);
                    }
                  }
                  return;
                }

                // drawRgb applies the flags itself, so the pixels stay in stored orientation.
                GfxUtil.drawRgb(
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

              if (Config.bufferRendering && overrideClip != null) {
                GfxUtil.drawRgb(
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
                    Config.forceAlpha
                        ? Image.createRGBImage(pixels, height, width, true)
                        : Image.createRGBImage(pixels, height, width, this.hasTransparency);
              } else {
                image =
                    Config.forceAlpha
                        ? Image.createRGBImage(pixels, width, height, true)
                        : Image.createRGBImage(pixels, width, height, this.hasTransparency);
              }
            }

            // The image's pixels are read back at stored size into the shared buffer, so effects
            // see the same layout as freshly decoded pixels.
            if (GfxUtil.effectsEnabled && (GfxUtil.effectFlags & 3552) != 0) {
              int[] pixels = getCachedIndices((int[]) null);
              GfxUtil.getRgb(image, pixels, 0, origWidth, 0, 0, origWidth, origHeight);
              int[] result;
              if ((result =
                      GfxUtil.applyEffects(
                          graphics,
                          pixels,
                          x,
                          y,
                          origWidth,
                          origHeight,
                          flags,
                          transparent,
                          altAlphaApplied))
                  == null) {
                return;
              }

              boolean resultAlpha = GfxUtil.effectAlpha;
              int resultWidth = GfxUtil.effectWidth;
              int resultHeight = GfxUtil.effectHeight;
              if (!Config.rgbImageDraw) {
                GfxUtil.drawRgb(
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
                  Config.forceAlpha
                      ? Image.createRGBImage(result, resultWidth, resultHeight, true)
                      : Image.createRGBImage(result, resultWidth, resultHeight, resultAlpha);
              graphics.drawImage(effectImage, x, y, 0);
            } else {
              int imageWidth = image.getWidth();
              int imageHeight = image.getHeight();
              // In override-clip buffer mode an Image is never drawn directly. Its pixels go
              // through drawRgb with the transform flags.
              if (Config.bufferRendering && overrideClip != null) {
                int[] pixels = getCachedIndices((int[]) null);
                GfxUtil.getRgb(image, pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                GfxUtil.drawRgb(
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
              if (isImageVisible(image, x, y, imageWidth, imageHeight, COLUMN_ORDER[flags & 7], 0, 0)) {
                if (COLUMN_ORDER[flags & 7] == 0) {
                  graphics.drawImage(image, x, y, 0);
                  return;
                }

                if (Config.createImageTransform) {
                  graphics.drawImage(
                      Image.createImage(image, 0, 0, imageWidth, imageHeight, COLUMN_ORDER[flags & 7]),
                      x,
                      y,
                      0);
                  return;
                }

                graphics.drawRegion(
                    image, 0, 0, imageWidth, imageHeight, COLUMN_ORDER[flags & 7], x, y, 0);
              }
            }
          } else {
            // This RGB path never creates an Image. Decoded pixels go straight to drawRgb, using
            // the stored width as the scan length.
            if (indexMap == null) {
              indexMap = decodeIntPixels(moduleIndex);
              if (Config.singleModuleCache && (dirtyFlags & Integer.MIN_VALUE) == 0) {
                dirtyFlags = currentPalette << 16 | moduleIndex;
              }
            }

            if (GfxUtil.effectsEnabled && (GfxUtil.effectFlags & 3552) != 0) {
              if ((indexMap =
                      GfxUtil.applyEffects(
                          graphics,
                          indexMap,
                          x,
                          y,
                          origWidth,
                          origHeight,
                          flags,
                          transparent,
                          altAlphaApplied))
                  == null) {
                return;
              }

              transparent = GfxUtil.effectAlpha;
              width = GfxUtil.effectWidth;
              height = GfxUtil.effectHeight;
              flags = 0;
              origWidth = width;
              origHeight = height;
              if (Config.rgbImageDraw) {
                image =
                    Config.forceAlpha
                        ? Image.createRGBImage(indexMap, width, height, true)
                        : Image.createRGBImage(indexMap, width, height, transparent);
                graphics.drawImage(image, x, y, 0);
                return;
              }
            }

            // Raw flags are passed here. The image paths pass COLUMN_ORDER[flags & 7] instead.
            if (isPixelsVisible(indexMap, x, y, width, height, flags, 0, 0)) {
              GfxUtil.drawRgb(
                  graphics,
                  indexMap,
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
}
