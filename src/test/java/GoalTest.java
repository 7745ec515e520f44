/*
 * Checks the goal list that GameCore.startRun builds. It covers labels with their numbers filled
 * in, a goal met during the ride, goals judged at the finish, and combo goals judged only once the
 * combo ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GoalTest extends RunTest
{
	/**
	 * Overrides RunTest.newRun, so this is the only per-test setup. Goals are set to null before
	 * track 0 starts.
	 */
	@Before
	public void newRun() throws Exception
	{
		GameCore.goals = null;
		GameCore.startRun(0);
	}

	@Test
	public void labelsHaveTheirValuesInPlace() throws Exception
	{
		assertEquals("SCORE 1000", new String(GameCore.goals[0].label));
		assertEquals("DO SPIN LEFT-SPIN RIGHT", new String(GameCore.goals[4].label));
		// Track 1 builds a different list, so goals 0 and 3 carry other labels.
		GameCore.startRun(1);
		assertEquals("EARN 150 CR", new String(GameCore.goals[0].label));
		assertEquals("A GRIND IN 2 COMBOS, 2 IN A ROW", new String(GameCore.goals[3].label));
	}

	@Test
	public void liveGoalIsReachedDuringTheRun()
	{
		// Starting two rows before checkpointRow, 20 frames must meet goal 11 and record it in
		// goalReached.
		placeAt(GameCore.checkpointRow - 2);
		assertFalse(GameCore.goals[11].achieved);
		frames(20);
		assertTrue(GameCore.goals[11].achieved);
		assertEquals(11, GameCore.goalReached);
	}

	@Test
	public void endOfRunGoalsAreJudgedAtTheFinish()
	{
		// Starts 22 rows before the end of the track, with a score of 1000 and one fail set for
		// the finish to judge.
		placeAt(GameCore.rowCount - 22);
		GameCore.levelScore = 1000;
		GameCore.failCount = 1;
		frames(10);
		// Goal 0 is still unmet ten frames in, even though the score already holds 1000.
		assertFalse(GameCore.goals[0].achieved);
		// The loop runs until gameState leaves 58, for at most 100 frames.
		for (int i = 0; i < 100 && GameCore.gameState == 58; i++)
			frames(1);
		assertEquals(GameCore.finishState, GameCore.gameState);
		assertTrue(GameCore.goals[0].achieved);
		assertFalse(GameCore.goals[7].achieved);
		assertTrue(GameCore.goals[8].achieved);
	}

	@Test
	public void comboGoalIsArmedWhileTheComboRunsAndJudgedWhenItEnds()
	{
		ollieFrom(100);
		// The taps go left, right, left. Each one waits for movePhase to return to -1 before the
		// next, so the three tricks make a combo of 3.
		int[] keys = { Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4 };
		for (int k = 0; k < keys.length; k++)
		{
			tap(keys[k]);
			frames(1);
			for (int i = 0; i < 30 && Car.movePhase != -1; i++)
				frames(1);
		}
		assertEquals(3, GameCore.comboCount);
		land();
		assertFalse(Car.fallen);
		assertTrue(GameCore.comboActive);
		assertFalse(GameCore.goals[2].achieved);
		// The combo was still active after landing. Only after these 60 frames does it end and
		// goal 2 become met.
		frames(60);
		assertFalse(GameCore.comboActive);
		assertTrue(GameCore.goals[2].achieved);
	}

	@Test
	public void comboTimeGoalAddsTheFinishedCombosTime() throws Exception
	{
		GameCore.startRun(1);
		ollieFrom(60);
		tap(Canvas.KEY_NUM4);
		land();
		frames(60);
		assertFalse(GameCore.comboActive);
		// Goal 7 of track 1 has kind 15. Its progress must equal comboTime of the combo that just
		// finished.
		assertEquals(15, GameCore.goals[7].kind);
		assertTrue(GameCore.comboTime > 0);
		assertEquals(GameCore.comboTime, GameCore.goals[7].progress);
		assertTrue(GameCore.goals[7].achieved);
	}
}
