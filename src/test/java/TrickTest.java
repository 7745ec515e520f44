/*
 * Checks how tricks score, using the inherited input and frame helpers and the static state of Car
 * and GameCore. A trick key in the air starts a combo. A clean landing banks the points once the
 * combo closes. A trick begun low while falling ends in a fall with nothing banked. Two tricks and
 * a later grind form one three-move combo.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrickTest extends RunTest
{
	@Test
	public void keyInTheAirStartsItsTrickAndAnimation()
	{
		ollieFrom(70);
		tap(Canvas.KEY_NUM4);
		frames(1);
		assertEquals(0, Car.movePhase);
		assertEquals(0, Car.trickIndex);
		assertEquals(14, Car.currentAnim);
		assertTrue(GameCore.comboActive);
		assertEquals(76, GameCore.comboMoves[0][0]);
		assertEquals(275, GameCore.trickLabel);
	}

	@Test
	public void safeLandingBanksThePointsAndTheComboEnds()
	{
		ollieFrom(100);
		tap(Canvas.KEY_NUM4);
		land();
		frames(1);
		assertFalse(Car.fallen);
		assertTrue(GameCore.levelScore >= 100);
		assertTrue(GameCore.comboActive);
		frames(60);
		assertFalse(GameCore.comboActive);
		assertEquals(100, GameCore.comboScore);
		assertEquals(100, GameCore.bestCombo);
		assertEquals(76, GameCore.comboMoves[0][0]);
	}

	@Test
	public void crashInTheMiddleOfATrickBanksNothing()
	{
		ollieFrom(70);
		// Steps frames until the car is under height 30 and descending, so the trick starts too
		// late to finish.
		for (int i = 0; i < 100 && !(Car.height < 30 && Car.height < Car.prevHeight); i++)
			frames(1);
		tap(Canvas.KEY_NUM4);
		land();
		frames(1);
		assertTrue(Car.fallen);
		assertEquals(0, GameCore.levelScore);
		assertFalse(GameCore.comboActive);
		assertEquals(1, GameCore.failCount);
	}

	@Test
	public void twoTricksInAJumpAndAGrindAfterMakeOneCombo()
	{
		ollieFrom(70);
		tap(Canvas.KEY_NUM4);
		frames(1);
		// Waits up to 30 frames for movePhase to return to -1 before pressing the second trick
		// key.
		for (int i = 0; i < 30 && Car.movePhase != -1; i++)
			frames(1);
		tap(Canvas.KEY_NUM6);
		frames(1);
		assertEquals(2, GameCore.comboCount);
		land();
		for (int i = 0; i < 100 && !Car.grinding; i++)
			frames(1);
		assertTrue(Car.grinding);
		assertTrue(GameCore.comboActive);
		assertEquals(3, GameCore.comboCount);
		assertEquals(79, GameCore.comboMoves[1][0]);
		assertEquals(78, GameCore.comboMoves[2][0]);
		assertEquals(1, GameCore.grindCount);
	}
}
