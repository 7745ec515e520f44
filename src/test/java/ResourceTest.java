/*
 * Checks resource reading, text, fixed-point maths and audio in the started host, with the game
 * loop paused. It reads pack "/6" byte by byte and by entry index, fills text placeholders, tests
 * trigonometry in units of 4096, and pauses and resumes clip playback.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest
{
	@BeforeClass
	public static void startHost() throws Exception
	{
		Host.start();
		GameCore.pause();
	}

	@Test
	public void packEntriesAreReadByIndex() throws Exception
	{
		AudioUtil.loadFile("/6");
		assertEquals('M', AudioUtil.readUnsignedByte());
		// After the first byte, the next two bytes read as one big-endian short.
		assertEquals(0x5468, AudioUtil.readBigEndianShort());
		byte[] clip = GameCore.readResourceBytes(3);
		assertEquals('M', clip[0]);
		assertEquals(34, clip.length);
		// Entry 3 is 34 bytes long and holds 66 at offset 24, while clipData[1] holds 62 at the
		// same offset.
		assertEquals(66, clip[24]);
		assertEquals(62, AudioUtil.clipData[1][24]);
		AudioUtil.closeResource();
		// Closing the resource also clears GameCore.packData.
		assertNull(GameCore.packData);
	}

	@Test
	public void textHasItsPlaceholderFilled()
	{
		assertEquals("SCORE %", AudioUtil.getString(2));
		assertEquals("SCORE 1250", new String(GameCore.replacePlaceholder(AudioUtil.getCharArray(2),
				GameCore.formatNumber(1250).toCharArray())));
		assertEquals("audio/midi", GameCore.getMimeType(2));
	}

	@Test
	public void trigonometryAtRightAngles()
	{
		// Angles are given in degrees, and results use 4096 for 1.
		assertEquals(4096, AudioUtil.cosDegrees(0));
		assertEquals(0, AudioUtil.cosDegrees(90));
		assertEquals(-4096, AudioUtil.cosDegrees(180));
		assertEquals(4096, AudioUtil.sinDegrees(90));
		assertEquals(0, AudioUtil.sinDegrees(180));
		// fixedMul gives 3 × 0.5 = 1.5, which is 6144, and fixedDiv gives 1 / 2 = 0.5, which is
		// 2048.
		assertEquals(6144, AudioUtil.fixedMul(4096 * 3, 2048));
		assertEquals(2048, AudioUtil.fixedDiv(4096, 8192));
	}

	@Test
	public void clipStartsAndStopsThroughTheHostPlayer() throws Exception
	{
		AudioUtil.releasePlayer();
		AudioUtil.playClip(5);
		assertEquals(5, AudioUtil.playingClip);
		assertEquals(Player.STARTED, AudioUtil.currentPlayer.getState());
		// pause stops the player and the MIDlet's startApp starts it again. The last pause leaves
		// the loop paused, as startHost set it.
		GameCore.pause();
		assertNotEquals(Player.STARTED, AudioUtil.currentPlayer.getState());
		GloftMSN2.instance.startApp();
		assertEquals(Player.STARTED, AudioUtil.currentPlayer.getState());
		GameCore.pause();
	}
}
