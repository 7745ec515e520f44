import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * The engine: the game's Canvas and its game thread. The MIDlet builds it once, calls
 * initialize() once and start() on every startApp.
 */
final class GameCore extends Canvas implements Runnable
{
	GameCore(GloftMSN2 midlet, Display display)
	{
		this.display = display;
	}


	final void initialize()
	{
		setFullScreenMode(true);
		try
		{
			AudioUtil.loadEnglishTexts(0);
			AudioUtil.seedRandom();
			AudioUtil.loadClipTable();
			riderSprite = new Sprite();
			riderSprite.decodeImage(readFile("/rider"), 0);
			fontSprite = new Sprite();
			fontSprite.decodeImage(readFile("/font"), 0);
			fontSprite.charIndex = new byte[128];
			bitmapFont = new BitmapFont();
			bitmapFont.load(readFile("/glyphs"));
			fontSprite.bitmapFont = bitmapFont;
			fontSprite.useBitmapFont = true;
			fontSprite.computeLineHeight();
			fontSprite.computeSpacing();
			fontSprite.spaceWidth = bitmapFont.spaceWidth;
			fontSprite.visibleBottom = GameConfig.screenHeight;
			spriteSets = new Sprite[] { riderSprite };
			effect.drawable = new Sprite();
			effect.drawable.decodeImage(readFile("/effects"), 0);
			startRun(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Puts the canvas on the display and runs the loop; after a pause it only lifts the pause.
	 */
	final void start()
	{
		paused = false;
		AudioUtil.resumeClip();
		display.setCurrent(this);
		// Only the first start() makes the game thread; later calls only lift the pause and show
		// the canvas again.
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}


	static void pause()
	{
		paused = true;
		AudioUtil.stopClip();
		SoundManager.update();
	}


	public final void run()
	{
		// Integer division, e.g. 15 frames a second gives 66 ms a frame.
		int frameMs = 1000 / GameConfig.framesPerSecond;
		long last = System.currentTimeMillis();
		while (gameState != -1)
		{
			long begin = System.currentTimeMillis();
			if (!paused)
			{
				update((int) (begin - last));
				repaint();
				serviceRepaints();
			}
			// last moves on even while paused, so the first frame after start() does not count the
			// whole pause as its step.
			last = begin;
			long rest = frameMs - (System.currentTimeMillis() - begin);
			try
			{
				// At least 1 ms of sleep, so the game thread yields even when a frame overran its
				// budget.
				Thread.sleep(rest > 1 ? rest : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
		// Ending the loop with state -1 is the only way the MIDlet is destroyed from here.
		GloftMSN2.instance.notifyDestroyed();
	}


	/**
	 * One frame of ms milliseconds: the clock, the keys, then the state's work.
	 */
	final void update(int ms)
	{
		frameCounter++;
		currentTime = System.currentTimeMillis();
		// The step is held to 0 to 125 ms, so a stall or a clock going back never gives the
		// physics a huge or negative step.
		deltaMillis = Math.min(Math.max(ms, 0), 125);
		// Fixed-point seconds, e.g. the 125 ms cap gives scaleUnit / 8 and 0 ms gives 0.
		frameDelta = frameTime = (deltaMillis << FixedPointShift.fixedShift) / 1000;
		latchKeys();
		updateMusic();
		effect.update();
		if (shakeFrames > 0)
			shakeFrames--;
		try
		{
			if (gameState == 58)
				ride();
			else if (gameState == 62)
				restAfterCrash();
			else if ((gameState == GameConstants.gameOverState || gameState == finishState) && anyKeyPressed())
				startRun(gameState == finishState ? (levelIndex + 1) % trackCount : levelIndex);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * A riding frame: Car's physics, then the camera, the score and the finish.
	 */
	static void ride() throws Exception
	{
		elapsedTime += frameDelta;
		// Per-frame results of Car are cleared first; activeSide stays -1 unless a side check sets
		// it, which sideTriggered reads below.
		Car.completed = false;
		Car.activeSide = -1;
		playerCar.decelerate(frameDelta);
		// When decelerate has moved the game out of state 58, the rest of the riding frame is
		// skipped.
		if (gameState != 58)
			return;
		Car.update(frameDelta);
		Car.checkObstacles();
		Car.checkRails();
		Car.sideTriggered = Car.activeSide >= 0;
		// 256 position units a row, e.g. row 10 with rowFraction 64 gives 2624, the scale
		// startPosition uses too.
		currentPosition = (Car.trackRow << 8) + Car.rowFraction;
		updateCombo();
		if (messageTimer > 0)
			messageTimer -= frameDelta;
		playerCar.flagSet = Car.trackRow >= checkpointRow;
		checkGoals();
		// The run ends 20 rows before the last row, and only while Car.wrapCount is 0.
		if (Car.trackRow >= rowCount - 20 && Car.wrapCount == 0)
		{
			// Whole seconds out of fixed point; earnings are a tenth of the score, e.g. 1234 gives
			// 123.
			finishTime = elapsedTime >> FixedPointShift.fixedShift;
			earnings = levelScore / 10;
			// Goals checked at the finish get their last check here, before the finish state shows
			// them.
			for (int i = 0; i < goals.length; i++)
				goals[i].checkSimple();
			gameState = finishState;
		}
	}


	/**
	 * After a crash comes to rest: a moment, then the respawn it asked for, or nextState.
	 */
	static void restAfterCrash()
	{
		stateTimer -= frameDelta;
		if (stateTimer > 0)
			return;
		if (respawnPending)
		{
			respawnPending = false;
			Car.refillStamina();
			Car.movePhase = -1;
			Car.resumed = true;
			// The respawn keeps the rider's lap and row and starts them at lane 0 and speed 0.
			playerCar.init(Car.wrapCount, Car.trackRow, 0, 0);
			gameState = returnState;
			AudioUtil.restarting = true;
			AudioUtil.playClip(2);
		}
		else
			gameState = nextState;
	}


	/**
	 * Enters state, from which a respawn goes back to returnTo.
	 */
	static void changeState(int state, int returnTo)
	{
		gameState = state;
		returnState = returnTo;
		// Every state entered this way waits ScaleConstants2.timeoutShort before restAfterCrash
		// acts.
		stateTimer = ScaleConstants2.timeoutShort;
	}


	/**
	 * Loads track level and puts the rider at its start.
	 */
	static void startRun(int level) throws Exception
	{
		levelIndex = level;
		loadTrack("/T" + level);
		if (playerCar == null)
			playerCar = new Car(0);
		Car.physicsParams = new short[] { 800, 0, 1000, 0, 0, 0, 0, 0, 25 };
		Car.speedTable = new int[] { kmh(10), kmh(TimingConstants.idleSpeed), kmh(TimingConstants.baseSpeed), kmh(TimingConstants.baseSpeed), kmh(TimingConstants.baseSpeed) };
		Car.gravity = 2 << FixedPointShift.fixedShift;
		Car.maxStamina = 100;
		Car.heavy = false;
		Car.animTable = riderSprite;
		Car.sprite = riderSprite;
		Car.movePhase = -1;
		Car.rewindSpeed = -1;
		Car.mirrored = false;
		Car.resumed = false;
		Car.boxSliding = false;
		Car.boostTimer = Car.animOffset = 0;
		playerCar.active = true;
		Car.refillStamina();
		playerCar.init(0, startRow, 0, 0);
		trickEndFrame = jumpEnd = grindEnd = -1;
		balancing = false;
		inputLocked = false;
		respawnPending = false;
		stats = new int[10];
		levelScore = elapsedTime = messageTimer = trickTotal = trickPoints = trickScore = grindCount = bestCombo = comboScore = 0;
		crashCount = padCount = failCount = jumpCount = totalJumpLength = totalJumpTime = 0;
		comboActive = grinding = false;
		comboTimer = 0;
		clearCombo();
		cameraOffset = padCameraOffset = 0;
		cameraDistance = 600;
		boostEnergy = 5 << FixedPointShift.fixedShift;
		startPosition = currentPosition = startRow << 8;
		trackLength = rowCount;
		// Goals are rebuilt only when the track changes; replaying a track resets the same goals.
		if (goals == null || goalLevel != level)
			buildGoals(level);
		else
			for (int i = 0; i < goals.length; i++)
				goals[i].reset();
		// Three seconds of the goal list at the start, counted down by checkGoals.
		goalTimer = 3 << FixedPointShift.fixedShift;
		goalReached = -1;
		gameState = 58;
		AudioUtil.restarting = true;
		AudioUtil.playClip(1);
	}


	static int kmh(int speed)
	{
		// Scales by 10 / 36, that is divides by 3.6, after the shift so the fraction is kept, e.g.
		// 36 gives 10.0 in fixed point.
		return (speed << FixedPointShift.fixedShift) * 10 / 36;
	}


	/**
	 * Reads a track pack: its size and start rows, then per row and per cell, then its shapes and
	 * rail sections, each value a big-endian signed 16-bit number.
	 */
	static void loadTrack(String path) throws Exception
	{
		// The values must be read in exactly this order; each count read sizes the arrays that
		// follow, and a count of 0 leaves them empty.
		openResource(path);
		rowCount = AudioUtil.readInt16();
		laneCount = AudioUtil.readInt16();
		startRow = AudioUtil.readInt16();
		checkpointRow = AudioUtil.readInt16();
		roadMargin = AudioUtil.readInt16();
		levelId = AudioUtil.readInt16();
		trackHalfWidth = new int[rowCount];
		rowSlope = new int[rowCount];
		rowCurve = new int[rowCount];
		rowFlags = new int[rowCount];
		for (int r = 0; r < rowCount; r++)
		{
			trackHalfWidth[r] = AudioUtil.readInt16();
			rowSlope[r] = AudioUtil.readInt16();
			rowCurve[r] = AudioUtil.readInt16();
			rowFlags[r] = AudioUtil.readInt16();
		}
		// Cells are stored row by row, so cell (row, lane) is at row * laneCount + lane.
		int cells = rowCount * laneCount;
		cellTypes = new short[cells];
		cellHeights = new short[cells];
		cellLeft = new short[cells];
		cellRight = new short[cells];
		cellExtra = new short[cells];
		for (int c = 0; c < cells; c++)
		{
			cellTypes[c] = (short) AudioUtil.readInt16();
			cellHeights[c] = (short) AudioUtil.readInt16();
			cellLeft[c] = (short) AudioUtil.readInt16();
			cellRight[c] = (short) AudioUtil.readInt16();
			cellExtra[c] = (short) AudioUtil.readInt16();
		}
		shapePartCount = new int[AudioUtil.readInt16()];
		shapeParts = new short[shapePartCount.length][][];
		for (int i = 0; i < shapePartCount.length; i++)
		{
			shapePartCount[i] = AudioUtil.readInt16();
			shapeParts[i] = new short[shapePartCount[i]][];
			for (int p = 0; p < shapePartCount[i]; p++)
			{
				shapeParts[i][p] = new short[AudioUtil.readInt16()];
				for (int k = 0; k < shapeParts[i][p].length; k++)
					shapeParts[i][p][k] = (short) AudioUtil.readInt16();
			}
		}
		railCount = AudioUtil.readInt16();
		railStart = new int[railCount];
		railEnd = new int[railCount];
		railLeftBranch = new int[railCount];
		railRightBranch = new int[railCount];
		for (int i = 0; i < railCount; i++)
		{
			railStart[i] = AudioUtil.readInt16();
			railEnd[i] = AudioUtil.readInt16();
			railLeftBranch[i] = AudioUtil.readInt16();
			railRightBranch[i] = AudioUtil.readInt16();
		}
		closeResource();
	}


	// ---- what Car calls back

	static void onJump()
	{
		playSound(jumpSound, 0);
	}


	static void onTakeoff()
	{
		if (Car.onPad)
			stats[5]++;
		playSound(jumpSound, 0);
	}


	static void onLand()
	{
		Car.impulsePending = false;
		playSound(landSound, 0);
	}


	/**
	 * Banks the moves of the jump into the run's score and opens the combo window.
	 */
	static void onSafeLanding()
	{
		Car.completed = true;
		int points = 0;
		// Only the moves since the last landing are banked, so a combo spanning several jumps
		// never scores a move twice.
		for (int j = bankedMoves; j < comboCount; j++)
		{
			points += comboPoints[j];
			// Code 78 is the grind move, which does not count as a landed trick.
			if (comboMoves[j][0] != 78)
				stats[4]++;
		}
		bankedMoves = comboCount;
		levelScore += points;
		trickTotal += trickPoints;
		trickPoints = 0;
		if (comboActive)
			comboTimer = comboWindow;
	}


	/**
	 * A crash loses the open combo and the points not banked yet.
	 */
	static void onCrash()
	{
		failCount++;
		trickPoints = 0;
		// Points already banked into levelScore stay; only the open combo and unbanked trick
		// points go.
		if (comboActive)
		{
			comboActive = false;
			comboTimer = 0;
			clearCombo();
		}
	}


	/**
	 * Called each frame on a flagged pad; the first frame boosts the rider and pulls the camera
	 * back.
	 */
	static void onBumper()
	{
		// Only the first of consecutive pad frames boosts, e.g. frames 100, 101 and 102 on a pad
		// boost at 100 alone; leaving for a frame arms it again.
		if (bumperFrame != frameCounter - 1)
		{
			Car.boostTimer = ScaleConstants2.timeoutShort;
			cameraDistance += 150;
		}
		bumperFrame = frameCounter;
	}


	/**
	 * Plays animation id of the effects sprite over the rider, looping unless loop is 0, and
	 * shakes the view by strength pixels for frames frames.
	 */
	static void startEffect(int id, int loop, int strength, int frames)
	{
		effect.setSequence(id);
		effect.loop = loop != 0;
		shakeStrength = strength;
		shakeFrames = frames;
	}


	static void startDelay(int delay)
	{
	}


	// A trick, grind, jump or landing sound: SoundManager's, which GameConfig.soundManagerEnabled switches off, so none plays.
	static void playSound(int id, int param)
	{
	}


	// The ride's sound: SoundManager's, which GameConfig.soundManagerEnabled switches off, so none plays.
	static void updateEngineSound(int moveState, int speed)
	{
	}


	static void setInputMode(int mode)
	{
	}


	static void setCameraMode(int mode)
	{
		viewMode = mode;
	}


	static int getViewMode()
	{
		return viewMode;
	}


	/**
	 * The cruising target speed; level 0 is the normal one.
	 */
	static int boostSpeed(int level)
	{
		return Car.speedTable[1 + level];
	}


	/**
	 * A cross slope slows the rider: 1% a unit of slope.
	 */
	static int slopeAdjust(int speed, int row)
	{
		// The slope counts up to 50, so speed drops by at most half, e.g. 1000 at slope 20 gives
		// 800 and at slope 70 gives 500.
		return speed - speed * Math.min(Math.abs(rowSlope[row]), 50) / 100;
	}


	/**
	 * Tucking (moveState 2) rides at the tuck speed; a curve slows by 1% a unit of curvature.
	 */
	static int curveAdjust(int moveState, int speed, int curve)
	{
		if (moveState == 2)
			speed = Car.speedTable[2];
		// Same cap as slopeAdjust: at most half the speed is lost to a curve.
		return speed - speed * Math.min(Math.abs(curve), 50) / 100;
	}


	static int getSteerRate()
	{
		return Car.turnRate;
	}


	static int getSteerReturn()
	{
		return Car.turnRate;
	}


	static boolean isBranchOpen(int id)
	{
		return true;
	}


	/**
	 * from at time 0 to to at duration, in a straight line.
	 */
	static int interpolate(long time, int duration, int from, int to)
	{
		// Also covers duration 0, which returns to and never divides.
		if (time >= duration)
			return to;
		// The product is taken in long so a large range times a long time cannot overflow int.
		return from + (int) ((to - from) * time / duration);
	}


	/**
	 * The sine of angle (AudioUtil.turnUnits units a turn), fixed point.
	 */
	static int sine(int angle)
	{
		return AudioUtil.sine(angle);
	}


	// ---- tricks and combos

	/**
	 * Keeps the fresh key presses of the jump; they are forgotten when no key comes for
	 * TableConstants.shortDelay.
	 */
	static void updateTrickInput()
	{
		trickKeyTimer += frameDelta;
		// Index 0, the soft and clear keys, never enters a trick sequence; keys of one frame go in
		// by index order.
		for (int k = 1; k < keyStates.length; k++)
		{
			// A full buffer drops further keys until it is cleared.
			if (keyStates[k] == 1 && trickKeyIndex < trickBuffer.length)
			{
				trickBuffer[trickKeyIndex++] = k;
				trickKeyTimer = 0;
			}
		}
		// The wait restarts on every recorded key, so a slow sequence is lost only after a full
		// TableConstants.shortDelay with no key.
		if (trickKeyTimer > TableConstants.shortDelay)
			trickKeyIndex = 0;
	}


	/**
	 * 0 when the keys kept are not the sequence keys, 1 when they are and the last was pressed
	 * this frame, 2 when they are but the last was pressed before.
	 */
	static int matchKeys(int[] keys)
	{
		if (trickKeyIndex != keys.length)
			return 0;
		for (int i = 0; i < keys.length; i++)
		{
			// A key of 256 or more is matched by its high byte, e.g. 0x0300 matches key 3.
			if (trickBuffer[i] != (keys[i] >= 256 ? keys[i] >> 8 : keys[i]))
				return 0;
		}
		return keyStates[trickBuffer[trickKeyIndex - 1]] == 1 ? 1 : 2;
	}


	static boolean canStartTrick(int trick, boolean mirrored)
	{
		return comboCount < comboMoves.length;
	}


	/**
	 * Registers trick as a move of the combo, worth trickBase a key of its sequence.
	 */
	static void startTrick(int trick, boolean mirrored)
	{
		// Worth trickBase for each key of the sequence, e.g. the two keys { 2, 3 } give 200.
		addMove(trickParams[trick][0], trickBase * trickKeys[trick].length);
		// The name of trick code 76 is text 275.
		trickLabel = 199 + trickParams[trick][0];
		// The buffer is emptied so the same keys cannot start the trick again.
		trickKeyIndex = 0;
	}


	/**
	 * addMove does not bound comboCount; callers keep it below 16 (canStartTrick and updateCombo
	 * check it).
	 */
	static void addMove(int code, int points)
	{
		if (!comboActive)
		{
			clearCombo();
			comboTime = 0;
			comboActive = true;
		}
		// A new move stops the running combo window; the next safe landing opens it again.
		comboTimer = 0;
		comboMoves[comboCount][0] = code;
		comboMoves[comboCount][1] = 1;
		comboPoints[comboCount++] = points;
	}


	static void clearCombo()
	{
		// Fresh arrays, so nothing left from the previous combo can be read back.
		comboMoves = new int[16][2];
		comboPoints = new int[16];
		comboCount = bankedMoves = 0;
	}


	/**
	 * Each riding frame: the running move's points (repeats, hold, grind), a grind as a move, the
	 * combo window and the landing bonus Car leaves in trickScore.
	 */
	static void updateCombo()
	{
		boolean grind = Car.grinding || Car.boxSliding;
		// A grind is added once, on the frame it starts, not on every grinding frame.
		if (grind && !grinding && comboCount < comboMoves.length)
		{
			addMove(78, 0);
			grindCount++;
		}
		grinding = grind;
		int last = comboCount - 1;
		if (comboActive && last >= 0)
		{
			comboTime += deltaMillis;
			if (grind)
				comboPoints[last] = railPoints;
			else if (Car.trickActive && Car.movePhase == 0 && comboMoves[last][0] == trickParams[Car.trickIndex][0])
			{
				// Repeats multiply the trick's worth, e.g. two keys repeated twice give 100 * 2 *
				// 3 = 600.
				comboMoves[last][1] = Car.trickRepeats + 1;
				Car.animOffset = Math.max(Car.animOffset, Car.trickRepeats + 1);
				comboPoints[last] = trickBase * trickKeys[Car.trickIndex].length * (Car.trickRepeats + 1);
			}
			else if (Car.trickActive && Car.movePhase == 1)
				comboPoints[last] = trickBase * trickKeys[Car.trickIndex].length + trickPoints;
		}
		if (comboTimer > 0)
		{
			comboTimer -= frameDelta;
			// The window ran out with no new move: the combo's total is scored against bestCombo
			// and the combo closes.
			if (comboTimer <= 0)
			{
				comboScore = 0;
				for (int j = 0; j < comboCount; j++)
					comboScore += comboPoints[j];
				bestCombo = Math.max(bestCombo, comboScore);
				comboActive = false;
				comboTimer = 0;
			}
		}
		if (trickScore != 0)
		{
			// trickScore is cleared either way, so a fallen rider's landing bonus is lost, not
			// kept for later.
			if (!Car.fallen)
				levelScore += trickScore;
			trickScore = 0;
		}
	}


	// ---- goals

	/**
	 * Builds the goals of track level from goalTable.
	 */
	static void buildGoals(int level)
	{
		int[][] table = goalTable[level];
		goals = new Achievement[table.length];
		for (int i = 0; i < table.length; i++)
		{
			int[] r = table[i];
			if (r[0] == 1)
				goals[i] = new Achievement(r[1], r[2], r[3], r[4], r[5], false, 0, r[6]);
			else if (r[0] == 2)
				goals[i] = new Achievement(r[1], r[2], r[3], r[4], r[5], r[6], false, 0, r[7]);
			else
			{
				// Form 3 takes every value from index 6 on, e.g. { 3, 1, 8, 1, 233, 0, 76, 79 }
				// gives { 76, 79 }.
				int[] values = new int[r.length - 6];
				System.arraycopy(r, 6, values, 0, values.length);
				goals[i] = new Achievement(r[1], r[2], values, r[3], r[4], false, 0, r[5]);
			}
		}
		goalLevel = level;
	}


	/**
	 * Each riding frame: every goal is checked; one just reached is shown for a while.
	 */
	static void checkGoals()
	{
		if (goalTimer > 0)
			goalTimer -= frameDelta;
		for (int i = 0; i < goals.length; i++)
		{
			boolean before = goals[i].achieved;
			goals[i].updateArmed(playerCar);
			// A goal is announced only on the frame it turns achieved, not while it stays
			// achieved.
			if (goals[i].check(playerCar) && !before)
			{
				goalReached = i;
				goalTimer = 2 << FixedPointShift.fixedShift;
			}
		}
	}


	// ---- keys: keyStates[k] > 0 frames held (1 on the press frame), < 0 on the release frame

	protected final void keyPressed(int keyCode)
	{
		int k = keyIndex(keyCode);
		keyDown[k] = true;
		// The latch keeps a press that is released again before the next frame, so it still gives
		// keyStates 1 for one frame.
		keyLatched[k] = true;
		lastKey = k;
		lastKeyTime = System.currentTimeMillis();
	}


	protected final void keyReleased(int keyCode)
	{
		keyDown[keyIndex(keyCode)] = false;
	}


	/**
	 * The keyStates index of a key: 1 tuck, 2 brake, 3 left, 4 right, 5 jump, 7 to 10 the
	 * corner number keys; 0 the soft and clear keys.
	 */
	final int keyIndex(int keyCode)
	{
		if (keyCode == GameConfig.keyCodeUp || keyCode == KEY_NUM2)
			return 1;
		if (keyCode == GameConfig.keyCodeDown || keyCode == KEY_NUM8)
			return 2;
		if (keyCode == GameConfig.keyCodeFire || keyCode == KEY_NUM5)
			return 5;
		if (keyCode == KEY_NUM4)
			return 3;
		if (keyCode == KEY_NUM6)
			return 4;
		if (keyCode == KEY_NUM1)
			return 7;
		if (keyCode == KEY_NUM3)
			return 8;
		if (keyCode == KEY_NUM7)
			return 9;
		if (keyCode == KEY_NUM9)
			return 10;
		if (keyCode == GameConfig.keyCodeSoftLeftAlt || keyCode == GameConfig.keyCodeSoftRightAlt || keyCode == GameConfig.keyCodeClear || keyCode == GameConfig.keyCodeSoftLeft)
			return 0;
		try
		{
			// getGameAction throws IllegalArgumentException for a code that is not a key, which
			// falls through to 11.
			int action = getGameAction(keyCode);
			if (action == LEFT)
				return 3;
			if (action == RIGHT)
				return 4;
		}
		catch (IllegalArgumentException e)
		{
		}
		// 11 is the last index of keyStates, so an unknown key is still counted as a press.
		return 11;
	}


	/**
	 * Turns the key events since the last frame into keyStates.
	 */
	static void latchKeys()
	{
		// Each key goes 1 on its press frame, then counts up to 127 while held, -1 for one frame
		// on release, then 0.
		for (int k = 0; k < keyStates.length; k++)
		{
			if (keyLatched[k])
			{
				keyLatched[k] = false;
				keyStates[k] = 1;
			}
			else if (keyStates[k] > 0)
				keyStates[k] = keyDown[k] ? (byte) Math.min(keyStates[k] + 1, 127) : (byte) -1;
			else
				keyStates[k] = 0;
		}
	}


	static boolean anyKeyPressed()
	{
		// Every index counts here, the soft keys too, so any key moves on from a finished or
		// failed run.
		for (int k = 0; k < keyStates.length; k++)
			if (keyStates[k] == 1)
				return true;
		return false;
	}


	/**
	 * Plays the next clip of trackList once the current one has ended.
	 */
	static void updateMusic()
	{
		// Any player not in STARTED, ended or never made, moves the music on to the next clip.
		if (AudioUtil.currentPlayer == null || AudioUtil.currentPlayer.getState() != Player.STARTED)
		{
			AudioUtil.playClip(trackList[trackIndex]);
			AudioUtil.advanceIndex();
		}
	}


	// ---- resource packs: a big-endian entry count, the size of each entry, then the entries

	static byte[] readFile(String path) throws Exception
	{
		InputStream in = GameCore.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		// Reads until the stream returns 0 or -1 bytes.
		for (int n; (n = in.read(chunk)) > 0; )
			out.write(chunk, 0, n);
		in.close();
		return out.toByteArray();
	}


	static void openResource(String path) throws Exception
	{
		packData = readFile(path);
		packPos = 0;
		int count = AudioUtil.readBigEndianShort();
		packOffsets = new int[count + 1];
		// Offsets count from the start of the file, past the 2-byte count and 4 bytes a size, e.g.
		// 3 entries of 10, 20 and 5 bytes give 14, 24, 44, 49.
		packOffsets[0] = 2 + 4 * count;
		for (int i = 0; i < count; i++)
			packOffsets[i + 1] = packOffsets[i] + AudioUtil.readBigEndianInt();
		// Reading starts at entry 0, just past the header.
		packPos = packOffsets[0];
	}


	/**
	 * The next byte of the open pack; reading starts at its first entry.
	 */
	static int readNextByte() throws Exception
	{
		return packData[packPos++];
	}


	/**
	 * Entry id of the open pack, whole; the next readNextByte reads the entry after it.
	 */
	static byte[] readResourceBytes(int id) throws Exception
	{
		// packOffsets has count + 1 values, so id + 1 is valid for every id below count.
		byte[] entry = new byte[packOffsets[id + 1] - packOffsets[id]];
		System.arraycopy(packData, packOffsets[id], entry, 0, entry.length);
		packPos = packOffsets[id + 1];
		return entry;
	}


	/**
	 * Closes the open pack.
	 */
	static void closeResource()
	{
		packData = null;
		packOffsets = null;
	}


	/**
	 * Keeps entries first to last of a pack in resourceData.
	 */
	static void loadResource(String pack, int first, int last) throws Exception
	{
		openResource(pack);
		// Sized for every entry of the pack; entries outside first to last stay null.
		resourceData = new byte[packOffsets.length - 1][];
		for (int id = first; id <= last; id++)
			resourceData[id] = readResourceBytes(id);
		closeResource();
	}


	/**
	 * Loads the texts of entry id of a text pack: one text a line, numbered from 0.
	 */
	static void loadResource(String pack, int id) throws Exception
	{
		loadResource(pack, id, id);
		String all = new String(resourceData[id], "UTF-8");
		int count = 1;
		// One more text than newlines, e.g. "a\nb" gives 2 texts and a trailing newline gives an
		// empty last text.
		for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1))
			count++;
		texts = new String[count];
		for (int i = 0, from = 0; i < count; i++)
		{
			int end = all.indexOf('\n', from);
			// Only '\n' splits, so a '\r' before it stays in the text.
			texts[i] = all.substring(from, end < 0 ? all.length() : end);
			from = end + 1;
		}
		// resourceData is dropped once the texts are built; only texts keeps them.
		releaseResources();
	}


	static void releaseResources() throws Exception
	{
		resourceData = null;
	}


	/**
	 * Loads clip id of the clip pack into AudioUtil.clipData.
	 */
	static void fetchSound(int id) throws Exception
	{
		// Each fetch opens the whole clip pack again to take one entry.
		openResource("/6");
		AudioUtil.clipData[id] = readResourceBytes(id);
		closeResource();
	}


	/**
	 * Loads clip id again, releasing its player if it is the one playing.
	 */
	static void refetchSound(int id) throws Exception
	{
		// The playing clip's player is released before its data is replaced.
		if (AudioUtil.playingClip == id)
			AudioUtil.releasePlayer();
		fetchSound(id);
	}


	static String getText(int id)
	{
		return texts[id];
	}


	static String formatNumber(long value)
	{
		return String.valueOf(value);
	}


	/**
	 * Money in credits: the font sprite takes '$' for an indent.
	 */
	static String formatAmount(long value)
	{
		return value + " CR";
	}


	static char[] concat(char[] first, char[] second)
	{
		char[] joined = new char[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}


	/**
	 * The text with its first placeholder, '%', replaced by value.
	 */
	static char[] replacePlaceholder(char[] text, char[] value)
	{
		String s = new String(text);
		// Only the first '%' is replaced; with none, the same array comes back unchanged.
		int at = s.indexOf('%');
		if (at < 0)
			return text;
		return (s.substring(0, at) + new String(value) + s.substring(at + 1)).toCharArray();
	}


	static String getMimeType(int type)
	{
		return AudioUtil.mimeTypes[type];
	}


	// ---- fixed point: FixedPointShift.fixedShift bits, AudioUtil.turnUnits angle units a turn

	static int fixedMul(int first, int second)
	{
		return multiplyFixedRaw(first, second);
	}


	static int fixedDiv(int dividend, int divisor)
	{
		// The dividend is shifted in long to keep its high bits; a divisor of 0 throws
		// ArithmeticException.
		return (int) (((long) dividend << FixedPointShift.fixedShift) / divisor);
	}


	static int multiplyFixedRaw(int first, int second)
	{
		// The product is taken in long before the shift, e.g. half of scaleUnit times half gives a
		// quarter.
		return (int) ((long) first * second >> FixedPointShift.fixedShift);
	}


	/**
	 * The cosine of angle, so that heading 0 is 1.0 and riders go forward; AudioUtil's
	 * sine gives the sine through quarterAngle.
	 */
	static int cosine(int angle)
	{
		// Rounded to the nearest unit, so angle 0 gives exactly scaleUnit and quarterAngle gives
		// 0.
		return (int) Math.floor(Math.cos(angle * 2 * Math.PI / turnUnits) * scaleUnit + 0.5);
	}



	protected final void paint(Graphics g)
	{
		graphics = g;
		g.setColor(0x80B0F0);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		if (playerCar == null)
			return;
		// The shake flips side every frame by frame parity.
		int shake = shakeFrames > 0 ? ((frameCounter & 1) == 0 ? shakeStrength : -shakeStrength) : 0;
		g.translate(shake, shake);
		drawTrack(g);
		if (playerCar.projectSprite(0))
		{
			try
			{
				Car.draw();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (!effect.finished)
			{
				effect.x = Car.screenX;
				effect.y = Car.screenY;
				effect.paint(g);
			}
		}
		// Undone before the texts, so the score and messages never shake.
		g.translate(-shake, -shake);
		drawString(g, textWith(2, levelScore), 2, 2, Graphics.TOP | Graphics.LEFT);
		if (comboActive && comboCount > 0)
		{
			int sum = 0;
			for (int j = 0; j < comboCount; j++)
				sum += comboPoints[j];
			drawString(g, getText(trickLabel) + " " + comboPoints[comboCount - 1], 88, 20, Graphics.TOP | Graphics.HCENTER);
			drawString(g, textWith(4, sum), 88, 34, Graphics.TOP | Graphics.HCENTER);
		}
		// One message at a time, in this order: message, goal just reached, goal list, game over,
		// finish.
		if (gameState == 58 && messageTimer > 0)
			drawString(g, getText(3), 88, 60, Graphics.TOP | Graphics.HCENTER);
		else if (gameState == 58 && goalTimer > 0 && goalReached >= 0)
		{
			drawString(g, getText(7), 88, 60, Graphics.TOP | Graphics.HCENTER);
			drawString(g, new String(goals[goalReached].label), 88, 74, Graphics.TOP | Graphics.HCENTER);
		}
		else if (gameState == 58 && goalTimer > 0)
			drawGoals(g, getText(6));
		else if (gameState == GameConstants.gameOverState)
			drawGoals(g, getText(0));
		else if (gameState == finishState)
			drawGoals(g, getText(1));
	}


	/**
	 * The title, then each goal of the track with its state.
	 */
	static void drawGoals(Graphics g, String title)
	{
		drawString(g, title, 88, 48, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < goals.length; i++)
			drawString(g, (goals[i].achieved ? "+ " : "- ") + new String(goals[i].label), 2, 62 + i * 11, Graphics.TOP | Graphics.LEFT);
	}


	static void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		fontSprite.drawString(g, text, x, y, anchor, false);
	}


	/**
	 * Text textId with value in its placeholder.
	 */
	static String textWith(int textId, long value)
	{
		return new String(replacePlaceholder(getText(textId).toCharArray(), formatNumber(value).toCharArray()));
	}


	/**
	 * The camera follows the rider: slice 0 of the projection is the rider's place, cameraDistance
	 * behind and above the camera by cameraHeight; the rows ahead are drawn far to near as flat
	 * shapes, coloured by their cell kind.
	 */
	static void drawTrack(Graphics g)
	{
		int cameraX = Car.lanePos / 2;
		int cameraY = cameraHeight + cameraOffset;
		depthBase[0] = cameraDistance;
		yBase[0] = -cameraY;
		xBase[0] = -cameraX;
		int position = (Car.trackRow << 8) + Car.rowFraction;
		// Rows are drawn far to near, so nearer rows paint over farther ones.
		for (int i = 40; i >= -2; i--)
		{
			int row = Car.trackRow + i;
			// A row is drawn only when the row after it exists, and rows behind the start are
			// skipped.
			if (row < 0 || row + 1 >= rowCount)
				continue;
			// Depth of the row's near edge, e.g. the rider's own row at fraction 0 with
			// cameraDistance 600 spans 600 to 856.
			int near = (row << 8) - position + cameraDistance;
			int far = near + 256;
			// Clamped so rows at or behind the camera never divide by a depth near 0 or below it.
			if (near < 32)
				near = 32;
			if (far <= near)
				continue;
			// Only lane 0 of the row and the top four bits of its type choose the shape.
			int type = cellTypes[row * laneCount] & 0xF000;
			int w = trackHalfWidth[row];
			// Rows whose flags hold 0x4000 in bits 12 to 14 are dark; the others alternate two
			// light shades.
			g.setColor((rowFlags[row] & 0x7000) == 0x4000 ? 0x303030 : (row & 1) == 0 ? 0xF0F0F8 : 0xE0E0EC);
			fillRow(g, -w - cameraX, w - cameraX, -cameraY, near, far);
			if (type == 0xA000 || type == 0xB000 || type == 0xC000)
			{
				int left = type == 0xC000 ? -60 : cellLeft[row * laneCount];
				int right = type == 0xC000 ? 60 : cellRight[row * laneCount];
				// The height is the high byte times 4, e.g. 0x0500 gives 20.
				int height = (cellHeights[row * laneCount] & 0xFF00) >> 6;
				g.setColor(type == 0xB000 ? 0x606070 : type == 0xC000 ? 0xC03030 : cellExtra[row * laneCount] != 0 ? 0x30C0C0 : 0xE0B030);
				fillRow(g, left - cameraX, right - cameraX, height - cameraY, near, far);
			}
		}
	}


	/**
	 * Fills the ground between lateral left and right, at height y, from depth near to far.
	 */
	static void fillRow(Graphics g, int left, int right, int y, int near, int far)
	{
		// Perspective around the screen column 88 and horizonY: screen offset = world offset *
		// focalLength / depth.
		int xl0 = 88 + left * focalLength / near, xr0 = 88 + right * focalLength / near;
		int xl1 = 88 + left * focalLength / far, xr1 = 88 + right * focalLength / far;
		int y0 = horizonY - y * focalLength / near, y1 = horizonY - y * focalLength / far;
		// Two triangles make the four-sided shape, since Graphics fills only triangles and
		// rectangles.
		g.fillTriangle(xl0, y0, xr0, y0, xr1, y1);
		g.fillTriangle(xl0, y0, xr1, y1, xl1, y1);
	}


	static final int	finishState = 64;	// a run that reached the end of its track
	static final int	trackCount = 2;		// tracks /T0, /T1 ...
	static final int	cameraHeight = 300;	// the camera above the ground
	static final int	jumpSound = 0, landSound = 3;	// sounds of playSound

	static int		gameState;		// the game's state; -1 ends the loop and the MIDlet; 58 riding, 62 a crash at rest
	static int		nextState;		// the state a crash at rest leads to when no respawn is asked
	static int		returnState;	// the state a respawn goes back to
	static int		stateTimer;		// time left in state 62, fixed-point seconds
	static boolean	respawnPending;	// the crash at rest respawns at Car.trackRow
	static Car		playerCar;
	static Sprite	riderSprite;
	static Sprite	fontSprite;		// draws the texts through bitmapFont
	static BitmapFont	bitmapFont;
	static Sprite[]	spriteSets;
	static int		spriteSetIndex, spriteVariant;
	static Graphics	graphics;		// the Graphics being painted
	static AnimationPlayer	effect = new AnimationPlayer();	// the effect over the rider
	static int		shakeStrength, shakeFrames;

	// the track
	static int		rowCount, laneCount, startRow, checkpointRow, roadMargin, levelId, levelIndex;
	static short[]	cellTypes, cellHeights, cellLeft, cellRight, cellExtra;	// by row * laneCount + lane
	static int[]	trackHalfWidth, rowSlope, rowCurve, rowFlags;				// by row
	static int[]	shapePartCount;
	static short[][][]	shapeParts;
	static int		railCount;
	static int[]	railStart, railEnd, railLeftBranch, railRightBranch;
	static boolean	holesEnabled = true, practiceMode;	// holes: a low rail is hopped on
	static int[][]	levelSettings = { { 0, 0, 0, 2 }, { 0, 0, 0, 2 } };	// per track; [3] 2 lets a pad boost

	// the projection: slice 0 is the rider's place
	static int[]	depthBase = new int[1], depthStep = new int[1], xBase = new int[1], xStep = new int[1];
	static int[]	yBase = new int[1], yStep = new int[1], yOffset = new int[1];
	static int		focalLength = 120, horizonY = 80;
	static int		cameraOffset, cameraDistance, padCameraOffset, swayOffsetX, swayOffsetY, viewMode, bumperFrame;
	static boolean	cameraLocked;

	// input and time
	static byte[]	keyStates = new byte[12];
	static boolean[]	keyDown = new boolean[12], keyLatched = new boolean[12];
	static int		lastKey;
	static long		lastKeyTime, currentTime;
	static boolean	inputLocked, autoPilot, autoCenter = true, physicsFrozen, brakeStop;
	static int		frameTime, elapsedTime, deltaMillis, messageTimer;

	// balance on rails and boxes
	static boolean	balancing;
	static int		balanceAngle, balanceVelocity, balanceForce, balanceGravity;
	static int		balanceTurnUnits = AudioUtil.turnUnits, balanceOffset = AudioUtil.turnUnits / 2, balanceRound = AudioUtil.scaleUnit;

	// physics and the run's counters
	static int		gravityUp = GameConstants.GRAVITY, gravityDown = GameConstants.GRAVITY, hangTime = GameConstants.HANG_TIME, steerGrip = 100;
	static int		boostEnergy, boostLevel;
	static int[]	stats = new int[10];	// [4] tricks landed, [5] jumps off ramps and pads; the others Car's
	static int		earnings;		// the money a finished run earns: a tenth of its score
	static int		crashCount, offTrackCount, padCount, failCount;
	static int		jumpCount, totalJumpLength, totalJumpTime, jumpStart, jumpEnd, jumpStartTime, jumpLength;
	static int		grindStart, grindEnd, grindLength, totalSlope, totalCurve, totalHeight;
	static int		levelScore, finishTime, currentPosition, startPosition, trackLength;

	// tricks: keys, animations (phase 0, hold, end, switches stance, phase 0 on odd repeats),
	// sound, its parameter and hold points a second; a trick's code is its sound, its name the
	// text 199 + code
	static int[][]	trickKeys = { { 3 }, { 2, 3 }, { 4 }, { 2, 4 }, { 10 }, { 2, 10 }, { 8 }, { 2, 8 }, { 9 }, { 2, 9 }, { 7 }, { 2, 7 }, { 1 } };
	static int[][]	trickKeysMirrored = { { 4 }, { 2, 4 }, { 3 }, { 2, 3 }, { 9 }, { 2, 9 }, { 7 }, { 2, 7 }, { 10 }, { 2, 10 }, { 8 }, { 2, 8 }, { 1 } };
	static int[][]	trickAnims = { { 14, -1, -1, 0, 14 }, { 15, -1, -1, 0, 15 }, { 16, -1, -1, 0, 16 }, { 17, -1, -1, 0, 17 },
			{ 18, -1, -1, 0, 18 }, { 19, -1, -1, 0, 19 }, { 20, -1, -1, 0, 20 }, { 21, -1, -1, 0, 21 }, { 22, -1, -1, 0, 22 },
			{ 23, -1, -1, 0, 23 }, { 24, -1, -1, 1, 25 }, { 25, -1, -1, 1, 24 }, { -1, 26, 27, 0, -1 } };
	static int[][]	trickParams = { { 76, 0, 0 }, { 77, 0, 0 }, { 79, 0, 0 }, { 80, 0, 0 }, { 81, 0, 0 }, { 82, 0, 0 }, { 83, 0, 0 },
			{ 84, 0, 0 }, { 85, 0, 0 }, { 86, 0, 0 }, { 87, 0, 0 }, { 88, 0, 0 }, { 75, 0, 200 } };
	static final int	trickBase = 100;	// a trick's points a key of its sequence
	static final int	comboWindow = TableConstants.longDelay;	// after a landing, the time a combo waits for its next move
	static int[]	trickBuffer = new int[8];	// the fresh keys of the jump, trickKeyIndex of them
	static int		trickKeyIndex, trickKeyTimer, trickEndFrame, trickPoints, trickDisplayPoints, railPoints, trickLabel, trickTotal, trickScore;
	static boolean	trickInProgress, grinding;
	static int[][]	comboMoves = new int[16][2];	// code and count of each move of the combo, 0 after the last
	static int[]	comboPoints = new int[16];
	static int		comboCount, bankedMoves, comboTimer, comboTime, comboScore, bestCombo, grindCount;
	static boolean	comboActive;

	// goals of each track, a row each: form 1 (mode, kind, target, op, text, condition), form 2
	// (mode, kind, count, value, op, text, condition) or form 3 (mode, kind, op, text, condition,
	// values...), as Achievement's constructors take them; mode 1 is checked every frame, mode 0
	// at the finish
	static int[][][]	goalTable = {
		{ { 1, 0, 1, 1000, 1, 212, 0 }, { 1, 1, 13, 100, 1, 213, 0 }, { 2, 1, 6, 300, 1, 1, 214, 0 }, { 2, 1, 14, 500, 0, 1, 215, 0 },
			{ 3, 1, 8, 1, 233, 0, 76, 79 }, { 2, 1, 17, 300, 78, 1, 216, 0 }, { 2, 1, 23, 0, 0, 1, 217, 1 }, { 1, 0, 4, 0, 0, 218, 0 },
			{ 1, 0, 26, 120, 2, 219, 0 }, { 1, 1, 27, 1, 1, 220, 0 }, { 1, 0, 22, 1, 1, 221, 0 }, { 1, 1, 21, 0, 1, 222, 0 },
			{ 3, 1, 12, 1, 223, 0, 0 } },
		{ { 1, 0, 2, 150, 1, 224, 0 }, { 1, 0, 3, 500, 1, 225, 0 }, { 2, 1, 9, 3, 1, 1, 226, 0 }, { 2, 1, 10, 2, 2, 1, 227, 0 },
			{ 2, 1, 24, (2 << 16) | 2, 1, 1, 228, 0 }, { 3, 1, 11, 1, 233, 0, 76, 79 }, { 2, 1, 7, 1, 78, 1, 229, 0 },
			{ 2, 1, 15, 3, 1, 1, 230, 0 }, { 1, 1, 16, 1, 1, 231, 0 }, { 1, 1, 20, 0, 1, 232, 0 }, { 1, 1, 25, 2, 1, 234, 0 },
			{ 1, 1, 28, 5, 1, 235, 0 }, { 1, 1, 19, 2, 1, 236, 0 }, { 2, 1, 14, 2, 2, 1, 237, 0 } } };
	static Achievement[]	goals;
	static int		goalLevel, goalReached = -1, goalTimer;	// the track of the goals; the goal just reached, and how long the goals show

	static boolean	paused;			// updates are held until the next start()
	static int		frameCounter;	// frames updated so far
	static boolean	soundEnabled = true;
	static int[]	trackList = { 4, 5, 6, -1 };	// the music clips, in turn; -1 ends the list
	static int		trackIndex;
	static String[]	texts;			// the texts of /EN, by id
	static byte[]	packData;		// the open pack
	static int[]	packOffsets;	// where each entry of the open pack starts, and where it ends
	static int		packPos;		// the next byte readNextByte reads
	static byte[][]	resourceData;	// entries kept by loadResource
	static final int	scaleUnit = 1 << FixedPointShift.fixedShift;	// 1.0 in fixed point
	static final int	turnUnits = AudioUtil.turnUnits;				// a full turn
	static final int	quarterAngle = turnUnits / 4;
	Display			display;
	Thread			loop;


	// Sprite and font drawing helpers: effect state, RGB drawing and hooks

	static int		featureFlags;							// effect bits: 0x80 recolour, 0x400 alpha, 0x800 scale
	static int[][]	settingsTable = new int[12][2];		// effect parameters; [10][1] alpha, [11][1] scale in %
	static boolean	effectsEnabled;							// pixel effects on module draws
	static boolean	effectAlpha;							// applyEffects results: alpha, width, height
	static int		effectWidth;
	static int		effectHeight;
	static int		fillColor;								// ARGB colour of fillColorRect
	static int[]	tableRows = new int[0];					// its length sizes LayoutConstants
	static int		frameDelta;								// frame time, fixed-point seconds


	static int transformColor(int color)
	{
		return color;
	}


	static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}


	static void setFillColor(int color)
	{
		fillColor = color;
	}


	/**
	 * Fills with fillColor, alpha included.
	 */
	static void fillColorRect(Graphics g, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		// One pixel buffer of w * h a call, drawn with processAlpha so fillColor's alpha blends.
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++)
		{
			rgb[i] = fillColor;
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, true);
	}


	static void drawAlphaRect(Graphics g, int x, int y, int w, int h, int color)
	{
		setFillColor(color);
		// A 1-pixel outline: top and bottom are w + 1 wide, the sides h - 1 high between them;
		// with h of 0 or less the side calls draw nothing.
		fillColorRect(g, x, y, w + 1, 1);
		fillColorRect(g, x, y + h, w + 1, 1);
		fillColorRect(g, x, y + 1, 1, h - 1);
		fillColorRect(g, x + w, y + 1, 1, h - 1);
	}


	/**
	 * Graphics.drawRGB with a sprite transform (bit 0 flip x, bit 1 flip y, bit 2 rotate 90).
	 */
	static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha, boolean unused, int transform)
	{
		if ((transform & 7) == 0)
		{
			g.drawRGB(rgb, offset, scanlength, x, y, w, h, processAlpha);
			return;
		}
		// The region is copied into a packed buffer, since createRGBImage needs w * h pixels with
		// no offset or stride.
		int[] px = new int[w * h];
		for (int j = 0; j < h; j++)
		{
			System.arraycopy(rgb, offset + j * scanlength, px, j * w, w);
		}
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createRGBImage(px, w, h, processAlpha);
		g.drawRegion(image, 0, 0, w, h, Sprite.TRANSFORM_SWAP[transform & 7], x, y, Graphics.TOP | Graphics.LEFT);
	}


	static void getRgb(javax.microedition.lcdui.Image image, int[] rgb, int offset, int scanlength, int x, int y, int w, int h)
	{
		image.getRGB(rgb, offset, scanlength, x, y, w, h);
	}


	/**
	 * No pixel effect is applied: returns the pixels with the transform done, so the caller draws
	 * them untransformed at effectWidth x effectHeight.
	 */
	static int[] applyEffects(Graphics g, int[] rgb, int x, int y, int w, int h, int transform, boolean alpha, boolean partialAlpha)
	{
		effectAlpha = alpha;
		// A transform with bit 2 swaps width and height, so callers must draw with effectWidth and
		// effectHeight.
		effectWidth = (transform & 4) != 0 ? h : w;
		effectHeight = (transform & 4) != 0 ? w : h;
		if ((transform & 7) == 0)
		{
			return rgb;
		}
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(javax.microedition.lcdui.Image.createRGBImage(rgb, w, h, true), 0, 0, w, h, Sprite.TRANSFORM_SWAP[transform & 7]);
		int[] px = new int[w * h];
		image.getRGB(px, 0, effectWidth, 0, 0, effectWidth, effectHeight);
		return px;
	}


	static void applyColorEffect(int[] rgb, int w, int h, int a, int b, int c, int d, int e)
	{
	}


	static javax.microedition.lcdui.Image postProcessImage(javax.microedition.lcdui.Image image)
	{
		return image;
	}


	static void profileBegin(String name)
	{
	}


	static void profileEnd()
	{
	}
}
