/**
 * Sprite：精灵图片类。
 */
public final class Sprite {

    // ===================== PNG 与采样读取 =====================

    /** PNG 文件签名字节 */
    protected final static byte[] PNG_SIGNATURE = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /**
     * 读取 count 个采样到 samples：lowByte 为 true 时每个采样为一个有符号字节，
     * 否则为两个字节的小端序值。返回读取后的新偏移。
     */
    private static int readSamples(byte[] data, int offset, short[] samples, int samplesOffset, int count, boolean lowByte) {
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

    public static int scaleNumY;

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
            cached = getCachedIndices(null);
            // The transforms read from pixels while writing into the result, so writing into the
            // input array itself would overwrite pixels not yet read.
            if (cached == check) {
                cached = new int[width * height];
            }
        } else {
            cached = getCachedIndices(check);
        }
        return cached;
    }

    Sprite() {}
}
