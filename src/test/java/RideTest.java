/*
 * Drives a run frame by frame through RunTest and checks riding. It covers steering with 4 and 6,
 * a jump and its landing, a rail grind, a crash through to game over and restart, a respawn after
 * a missed jump that leads on to track 1, the per-key counters, a 12-frame rider animation, and a
 * mirrored wall.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RideTest extends RunTest
{
	@Test
	public void keysSteerTheRiderAndItAdvances()
	{
		frames(25);
		// Twenty-five frames must carry the rider past startRow while lanePos stays 0.
		assertTrue(Car.trackRow > GameCore.startRow);
		assertEquals(0, Car.lanePos);
		core.keyPressed(Canvas.KEY_NUM6);
		frames(10);
		core.keyReleased(Canvas.KEY_NUM6);
		int right = Car.lanePos;
		// Ten frames with 6 held must push lanePos past 50. Twenty frames with 4 held then bring
		// it back left.
		assertTrue(right > 50);
		core.keyPressed(Canvas.KEY_NUM4);
		frames(20);
		core.keyReleased(Canvas.KEY_NUM4);
		assertTrue(Car.lanePos < right);
	}

	@Test
	public void rampLaunchesTheRiderAndItLands()
	{
		placeAt(36);
		int air = 0;
		// From row 36 the loop waits until height has risen and returned to 0, for at most 150
		// frames.
		for (int i = 0; i < 150 && (air == 0 || Car.height > 0); i++)
		{
			frames(1);
			air = Math.max(air, Car.height);
		}
		assertTrue(air > 50);
		assertEquals(0, Car.height);
		assertFalse(Car.fallen);
		assertEquals(1, GameCore.jumpCount);
		// One jump is counted and gameState is still 58, so the landing did not end the run.
		assertEquals(58, GameCore.gameState);
	}

	@Test
	public void railStartsAGrindWithBalance()
	{
		placeAt(77);
		for (int i = 0; i < 100 && !Car.grinding; i++)
			frames(1);
		assertTrue(Car.grinding);
		assertTrue(GameCore.balancing);
		// The grind starts with balancing on and lanePos still 0.
		assertEquals(0, Car.lanePos);
	}

	@Test
	public void crashComesToRestAndEndsInGameOver()
	{
		placeAt(77);
		for (int i = 0; i < 300 && !Car.fallen; i++)
			frames(1);
		assertTrue(Car.fallen);
		assertEquals(1, GameCore.crashCount);
		// After the fall the loop waits for gameState to leave 58. It must reach 62 with speed
		// under 10 km/h, then gameOverState 40 frames later, and a 5 restarts at startRow.
		for (int i = 0; i < 300 && GameCore.gameState == 58; i++)
			frames(1);
		assertEquals(62, GameCore.gameState);
		assertTrue(Car.speed < GameCore.kmh(10));
		frames(40);
		assertEquals(GameConstants.gameOverState, GameCore.gameState);
		core.keyPressed(Canvas.KEY_NUM5);
		core.keyReleased(Canvas.KEY_NUM5);
		frames(1);
		assertEquals(58, GameCore.gameState);
		assertEquals(GameCore.startRow, Car.trackRow);
	}

	@Test
	public void cliffCatchesAMissedJumpAndTheRespawnRidesOverItToTheNextTrack()
	{
		placeAt(GameCore.checkpointRow + 5);
		core.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 400 && GameCore.gameState == 58; i++)
			frames(1);
		core.keyReleased(Canvas.KEY_NUM6);
		assertEquals(62, GameCore.gameState);
		// With 6 held from five rows past the checkpoint, the run reaches 62 with a respawn
		// pending.
		assertTrue(GameCore.respawnPending);
		frames(40);
		assertEquals(58, GameCore.gameState);
		// The respawn returns the rider to checkpointRow + 5, the row it was placed on, with
		// resumed set.
		assertEquals(GameCore.checkpointRow + 5, Car.trackRow);
		assertTrue(Car.resumed);
		assertFalse(Car.fallen);
		// With 2 held this time the run reaches finishState, and a 5 tap there moves on to track
		// 1.
		core.keyPressed(Canvas.KEY_NUM2);
		for (int i = 0; i < 400 && GameCore.gameState == 58; i++)
			frames(1);
		core.keyReleased(Canvas.KEY_NUM2);
		assertEquals(GameCore.finishState, GameCore.gameState);
		tap(Canvas.KEY_NUM5);
		frames(1);
		assertEquals(58, GameCore.gameState);
		assertEquals(1, GameCore.levelIndex);
		assertEquals(1, GameCore.levelId);
	}

	@Test
	public void keyProtocolCountsHeldFramesAndMarksTheRelease()
	{
		core.keyPressed(Canvas.KEY_NUM5);
		core.keyReleased(Canvas.KEY_NUM5);
		frames(1);
		// A press and release within one frame read 1 on that frame, -1 on the next, then 0.
		assertEquals(1, GameCore.keyStates[5]);
		frames(1);
		assertEquals(-1, GameCore.keyStates[5]);
		frames(1);
		assertEquals(0, GameCore.keyStates[5]);
		core.keyPressed(Canvas.KEY_NUM2);
		frames(3);
		// NUM2 uses keyStates slot 1 and becomes lastKey 1, while NUM5 uses slot 5. A held key
		// counts its frames, 3 here.
		assertEquals(3, GameCore.keyStates[1]);
		assertEquals(1, GameCore.lastKey);
		core.keyReleased(Canvas.KEY_NUM2);
		frames(1);
		assertEquals(-1, GameCore.keyStates[1]);
	}

	@Test
	public void longAnimationHoldsItsLastFrame()
	{
		// a rider whose animations have 12 frames each, which step two frames at a time
		byte[] s = SpriteTest.bytes(0xDF, 0x05, 0x00, 0x10, 0x00, 0x01, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 12, 0);
		// Layout: the 24 bytes of s, then 12 frames of 5 bytes each with second byte 1. A two-byte
		// count of 87 follows, then 87 entries of 3 bytes each with first byte 12, and an 11-byte
		// palette and module-data tail last.
		byte[] d = new byte[s.length + 12 * 5 + 2 + 87 * 3 + 11];
		System.arraycopy(s, 0, d, 0, s.length);
		for (int i = 0; i < 12; i++)
			d[s.length + 5 * i + 1] = 1;
		int p = s.length + 60;
		d[p] = 87;
		for (int i = 0; i < 87; i++)
			d[p + 2 + 3 * i] = 12;
		System.arraycopy(SpriteTest.bytes(0x44, 0x44, 1, 1, 0, 0, 0xF1, 0x27, 1, 0, 0), 0, d, d.length - 11, 11);
		// This sprite becomes the rider's animTable. With 8 held, every one of 100 frames must
		// keep animFrameIndex below 12.
		Car.animTable = SpriteTest.load(d);
		placeAt(100);
		core.keyPressed(Canvas.KEY_NUM8);
		for (int i = 0; i < 100; i++)
		{
			frames(1);
			assertTrue(Car.animFrameIndex < 12);
		}
		core.keyReleased(Canvas.KEY_NUM8);
	}

	@Test
	public void mirroredWallBlocksFromItsOtherSide()
	{
		// the shape at row 170 made a wall of kind 2, mirrored: it blocks a rider moving right
		GameCore.shapeParts[0][0][1] = 2;
		// The first lane cell of row 170 gets bit 0x800 added to its type.
		GameCore.cellTypes[170 * GameCore.laneCount] |= 0x800;
		placeAt(170);
		core.keyPressed(Canvas.KEY_NUM6);
		frames(5);
		core.keyReleased(Canvas.KEY_NUM6);
		// Though 6 steers right, lanePos must end below -60 after five frames.
		assertTrue(Car.lanePos < -60);
	}
}
