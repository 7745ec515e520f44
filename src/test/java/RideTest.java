import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RideTest extends RunTest
{
	@Test
	public void keysSteerTheRiderAndItAdvances()
	{
		frames(25);
		assertTrue(Car.trackRow > GameCore.startRow);
		assertEquals(0, Car.lanePos);
		core.keyPressed(Canvas.KEY_NUM6);
		frames(10);
		core.keyReleased(Canvas.KEY_NUM6);
		int right = Car.lanePos;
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
		for (int i = 0; i < 150 && (air == 0 || Car.airTime > 0); i++)
		{
			frames(1);
			air = Math.max(air, Car.airTime);
		}
		assertTrue(air > 50);
		assertEquals(0, Car.airTime);
		assertFalse(Car.dead2);
		assertEquals(1, GameCore.jumpCount);
		assertEquals(58, GameCore.gameState);
	}

	@Test
	public void railStartsAGrindWithBalance()
	{
		placeAt(77);
		for (int i = 0; i < 100 && !Car.crashed; i++)
			frames(1);
		assertTrue(Car.crashed);
		assertTrue(GameCore.balancing);
		assertEquals(0, Car.lanePos);
	}

	@Test
	public void crashComesToRestAndEndsInGameOver()
	{
		placeAt(77);
		for (int i = 0; i < 300 && !Car.dead2; i++)
			frames(1);
		assertTrue(Car.dead2);
		assertEquals(1, GameCore.crashCount);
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
		assertTrue(GameCore.respawnPending);
		frames(40);
		assertEquals(58, GameCore.gameState);
		assertEquals(GameCore.checkpointRow + 5, Car.trackRow);
		assertTrue(Car.resumed);
		assertFalse(Car.dead2);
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
		assertEquals(1, GameCore.keyStates[5]);
		frames(1);
		assertEquals(-1, GameCore.keyStates[5]);
		frames(1);
		assertEquals(0, GameCore.keyStates[5]);
		core.keyPressed(Canvas.KEY_NUM2);
		frames(3);
		assertEquals(3, GameCore.keyStates[1]);
		assertEquals(1, GameCore.lastKey);
		core.keyReleased(Canvas.KEY_NUM2);
		frames(1);
		assertEquals(-1, GameCore.keyStates[1]);
	}
}
