/*
 * Checks the crash effect through RunTest's frame loop. A crash at row 77 starts GameCore.effect
 * on the crash sequence, which then stops at its last tick. An effect started by startEffect with
 * a second argument of 1 keeps running instead.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EffectTest extends RunTest
{
	@Test
	public void crashStartsTheEffectWhichPlaysItsFramesAndEnds()
	{
		placeAt(77);
		// Up to 300 frames are allowed for the fall that starts the effect.
		for (int i = 0; i < 300 && !Car.fallen; i++)
			frames(1);
		assertFalse(GameCore.effect.finished);
		assertEquals(GameConstants.crashEffect, GameCore.effect.sequence);
		Image screen = Image.createImage(176, 220);
		int last = 0;
		// Each step paints before it advances a frame. The highest currentTick seen must be 3, and
		// the effect must end there.
		for (int i = 0; i < 30 && !GameCore.effect.finished; i++)
		{
			core.paint(screen.getGraphics());
			last = Math.max(last, GameCore.effect.currentTick);
			frames(1);
		}
		assertTrue(GameCore.effect.finished);
		assertEquals(3, last);
		assertEquals(3, GameCore.effect.currentTick);
		core.paint(screen.getGraphics());
	}

	@Test
	public void loopingEffectGoesOn()
	{
		GameCore.startEffect(GameConstants.crashEffect, 1, 0, 0);
		frames(50);
		// After 50 frames the tick is still within 0 to 3 and the effect has not finished.
		assertFalse(GameCore.effect.finished);
		assertTrue(GameCore.effect.currentTick <= 3);
	}
}
