import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * A test of a run: the MIDlet started in the host with its loop paused, so that the test drives
 * the GameCore it built, frame by frame, from the start of track 0.
 */
public abstract class RunTest
{
	/**
	 * Shared by every test of a subclass. The host keeps it across classes.
	 */
	static GameCore core;

	@BeforeClass
	public static void host() throws Exception
	{
		core = Host.start();
		GameCore.pause();
	}

	@Before
	public void newRun() throws Exception
	{
		GameCore.startRun(0);
	}

	/** n frames of 40 ms. */
	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
			core.update(40);
	}

	/** Puts the rider at row, riding at cruise speed. */
	static void placeAt(int row)
	{
		GameCore.playerCar.init(0, row, 0, 0);
		Car.speed = GameCore.kmh(55);
	}

	/** A key pressed and let go between two frames. */
	static void tap(int key)
	{
		core.keyPressed(key);
		core.keyReleased(key);
	}

	/** Rides from row at cruise speed and ollies: the jump key held, then let go. */
	static void ollieFrom(int row)
	{
		placeAt(row);
		// 5 frames to settle, the jump key held for 12 frames, then up to 20 frames for the board
		// to rise above height 1. It returns even if it never does.
		frames(5);
		core.keyPressed(Canvas.KEY_NUM5);
		frames(12);
		core.keyReleased(Canvas.KEY_NUM5);
		for (int i = 0; i < 20 && Car.height <= 1; i++)
			frames(1);
	}

	/** Frames until the rider is on the ground. */
	static void land()
	{
		for (int i = 0; i < 100 && Car.height > 0; i++)
			frames(1);
	}
}
