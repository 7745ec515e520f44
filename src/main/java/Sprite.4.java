public final class Sprite {
   protected static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   protected static final byte[] PLTE_TYPE = new byte[]{80, 76, 84, 69};
   protected static final byte[] chunkTrns = new byte[]{116, 82, 78, 83};
   protected static final byte[] HEADER_DATA;
   protected static final byte[] chunkIend;
   static final byte[] ZLIB_HEADER;
   public static int scaleNumX;
   public static int scaleNumY;
   int moduleCount;
   byte[] frameX;
   byte[] frameY;
   short[] frameOffsetX;
   short[] frameOffsetY;
   short[] colorIndexShort;
   short[] flagsShort;
   byte[] moduleOffsetX;
   byte[] heightBytes;
   byte[] frameDelays;
   short[] frameIndexShorts;
   short[] frameOffsets2;
   byte[] frameBytesA;
   byte[] frameBytesB;
   byte[] extraByteData;
   short[] extraShortData;
   short[] frameCumulativeSizes;
   byte[] frameFlagsTable;
   byte[] frameTypes;
   short[] frameOps;
   byte[] auxBytesW;
   short[] charShorts;
   short[] frameDys;
   byte[] auxBytesX;
   byte[] frameYBytes;
   byte[] frameData2;
   byte[] animFrameCounts;
   short[] animFrameRefs;
   short[] animOffsets;
   byte[] animDurations;
   byte[] animFrameIndexBytes;
   short[] animFrameIndexShorts;
   byte[] animFlags;
   short[] animDxs;
   short[] animDys;
   byte[] animXBytes;
   byte[] animYBytes;
   byte[] animFlags2;
   int flags2;
   /**
    * The clip rectangle is static and shared by every sprite. drawBlendedLine intersects it with
    * the target buffer on each call.
    */
   static int clipX;
   static int clipY;
   static int clipWidth;
   static int clipHeight;
   byte[] moduleTypes;
   byte[] colorIndices;
   int[] colors;
   byte[] alphaLevels;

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

   private int readModules2(int offset, byte[] data) {
      // The count is a little-endian 16-bit value. Through the short cast, values of 32768 and
      // above become negative.
      this.moduleCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(GameConfig.setting159) {
         (new StringBuffer()).append("nModules = ").append(this.moduleCount);
      }

      if(this.moduleCount > 0) {
         if(GameConfig.setting124 && (!GameConfig.setting68 || (this.flags2 & 32) != 0)) {
            this.frameOffsetX = new short[this.moduleCount];
            this.frameOffsetY = new short[this.moduleCount];
         } else if(GameConfig.setting123 && (!GameConfig.setting68 || (this.flags2 & 2) != 0)) {
            this.frameX = new byte[this.moduleCount];
            this.frameY = new byte[this.moduleCount];
         }

         if(GameConfig.setting125) {
            this.colorIndexShort = new short[this.moduleCount];
            this.flagsShort = new short[this.moduleCount];
         } else {
            this.moduleOffsetX = new byte[this.moduleCount];
            this.heightBytes = new byte[this.moduleCount];
         }

         if(GameConfig.setting151) {
            this.moduleTypes = new byte[this.moduleCount];
            if(GameConfig.setting152) {
               this.colorIndices = new byte[this.moduleCount];
            } else {
               this.colors = new int[this.moduleCount];
            }
         }

         // moduleTypes is allocated whenever setting151 is on, but filled only when bit 4 also
         // allows it. Otherwise it stays all zero.
         if(GameConfig.setting151 && (!GameConfig.setting68 || (this.flags2 & 4) != 0)) {
            System.arraycopy(data, offset, this.moduleTypes, 0, this.moduleCount);
            offset += this.moduleCount;
         }

         // This condition must stay identical to the allocation test above, or the read targets an
         // unallocated array.
         if(GameConfig.setting124 && (!GameConfig.setting68 || (this.flags2 & 32) != 0)) {
            // The inner call reads the whole X column, and its returned offset starts the Y
            // column.
            offset = readSamples(data, readSamples(data, offset, this.frameOffsetX, 0, this.moduleCount, false), this.frameOffsetY, 0, this.moduleCount, false);
         } else if(GameConfig.setting123 && (!GameConfig.setting68 || (this.flags2 & 2) != 0)) {
            System.arraycopy(data, offset, this.frameX, 0, this.moduleCount);
            offset += this.moduleCount;
            System.arraycopy(data, offset, this.frameY, 0, this.moduleCount);
            offset += this.moduleCount;
         }

         if(GameConfig.setting125) {
            // Flag bit 16 selects which of the two readSamples encodings the stream uses for these
            // columns.
            if(GameConfig.setting68 && (this.flags2 & 16) == 0) {
               offset = readSamples(data, readSamples(data, offset, this.colorIndexShort, 0, this.moduleCount, true), this.flagsShort, 0, this.moduleCount, true);
            } else {
               offset = readSamples(data, readSamples(data, offset, this.colorIndexShort, 0, this.moduleCount, false), this.flagsShort, 0, this.moduleCount, false);
            }
         } else {
            System.arraycopy(data, offset, this.moduleOffsetX, 0, this.moduleCount);
            offset += this.moduleCount;
            System.arraycopy(data, offset, this.heightBytes, 0, this.moduleCount);
            offset += this.moduleCount;
         }
      }

      if(GameConfig.setting145) {
         if(GameConfig.setting159) {
            (new StringBuffer()).append("Module usage... offset = ").append(offset).append(" _nModules = ").append(this.moduleCount);
         }

         // This is read even when moduleCount is 0, which gives an empty array.
         if(!GameConfig.setting68 || (this.flags2 & 64) != 0) {
            this.alphaLevels = new byte[this.moduleCount];
            System.arraycopy(data, offset, this.alphaLevels, 0, this.moduleCount);
            offset += this.moduleCount;
         }
      }

      return offset;
   }

   private int readFModules(int offset, byte[] data) {
      short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(GameConfig.setting159) {
         (new StringBuffer()).append("nFModules = ").append(count);
      }

      if(count > 0) {
         if(GameConfig.setting96) {
            // four interleaved byte columns per frame module
            this.frameFlagsTable = new byte[count << 2];
            // Each column is stored contiguously in the stream. The call order 0..3 must follow
            // the stream order.
            offset = copyBytesStrided(data, offset, this.frameFlagsTable, count, 0, 4);
            offset = copyBytesStrided(data, offset, this.frameFlagsTable, count, 1, 4);
            offset = copyBytesStrided(data, offset, this.frameFlagsTable, count, 2, 4);
            offset = copyBytesStrided(data, offset, this.frameFlagsTable, count, 3, 4);
         } else {
            if(!GameConfig.setting128 && (!GameConfig.setting127 || (this.flags2 & 1048576) == 0)) {
               this.frameTypes = new byte[count];
            } else {
               this.frameOps = new short[count];
            }

            if(GameConfig.setting131) {
               this.charShorts = new short[count];
               this.frameDys = new short[count];
            } else {
               this.auxBytesX = new byte[count];
               this.frameYBytes = new byte[count];
            }

            this.auxBytesW = new byte[count];
            // The allocation above picks shorts under the same flags. With bit 1048576 set, wide
            // values use the other readSamples encoding.
            if(!GameConfig.setting128 && !GameConfig.setting127 || (this.flags2 & 1048576) == 0) {
               if(GameConfig.setting128) {
                  offset = readSamples(data, offset, this.frameOps, 0, count, true);
               } else {
                  System.arraycopy(data, offset, this.frameTypes, 0, count);
                  offset += count;
               }
            } else {
               offset = readSamples(data, offset, this.frameOps, 0, count, false);
            }

            if(GameConfig.setting131) {
               if(GameConfig.setting68 && (this.flags2 & 1024) == 0) {
                  offset = readSamples(data, readSamples(data, offset, this.charShorts, 0, count, true), this.frameDys, 0, count, true);
               } else {
                  offset = readSamples(data, readSamples(data, offset, this.charShorts, 0, count, false), this.frameDys, 0, count, false);
               }
            } else {
               System.arraycopy(data, offset, this.auxBytesX, 0, count);
               offset += count;
               System.arraycopy(data, offset, this.frameYBytes, 0, count);
               offset += count;
            }

            if(GameConfig.setting132 && (!GameConfig.setting68 || (this.flags2 & 16384) != 0)) {
               this.frameData2 = new byte[count];
               System.arraycopy(data, offset, this.frameData2, 0, count);
               offset += count;
            }

            System.arraycopy(data, offset, this.auxBytesW, 0, count);
            offset += count;
         }
      }

      return offset;
   }

   private int readFrames2(int offset, byte[] data) {
      // This tests the same flag bit as the cumulative-size table below. Both must agree, or the
      // stream offset drifts.
      if(GameConfig.setting154 && (this.flags2 & '耀') != 0) {
         short extraCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
         if((this.flags2 & 1024) == 0) {
            // Each extra entry holds four values, stored as bytes unless flag bit 1024 selects
            // shorts.
            this.extraByteData = new byte[extraCount << 2];
            System.arraycopy(data, offset, this.extraByteData, 0, extraCount << 2);
            offset += extraCount << 2;
         } else {
            this.extraShortData = new short[extraCount << 2];
            offset = readSamples(data, offset, this.extraShortData, 0, extraCount << 2, false);
         }
      }

      short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(GameConfig.setting159) {
         (new StringBuffer()).append("nFrames = ").append(count);
      }

      if(count > 0) {
         if(!GameConfig.setting130 && (!GameConfig.setting129 || (this.flags2 & 2048) == 0)) {
            this.frameDelays = new byte[count];
         } else {
            this.frameIndexShorts = new short[count];
         }

         this.frameOffsets2 = new short[count];
         // The running sum is a short, so totals past 32767 wrap.
         short runningOffset = 0;
         if(!GameConfig.setting130 && !GameConfig.setting129 || (this.flags2 & 2048) == 0) {
            if(GameConfig.setting130) {
               offset = readSamples(data, offset, this.frameIndexShorts, 0, count, true);
            } else {
               System.arraycopy(data, offset, this.frameDelays, 0, count);
               offset += count;
            }
         } else {
            offset = readSamples(data, offset, this.frameIndexShorts, 0, count, false);
         }

         // Here the offsets are computed rather than read, as prefix sums of getModuleWidth.
         // Widths 3 and 2 give offsets 0 and 3. No stream bytes are consumed.
         if(GameConfig.setting134) {
            for(int i = 0; i < count; ++i) {
               this.frameOffsets2[i] = runningOffset;
               runningOffset += this.getModuleWidth(i);
            }
         } else {
            offset = readSamples(data, offset, this.frameOffsets2, 0, count, false);
         }

         if(GameConfig.setting154 && (this.flags2 & '耀') != 0) {
            // There is one extra slot, so the size of frame i is entry i+1 minus entry i. Stream
            // bytes 2 and 3 give 0, 2, 5. Bytes are signed, so values of 128 and above subtract.
            this.frameCumulativeSizes = new short[count + 1];
            short total = 0;

            for(int i = 0; i < count; ++i) {
               this.frameCumulativeSizes[i] = total;
               total += data[offset++];
            }

            this.frameCumulativeSizes[this.frameCumulativeSizes.length - 1] = total;
         }

         if(!GameConfig.setting155) {
            if(GameConfig.setting74) {
               int size = count << 2;
               if((this.flags2 & 1024) == 0) {
                  this.frameBytesA = new byte[size];
                  offset = copyBytesStrided(data, offset, this.frameBytesA, count, 0, 4);
                  offset = copyBytesStrided(data, offset, this.frameBytesA, count, 1, 4);
                  offset = copyBytesStrided(data, offset, this.frameBytesA, count, 2, 4);
                  offset = copyBytesStrided(data, offset, this.frameBytesA, count, 3, 4);
               }
            } else if((this.flags2 & 1024) == 0) {
               // When the table isn't kept, its bytes are still skipped so later fields stay
               // aligned. The table is 4 bytes per frame, or 8 when bit 1024 selects shorts.
               offset += count << 2;
            } else {
               offset += count << 3;
            }
         }

         if(GameConfig.setting156 && (!GameConfig.setting68 || (this.flags2 & 8192) != 0)) {
            int size = count << 2;
            if((this.flags2 & 1024) == 0) {
               this.frameBytesB = new byte[size];
               offset = copyBytesStrided(data, offset, this.frameBytesB, count, 0, 4);
               offset = copyBytesStrided(data, offset, this.frameBytesB, count, 1, 4);
               offset = copyBytesStrided(data, offset, this.frameBytesB, count, 2, 4);
               offset = copyBytesStrided(data, offset, this.frameBytesB, count, 3, 4);
            }
         }
      }

      return offset;
   }

   private int readAnimFrames2(int offset, byte[] data) {
      short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(GameConfig.setting159) {
         (new StringBuffer()).append("nAFrames = ").append(count);
      }

      if(count > 0) {
         if(GameConfig.setting96) {
            // five interleaved byte columns per animation frame
            this.animDurations = new byte[count * 5];
            offset = copyBytesStrided(data, offset, this.animDurations, count, 0, 5);
            offset = copyBytesStrided(data, offset, this.animDurations, count, 1, 5);
            offset = copyBytesStrided(data, offset, this.animDurations, count, 2, 5);
            offset = copyBytesStrided(data, offset, this.animDurations, count, 3, 5);
            offset = copyBytesStrided(data, offset, this.animDurations, count, 4, 5);
         } else {
            if(!GameConfig.setting139 && (!GameConfig.setting138 || (this.flags2 & 2097152) == 0)) {
               this.animFrameIndexBytes = new byte[count];
            } else {
               this.animFrameIndexShorts = new short[count];
            }

            this.animFlags = new byte[count];
            if(GameConfig.setting135) {
               this.animDxs = new short[count];
               this.animDys = new short[count];
            } else {
               this.animXBytes = new byte[count];
               this.animYBytes = new byte[count];
            }

            this.animFlags2 = new byte[count];
            // This pairs with the allocation above. Byte indices are read straight, and shorts use
            // the encoding chosen by bit 2097152.
            if(!GameConfig.setting139 && !GameConfig.setting138 || (this.flags2 & 2097152) == 0) {
               if(GameConfig.setting139) {
                  offset = readSamples(data, offset, this.animFrameIndexShorts, 0, count, true);
               } else {
                  System.arraycopy(data, offset, this.animFrameIndexBytes, 0, count);
                  offset += count;
               }
            } else {
               offset = readSamples(data, offset, this.animFrameIndexShorts, 0, count, false);
            }

            // The field order is fixed by the stream: indices, flags, x/y, then the second flag
            // byte.
            System.arraycopy(data, offset, this.animFlags, 0, count);
            offset += count;
            if(GameConfig.setting135) {
               if(GameConfig.setting68 && (this.flags2 & 262144) == 0) {
                  offset = readSamples(data, readSamples(data, offset, this.animDxs, 0, count, true), this.animDys, 0, count, true);
               } else {
                  offset = readSamples(data, readSamples(data, offset, this.animDxs, 0, count, false), this.animDys, 0, count, false);
               }
            } else {
               System.arraycopy(data, offset, this.animXBytes, 0, count);
               offset += count;
               System.arraycopy(data, offset, this.animYBytes, 0, count);
               offset += count;
            }

            System.arraycopy(data, offset, this.animFlags2, 0, count);
            offset += count;
         }
      }

      return offset;
   }

   private int readAnimations(int offset, byte[] data) {
      short count = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
      if(GameConfig.setting159) {
         (new StringBuffer()).append("nAnims = ").append(count);
      }

      if(count > 0) {
         if(!GameConfig.setting141 && (!GameConfig.setting140 || (this.flags2 & 524288) == 0)) {
            this.animFrameCounts = new byte[count];
         } else {
            this.animFrameRefs = new short[count];
         }

         this.animOffsets = new short[count];
         short runningOffset = 0;
         // The read path must mirror the allocation test above, or the wrong array is filled.
         if(!GameConfig.setting141 && !GameConfig.setting140 || (this.flags2 & 524288) == 0) {
            if(GameConfig.setting141) {
               offset = readSamples(data, offset, this.animFrameRefs, 0, count, true);
            } else {
               System.arraycopy(data, offset, this.animFrameCounts, 0, count);
               offset += count;
            }
         } else {
            offset = readSamples(data, offset, this.animFrameRefs, 0, count, false);
         }

         // As with frames, offsets are prefix sums of each animation's frame count. Counts 4 and 6
         // give 0 and 4.
         if(GameConfig.setting136) {
            for(int i = 0; i < count; ++i) {
               this.animOffsets[i] = runningOffset;
               runningOffset += this.getFrameIndex(i);
            }
         } else {
            offset = readSamples(data, offset, this.animOffsets, 0, count, false);
         }
      }

      return offset;
   }
}
