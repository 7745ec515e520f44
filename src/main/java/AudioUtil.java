/*
 * Static helpers that forward resource, text and fixed-point math calls to GameCore, decode
 * integers from the resource stream or a byte array, approximate angles, and play one short sound
 * clip at a time. loadClipTable reads clip bytes once into clipData. playClip then picks a player
 * type from a clip's header and builds a single shared Player, which stopClip, resumeClip and
 * releasePlayer act on. currentPlayer and playingClip are the shared state; playingClip starts at
 * -1 and returns to -1 each time releasePlayer runs.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class AudioUtil {
  static final int angleShift = GameConfig.angleShift;
  static final int turnUnits = 1 << angleShift;
  /**
   * One whole in fixed point; with a shift of 10 this is 1024, and ScaleConstants2 halves and
   * quadruples it.
   */
  static final int scaleUnit = 1 << FixedPointShift.fixedShift;
  static Player currentPlayer;
	/**
	 * Raw clip bytes indexed by clip number 0 to 6 and filled by loadClipTable; playClip reads an
	 * entry before any null check, so loadClipTable must run first.
	 */
	static byte[][] clipData;
  static int lastClip;
  /**
   * Clip started last, or -1 after releasePlayer; stopClip and resumeClip act only when it is not
   * -1.
   */
  static int playingClip;
  /**
   * While false, playClip drops clips 1 and 2; it is cleared when a clip above 3 is requested
   * while GameCore.gameState is 58.
   */
  static boolean restarting;
  static boolean stopRequested;
  static String[] mimeTypes;

  static
  {
    mimeTypes = new String[] {
      "unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", 
      "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma" };


    clipData = new byte[7][];

    lastClip = -1;

    playingClip = -1;
  }

  static void loadFile(String path)
    throws Exception
  {
    GameCore.openResource(path);
  }

  static void loadSoundById(int id)
    throws Exception
  {
    GameCore.fetchSound(id);
  }

  static void reloadSound(int id)
    throws Exception
  {
    GameCore.refetchSound(id);
  }

  static void closeResource()
  {
    GameCore.closeResource();
  }

  static void closeResourceChecked()
    throws Exception
  {
    GameCore.closeResource();
  }

  private static int readByte()
    throws Exception
  {
    return GameCore.readNextByte();
  }

  private static byte[] readBytes(int id)
    throws Exception
  {
    return GameCore.readResourceBytes(id);
  }

  static int readUnsignedByte()
    throws Exception
  {
    return readByte() & 0xFF;
  }

  static int readShort()
    throws Exception
  {
    return readLittleEndianShort();
  }

  static int readInt16()
    throws Exception
  {

    int value = readBigEndianShort();
    // Shifting left 16 and then arithmetic right 16 copies bit 15 into the upper bits, so bytes
    // 0xFF 0xFE give -2 while 0x7F 0xFF stay 32767.
    value = value << 16 >> 16;
    return value;
  }

  private static int readLittleEndianShort()
    throws Exception
  {
    // Java evaluates the left operand first, so the first byte read is the low byte: 0x34 then
    // 0x12 give 0x1234, unsigned from 0 to 65535.
    return readByte() & 0xFF | (readByte() & 0xFF) << 8;
  }

  static int readBigEndianShort()
    throws Exception
  {
    // The first byte read is the high byte; the result is unsigned, 0 to 65535.
    return (readByte() & 0xFF) << 8 | readByte() & 0xFF;
  }

  static int readBigEndianInt()
    throws Exception
  {
    // Most significant byte first; bytes 0x80 0 0 1 give a negative int because bit 31 is set.
    return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF;
  }

  static Image loadImage(int id)
    throws Exception
  {
    byte[] bytes = readBytes(id);
    // The whole resource entry is decoded as one image, and createImage throws if the bytes are
    // not a supported image format.
    return Image.createImage(bytes, 0, bytes.length);
  }

  public static int readIntAt(byte[] data, int offset)
  {
    // Same big-endian layout as readBigEndianInt but read from an array; offset + 3 must lie
    // inside data.
    return (data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF;
  }

  public static void writeIntAt(byte[] data, int offset, int value)
  {
    // Inverse of readIntAt: 0x01020304 stores the bytes 1, 2, 3, 4 from offset upward.
    data[(offset + 3)] = (byte)(value & 0xFF);
    data[(offset + 2)] = (byte)(value >> 8 & 0xFF);
    data[(offset + 1)] = (byte)(value >> 16 & 0xFF);
    data[offset] = (byte)(value >> 24 & 0xFF);
  }

  static void seedRandom() throws Exception {
    GameCore.loadResource("/1", 0, 1);
    new Random(System.currentTimeMillis());
  }

  /**
   * Rescales a value from shift fractional bits to fixedShift bits. For example, with fixedShift
   * 10, rescaleToFixed(200, 8) = 800.
   */
  static int rescaleToFixed(int value, int shift) {
    int result;
    // Right shifts drop low fraction bits and round toward negative infinity, so with fixedShift
    // 10, rescaleToFixed(-1, 12) is -1, not 0.
    if (FixedPointShift.fixedShift > shift)
      result = value << FixedPointShift.fixedShift - shift;
    else if (FixedPointShift.fixedShift < shift)
      result = value >> shift - FixedPointShift.fixedShift;
    else {
      result = value;
    }
    return result;
  }

  static int toFixed(int value)
  {
    // Multiplies by 2 to the fixedPointShift; whole parts needing more than 31 minus the shift
    // bits overflow.
    value = value << GameConfig.fixedPointShift;
    return value;
  }

  static int fromFixedRounded(int value)
  {
    // Adds half of GameCore.scaleUnit before shifting to round the result.
    value += (GameCore.scaleUnit >> 1);
    value >>= GameConfig.fixedPointShift;
    return value;
  }

  static int fixedMul(int first, int second)
  {
    return GameCore.fixedMul(first, second);
  }

  static int fixedDiv(int dividend, int divisor)
  {
    return GameCore.fixedDiv(dividend, divisor);
  }

  static boolean sameSign(int first, int second)
  {
    // The XOR has its sign bit clear only when both sign bits match; zero counts as positive, so
    // sameSign(0, 5) is true and sameSign(0, -1) is false.
    return (first ^ second) >= 0;
  }

  static int multiplyFixed(int first, int second)
  {
    return GameCore.multiplyFixedRaw(first, second);
  }

  static int sine(int angle) {
    // Uses sin a = cos(q - a) with q as GameCore.quarterAngle, so both sine and cosine go through
    // GameCore.cosine.
    return GameCore.cosine(GameCore.quarterAngle - angle);
  }

  static int cosine(int angle) {
    return GameCore.cosine(angle);
  }

  static int cosDegrees(int degrees)
  {
    // The multiply comes before the division so less is lost to truncation; with 4096 units per
    // turn, 45 degrees gives 512 and 1 degree gives 11.
    degrees = degrees * GameCore.turnUnits / 360;
    return cosine(degrees);
  }

  static int sinDegrees(int degrees)
  {
    // sin d = cos(90 - d), with the subtraction done in degrees before conversion.
    return cosDegrees(90 - degrees);
  }

  /**
   * Two rational approximations of the arctangent of ratio / 256, in steps of a 256-step circle.
   * Up to ratio 256 (tangent 1) the result grows from base: ratio 128 gives 256*128/(1536 + 108) =
   * 19. Above that it approaches limit: ratio 512 gives 64 - 131072/6576 = 64 - 19 = 45. At ratio
   * 256 the two formulas give 33 and 31.
   */
  private static int arctangent(int base, int limit, int ratio)
  {
    int result;
    if (ratio <= 256)
      result = base + 256 * ratio / (1536 + 432 * ratio * ratio / 65536);
    else {
      result = limit - ratio * 256 / (432 + ratio * ratio * 6 / 256);
    }
    return result;
  }

  // approximate angle of (x, y) on a circle of 256 steps
  static int angleFromRatio(int x, int y)
  {
    int result;
    // Each quadrant turns the ratio into a positive tangent and maps it: the first quadrant as is,
    // the second as 128 minus, the third as 128 plus and the fourth as 256 minus. (100, 100) gives
    // ratio 256 and result 33; (-100, 100) gives 95.
    if (x > 0) {
      if (y > 0) {
        // y * 256 overflows once |y| reaches 2^23, so inputs must stay below that.
        result = arctangent(0, 64, y * 256 / x);
      } else {
        if (y == 0)
          result = 0;
        else
          result = 256 - arctangent(0, 64, -(y * 256) / x);
      }
    } else {
      // Points on the axes skip the division, which also avoids dividing by zero when x is 0; the
      // origin maps to 0.
      if (x == 0) {
        if (y > 0)
          result = 64;
        else if (y == 0)
          result = 0;
        else
          result = 192;
      }
      else if (y > 0) {
        result = 128 - arctangent(0, 64, -(y * 256) / x);
      } else {
        if (y == 0)
          result = 128;
        else {
          result = arctangent(128, 192, y * 256 / x);
        }
      }
    }
    return result;
  }

  static void loadEnglishTexts(int id)
    throws Exception
  {
    // Loads entry id of the /EN resource through GameCore; loadEnglishTextsAlt below issues the
    // identical call.
    GameCore.loadResource("/EN", id);
  }

  static void loadEnglishTextsAlt(int id)
    throws Exception
  {
    GameCore.loadResource("/EN", id);
  }

  static void flushResources()
    throws Exception
  {
    GameCore.releaseResources();
  }

  static char[] getCharArray(int id)
  {
    // toCharArray returns a new array on each call, so callers may change it freely.
    return GameCore.getText(id).toCharArray();
  }

  static String getString(int id)
  {
    return GameCore.getText(id);
  }

  static void loadClipTable()
    throws Exception
  {
    loadFile("/6");
    // Reads seven entries in resource order, so clip number n is entry n of /6; the resource is
    // closed only after all seven are read.
    for (int index = 0; index < 7; index++)
      clipData[index] = GameCore.readResourceBytes(index);

    closeResourceChecked();
  }

  static void advanceIndex() {
    // Values run from 0 up to trackList.length - 2 and then restart at 0; index length - 1 is
    // never reached.
    if (GameCore.trackIndex < (GameCore.trackList.length - 2))
      GameCore.trackIndex += 1;
    else
      GameCore.trackIndex = 0;
  }

  static void playClip(int clip)
  {
    if (!GameCore.soundEnabled) return;
    if (clip == -1) {
      stopRequested = true;
    }
    // A clip that is still playing is never cut off; the new request is dropped, not queued.
    if ((currentPlayer != null) && (currentPlayer.getState() == Player.STARTED))
      return;
    if ((!restarting) && ((clip == 1) || (clip == 2))) {
      return;
    }

    if ((restarting) && (clip > 3) && (GameCore.gameState == 58))
      restarting = false;
    // The previous player, whether stopped or finished, is closed here so its resources are freed
    // before a new one is built.
    releasePlayer();

    try {
      ByteArrayInputStream stream = 
        new ByteArrayInputStream(clipData[clip]);
      // pick the content type from the file header: MThd, RIFF or #!AMR
      if ((clipData[clip][0] == 77) && (clipData[clip][1] == 84) && (clipData[clip][2] == 104) && (clipData[clip][3] == 100))
        currentPlayer = Manager.createPlayer(stream, "audio/midi");
      else if ((clipData[clip][0] == 82) && (clipData[clip][1] == 73) && (clipData[clip][2] == 70) && (clipData[clip][3] == 70))
        currentPlayer = Manager.createPlayer(stream, "audio/x-wav");
      else if ((clipData[clip][0] == 35) && (clipData[clip][1] == 33) && (clipData[clip][2] == 65) && (clipData[clip][3] == 77) && (clipData[clip][4] == 82)) {
        currentPlayer = Manager.createPlayer(stream, "audio/amr");
      }

      stream.close();

      currentPlayer.realize();

      // A loop count of 1 plays the clip once without repeating.
      currentPlayer.setLoopCount(1);

      currentPlayer.start();

      Thread.sleep(10L);
      playingClip = clip;

      if (clip == -1) {
        stopRequested = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static void stopClip()
  {
    if (!GameCore.soundEnabled) return;
    // stop keeps the player and its position so resumeClip can start it again; a player that has
    // finished or never started is released instead.
    if ((playingClip != -1) && (currentPlayer != null) && (currentPlayer.getState() == Player.STARTED))
      try
      {
        currentPlayer.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
    else
      releasePlayer();
  }

  static void resumeClip()
  {
    if (!GameCore.soundEnabled) return;
    // Starts the kept player again when it is not running; playingClip -1 means it was released
    // and there is nothing to resume.
    if ((playingClip != -1) && (currentPlayer != null) && (currentPlayer.getState() != Player.STARTED))
      try
      {
        currentPlayer.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  static void releasePlayer()
  {
    if (currentPlayer == null) return;
    try
    {
      // Stop comes before close; playingClip is reset even when stop or close throws, though
      // currentPlayer then keeps its value.
      if (currentPlayer.getState() == Player.STARTED)
        currentPlayer.stop();

      currentPlayer.close();
      currentPlayer = null;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    playingClip = -1;
  }

}
