/**
 * Simulates one car on a track made of rows, each split into lanes of typed cells, and draws it.
 * Each frame, update reads keys (or autopilot), picks a steer value and target speed, and calls
 * updatePhysics. updatePhysics integrates speed, turn angle, lateral position and height, moves
 * rows through advanceRow, then calls scanRows for ramps, rails, pads and bumpers. checkObstacles
 * and checkRails resolve hits through applyAction and applyKick; decelerate counts down the locks
 * those set; updateInputState then chooses the animation. Nearly every field is static, so all Car
 * instances share one state, and playerIndex (set by the last constructor call) picks the branch
 * all of it takes; index 0 also drives GameCore scores, camera and sound. init must run before
 * update, and projectSprite must fill screenX/screenY before draw.
 */
final class Car {

	/**
	 * Static and overwritten by every constructor call. Index 0 takes the player branches that
	 * touch GameCore scores, camera and sound; any other value takes the simpler branches, such as
	 * steerAngle tilts and stamina refills.
	 */
	static int playerIndex;

	boolean active;
	/**
	 * Lateral target used by steerTowardsTrack's dead zone; applyAction type 3 resets it through
	 * steerAwayFrom while a non-player car is recovering.
	 */
	static int trackCenter;
	/**
	 * Only counted down, and only under autopilot in update.
	 */
	static int cooldown;
	static int stepCounter;
	/**
	 * Chooses the long rather than the short lock time for crash actions 0 and 10 in applyAction.
	 */
	static boolean heavy;
	/**
	 * Drained by drainStamina, floored at 0, and regrown in update toward maxStamina. For the
	 * player, a value of 0 or less turns any action into crash type 0.
	 */
	static int stamina;
	static int maxStamina;
	/**
	 * Counted down in updatePhysics; halved when braking, zeroed on every fall and on every frame
	 * while idleTimer is still running.
	 */
	static int delayTimer;
	static int idleTimer;
	/**
	 * Per-car tuning read by index: [8] is the half-width added to lanePos to get the collision
	 * reach, [2] is the steer rate, and [0] divides the lateral response in updatePhysics, so it
	 * must not be 0.
	 */
	static short[] physicsParams;
	static int lastSector;
	static int gravity;
	/**
	 * Five target speeds indexed by moveState; init and release create and drop it.
	 */
	static int[] speedTable;
	int[] history;

	/**
	 * Stepped one unit toward zero each physics frame, from either sign.
	 */
	static int kickTimer;
	/**
	 * 0 while braking, 1 when cruising, 2 when crouched on the ground; it indexes speedTable and
	 * picks the engine sound.
	 */
	static int moveState;
	static int speed;
	static int targetSpeed;
	static int speedDelta;
	/**
	 * Distance moved along the track this frame, in row sub-units (256 per row), as fed to
	 * advanceRow.
	 */
	static int forwardStep;
	static int slideSpeedBase;
	static int slideSpeedTarget;
	static int lateralAccum;
	static int slideStart;
	static int slideTimer;
	static boolean drifting;
	/**
	 * Copied from physicsParams[2] in init; used at full value for ground steering and as a
	 * quarter in the air.
	 */
	static int steerRate;
	static int lateralVelocity;
	/**
	 * Sprite lean step, clamped to -8..8 for the player and set to +-1 for other cars by actions.
	 * Each step widens the collision reach by 6 on both sides.
	 */
	static int steerAngle;
	/**
	 * One-shot flag: while true, update skips the lateral bleed and the steerAngle recalculation
	 * for one frame, then clears it.
	 */
	static boolean skipUpdate;
	/**
	 * Current row index; prevRow holds the row from the start of the last physics step, so
	 * collision code can sweep every row crossed in between.
	 */
	static int trackRow;
	static int prevRow;
	static int phase;
	/**
	 * Lateral position with 0 at the track centre; the track edges are -trackHalfWidth and
	 * +trackHalfWidth of the current row.
	 */
	static int lanePos;
	static int prevPos;
	/**
	 * Sub-row position from 0 to 255; advanceRow carries it into trackRow.
	 */
	static int rowFraction;
	/**
	 * Height above the ground or slope; 0 means grounded, and update reads it before physics to
	 * decide whether input steers at full rate.
	 */
	static int height;

	/**
	 * Height of the slope surface under the car, set by checkCollision; height is measured above
	 * it.
	 */
	static int slopeHeight;
	static int prevHeight;
	static int maxHeight;
	static int airBonus;
	/**
	 * Time the car may hover at the peak of a ramp jump; scanRows loads it from GameCore.hangTime
	 * on takeoff.
	 */
	static int hangTimer = 0;
	/**
	 * Lap counter kept by advanceRow; a negative advance past row 0 lowers it.
	 */
	static int wrapCount;

	static int screenX;
	static int screenY;
	static int shadowY;
	static int sidePush;
	/**
	 * Vertical velocity: added to height each airborne frame and reduced by gravity; positive
	 * means rising.
	 */
	static int impulse;
	static boolean justLanded;
	/**
	 * 0 when the car's span is inside the track, 1 when it crosses an edge, 2 when it is wholly
	 * outside; offTrackSide holds 1 for left and 2 for right.
	 */
	static int offTrack;
	static int offTrackSide;
	/**
	 * Set by every applyAction call; decelerate clears it when lockTimer runs out. While set,
	 * speed and steering integration in updatePhysics are skipped.
	 */
	static boolean actionLocked;
	static int lockTimer;
	static boolean fallen;
	static boolean pinned;
	static boolean dying;
	static boolean dropping;
	static int facing;
	static int cooldownRows;
	static boolean turning;
	static int kickDirection;

	/**
	 * Sway state for the player only: smoothedSway chases turnAngle at a speed set by
	 * swayVelocity, and swayAngle and swayScreen are derived from it for drawing.
	 */
	static int frictionRate;
	static int smoothedSway;
	static int swayVelocity;
	static int swayAngle;
	static int swayScreen;

	public static int minX = 0;
	public static int maxX = 0;

	static int shakeTimer;
	static int shakeAmount;
	static int boostTimer = 0;
	static Sprite leftSprite = null;
	static Sprite animTable = null;
	static Sprite sprite = null;

	static int slopeDrift;

	static int hitTimer;
	static boolean recovering;

	static boolean crouching;
	static boolean airborne;
	static boolean grinding;
	static boolean overRail;

	static int hitCount;
	static int resetTimer;
	static int jumpHold;

	static boolean charging;
	static boolean onPad;
	static boolean boostFlag;
	static boolean hopOverRail;
	static boolean transferPending;
	static boolean bonusFlag;
	static boolean wheelie;
	static boolean trickActive;

	static int trickIndex;
	static int movePhase;						// 0 = first part, 1 = second part, 2 = last part, -1 = none
	static int phaseTime;
	static int trickRepeats;
	static int rewindSpeed;
	static int rewindRow;
	static int rewindLap;
	static int rewindSub;

	static int[] segmentHits;
	static boolean mirrored = false;
	static boolean mirroredPrev = false;
	static boolean switched = false;

	boolean dirty = false;
	static boolean landed = false;

	static int lastKickType;

	static int activeSide;
	static boolean boxSliding;
	static int slideShape;

	static int sideMin;
	static int sideMax;
	static boolean overBox = false;
	static boolean onSlope;
	static boolean slopeTouched = false;
	public int healthBonus;
	static boolean paused = false;
	boolean flagSet = false;
	static long chargeTime;
	static boolean jumpRecent = false;
	static boolean brakeRecent = false;
	static boolean lockedAim = false;

	static int animFrame = 0;
	static int animState = 0;
	static int animOffset = 0;

	/**
	 * 5/256 in fixed point; dividing speed times dt by it converts motion into lane and sub-row
	 * units in updatePhysics.
	 */
	static final int metresPerUnit = AudioUtil.fixedDiv(AudioUtil.toFixed(5), AudioUtil.toFixed(256));
	/**
	 * Fixed-point 600 degrees-per-unit turn rate used to swing turnAngle after a kick and as the
	 * default turnTarget.
	 */
	static final int turnRate = AudioUtil.toFixed(600);
	static int turnVelocity = AudioUtil.toFixed(140);
	static int turnTarget = turnRate;

	static final int steerMinRate = AudioUtil.fixedDiv(AudioUtil.toFixed(0), AudioUtil.toFixed(100));
	static final int steerMaxRate = AudioUtil.fixedDiv(AudioUtil.toFixed(0), AudioUtil.toFixed(100));

	static boolean carving = false;
	static byte carveDir = 0;
	/**
	 * Carving growth step: 0, then 3, then squared while 360 - carveStep^2 stays above 100;
	 * turnTarget is 360 - carveStep.
	 */
	static int carveStep = 0;

	static int turnAngle;
	static int turnDir;
	static int savedCameraOffset;
	static int savedCameraDistance;
	static boolean impulsePending;
	static boolean firstFrame = true;
	static boolean cameraEasing;
	static int cameraEaseStep;
	static int cameraEaseFrames = 20;
	static int landingCameraDistance;
	static int landingCameraOffset;
	static boolean cameraRestorePending;
	static boolean gapPending = false;
	static boolean padRestore;
	static boolean cancelImpulse;
	static boolean cliffFall;
	static int turnRateTarget;
	static int speedBonus = 0;
	static int groundHeight = 0;
	static int cellValue;
	static int cellType;
	/**
	 * Evaluated once when the class loads; scanRows overwrites it with prevRow before each sweep.
	 */
	static int scanRow = prevRow;
	static int cellLeft = 0;
	static int cellRight = 0;
	static int cellHeight = 0;
	static int cellSlope = 0;
	static int cellFlags = 0;
	static boolean deathCheckPending;
	static boolean rewindActive;
	static boolean completed;		// a safe landing this frame
	static boolean sideTriggered;	// a shape (activeSide) was passed this frame
	static boolean resumed;			// the run goes on after a respawn

	static int currentAnim = -1;	// animation played last frame
	static int animTime = 0;
	static int frameDuration = 0;
	static int animFrameIndex = 0;
	static int animLength = 0;
	static boolean animEnded = false;

	/**
	 * 66/1000 in fixed point; currentFrameDuration multiplies each frame's tick count by it to get
	 * its duration in dt units.
	 */
	private static int frameCost = (66 << FixedPointShift.fixedShift) / 1000;

	/**
	 * Because playerIndex and speedTable are static, constructing a second car switches every car
	 * to the new index and a fresh, zero-filled speed table.
	 */
	Car(int index) {

		playerIndex = index;
		speedTable = new int[5];
	}

	/******************************* SPRITE MOVEMENT *********************************/

	static void checkRails() {
		// Only runs when the track has rails and the car is not pinned; it finds the first rail
		// section whose row range covers trackRow and looks at the branch on the side the car is
		// on.
		if (GameCore.railCount >= 1 && !pinned) {

			// look for the rail section covering the current row
			int section = -1;
			for (int i = 0; i < GameCore.railCount; i++) {
				if (trackRow >= GameCore.railStart[i] && trackRow <= GameCore.railEnd[i]) {
					section = i;
					break;
				}
			}
			if (section != -1) {
				// Both reaches are equal: half-width plus 6 per lean step. For example
				// physicsParams[8] = 30 and steerAngle = -3 give 48, so lanePos 100 spans 52..148.
				int leftReach = physicsParams[8] + 6 * Math.abs(steerAngle);
				int rightReach = physicsParams[8] + 6 * Math.abs(steerAngle);
				int leftEdge = lanePos - leftReach;
				int rightEdge = lanePos + rightReach;
				int border = GameCore.trackHalfWidth[trackRow];
				boolean overshot = false;
				boolean crossed = false;
				facing = lanePos < 0 ? -1 : 1;

				// A branch value of 255 means no branch. Only the side matching facing is tested,
				// and only if GameCore reports that branch open.
				if (facing == -1) {
					if (GameCore.railLeftBranch[section] != 255 && leftEdge < -border && GameCore.isBranchOpen(GameCore.railLeftBranch[section])) {
						if (leftEdge < -(border + 10)) {
							overshot = true;
						}
						crossed = true;
					}
				} else if (GameCore.railRightBranch[section] != 255 && rightEdge > border && GameCore.isBranchOpen(GameCore.railRightBranch[section])) {
					if (rightEdge > border + 10) {
						overshot = true;
					}
					crossed = true;
				}

				// Going more than 10 past the border snaps lanePos so that the edge sits exactly
				// on the border (leftEdge = -border or rightEdge = border).
				if (overshot) {
					if (leftEdge < -(border + 10)) {
						lanePos = leftReach - border;
					} else {
						lanePos = -rightReach + border;
					}
				}
				// edgeKickFromSide kicks away from the side the car is on: facing -1 gives
				// direction 1, which moves lanePos up.
				if (crossed) {
					edgeKickFromSide();
				}
			}
		}
	}

	static void checkObstacles() {
		// The early returns skip frozen physics, fallen cars and phases outside 0..11, before any
		// row is scanned or facing is set.
		if (GameCore.physicsFrozen)
			return;

		if (fallen)
			return;

		if (phase < 0 || phase > 11)
			return;

		int leftReach = physicsParams[8] + 6 * Math.abs(steerAngle);
		int rightReach = physicsParams[8] + 6 * Math.abs(steerAngle);
		int leftEdge = lanePos - leftReach;
		int rightEdge = lanePos + rightReach;

		facing = lanePos < 0 ? -1 : 1;

		// Sweeps the rows crossed this frame: i is advanced before each check, so the rows tested
		// are prevRow+1 through trackRow, wrapping at rowCount. If prevRow equals trackRow, only
		// that one row is checked once.
		int i = prevRow;
		do {
			if (i != trackRow)
				i = (i + 1) % GameCore.rowCount;

			// Reset for each row; checkCollision sets them again when the car is still over a box
			// or touching a slope in that row.
			overBox = false;
			slopeTouched = false;

			for (int j = 0; j < GameCore.laneCount; j++) {
				// Cell tables are row-major, with laneCount cells per row.
				int idx = i * GameCore.laneCount + j;
				short type = GameCore.cellTypes[idx];
				int kind = type & 0xF000;

				// Bumper cells (0xC000), and every cell while sliding a box, use the shape collision,
				// where the low 11 bits pick the shape and bit 0x800 mirrors it.
				if (boxSliding || kind == 0xC000) {
					if (checkCollision(type & 0x7FF, i, idx, (type & 0x800) != 0, true, leftReach, rightReach, leftEdge, rightEdge)) {
						return;
					}
					continue;
				}

				if (kind != 0xB000 && kind != 0xA000)
					continue;

				// The high byte of cellHeights, shifted right by 6, becomes base (the byte times
				// 4), and the low byte times 4 becomes rise. For example 0x0A05 gives base 40 and
				// rise 20.
				int base = (GameCore.cellHeights[idx] & 0xFF00) >> 6;
				int rise = (GameCore.cellHeights[idx] & 0xFF) << 2;

				int top;
				if (i == trackRow) {
					// On the current row the top is interpolated along the row: with base 40, rise
					// 20 and rowFraction 128, top is 50.
					top = base + rise * rowFraction / 256;
				} else
					top = base + rise;

				short sideA = GameCore.cellLeft[idx];
				short sideB = GameCore.cellRight[idx];

				int sweepLeft;
				int sweepRight;
				// The sweep spans both the previous and the current lane position plus reach, so a
				// car that crossed the cell sideways within one frame still collides with it.
				if (prevPos > lanePos) {
					sweepLeft = lanePos - leftReach;
					sweepRight = prevPos + rightReach;
				} else {
					sweepLeft = prevPos - leftReach;
					sweepRight = lanePos + rightReach;
				}

				// A hit needs the car below the cell top, not on a pad or a rail, and overlapping
				// the cell's lanes horizontally.
				if (!onPad && !grinding && height < top && sweepLeft <= sideB && sweepRight > sideA) {
					// For 0xB000 cells, a car at height 10 or more passes over. With holes
					// enabled, the player is lifted by top and becomes airborne instead of being
					// pushed.
					if (kind == 0xB000) {
						if (height >= 10)
							return;
						if (GameCore.holesEnabled && playerIndex == 0) {
							recordStart();
							height += top;
							airborne = true;
							return;
						}
					}
					// The car is pushed out on the side nearer its position: right of the cell
					// midpoint it goes to sideB + leftReach with action and kick 1, otherwise to
					// sideA - rightReach with action and kick 2. applyKick then moves it another
					// 40 the same way.
					if (lanePos > (sideA + sideB) >> 1) {
						lanePos = sideB + leftReach;
						startAction(1);
						applyKick(1, 1);
						return;
					}
					lanePos = sideA - rightReach;
					startAction(2);
					applyKick(2, 1);
					return;
				}
				// Reached only when this cell caused no hit. segmentHits keeps the midpoint of the
				// last cell checked in each lane.
				prevPos = lanePos;
				segmentHits[j] = (sideA + sideB) >> 1;
			}

			// Box sliding with no shape hit in the rows swept means the car has left the obstacle, so
			// it drops off with an extra 100 of height.
			if (boxSliding && !overBox) {
				boxSliding = false;
				if (playerIndex == 0) {
					GameCore.balancing = false;
				}
				slideShape = -1;
				if (playerIndex == 0) {
					GameCore.cameraOffset = savedCameraOffset;
				}
				airborne = true;
				height += 100;
				wheelie = false;
			}
			// Leaving a slope without touching it in any swept row turns the car airborne,
			// starting 100 above the old slope height.
			if (onSlope && !slopeTouched) {
				onSlope = false;
				airborne = true;
				height = slopeHeight + 100;
				slopeHeight = 0;
			}
		} while (i != trackRow);

		if (fallen)
			return;

		// The player is held within the road plus twice roadMargin on each side and kicked back
		// inward. Other cars are checked only while an action is locked.
		if (playerIndex == 0) {
			int leftMargin = (GameCore.roadMargin << 1);
			int rightMargin = (GameCore.roadMargin << 1);

			int minAllowed = leftBoundary() - leftMargin;
			int maxAllowed = rightBoundary() + rightMargin;

			if (leftEdge < minAllowed) {
				startAction(1);
				lanePos = minAllowed + leftReach;
				edgeKick(1);
			} else if (rightEdge > maxAllowed) {
				startAction(2);
				lanePos = maxAllowed - rightReach;
				edgeKick(2);
			}
		} else if (actionLocked) {
			// Any off-track state with its side set (or fully off-track) empties stamina and
			// crashes the non-player car with action 0.
			if ((offTrack == 1 && offTrackSide == 1) || (offTrack == 1 && offTrackSide == 2) || offTrack == 2) {
				drainStamina(getStamina());
				GameCore.offTrackCount++;
				startAction(0);
			}
		}
	}

	private static void startAction(int type) {
		// Single entry point for all action triggers; it forwards to applyAction unchanged.
		applyAction(type);
	}

	private static void applyAction(int type) {
		// A player with no stamina left always crashes: any requested type becomes 0, and the
		// combo state in GameCore is cleared.
		if (playerIndex == 0 && getStamina() <= 0) {
			type = 0;

			GameCore.comboPoints = new int[GameCore.comboMoves.length];
			GameCore.comboActive = false;
			GameCore.comboTimer = 0;
		}

		// Every action locks the car; fallen is cleared here and set again only by the falling
		// types below, whose lock time decelerate counts down.
		actionLocked = true;
		fallen = false;

		// Types 1 and 2 are side kicks; for non-player cars they set steerAngle to +1 or -1 so the
		// reach and sprite reflect the hit.
		if (type == 1) {
			if (playerIndex != 0)
				steerAngle = 1;
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 2) {
			if (playerIndex != 0)
				steerAngle = -1;
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 6) {
			// Types 6 and 7 nudge the player's three lateral speeds by +100 or -100; other cars
			// only lean.
			if (playerIndex == 0) {
				lateralVelocity += 100;
				slideSpeedTarget += 100;
				slideSpeedBase += 100;
			} else steerAngle = 1;
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 7) {
			if (playerIndex == 0) {
				lateralVelocity -= 100;
				slideSpeedTarget -= 100;
				slideSpeedBase -= 100;
			} else steerAngle = -1;
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 13 || type == 14) {
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 3) {
			// Type 3 picks a new trackCenter for a recovering non-player car, 200 past the given
			// position when it is within 100 of it.
			if (playerIndex != 0 && recovering)
				trackCenter = steerAwayFrom(lanePos);
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 8) {
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 0 || type == 10) {
			// Types 0 and 10 are full crashes; the heavy flag picks the longer lock.
			fallen = true;
			if (playerIndex == 0) {
				GameCore.onCrash();
			}
			if (heavy)
				lockTimer = ScaleConstants2.timeoutLong;
			else lockTimer = ScaleConstants2.timeoutShort;
			// The three lateral speeds are set from -2 times lanePos divided by the lock time. For
			// example lanePos 300 with lockTimer 1000 gives -(600 << fixedShift)/1000, and a car
			// at 0 gets 0.
			lateralVelocity = (-(lanePos * 2) << FixedPointShift.fixedShift) / lockTimer;
			slideSpeedTarget = (-(lanePos * 2) << FixedPointShift.fixedShift) / lockTimer;
			slideSpeedBase = (-(lanePos * 2) << FixedPointShift.fixedShift) / lockTimer;
			if (playerIndex == 0) {
				GameCore.crashCount++;
				moveState = 1;
				GameCore.messageTimer = TableConstants.longDelay;
				recovering = false;
				GameCore.startEffect(GameConstants.crashEffect, 0, 2, 4);
			} else if (type != 10) {
				refillStamina();
			}
		} else if (type == 9) {
			// Type 9 stops the car dead: lateral, forward and target speed are all zeroed.
			fallen = true;
			lockTimer = ScaleConstants2.timeoutShort;
			lateralVelocity = 0;
			slideSpeedTarget = 0;
			slideSpeedBase = 0;
			speed = 0;
			targetSpeed = 0;
			if (playerIndex == 0) {
				moveState = 1;
				GameCore.messageTimer = TableConstants.longDelay;
				recovering = false;
				GameCore.startEffect(GameConstants.crashEffect, 0, 1, 4);
			} else {
				refillStamina();
			}
		} else if (type == 16) {
			lockTimer = ScaleConstants2.minDelay;
			// Type 16 is a non-falling hit that sets speed to 30 scaled by 10/36 in fixed point.
			speed = (30 << FixedPointShift.fixedShift) * 10 / 36;
			if (playerIndex == 0) {
				GameCore.messageTimer = TableConstants.longDelay;
				GameCore.startEffect(GameConstants.crashEffect, 0, 1, 4);
			}
		} else if (type == 5) {
			// Types 5, 11, 12 and 15 stop sideways motion and lock for the short time; 11 also
			// faces left, and 15 marks the car as dying.
			fallen = true;
			lockTimer = ScaleConstants2.timeoutShort;
			lateralVelocity = 0;
			slideSpeedTarget = 0;
			slideSpeedBase = 0;
			if (playerIndex == 0) {
				moveState = 1;
				recovering = false;
				GameCore.messageTimer = TableConstants.longDelay;
			} else {
				refillStamina();
			}
		} else if (type == 11) {
			fallen = true;
			lockTimer = ScaleConstants2.timeoutShort;
			lateralVelocity = 0;
			slideSpeedTarget = 0;
			slideSpeedBase = 0;
			facing = -1;
			if (playerIndex == 0) {
				moveState = 1;
				recovering = false;
				GameCore.messageTimer = TableConstants.longDelay;
				GameCore.startEffect(GameConstants.crashEffect, 0, 1, 4);
			} else {
				refillStamina();
			}
		} else if (type == 12) {
			fallen = true;
			lockTimer = ScaleConstants2.timeoutShort;
			lateralVelocity = 0;
			slideSpeedTarget = 0;
			slideSpeedBase = 0;
			if (playerIndex == 0) {
				moveState = 1;
				recovering = false;
				GameCore.messageTimer = TableConstants.longDelay;
			} else {
				refillStamina();
			}
		} else if (type == 15) {
			fallen = true;
			dying = true;
			lockTimer = ScaleConstants2.timeoutShort;
			lateralVelocity = 0;
			slideSpeedTarget = 0;
			slideSpeedBase = 0;
			if (playerIndex == 0) {
				moveState = 1;
				recovering = false;
				GameCore.messageTimer = TableConstants.longDelay;
			} else {
				refillStamina();
			}
		} else if (type == 4) {
			// Type 4 only falls and locks, keeping all speeds. Any other type is a plain short
			// lock.
			fallen = true;
			lockTimer = ScaleConstants2.timeoutShort;
		} else {
			lockTimer = ScaleConstants2.minDelay;
		}

		// A fall clears both delay counters so no pending delay runs after recovery.
		if (fallen) {
			delayTimer = 0;
			idleTimer = 0;
		}

		// For a fallen player, decelerate is told to run its rewind check; unless the car is on a
		// pad, air and grind state end before startDelay.
		if (playerIndex == 0 && fallen) {
			deathCheckPending = true;
			if (!onPad) {
				airBonus = 0;
				GameCore.balancing = false;
				grinding = false;
				endGrind();
				airborne = false;
			}
			GameCore.startDelay(2000);
		}
	}

	private static boolean checkCollision(int shape, int row, int idx, boolean mirror, boolean b1, int leftReach, int rightReach, int leftEdge, int rightEdge) {
		// Tests the car against every part of one collision shape. Type 10 parts set the kind for
		// the geometry parts that follow; type 2 parts are triangles and type 3 parts are
		// segments. The first part that reacts returns true. Geometry before any kind part is
		// ignored.
		if (GameCore.physicsFrozen)
			return false;

		int partLeft = 0;
		int partRight = 0;
		int partBottom = 0;
		int partTop = 0;
		int leftY = 0;
		int rightY = 0;

		// Vertical collision window: from the current height plus slopeHeight up to
		// 240 above it.
		int windowBottom = height + slopeHeight;
		int windowTop = height + slopeHeight + 240;

		short xOffset = GameCore.cellHeights[idx];
		// dropping stays true when a part returns early; only the no-hit path at the end clears
		// it.
		dropping = true;
		activeSide = shape;
		boolean kindSet = false;
		int kind = 0;

		// scan all parts of the shape
		for (int p = 0; p < GameCore.shapePartCount[shape]; p++) {
			short[] part = GameCore.shapeParts[shape][p];
			// A part of type 10 sets the kind for the geometry parts that follow; geometry
			// before any kind is ignored. When mirrored, the wall kinds 2 and 3 are swapped so left
			// and right walls trade places.
			if (part[0] == 10) {
				kindSet = true;
				kind = part[1];
				// Kind 9 clamps lanePos back onto the track edge it has passed and sets facing
				// inward.
				if (kind == 9) {
					if (lanePos < leftBoundary()) {
						facing = 1;
						lanePos = leftBoundary();
						return true;
					}
					if (lanePos > rightBoundary()) {
						facing = -1;
						lanePos = rightBoundary();
						return true;
					}
				}
				if (mirror && (kind == 2 || kind == 3)) {
					// kind = 2 becomes 3, kind = 3 becomes 2
					kind ^= 1;
				}
			} else {
				// A triangle stores its three points at indices 1-2, 4-5 and 7-8. leftY and rightY
				// keep the heights at its leftmost and rightmost points for the slope test.
				if (part[0] == 2) {
					if (!kindSet)
						continue;

					int y0 = part[2];
					int y1 = part[5];
					int y2 = part[8];
					int x0 = part[1] + xOffset;
					int x1 = part[4] + xOffset;
					int x2 = part[7] + xOffset;
					if (mirror) {
						x0 = -x0;
						x1 = -x1;
						x2 = -x2;
					}
					partLeft = Math.min(Math.min(x0, x1), x2);
					partRight = Math.max(Math.max(x0, x1), x2);
					partBottom = Math.min(Math.min(y0, y1), y2);
					partTop = Math.max(Math.max(y0, y1), y2);
					leftY = partLeft == x0 ? y0 : partLeft == x1 ? y1 : y2;
					rightY = partRight == x0 ? y0 : partRight == x1 ? y1 : y2;
				} else if (part[0] == 3) {
					if (!kindSet)
						continue;

					int y0 = part[2] & 0xFFF;
					int y1 = part[4] & 0xFFF;
					int x0;
					int x1;
					if (mirror) {
						x0 = -part[1] - xOffset;
						x1 = -part[3] - xOffset;
					} else {
						x0 = part[1] + xOffset;
						x1 = part[3] + xOffset;
					}
					partLeft = Math.min(x0, x1);
					partRight = Math.max(x0, x1);
					partBottom = Math.min(y0, y1);
					partTop = Math.max(y0, y1);
				}

				// The last part's horizontal extent is kept; scanRows uses it to place the car
				// beside the box when a slide ends.
				sideMin = partLeft;
				sideMax = partRight;
				// While box sliding, any part within reach of lanePos counts as still being over
				// the box, and the scan stops.
				if (boxSliding && partLeft - rightReach <= lanePos && partRight + leftReach >= lanePos) {
					overBox = true;
					return true;
				}

				// The four overlaps are all positive only when the car's span and vertical window
				// intersect the part's bounding box.
				int rightOverlap = partRight - leftEdge;
				int leftOverlap = rightEdge - partLeft;
				int topOverlap = partTop - windowBottom;
				int bottomOverlap = windowTop - partBottom;
				// A slope (kind 16) needs only horizontal overlap; its surface height at the car
				// is tested against the window separately.
				if (kind == 16) {
					if (rightOverlap > 0 && leftOverlap > 0) {
						// height of the slope under the car
						int slopeY = leftY;
						int slopeDir = 0;
						// pos is lanePos clamped to the part. For example partLeft 0, partRight
						// 100, leftY 50, rightY 10 and lanePos 25 give slopeY = 10 + 40 * 75 / 100
						// = 40, with slopeDir 1.
						int pos = lanePos <= partLeft ? partLeft : lanePos > partRight ? partRight : lanePos;
						int width = partRight - partLeft;
						if (leftY > rightY) {
							if (width == 0)
								slopeY = leftY;
							else slopeY = rightY + (leftY - rightY) * (partRight - pos) / width;
							slopeDir = 1;
						} else if (leftY < rightY) {
							if (width == 0)
								slopeY = rightY;
							else slopeY = leftY + (rightY - leftY) * (pos - partLeft) / width;
							slopeDir = -1;
						}
						// When the surface lies within the window, the car stands on it: height
						// drops to 0 above slopeHeight, and sidePush gains slopeDir times the
						// lowest rail speed.
						if (windowTop >= slopeY && windowBottom <= slopeY) {
							onSlope = true;
							slopeTouched = true;
							height = 0;
							slopeHeight = slopeY;
							airborne = false;
							impulse = 0;
							sidePush += slopeDir * TimingConstants.railSpeedRange[0];
							if (playerIndex == 0) {
								GameCore.totalHeight = slopeY;
								recordEnd();
							}
							return true;
						}
					}
				} else if (rightOverlap > 0 && leftOverlap > 0 && topOverlap > 0 && bottomOverlap > 0) {
					// Kind 2 reacts only when the car moved left this frame. It is kicked right
					// and placed 50 beyond the part's right side, with half its speed.
					if (kind == 2 && prevPos > lanePos) {
						prevPos = lanePos;
						if (leftEdge < leftBoundary() - GameCore.roadMargin && playerIndex == 0) {
							lateralVelocity = 1000;
							slideSpeedTarget = 1000;
							slideSpeedBase = 1000;
						}
						startAction(1);
						edgeKick(1);
						speed = speed * 50 / 100;
						if (playerIndex == 0) {
							slopeDrift = 0;
						}
						lanePos = partRight + leftReach + 50;
						return true;
					}
					// Kind 3 mirrors kind 2 for a car moving right, placing it 50 left of the
					// part.
					if (kind == 3 && prevPos < lanePos) {
						prevPos = lanePos;
						if (rightEdge > rightBoundary() + GameCore.roadMargin && playerIndex == 0) {
							lateralVelocity = 1000;
							slideSpeedTarget = 1000;
							slideSpeedBase = 1000;
						}
						speed = speed * 50 / 100;
						if (playerIndex == 0) {
							slopeDrift = 0;
						}
						lanePos = partLeft - leftReach - 50;
						startAction(2);
						edgeKick(2);
						return true;
					}
					// Kind 6 entered from near its top (less than 87 below the window top) starts
					// a slide on the obstacle, setting a 90-degree balance and clamping speed
					// to the rail range.
					if (bottomOverlap < 87 && kind == 6) {
						// Only the first hit starts the slide; later hits while sliding just
						// return true.
						if (!boxSliding) {
							AudioUtil.playClip(-1);
							boxSliding = true;
							if (playerIndex == 0) {
								GameCore.playSound(78, 0);
								beginGrind();
								GameCore.balancing = true;
								GameCore.balanceForce = 0;
								GameCore.balanceGravity = 0;
								GameCore.balanceVelocity = 0;
								GameCore.balanceAngle = (90 << AudioUtil.angleShift) / 360;
								crouching = false;
								GameCore.setInputMode(-1);
								moveState = 1;
								recovering = false;
								phaseTime = 0;
								wheelie = true;
								// The player's speed is clamped into railSpeedRange on entry, the
								// same as when a rail grind starts.
								if (speed < TimingConstants.railSpeedRange[0]) {
									speed = TimingConstants.railSpeedRange[0];
								} else if (speed > TimingConstants.railSpeedRange[1]) {
									speed = TimingConstants.railSpeedRange[1];
								}
							}
							height = partTop + 10;
							lanePos = (partRight + partLeft) / 2;
							lateralVelocity = 0;
							slideSpeedTarget = 0;
							slideSpeedBase = 0;
							turnAngle = 0;
							if (playerIndex == 0) {
								slopeDrift = 0;
							}
							airborne = false;
							impulse = 0;
							sidePush = 0;
							if (playerIndex == 0) {
								// The camera offset is saved so it can be restored when the slide
								// ends in checkObstacles, update or scanRows.
								savedCameraOffset = GameCore.cameraOffset;
								GameCore.cameraOffset = -20;
							}
							slideShape = shape;
						}
						return true;
					}
					// Kind 13 halves the player's speed and kicks away from a part lying wholly on
					// one side of the centre; a part that straddles 0 only slows.
					if (kind == 13) {
						if (playerIndex == 0) {
							if (partRight < 0) applyKick(1, 1);
							else if (partLeft > 0) applyKick(2, 1);

							speed /= 2;
						}
					} else {
						if (kind == 10) {
							applyAction(16);
							return true;
						}
						// This condition can never hold, since kind cannot be both 2 and 3.
						if (kind == 2 && kind == 3) {
							int push;
							if (rightOverlap > leftOverlap) {
								lanePos = partLeft - rightReach;
								push = leftOverlap;
								startAction(2);
							} else {
								lanePos = partRight + leftReach;
								push = rightOverlap;
								startAction(1);
							}

							push = push * 70 / ((partRight - partLeft) / 2 + (leftReach + rightReach) / 2);
							speed -= speed * push / 100;
							prevPos = lanePos;
							facing = -1;
						} else if (kind == 6) {
							// Kind 6 entered from below its top band triggers action 14 and
							// reports no hit, so scanning continues.
							startAction(14);
							return false;
						}
					}
				}
			}
		}

		dropping = false;
		return false;
	}

	private static void edgeKickFromSide() {
		int direction = facing == -1 ? 1 : 2;
		edgeKick(direction);
	}

	private static void edgeKick(int direction) {
		applyKick(direction, 0);
	}

	private static void applyKick(int direction, int kickType) {

		speed = speed * 50 / 100;
		// A kick halves speed and shifts the car 40 for a collision kick (kickType == 1) or 100
		// otherwise, toward direction 1 = positive.
		int sign = direction == 1 ? 1 : -1;
		int distance = kickType == 1 ? 40 : 100;
		lanePos += sign * distance;
		turning = true;
		// kickDirection is +1 or -1; decelerate swings turnAngle toward it, and updatePhysics
		// applies heading drift only when turnAngle has the same sign.
		kickDirection = direction == 1 ? 1 : -1;
		if (turnVelocity != 0) {
			turnVelocity = 0;
		}
		// A kickType of 1 makes decelerate end the turn at once instead of swinging to 20 degrees.
		lastKickType = kickType;
	}

	final boolean projectSprite(int slice) {

		// depth, x and y are interpolated across the slice by rowFraction. A depth of 0 or less is
		// behind the camera: the method returns false and the old screen coordinates are kept.
		int depth = (GameCore.depthStep[slice] * rowFraction >> FixedPointShift.fixedShift) + GameCore.depthBase[slice];
		if (depth <= 0)
			return false;

		int x = (GameCore.xStep[slice] * rowFraction >> FixedPointShift.fixedShift) + lanePos + GameCore.xBase[slice];
		int y = (GameCore.yStep[slice] * rowFraction >> FixedPointShift.fixedShift) + GameCore.yBase[slice] + GameCore.yOffset[slice] + airBonus + slopeHeight;

		// Perspective divide around a screen centre column of 88: x / depth * focalLength. For
		// example x = 100, focalLength = 200, depth = 400 gives 88 + 50 = 138.
		int sx = 88 + x * GameCore.focalLength / depth;
		int groundY = GameCore.horizonY - y * GameCore.focalLength / depth;
		// Only the instance equal to GameCore.playerCar has the slice yOffset taken back out of
		// its height.
		int offset = equals(GameCore.playerCar) ? GameCore.yOffset[slice] : 0;
		// screenY includes the current height above ground, while shadowY (groundY) leaves it
		// out; drawShadow uses shadowY, so the shadow stays on the ground while the car rises.
		int sy = GameCore.horizonY - (y + (height - offset)) * GameCore.focalLength / depth;
		screenX = sx;
		screenY = sy;
		shadowY = groundY;
		return true;
	}

	static void draw() throws Exception {
		// Only index 0 draws; drawSpriteAt draws the shadow first, then the body.
		if (playerIndex == 0) {
			drawSpriteAt(screenX, screenY);
		}
	}

	private static void drawShadow() {
		// The shadow appears only while airborne, at shadowY from projectSprite.
		if (airborne) {
			sprite.drawFrame(GameCore.graphics, 0, screenX, shadowY, 0, 0, 0);
		}
	}

	private static int getStamina() {
		return stamina;
	}

	private static void drainStamina(int amount) {

		// Removing more than is left floors stamina at 0 instead of going negative.
		stamina -= amount;
		if (stamina < 0)
			stamina = 0;
	}

	static void refillStamina() {

		stamina = maxStamina;
	}

	private static int steerTowardsTrack(int target) {

		// Returns 0 at the target or inside a dead zone of 10% of trackCenter around it (for
		// trackCenter 200, lanePos 181..219); otherwise it returns physicsParams[2] signed toward
		// the target.
		int offset = target - lanePos;
		if (offset == 0)
			return 0;
		if (trackCenter - trackCenter / 10 < lanePos && lanePos < trackCenter + trackCenter / 10) return 0;
		// Steering is a fixed physicsParams[2] toward the target, signed by offset.
		return physicsParams[2] * offset / Math.abs(offset);
	}

	private static int steerAwayFrom(int pos) {

		// For example pos -50 and lanePos -20 give a distance of 30, so the target becomes 150; at
		// a distance of 100 or more, lanePos itself is returned.
		int distance = Math.abs(lanePos - pos);
		// Within 100 of pos the target moves 200 past it toward the centre; otherwise the car keeps
		// its lane.
		if (distance < 100) {
			if (pos < 0) {
				return pos + 200;
			} else {
				return pos - 200;
			}

		} else
			return lanePos;
	}

	final void init(int lap, int row, int fraction, int advance) {

		// The null guard lets init run before physicsParams is loaded, leaving steerRate
		// unchanged.
		if (physicsParams != null)
			steerRate = physicsParams[2];
		segmentHits = new int[GameCore.laneCount];
		steerAngle = 0;
		lanePos = 0;
		prevPos = lanePos;
		wrapCount = lap;
		trackRow = row;
		// advanceRow runs with prevRow one row behind; prevRow is then set to trackRow, so the
		// first obstacle sweep covers only the starting row.
		prevRow = row - 1;
		rowFraction = fraction;
		advanceRow(advance);
		charging = false;
		if (playerIndex == 0) {
			GameCore.setCameraMode(0);
			GameCore.cameraLocked = false;
		}
		crouching = false;
		airborne = false;
		trickActive = false;
		airBonus = 0;
		impulse = 0;
		sidePush = 0;
		maxHeight = 0;
		dying = false;
		if (playerIndex == 0) {
			swayAngle = 0;
			smoothedSway = 0;
			swayScreen = 0;
			swayVelocity = 0;
			GameCore.swayOffsetX = 0;
			GameCore.swayOffsetY = 0;
		}
		turnAngle = 0;
		stepCounter = 0;
		prevRow = trackRow;
		delayTimer = 0;
		idleTimer = 0;
		wheelie = false;
		grinding = false;
		overRail = false;
		onPad = false;
		hopOverRail = false;
		transferPending = false;
		height = 0;
		slopeHeight = 0;
		speed = 0;
		speedDelta = 0;
		forwardStep = 0;
		moveState = 1;
		// Starts in cruise state 1 with its table speed as the target, from a standstill.
		targetSpeed = speedTable[moveState];
		actionLocked = false;
		lockTimer = 0;
		fallen = false;
		pinned = false;
		cooldownRows = 10;
		turning = false;
		lateralVelocity = 0;
		slideSpeedBase = 0;
		slideSpeedTarget = 0;
		lateralAccum = 0;
		steerAngle = 0;
		offTrack = 0;
		drifting = false;
		slideTimer = 0;
		slideStart = 0;
	}

	static void release() {

		// Drops the shared tables; init and update must not run again until they are set again.
		speedTable = null;
		physicsParams = null;
	}

	private static boolean hasRampAhead(int rows) {

		if (onPad)
			return false;

		for (int j = 0; j < GameCore.laneCount; j++) {
			for (int k = 0; k < rows; k++) {
				if ((trackRow + k) * GameCore.laneCount + j >= GameCore.cellTypes.length)
					return false;

				int kind = GameCore.cellTypes[(trackRow + k) * GameCore.laneCount + j] & 0xF000;
				short left = GameCore.cellLeft[(trackRow + k) * GameCore.laneCount + j];
				short right = GameCore.cellRight[(trackRow + k) * GameCore.laneCount + j];

				int reach = physicsParams[8] + 42;                    // interval around the car
				int lo = lanePos - reach;
				int hi = lanePos + reach;

				if (kind == 0xA000 && lo < right && hi >= left) {
					return true;
				}
			}
		}

		return false;
	}

	static void update(int dt) {

		if (shakeTimer > 0)
			shakeTimer -= dt;
		// Recovery burns boostEnergy at 0.7 per dt unit and ends when the energy runs out or the
		// car leaves the ground.
		if (recovering) {
			GameCore.boostEnergy -= dt * 70 / 100;
			if (GameCore.boostEnergy < 0)
				GameCore.boostEnergy = 0;

			if (GameCore.boostEnergy == 0 || height > 0) {
				recovering = false;
				moveState = 1;
			}
		}
		int steer = 0;
		// grounded is taken before physics runs, so this frame's input and speed target use the
		// height from the last frame.
		boolean grounded = height == 0;

		// keyStates is positive while held and negative on the frame of release; jumpKey's non-negative
		// value is kept as jumpHold (charge level).
		byte jumpKey = GameCore.keyStates[5];
		byte tuckKey = GameCore.keyStates[1];

		if (jumpKey >= 0) {
			jumpHold = jumpKey;
		}
		boolean tucking = tuckKey > 0;

		// Autopilot keeps stamina full and steers toward lane 0; manual input is read only while
		// the car is upright and not grinding, box sliding or input-locked.
		if (GameCore.autoPilot) {
			refillStamina();
			steer = steerTowardsTrack(0);
			if (cooldown > 0)
				cooldown -= dt;
		} else if (!fallen && !grinding && !GameCore.inputLocked && !boxSliding) {
			// In the air, steering is a quarter of steerRate, and trick keys are matched;
			// trickActive is recomputed from scratch each frame.
			if (airborne) {
				GameCore.updateTrickInput();
				boolean wasInTrick = trickActive;
				trickActive = false;
				crouching = false;

				if (GameCore.keyStates[3] > 0 || GameCore.keyStates[7] > 0) {
					steer = -(steerRate >> 2);
				} else if (GameCore.keyStates[4] > 0 || GameCore.keyStates[8] > 0) {
					steer = steerRate >> 2;
				}

				// A trick starts only when none is running and height is above 1. A match of 1, or
				// any positive match while the last frame was in a trick, selects it, if GameCore
				// allows it.
				if (movePhase == -1 && height > 1) {
					for (int trick = 0; trick < GameCore.trickKeys.length; trick++) {
						int match;

						if (mirrored) {
							match = GameCore.matchKeys(GameCore.trickKeysMirrored[trick]);
						} else
							match = GameCore.matchKeys(GameCore.trickKeys[trick]);

						if (match == 1 || (wasInTrick && match > 0)) {

							if (!GameCore.canStartTrick(trick, mirrored))
								continue;

							trickActive = true;
							trickIndex = trick;
							phaseTime = 0;

							// A trick with no intro animation (-1) goes straight to its hold phase
							// 1.
							if (GameCore.trickAnims[trickIndex][0] == -1)
								movePhase = 1;
							else {
								movePhase = 0;
								trickRepeats = 0;
								// Tricks with flag [3] = 1 save the opposite of mirrored so it can
								// be restored when the trick ends without a switch.
								if (GameCore.trickAnims[trickIndex][3] == 1)
									mirroredPrev = !mirrored;
							}
							GameCore.startTrick(trickIndex, mirrored);
							if (speed > 0) {
								GameCore.playSound(GameCore.trickParams[trickIndex][0], GameCore.trickParams[trickIndex][1]);
							}
							break;
						}
					}
				} else if (movePhase == 0) {
					boolean safeFrame = isSafeFrame();

					// Phase 0 ends when its animation does, or early at a safe frame; holding the
					// final trick key repeats it (trickRepeats) instead.
					if (animEnded || safeFrame) {
						if (!safeFrame && GameCore.trickAnims[trickIndex][1] != -1) {
							movePhase = 1;
						} else {
							int holdKey;

							if (mirrored) {
								holdKey = GameCore.trickKeysMirrored[trickIndex][GameCore.trickKeysMirrored[trickIndex].length - 1];
							} else {
								holdKey = GameCore.trickKeys[trickIndex][GameCore.trickKeys[trickIndex].length - 1];
							}
							// Key codes of 256 or more keep the real key index in their high byte.
							if (holdKey >= 256) {
								holdKey >>= 8;
							}
							byte holdKeyState = GameCore.keyStates[holdKey];
							if (holdKeyState <= 0) {
								movePhase = -1;
								if (!switched && GameCore.trickAnims[trickIndex][3] == 1)
									mirrored = mirroredPrev;
							} else {
								trickRepeats++;
								phaseTime = 0;
								if (speed > 0) {
									GameCore.playSound(GameCore.trickParams[trickIndex][0], GameCore.trickParams[trickIndex][1]);
								}
								setAnim(GameCore.trickAnims[trickIndex][0]);
							}
						}
					}
					trickActive = true;
				} else if (movePhase == 1) {
					int holdKey;

					if (mirrored) {
						holdKey = GameCore.trickKeysMirrored[trickIndex][GameCore.trickKeysMirrored[trickIndex].length - 1];
					} else {
						holdKey = GameCore.trickKeys[trickIndex][GameCore.trickKeys[trickIndex].length - 1];
					}
					if (holdKey >= 256) {
						holdKey >>= 8;
					}
					byte holdKeyState = GameCore.keyStates[holdKey];

					boolean branched = false;
					// Trick 12 can branch into another trick from its hold: each pair maps a key
					// to a trick index, and the first key that matches restarts at phase 0.
					if (trickIndex == 12) {

						int[][] branches = {{3, 0}, {4, 2}, {10, 4}, {8, 6}, {9, 8}, {7, 10}};

						for (int k = 0; k < branches.length; k++) {
							int res = GameCore.matchKeys(new int[]{branches[k][0]});

							if (res == 1) {
								trickIndex = branches[k][1];
								branched = true;
								break;
							}
						}
					}
					if (branched) {
						phaseTime = 0;
						movePhase = 0;
						trickRepeats = 0;
						mirroredPrev = !mirrored;
						GameCore.startTrick(trickIndex, mirrored);

						if (speed > 0) {
							GameCore.playSound(GameCore.trickParams[trickIndex][0], GameCore.trickParams[trickIndex][1]);
						}
					} else if (holdKeyState <= 0) {
						// Releasing the hold key goes to the outro phase 2, or ends the trick when
						// there is no outro animation.
						if (GameCore.trickAnims[trickIndex][2] == -1) {
							movePhase = -1;
						} else {
							movePhase = 2;
						}
					} else {
						phaseTime += dt;
					}
					// Hold points grow linearly with phaseTime at the trick's rate in
					// trickParams[2].
					GameCore.trickPoints = phaseTime * GameCore.trickParams[trickIndex][2] >> FixedPointShift.fixedShift;
					GameCore.trickLabel = GameConstants.railTrickLabel;
					GameCore.trickDisplayPoints = phaseTime * GameCore.trickParams[trickIndex][2] >> FixedPointShift.fixedShift;
					trickActive = true;
				} else if (movePhase == 2) {
					if (animEnded) {
						movePhase = -1;
					} else {
						trickActive = true;
					}
				}
			} else {
				// On the ground all trick state is reset, including GameCore's key sequence
				// buffer.
				movePhase = -1;
				trickActive = false;
				GameCore.trickKeyIndex = 0;
				GameCore.trickKeyTimer = 0;

				// Left (key 3) steers negative with turnDir 2; holding key 7 as well carves, using
				// a turn target that shrinks as carveStep grows.
				if (GameCore.keyStates[3] > 0 && !turning && !charging) {

					steer = -steerRate;
					carving = false;
					turnDir = 2;
					if (GameCore.keyStates[7] > 0) {
						turnTarget = AudioUtil.toFixed(360 - carveStep);
						if (carveStep == 0)
							carveStep = 3;
						// Repeated presses while carving grow carveStep by squaring (3, 9) while
						// 360 - carveStep^2 stays above 100; reversing direction resets it.
						if (360 - carveStep * carveStep > 100)
							carveStep *= carveStep;
						carving = true;
						// Because this reset runs after the squaring, the first frame in a new
						// direction ends with carveStep 0, then 9, then 81, so turnTarget goes
						// 360, 360, 351, 279.
						if (carveDir > -1)
							carveStep = 0;
						carveDir = -1;

					} else {
						carveStep = 0;
					}
				} else if (GameCore.keyStates[4] > 0 && !turning && !charging) {
					steer = steerRate;
					carving = false;
					turnDir = 1;

					if (GameCore.keyStates[8] > 0) {
						turnTarget = AudioUtil.toFixed(360 - carveStep);
						if (carveStep == 0)
							carveStep = 3;
						if (360 - carveStep * carveStep > 100)
							carveStep *= carveStep;
						carving = true;
						if (carveDir < 1)
							carveStep = 0;
						carveDir = 1;

					} else {
						carveStep = 0;
						carveDir = 0;
					}
				} else {
					turnDir = 0;
					carveStep = 0;
				}

				// Brake: when a jump or brake lean flag was just set, the car only pauses;
				// otherwise it enters state 0, halves delayTimer and straightens out.
				if (GameCore.keyStates[2] > 0 && !charging) {
					if (moveState != 0) {
						if (brakeRecent || jumpRecent) {
							paused = true;
						} else {
							delayTimer /= 2;
							if (moveState > 1)
								recovering = false;
							moveState = 0;
							paused = false;
							turnAngle = 0;
							turnTarget = turnRate;

							brakeRecent = false;
							jumpRecent = false;
						}
					}

				} else if (jumpKey < 0 && crouching) {
					// jump key released: take off
					recordStart();
					// Jump strength grows with the held time, interpolated over 2000 ms between
					// the two ends of jumpImpulseRange.
					impulse = GameCore.interpolate(chargeTime, 2000, TimingConstants.jumpImpulseRange[0], TimingConstants.jumpImpulseRange[1]);
					chargeTime = 0L;
					airborne = true;

					boolean dodge = true;
					bonusFlag = false;

					// Checks the row speed/25 rows ahead: a rail there adds 30 of height, a ramp
					// there stops the dodge bonus.
					int rows = (speed >> FixedPointShift.fixedShift) / 25;
					// The look-ahead row must be inside the table; a rail there adds 30 of height
					// for every lane that has one.
					if (trackRow + rows < GameCore.cellTypes.length / GameCore.laneCount) {
						for (int lane = 0; lane < GameCore.laneCount; lane++) {
							short cellAhead = GameCore.cellTypes[(trackRow + rows) * GameCore.laneCount + lane];
							int kindAhead = cellAhead & 0xF000;
							boolean rampAhead = kindAhead == 0xA000;
							boolean railAhead = kindAhead == 0xB000;

							if (railAhead) {
								height += 30;
							}

							if (onPad || rampAhead) {
								if (rampAhead) {
									dodge = false;
								}

								// Holding jump for more than 15 on a pad or before a ramp sets
								// boostFlag, which lets scanRows launch from a ramp even while
								// airborne.
								if (jumpHold > 15) {
									boostFlag = true;
								}
							}
						}
					}

					// bonusFlag (an extra 500 of airBonus at takeoff) needs a long hold on a pad
					// with no ramp in the look-ahead row.
					if (dodge && onPad && jumpHold > 15) {
						bonusFlag = true;
					}

					GameCore.onJump();
					charging = false;
					crouching = false;
				} else if (jumpKey > 0) {
					chargeTime += dt;
					charging = true;
					crouching = true;
				} else if (tucking && !charging) {
					crouching = true;
				} else {
					// With no input, charge and crouch clear, and a moving car returns to cruise.
					charging = false;
					crouching = false;
					recovering = false;

					if (speed > 0)
						moveState = 1;
				}
			}
		}

		if (GameCore.balancing) {

			// Holding left, or having pressed it within 400 ms, pushes balanceForce to at least
			// 10000 and then adds 9000 times dt; right does the same with negative values.
			if (GameCore.keyStates[3] > 0 ||
					(GameCore.lastKey == 3 && GameCore.currentTime - GameCore.lastKeyTime < 400L)) {
				if (GameCore.balanceForce < 10000) {
					GameCore.balanceForce = 10000;
				}
				GameCore.balanceForce += 9000 * dt >> FixedPointShift.fixedShift;

			} else if (GameCore.keyStates[4] > 0 ||
					(GameCore.lastKey == 4 && GameCore.currentTime - GameCore.lastKeyTime < 400L)) {
				if (GameCore.balanceForce > -10000) {
					GameCore.balanceForce = -10000;
				}
				GameCore.balanceForce -= 9000 * dt >> FixedPointShift.fixedShift;
			} else if (!(GameCore.keyStates[5] < 0 || GameCore.keyStates[7] < 0 || GameCore.keyStates[8] < 0)) {
				GameCore.balanceForce = 0;
			} else if (resetTimer <= 0) {
				impulse = 2000;

				if (airBonus > 0) {
					height = airBonus + 25;
				}
				airborne = true;
				GameCore.onTakeoff();
				GameCore.balancing = false;
				grinding = false;
				if (boxSliding) {
					// Leaving a box of shape 13 or 14 uses the lowest jump impulse instead of
					// 2000.
					if (slideShape == 14 || slideShape == 13)
						impulse = TimingConstants.jumpImpulseRange[0];
					boxSliding = false;
					height += 100;
				}
				GameCore.balanceForce = 0;
				GameCore.balanceGravity = 0;
				GameCore.balanceVelocity = 0;
				GameCore.balanceAngle = (90 << AudioUtil.angleShift) / 360 + 15;
				// resetTimer blocks scanRows from starting a ground grind again until 2800 has
				// passed.
				resetTimer = 2800;
				// Key 5 hops straight up: a sidePush of 1780 is above the 890 limit in
				// updatePhysics, so it blocks heading drift and push decay until landing zeroes
				// it.
				if (GameCore.keyStates[5] < 0) {
					hopOverRail = true;
					transferPending = false;
					lateralVelocity = 0;
					sidePush = 1780;
					recordStart();
				} else {
					// Key 7 hops left (lateral -500, sidePush 890, which is subtracted from
					// lanePos); any other released key hops right with the mirrored values.
					if (GameCore.keyStates[7] < 0) {
						hopOverRail = false;
						transferPending = true;
						lateralVelocity -= 500;
						slideSpeedBase -= 500;
						sidePush = 890;
						endGrind();
						recordStart();
					} else {
						hopOverRail = false;
						transferPending = true;
						lateralVelocity += 500;
						slideSpeedBase += 500;
						sidePush = -890;
						endGrind();
						recordStart();
					}
				}
			}
			int degrees = GameCore.balanceAngle * 360 >> AudioUtil.angleShift;
			int tilt = GameCore.balanceAngle - 90 * GameCore.balanceTurnUnits / 360;

			// Gravity on the balance comes from the sine of the offset minus the tilt; leaning
			// toward the side the key pushes, past 85 or 95 degrees, cuts it to 10%.
			GameCore.balanceGravity = GameCore.sine(GameCore.balanceOffset - tilt) * 10000 + (GameCore.balanceRound >> 1) >> GameConfig.fixedPointShift;
			if (GameCore.keyStates[3] > 0 && degrees < 85) {
				GameCore.balanceGravity = GameCore.balanceGravity * 10 / 100;
			}
			if (GameCore.keyStates[4] > 0 && degrees > 95) {
				GameCore.balanceGravity = GameCore.balanceGravity * 10 / 100;
			}
			GameCore.balanceVelocity += GameCore.balanceForce + GameCore.balanceGravity;

			// The balance velocity magnitude is kept between 8000 and 30000, and zero becomes
			// -8000, so the angle always moves by at least 7 units per frame (8000 / 1024).
			if (GameCore.balanceVelocity > 0 && GameCore.balanceVelocity < 8000) {
				GameCore.balanceVelocity = 8000;
			} else if (GameCore.balanceVelocity <= 0 && GameCore.balanceVelocity > -8000) {
				GameCore.balanceVelocity = -8000;
			}

			if (GameCore.balanceVelocity > 30000) {
				GameCore.balanceVelocity = 30000;
			} else if (GameCore.balanceVelocity <= -30000) {
				GameCore.balanceVelocity = -30000;
			}
			GameCore.balanceAngle += GameCore.balanceVelocity / 1024;
		}

		if (hitTimer > 0) {
			hitTimer -= dt;
			if (hitTimer <= 0)
				hitTimer = 0;
		}
		// resetTimer counts down by GameCore.frameDelta, not by dt.
		if (resetTimer > 0) {
			resetTimer -= GameCore.frameDelta;
		}
		if (crouching && !airborne && !charging)
			moveState = 2;

		// During a boost the target is SPEED_CAP, but in practice mode or on levels whose setting
		// [3] is not 2 it is 0.
		if (boostTimer > 0) {
			targetSpeed = GameConstants.SPEED_CAP;
			if (GameCore.practiceMode || GameCore.levelSettings[GameCore.levelIndex][3] != 2) {
				targetSpeed = 0;
			}
			boostTimer -= dt;
			if (boostTimer < 0)
				boostTimer = 0;
		} else if (!grounded) {
			targetSpeed = speed;
		} else {
			GameCore.updateEngineSound(moveState, speed);
			int cruise;
			// Braking with no boost level uses speedTable[0]; otherwise the boost speed is
			// adjusted for the row's slope and curve.
			if (moveState == 0 && GameCore.boostLevel == 0) {
				cruise = speedTable[moveState];
			} else {
				cruise = GameCore.boostSpeed(GameCore.boostLevel);
			}
			targetSpeed = GameCore.slopeAdjust(cruise, trackRow);
			targetSpeed = GameCore.curveAdjust(moveState, targetSpeed, GameCore.rowCurve[trackRow]);

			// steering slows the car down
			int steeringPenalty = AudioUtil.fixedDiv(AudioUtil.fixedMul(
					steerMinRate - steerMaxRate,
					Math.abs(AudioUtil.fixedMul(turnAngle, turnAngle)))
					, AudioUtil.toFixed(8100)) + steerMaxRate;

			targetSpeed = AudioUtil.fixedMul(targetSpeed, AudioUtil.scaleUnit - steeringPenalty);

			// Cruising while not recovering burns energy at half the recovery rate and gives 10%
			// more target speed while energy lasts.
			if (!recovering && moveState == 1) {
				GameCore.boostEnergy -= dt * 70 / 200;
				if (GameCore.boostEnergy < 0) {
					GameCore.boostEnergy = 0;
				} else {
					targetSpeed = targetSpeed * 110 / 100;
				}
			}
		}

		if (moveState > 0 && speed == 0 || recovering) {
			AudioUtil.playClip(-1);
		}

		// A frame time over 20 ms halves the target speed.
		if (GameCore.frameTime > (20000 << FixedPointShift.fixedShift) / 1000) {
			targetSpeed /= 2;
		}

		updatePhysics(dt, steer, grounded && !fallen && !GameCore.autoPilot);

		if (!skipUpdate) {

			if (playerIndex == 0 && steer == 0) {

				// When the player is not steering, slideSpeedBase bleeds toward 0 by 10% of a rate
				// of 2.1 times three steer rates per dt. For example a scaled value of 100 gives a
				// rate of 210 and a bleed of 21, and the bled amount is moved into lateralAccum.
				int rate = (dt * (steerRate * 3) >> FixedPointShift.fixedShift) * 210 / 100;
				int bleed = rate - rate * 90 / 100;
				if (Math.abs(bleed) >= Math.abs(slideSpeedBase)) {
					slideSpeedBase = 0;
				} else if (slideSpeedBase < 0) {
					slideSpeedBase += bleed;
					lateralAccum -= bleed;
				} else if (slideSpeedBase > 0) {
					slideSpeedBase -= bleed;
					lateralAccum += bleed;
				}
			} else if (playerIndex == 0 && steer != 0) {
				lateralAccum = 0;
			}

			// fixed point angle to sprite steps
			steerAngle = AudioUtil.fromFixedRounded(AudioUtil.fixedDiv(turnAngle, AudioUtil.fixedDiv(
					AudioUtil.toFixed(90), AudioUtil.toFixed(8))));
			// One lean step is 11.25 degrees of turnAngle, so 45 degrees gives step 4; the result
			// is clamped to -8..8.
			if (steerAngle < -8) {
				steerAngle = -8;
			} else if (steerAngle > 8) {
				steerAngle = 8;
			}
		}
		skipUpdate = false;

		// While grinding or on a pad, speed above the limit for the current lean step (capped at
		// step 4) loses 1% per frame.
		if (speed >> FixedPointShift.fixedShift > ScaleConstants2.speedLimits[Math.min(Math.abs(steerAngle), 4)] && (grinding || onPad)) {
			speed -= speed * 1 / 100;
		}
		// Grinding or a wheelie caps both speed and target at 120000.
		if ((grinding || wheelie) && speed > 120000) {
			speed = 120000;
			targetSpeed = 120000;
		}

		updateInputState(dt);

		// Stamina regrows by maxStamina per 10000 ms of dt; a value exactly at the maximum stops
		// growing, but one step can overshoot it.
		if (stamina < maxStamina) {
			stamina += dt * maxStamina / ((10000 << FixedPointShift.fixedShift) / 1000);
		}
	}

	/****************** JUMP AND GRIND STATS *********************/

	private static void recordStart() {
		// Positions are stored as row * 256 + rowFraction; jumpEnd = -1 marks the jump as still
		// open.
		if (playerIndex == 0) {
			GameCore.jumpStart = (trackRow << 8) + rowFraction;
			GameCore.jumpEnd = -1;
			GameCore.jumpStartTime = GameCore.elapsedTime;
		}
	}

	private static void recordEnd() {
		// On landing without a fall, the jump length runs from jumpStart to jumpEnd, or to the
		// current position if none was set; only positive lengths count. A fall costs 1000 points
		// and cancels the trick.
		if (playerIndex == 0) {
			if (!fallen) {
				AudioUtil.playClip(-1);
				if (GameCore.jumpEnd != -1) {
					GameCore.jumpLength = GameCore.jumpEnd - GameCore.jumpStart;
				} else {
					GameCore.jumpLength = (trackRow << 8) + rowFraction - GameCore.jumpStart;
				}
				if (GameCore.jumpLength > 0) {
					GameCore.totalJumpLength += GameCore.jumpLength;
					GameCore.totalJumpTime += GameCore.elapsedTime - GameCore.jumpStartTime;
					GameCore.jumpCount++;
				}
			} else {
				GameCore.trickScore -= 1000;
				GameCore.trickEndFrame = -1;
				GameCore.trickInProgress = false;
				GameCore.jumpLength = 0;
			}
			// A trick is graded by the frames between its animation ending and landing: 1 to 4
			// frames costs 200, 5 to 14 gains 1000, 16 or more gains 500, and exactly 15 or 0
			// changes nothing.
			if (GameCore.trickInProgress) {
				int framesSince = GameCore.frameCounter - GameCore.trickEndFrame;
				if (framesSince >= 1) {
					if (framesSince < 5)
						GameCore.trickScore -= 200;
					else if (framesSince < 15)
						GameCore.trickScore += 1000;
					else if (framesSince >= 16)
						GameCore.trickScore += 500;
				}
				GameCore.trickEndFrame = -1;
				GameCore.trickInProgress = false;
			}
		}
	}

	private static void beginGrind() {
		// Opens a grind record at the current position for the player and clears any hop or
		// transfer state.
		if (playerIndex == 0) {
			hopOverRail = false;
			transferPending = false;
			GameCore.grindStart = (trackRow << 8) + rowFraction;
			GameCore.grindEnd = -1;
			GameCore.grindLength = 0;
		}
	}

	private static void endGrind() {
		if (playerIndex == 0) {
			// A grind counts only when the car has not fallen and grindStart is positive; its
			// length is added to stats[9].
			if (!fallen && GameCore.grindStart > 0) {
				if (GameCore.grindEnd != -1) {
					GameCore.grindLength = GameCore.grindEnd - GameCore.grindStart;
				} else {
					GameCore.grindLength = (trackRow << 8) + rowFraction - GameCore.grindStart;
				}
				if (GameCore.grindLength > 0) {
					GameCore.stats[9] += GameCore.grindLength;
				}
			} else {
				GameCore.grindLength = 0;
			}
		}
	}

	static void updateInputState(int dt) {

		// anim 3 is the upright frame and each lean step shifts it by one, reversed when mirrored.
		// The state checks below replace it in priority order: fallen, tricks, air, start-up,
		// crouch, idle, pause and landing, and the grind poses.
		int dir = mirrored ? -1 : 1;
		boolean loop = true;

		int anim = 3 + dir * Math.min(Math.max(steerAngle, -8), 8);
		// In view mode 1 an upright car with no turn plays 84 once, then loops 82.
		if (anim == 3 && GameCore.getViewMode() == 1 && turnDir == 0) {
			if (currentAnim != 84 && currentAnim != 82 && currentAnim != 4 && currentAnim != 2) {
				anim = 84;
				loop = false;
			} else if (currentAnim == 84 && !animEnded) {
				anim = 84;
				loop = false;
			} else anim = 82;
		}

		// anim 0 sets jumpRecent and anim 6 sets brakeRecent; the brake handling in update reads
		// them to pause instead of braking.
		if (anim == 0) {
			jumpRecent = true;
			brakeRecent = false;
		} else if (anim == 6) {
			jumpRecent = false;
			brakeRecent = true;
		} else if (!paused) {
			jumpRecent = false;
			brakeRecent = false;
		}

		// Pinned and fallen cars both hold the last frame of anim 71.
		if (pinned) {
			if (facing > 0) {
			}

			anim = 71;
			loop = false;

		} else if (fallen) {
			anim = 71;
			loop = false;
		} else if (!grinding && !boxSliding) {
			if (trickActive) {
				switched = false;
				if (movePhase == 0) {
					// A switch-type trick ([3] = 1) uses its alternate animation [4] on odd
					// repeats, and records that switch so update does not restore mirrored.
					if (GameCore.trickAnims[trickIndex][3] == 1 && trickRepeats % 2 == 1) {
						anim = GameCore.trickAnims[trickIndex][4];
						switched = true;
					} else {
						anim = GameCore.trickAnims[trickIndex][0];
					}

					loop = false;
				} else if (movePhase == 1) {
					anim = GameCore.trickAnims[trickIndex][1];
				} else if (movePhase == 2) {
					anim = GameCore.trickAnims[trickIndex][2];
					loop = false;
				}
			} else if (airborne) {
				// In the air, anim 10 plays while rising; falling shows 12 at height 56 or below
				// and 11 above it.
				if (impulse > 0) {
					anim = 10;
					loop = false;
				} else {
					if (height <= 56) {
						anim = 12;
					} else {
						anim = 11;
					}
					loop = false;
				}
			} else if (speed > 0 && currentAnim == 74 || currentAnim == 86) {
				if (currentAnim == 72) {
					anim = 72;
					loop = false;
					if (playerIndex == 0) {
					}
				} else if (currentAnim == 86) {
					if (animEnded) {
						anim = 72;
						loop = false;
						if (playerIndex == 0) {
						}
					} else {
						anim = 86;
						loop = false;
						if (playerIndex == 0) {
						}
					}
				} else {
					anim = 86;
					loop = false;
					if (playerIndex == 0) {
					}
				}
			} else if (crouching) {
				// Crouching plays 8 once, then loops 7.
				if (currentAnim != 8 && currentAnim != 7) {
					anim = 8;
					loop = false;
				} else if (currentAnim == 8) {
					if (animEnded) {
						anim = 7;
					} else {
						anim = 8;
						loop = false;
					}
				} else {
					anim = 7;
				}
			} else if (speed <= 0 && speed > -20) {
				anim = 74;
				GameCore.inputLocked = false;
			} else if (targetSpeed != 0 && moveState != 0) {
				// While paused, a recent brake clears the pause; a recent jump plays 75 once, with
				// input locked until it ends.
				if (paused) {
					if (brakeRecent) {
						paused = false;
					} else if (jumpRecent) {
						anim = 75;
						loop = false;
						if (animEnded) {
							lockedAim = true;
							GameCore.inputLocked = false;
							jumpRecent = false;
							brakeRecent = false;
							paused = false;
						} else {
							GameCore.inputLocked = true;
							lockedAim = false;
						}
					}
				} else if (justLanded) {
					// Landing from a peak above 200 plays the hard-landing anim (85 in view mode
					// 1, else 13); the next frames keep it until it ends.
					if (firstFrame) {
						if (maxHeight > 200) {
							if (GameCore.getViewMode() == 1) {
								anim = 85;
								loop = false;
							} else {
								anim = 13;
								loop = false;
							}
						}
					} else {
						firstFrame = true;
					}
					maxHeight = 0;
				} else if (currentAnim == 13 || currentAnim == 85) {
					if (GameCore.getViewMode() == 1) {
						if (!animEnded) {
							anim = 85;
							loop = false;
						}
					} else if (!animEnded) {
						anim = 13;
						loop = false;
					}
				}
			} else if (GameCore.getViewMode() == 1) {
				// In view mode 1 a coasting car plays 83 once, then loops 3; otherwise it plays
				// 72, then holds 73.
				if (currentAnim != 83 && currentAnim != 3) {
					anim = 83;
					loop = false;
				} else if (currentAnim == 83) {
					if (animEnded) {
						anim = 3;
					} else {
						anim = 83;
						loop = false;
					}
				} else {
					anim = 3;
				}
			} else if (currentAnim == 73) {
				anim = 73;
				loop = false;
			} else if (currentAnim == 72) {
				if (animEnded) {
					anim = 73;
					loop = false;
				} else {
					anim = 72;
					loop = false;
				}
			} else {
				anim = 72;
				loop = false;
			}
		} else if (currentAnim >= 58 + hitCount && currentAnim <= 62 + hitCount) {
			anim = 58 + hitCount;
			int angle = GameCore.balanceAngle * 360 >> AudioUtil.angleShift;
			if (GameCore.balancing) {
				if (angle > 120) {
					anim = 62 + hitCount;
				} else if (angle > 100) {
					anim = 61 + hitCount;
				} else if (angle < 60) {
					anim = 60 + hitCount;
				} else if (angle < 80) {
					anim = 59 + hitCount;
				}
			}
		} else if (currentAnim != 57 + hitCount) {
			anim = 57 + hitCount;
			loop = false;
		} else if (animEnded) {
			anim = 58 + hitCount;
		} else {
			anim = 57 + hitCount;
			loop = false;
		}
		// Negative anims are skipped; loop false plays once and holds the last frame.
		if (anim >= 0) {
			animState = anim;
			animFrame = animate(anim, loop, dt);
		}
	}

	/******************************* PAINTING *********************************/

	private static void drawSpriteAt(int x, int y) {
		// transform 1 is the mirrored drawing; the shadow is drawn first so the body covers it.
		int transform = 0;
		if (mirrored) {
			transform = 1;
		}
		drawShadow();
		drawAnim(x, y, GameCore.spriteVariant, transform);
	}

	/***************************/

	static void advanceRow(int distance) {

		rowFraction += distance;
		int row = trackRow;
		// Each whole row consumed (256 sub-units) moves the car one row forward. For example
		// rowFraction 250 + distance 20 = 270 moves one row and leaves 14.
		while (rowFraction >= 256) {

			if (playerIndex == 0) {
				// Slope and curve totals are summed from the row being left, using row, which wraps
				// on its own at rowCount independently of trackRow.
				GameCore.totalSlope += GameCore.rowSlope[row];
				GameCore.totalCurve += GameCore.rowCurve[row];
			}

			row++;
			if (row >= GameCore.rowCount) {
				row = 0;
			}
			rowFraction -= 256;
			trackRow++;
			// Once wrapCount is above 0, the lap counts 20 rows before the end and the row wraps
			// to 0 without counting. For example with rowCount 500 and wrapCount 1, moving from
			// row 479 to 480 makes wrapCount 2. With wrapCount 0, the first wrap counts.
			if (wrapCount > 0) {
				if (trackRow == GameCore.rowCount - 20) {
					wrapCount++;
					continue;
				}
				if (trackRow == GameCore.rowCount) {
					trackRow = 0;
				}
				continue;
			}
			if (wrapCount == 0 && trackRow == GameCore.rowCount) {
				wrapCount++;
				trackRow = 0;
			}
		}
		// A negative distance walks back row by row; crossing below row 0 wraps to the last row
		// and lowers wrapCount.
		while (rowFraction < 0) {
			rowFraction += 256;
			trackRow--;
			if (trackRow < 0) {
				trackRow = GameCore.rowCount - 1;
				wrapCount--;
			}
		}
	}

	/******************** PHYSICS *********************/

	private static void updatePhysics(int dt, int steer, boolean accelerating) {

		if (GameCore.physicsFrozen) {
			return;
		}

		// Camera easing interpolates offset and distance from their landing values back to the
		// saved ones over cameraEaseFrames steps, ending when both match.
		if (playerIndex == 0 && cameraEasing) {
			if (GameCore.cameraOffset != savedCameraOffset) {
				GameCore.cameraOffset = GameCore.interpolate(cameraEaseStep, cameraEaseFrames, landingCameraOffset, savedCameraOffset);
			}

			if (GameCore.cameraDistance != savedCameraDistance) {
				GameCore.cameraDistance = GameCore.interpolate(cameraEaseStep, cameraEaseFrames, landingCameraDistance, savedCameraDistance);
			}

			cameraEaseStep++;
			if (GameCore.cameraOffset == savedCameraOffset && GameCore.cameraDistance == savedCameraDistance) {
				cameraEaseStep = 0;
				cameraEasing = false;
			}
		}

		// prevPos and prevRow are taken before any movement, so checkObstacles and scanRows can
		// sweep from them to the new position.
		minX = 0;
		maxX = 0;
		prevPos = lanePos;

		// prevHeight is frozen while hanging at the peak, so the hang check keeps matching.
		if (prevHeight != maxHeight || hangTimer <= 0) {
			prevHeight = height;
		}

		prevRow = trackRow;

		if (delayTimer > 0) {
			delayTimer -= dt;
		}

		// Speed changes only when the car is not locked and is below height 20.
		if (!actionLocked && height < 20) {
			if (targetSpeed == 0) {
				if (GameCore.brakeStop) {
					speed = 0;
				} else {
					// With no target the car coasts down by gravity times dt, floored at 0, unless
					// brakeStop stops it at once.
					speedDelta = -(gravity * dt >> FixedPointShift.fixedShift);
					speed += speedDelta;
					if (speed < 0) {
						speed = 0;
					}
				}
			} else {
				// Speed closes a fraction dt * accel of the gap each frame, clamped to 0..1; above
				// target the rate is 5 units, for faster braking. For example a fraction of 0.1
				// from 100 toward 200 gives 110.
				int accel = ScaleConstants.accelerationRate;
				if (speed > targetSpeed) accel = AudioUtil.scaleUnit * 5;
				speedDelta = speed;
				speed += Math.min(Math.max(dt * accel >> FixedPointShift.fixedShift, 0), AudioUtil.scaleUnit) * (targetSpeed - speed) >> FixedPointShift.fixedShift;
				speedDelta = speed - speedDelta;
			}
		}
		// A stopped car has no sideways motion either.
		if (speed == 0) {
			lateralVelocity = 0;
			slideSpeedBase = 0;
			if (playerIndex == 0) {
				slopeDrift = 0;
			}
		}

		if (!actionLocked) {
			if (steer == 0) {
				// A drift ends after 1000 of dt without steering, after 2000 while steering, or
				// when countersteering against both lean and lateral velocity; lateralVelocity is
				// then rebuilt from swayAngle.
				if (drifting) {
					if (slideTimer >= 1000) {
						slideTimer = 0;
						lateralVelocity = steerRate == 0 ? 0 : swayAngle * steerRate / ScaleConstants2.maxSwayAngle;
						slideStart = 0;
						drifting = false;
					} else {
						slideTimer += dt;
					}
				}
			} else {
				if (drifting) {
					if (slideTimer >= 2000) {
						slideTimer = 0;
						lateralVelocity = steerRate == 0 ? 0 : swayAngle * steerRate / ScaleConstants2.maxSwayAngle;
						slideStart = 0;
						drifting = false;
					} else if ((steer >= 0 ? 1 : -1) != (steerAngle >= 0 ? 1 : -1) && (steerAngle >= 0 ? 1 : -1) != (lateralVelocity >= 0 ? 1 : -1)) {
						slideTimer = 0;
						lateralVelocity = steerRate == 0 ? 0 : swayAngle * steerRate / ScaleConstants2.maxSwayAngle;
						slideStart = 0;
						drifting = false;
					}
				}

				// A drift starts when the car leans at least 3 steps one way and steer points the
				// other way; slideStart takes over the lateral step while it lasts.
				if (!drifting && Math.abs(steerAngle) >= 3 && (steerAngle >= 0 ? 1 : -1) != (steer >= 0 ? 1 : -1)) {
					slideStart = lateralVelocity;
					drifting = true;
				}
			}

			if (steer == 0) {
				// Auto-centre returns turnAngle to 0 at a growing turnVelocity, stopping exactly
				// at 0; a ramp within 10 rows adds 360 per dt for the player.
				if (GameCore.autoCenter) {
					if (!airborne) {
						if (turnAngle != 0 && !turning) {
							turnVelocity += dt * GameCore.getSteerReturn() >> FixedPointShift.fixedShift;
							if (hasRampAhead(10) && playerIndex == 0) {
								turnVelocity += dt * AudioUtil.toFixed(360) >> FixedPointShift.fixedShift;
							}
						}
						if (turnAngle < 0) {
							turnAngle += AudioUtil.fixedMul(dt, turnVelocity);
							if (turnAngle > 0) {
								turnAngle = 0;
							}
						} else if (turnAngle > 0) {
							turnAngle -= AudioUtil.fixedMul(dt, turnVelocity);
							if (turnAngle < 0) {
								turnAngle = 0;
							}
						}
					}
				} else {
					turnTarget = turnRate;
				}

				// Bleed is non-zero only for other cars, so the player's lateralVelocity is left
				// unchanged here and only zeroed when it is already 0.
				int bleed = 0;
				if (playerIndex != 0) {
					int rate = (dt * (steerRate * 3) >> FixedPointShift.fixedShift) * 210 / 100;
					bleed = rate - rate * 90 / 100;
				}

				if (Math.abs(bleed) >= Math.abs(lateralVelocity)) {
					lateralVelocity = 0;
				} else if (lateralVelocity < 0) {
					lateralVelocity += bleed;
				} else if (lateralVelocity > 0) {
					lateralVelocity -= bleed;
				}
			} else {
				// Steering eases turnTarget toward GameCore's steer rate by dt (clamped to 1) and
				// turns by dt times turnTarget.
				if (turnVelocity != 0) {
					turnVelocity = 0;
				}

				if (!airborne) {
					turnRateTarget = GameCore.getSteerRate();
					turnTarget += Math.min(Math.max(dt, 0), AudioUtil.scaleUnit) * (turnRateTarget - turnTarget) >> FixedPointShift.fixedShift;

					int turnStep = AudioUtil.fixedMul(dt, turnTarget);

					// A clip plays when a moving player's turn crosses zero to the right; carving
					// doubles the step while still on the opposite side, so the turn reverses
					// faster.
					if (turnDir == 1) {
						if (playerIndex == 0 && (turnAngle == 0 || turnAngle < 0) && turnAngle + turnStep > 0 && speed > 0) {
							AudioUtil.playClip(-1);
						}
						turnAngle += turnStep;
						if (carving && turnAngle < 0) {
							turnAngle += turnStep;
						}

						// Without carving the turn is capped at 35 degrees, and an overshoot is
						// pulled back by 2 steps; carving allows 70.
						if (AudioUtil.fromFixedRounded(turnAngle) > 35 && !carving) {
							turnAngle -= 2 * turnStep;
							if (AudioUtil.fromFixedRounded(turnAngle) < 35) {
								turnAngle = AudioUtil.toFixed(35);
							}
						} else if (AudioUtil.fromFixedRounded(turnAngle) > (carving ? 70 : 35)) {
							turnAngle = AudioUtil.toFixed(carving ? 70 : 35);
						}
					} else if (turnDir == 2) {
						if (playerIndex == 0 && (turnAngle == 0 || turnAngle > 0) && turnAngle - turnStep < 0 && speed > 0) {
							AudioUtil.playClip(-1);
						}

						turnAngle -= turnStep;
						if (carving && turnAngle > 0) {
							turnAngle -= turnStep;
						}

						if (AudioUtil.fromFixedRounded(turnAngle) < -35 && !carving) {
							turnAngle += 2 * turnStep;
							if (AudioUtil.fromFixedRounded(turnAngle) > -35) {
								turnAngle = AudioUtil.toFixed(-35);
							}
						} else if (AudioUtil.fromFixedRounded(turnAngle) < -(carving ? 70 : 35)) {
							turnAngle = AudioUtil.toFixed(-(carving ? 70 : 35));
						}
					}

					// Lateral velocity approaches the steering input steer by dt / physicsParams[0] of
					// the gap each frame. A zero step is forced to +-1 so a small remaining gap
					// still closes instead of stalling forever. physicsParams[0] must not be 0.
					int lateralStep = dt * (steer - (drifting ? slideStart : lateralVelocity)) / physicsParams[0] * 100 / 100;
					if ((drifting ? slideStart : lateralVelocity) != steer && lateralStep == 0) {
						lateralStep = steer >= 0 ? 1 : -1;
					}

					// The lateral step doubles in the air and is four times larger for other cars.
					if (height != 0) {
						lateralStep <<= 1;
					}
					if (playerIndex != 0) {
						lateralStep <<= 2;
					}
					if (drifting) {
						slideStart += lateralStep;
					} else {
						lateralVelocity += lateralStep;
					}

					// slideSpeedBase follows steer the same way, scaled by steerGrip percent.
					int slideStep = dt * (steer - slideSpeedBase) / physicsParams[0] * 100 / 100;
					if (slideSpeedBase != steer && slideStep == 0) {
						slideStep = steer >= 0 ? 1 : -1;
					}
					if (height != 0) {
						slideStep <<= 1;
					}
					slideSpeedBase += slideStep * GameCore.steerGrip / 100;

					if (drifting) {
						slideTimer += dt;
					}
				}
			}
		}

		int moveSpeed = speed;

		if (playerIndex == 0) {
			if (moveSpeed > GameConstants.SPEED_CAP) {
				// Above SPEED_CAP, half the excess (rounded up) is held back as shakeAmount. For
				// example an excess of 9 gives 9 - 4 = 5.
				shakeAmount = moveSpeed - GameConstants.SPEED_CAP - (moveSpeed - GameConstants.SPEED_CAP >> 1);
			} else {
				shakeAmount = 0;
			}
		}
		// The shake excess is taken from movement only while some speed remains.
		if (moveSpeed - shakeAmount > 0) {
			moveSpeed -= shakeAmount;
		}

		if (!turning && sidePush == 0 && !GameCore.balancing) {
			// sideways drift caused by the slope of the row
			int slopeFactor = (GameCore.rowSlope[trackRow] << FixedPointShift.fixedShift) / ScaleConstants2.angleLimit;
			int speedFactor = 1300 * ((moveSpeed << FixedPointShift.fixedShift) / ScaleConstants2.speedMetric) >> FixedPointShift.fixedShift;
			slopeDrift = ((speedFactor * slopeFactor >> FixedPointShift.fixedShift) * dt >> FixedPointShift.fixedShift) * 50 / 100;
			lanePos += slopeDrift;
		}

		if (playerIndex == 0 && speed > 0) {
			// lateral friction
			boolean steering = (GameCore.keyStates[4] > 0 || GameCore.keyStates[3] > 0) && !GameCore.balancing;
			if (steering) {
				frictionRate = GameConstants.SWAY_ACCEL_STEERING;
			} else {
				frictionRate = GameConstants.SWAY_ACCEL_IDLE;
			}

			if (smoothedSway != turnAngle) {

				if (Math.abs(turnAngle) <= 21 << FixedPointShift.fixedShift) {
					swayVelocity -= AudioUtil.fixedMul(dt, frictionRate);
				} else {
					swayVelocity += AudioUtil.fixedMul(dt, frictionRate);
				}

				int rate;
				if (steering) {
					swayVelocity = Math.min(Math.max(swayVelocity, GameConstants.SWAY_SPEED_MIN), GameConstants.SWAY_SPEED_MAX_STEERING);
					rate = Math.min(swayVelocity, GameConstants.SWAY_RATE_MAX_STEERING);
				} else {
					swayVelocity = Math.min(Math.max(swayVelocity, GameConstants.SWAY_SPEED_MIN), GameConstants.SWAY_SPEED_MAX_IDLE);
					rate = Math.min(swayVelocity, GameConstants.SWAY_RATE_MAX_IDLE);
				}
				// smoothedSway chases turnAngle at the clamped rate without overshooting it.
				if (smoothedSway < turnAngle) {
					smoothedSway += AudioUtil.fixedMul(dt, rate);
					if (smoothedSway > turnAngle) {
						smoothedSway = turnAngle;
					}
				} else {
					smoothedSway -= AudioUtil.fixedMul(dt, rate);
					if (smoothedSway < turnAngle) {
						smoothedSway = turnAngle;
					}
				}
				if (minX != 0) {
					if (smoothedSway > minX) {
						smoothedSway = minX;
					}
				} else if (maxX != 0 && -smoothedSway > maxX) {
					smoothedSway = -maxX;
				}
				// smoothedSway is converted from fixed-point degrees into the angle units of
				// AudioUtil.angleShift, then clamped to +-maxSwayAngle.
				swayAngle = (smoothedSway >> FixedPointShift.fixedShift << AudioUtil.angleShift) / 360;
				swayAngle = Math.min(Math.max(swayAngle, -ScaleConstants2.maxSwayAngle), ScaleConstants2.maxSwayAngle);
			} else if (swayVelocity > GameConstants.SWAY_SPEED_MIN) {
				// With sway settled, swayVelocity decays at half the friction rate down to the
				// minimum.
				swayVelocity -= AudioUtil.fixedMul(dt, (int) (((long) frictionRate << FixedPointShift.fixedShift) / (2 << FixedPointShift.fixedShift)));
			}
			// swayScreen is the negated whole degrees, clamped to -120..120.
			swayScreen = -Math.min(Math.max(smoothedSway >> FixedPointShift.fixedShift, -120), 120);
		}

		int reach = physicsParams[8] + 42;                    // interval around the car
		int leftEdge = lanePos - reach;
		int rightEdge = lanePos + reach;

		// A fallen car sliding into a wall is put back 150 inside, bounced at a quarter steer
		// rate, and loses speed by wall friction.
		if (fallen && lateralVelocity <= 0 && leftEdge < leftBoundary() + 150) {
			lateralVelocity = steerRate >> 2;
			lanePos = leftBoundary() + reach + 150;
			speed -= speed * ScaleConstants2.wallFriction >> FixedPointShift.fixedShift;
		} else if (fallen && lateralVelocity >= 0 && rightEdge > rightBoundary() - 150) {
			lateralVelocity = -(steerRate >> 2);
			slideSpeedBase = -(steerRate >> 2);
			lanePos = rightBoundary() - reach - 150;
			speed -= speed * ScaleConstants2.wallFriction >> FixedPointShift.fixedShift;
		}

		if (sidePush == 0 && !GameCore.balancing) {
			// With no side push or balance, heading drift is speed times sin(turnAngle), converted
			// by metresPerUnit. During a kick it applies only while the turn has the kick's sign.
			int sideways = AudioUtil.fixedMul(moveSpeed, AudioUtil.sinDegrees(AudioUtil.fromFixedRounded(turnAngle)));

			if (!turning || turning && AudioUtil.sameSign(turnAngle, kickDirection)) {
				lanePos += AudioUtil.fromFixedRounded(AudioUtil.fixedDiv(AudioUtil.fixedMul(sideways, dt), metresPerUnit));
			}
		} else if (Math.abs(sidePush) <= 890) {
			// sidePush pushes the car sideways and decays by 63 per frame, or 31 when it is
			// smaller than that, clamped so it never crosses zero. For example 100 becomes 37,
			// then 6, then 0.
			int push = sidePush * dt >> FixedPointShift.fixedShift;
			lanePos -= push;
			if (sidePush > 0) {
				if (sidePush >= 63) {
					sidePush -= 63;
				} else {
					sidePush -= 31;
				}
				if (sidePush < 0)
					sidePush = 0;

			} else {
				if (sidePush <= -63) {
					sidePush += 63;
				} else {
					sidePush += 31;
				}
				if (sidePush > 0)
					sidePush = 0;
			}
		}

		// Forward motion is speed times cos(turnAngle), plus speedBonus percent of speed.
		int forward = AudioUtil.fixedMul(moveSpeed, AudioUtil.cosDegrees(AudioUtil.fromFixedRounded(turnAngle))) + moveSpeed * speedBonus / 100;
		forwardStep = AudioUtil.fromFixedRounded(AudioUtil.fixedDiv(AudioUtil.fixedMul(forward, dt), metresPerUnit));

		int abs;
		// Near the top of a jump (impulse below 0.1 unit) forward motion is scaled by 5 *
		// (|impulse| + 0.1): half speed at impulse 0, full speed at 0.1.
		if (height != 0 && (abs = Math.abs(impulse)) < AudioUtil.scaleUnit / 10) {
			forwardStep = forwardStep * 5 * (abs + AudioUtil.scaleUnit / 10) >> FixedPointShift.fixedShift;
		}

		// On the ground the player drifts sideways by half the row's slope angle.
		if (playerIndex == 0 && height == 0) {
			lanePos += AudioUtil.fixedMul(forwardStep, AudioUtil.sinDegrees(GameCore.rowSlope[trackRow] / 2));
		}

		// A fallen car does not advance, but advanceRow(0) still normalises the row.
		if (fallen) {
			advanceRow(0);
		} else {
			advanceRow(forwardStep);
		}

		justLanded = false;

		// On the ground, a row flagged 0x4000 (cliff) drops the player unless they are grinding,
		// sliding a box or on a pad.
		if (height <= 0 && !airborne && !dying || boxSliding) {
			if ((GameCore.rowFlags[trackRow] & 0x7000) == 0x4000 && !fallen && !boxSliding && !grinding && !onPad && playerIndex == 0) {
				startAction(15);
				cliffFall = true;
			}
		} else {
			// Outside the ground case airBonus decays by a third per dt unit, floored at 0.
			airBonus -= airBonus / 3 * dt >> FixedPointShift.fixedShift;
			if (airBonus < 0)
				airBonus = 0;

			// On level 61 impulse is never changed here. Otherwise gravityUp applies while height
			// sets a new peak, impulse is held at 0 while hanging, and gravityDown applies after
			// that.
			height += AudioUtil.fromFixedRounded(AudioUtil.fixedDiv(AudioUtil.fixedMul(impulse, dt), metresPerUnit));
			if (GameCore.levelId != 61) {
				if (height > maxHeight) {
					impulse -= GameCore.gravityUp * dt >> FixedPointShift.fixedShift;
				} else if (prevHeight == maxHeight && hangTimer > 0) {
					impulse = 0;
					hangTimer -= dt;
					if (hangTimer <= 0)
						impulse = 0;
				} else {
					impulse -= GameCore.gravityDown * dt >> FixedPointShift.fixedShift;
				}
			}

			if (height > maxHeight) {
				maxHeight = height;
			}

			// car just above a cliff
			boolean overCliff = (GameCore.rowFlags[trackRow] & 0x7000) == 0x4000;
			// Dropping to height 50 or below over a cliff row kills the player.
			if (height <= 50 && overCliff && !dying && !boxSliding && !grinding && playerIndex == 0) {
				startAction(15);
				cliffFall = true;
			}

			// Landing away from a cliff resets vertical motion and the peak, keeps airBonus on a
			// pad, and hands camera easing its starting values.
			if (height <= 0 && !overCliff) {

				if (GameCore.getViewMode() == 1 && playerIndex == 0) {
					GameCore.setCameraMode(0);
					GameCore.cameraLocked = false;
				}

				GameCore.onLand();
				justLanded = true;
				if (playerIndex == 0) {
					if (cameraRestorePending) {
						cameraEasing = true;
						cameraRestorePending = false;
					}

					landingCameraOffset = GameCore.cameraOffset;
					landingCameraDistance = GameCore.cameraDistance;
				}

				boostFlag = false;
				impulse = 0;
				sidePush = 0;
				height = 0;
				if (!onPad) {
					airBonus = 0;
				}
				maxHeight = 0;
			}
		}

		// Edge flags are refreshed after all lateral motion; on level 40 the method stops here, so
		// kick, idle, landing and scanRows handling are skipped.
		updateEdges();

		if (GameCore.levelId == 40) {
			return;
		}
		if (kickTimer != 0) {
			kickTimer += kickTimer > 0 ? -1 : 1;
		}

		if (idleTimer > 0) {
			idleTimer -= dt;
			delayTimer = 0;
		}

		// Landing mid-trick outside a safe frame is a crash; a grinding car is also kicked away
		// from the side it is on.
		if (justLanded) {
			airborne = false;
			if (trickActive) {
				if (!isSafeFrame()) {
					if (grinding) {
						if (lanePos > 0) edgeKick(1);
						else edgeKick(2);
					}
					startAction(0);
				}
				trickActive = false;
			}

			if (playerIndex == 0 && !grinding && !boxSliding && !fallen) {
				GameCore.onSafeLanding();
			}

			recordEnd();
		}

		// Rail, ramp and pad detection runs last, on the final position of this step.
		scanRows(dt);
	}

	private static void scanRows(int dt) {

		// Sweeps rows from prevRow through trackRow (prevRow included), wrapping at rowCount. In
		// each row the first lane whose ramp, rail or bumper overlaps the car is used, and its
		// bounds and heights are left in the cell fields.
		groundHeight = 0;
		scanRow = prevRow;
		cellLeft = 0;
		cellRight = 0;
		cellHeight = 0;
		cellSlope = 0;
		cellFlags = 0;
		boolean done = false;
		boolean onRamp = false;
		boolean onRail = false;
		int railKind = 0;
		boolean bumper = false;
		int lastLane = 0;
		cellValue = GameCore.cellTypes[scanRow];
		while (!done) {
			cellValue = GameCore.cellTypes[scanRow];
			cellType = cellValue & 0xf000;
			onRamp = cellType == 0xa000;
			onRail = cellType == 0xb000;
			if (onRail) {
				railKind = (cellValue & 0xF00) >> 8;
			}
			bumper = cellType == 0xc000;
			int leftReach = physicsParams[8] + 6 * Math.abs(steerAngle);
			int rightReach = physicsParams[8] + 6 * Math.abs(steerAngle);
			int leftEdge = lanePos - leftReach;
			int rightEdge = lanePos + rightReach;

			for (int lane = 0; lane < GameCore.laneCount; lane++) {
				int scanOffset = scanRow * GameCore.laneCount + lane;
				cellValue = GameCore.cellTypes[scanOffset];
				cellType = cellValue & 0xf000;
				onRamp = cellType == 0xa000;
				onRail = cellType == 0xb000;
				if (onRail) {
					railKind = (cellValue & 0xF00) >> 8;
				}
				bumper = cellType == 0xc000;

				if (!onRamp && !onRail && !bumper && !boxSliding) {
					continue;
				}
				// A counted gap is recorded when a relevant cell that is not a ramp follows a ramp
				// overlap.
				if (gapPending && !onRamp && playerIndex == 0 && !GameCore.practiceMode) {
					GameCore.stats[0]++;
					gapPending = false;
				}
				if (onRamp) {
					cellLeft = GameCore.cellLeft[scanOffset];
					cellRight = GameCore.cellRight[scanOffset];
				} else if (onRail) {
					cellLeft = GameCore.cellLeft[scanOffset];
					cellRight = GameCore.cellRight[scanOffset];
				} else {
					cellLeft = -3000;
					cellRight = 3000;
				}
				cellFlags = GameCore.cellExtra[scanOffset] >> 8 & 0xff;

				// Same byte scaling as in checkObstacles: high byte times 4 is the base, low byte
				// times 4 the rise. Rails ignore values above 700.
				cellHeight = ((GameCore.cellHeights[scanOffset] & 0xff00) >> 6) * 220 / 220;
				cellSlope = ((GameCore.cellHeights[scanOffset] & 0xff) << 2) * 220 / 220;

				if (onRail) {
					if (cellHeight > 700) {
						cellHeight = 0;
					}
					if (cellSlope > 700) {
						cellSlope = 0;
					}
				}
				if (scanRow == trackRow) {
					groundHeight = cellHeight + cellSlope * rowFraction / 256;
				} else {
					groundHeight = cellHeight + cellSlope;
				}
				// Ramps and bumpers test the car as a single point; rails widen it by the lean
				// reach plus 60.
				leftReach = 0;
				rightReach = 0;
				if (onRail) {
					leftReach = physicsParams[8] + 6 * Math.abs(steerAngle) + 60;
					rightReach = physicsParams[8] + 6 * Math.abs(steerAngle) + 60;
				}
				leftEdge = lanePos - leftReach;
				rightEdge = lanePos + rightReach;

				onRamp = onRamp && leftEdge < cellRight && rightEdge >= cellLeft;
				onRail = onRail && leftEdge < cellRight && rightEdge >= cellLeft;

				if (onRamp && playerIndex == 0 && leftEdge < cellRight && rightEdge >= cellLeft && !actionLocked) {
					gapPending = true;
				}

				if (!onRamp && !onRail && !bumper) {
					continue;
				}
				lastLane = lane;
				break;
			}

			// Leaving a rail during a hop ends that grind and arms a transfer.
			overRail = onRail;
			if (!overRail && hopOverRail) {
				hopOverRail = false;
				endGrind();
				transferPending = true;
			}
			boolean wasGrinding = grinding;
			if (onRail && !grinding && !fallen) {
				// passing over a rail
				if (leftEdge < cellRight && rightEdge >= cellLeft && prevHeight > height && airBonus + height - groundHeight <= 30) {
					if (!grinding && playerIndex == 0 && !hopOverRail) {
						if (transferPending) {
							GameCore.stats[6]++;
							GameCore.stats[8] += 500;
						}
						GameCore.playSound(78, 0);
						beginGrind();
					}
					impulse = 0;
					sidePush = 0;
					grinding = true;
					hitCount = 0;
					phaseTime = 0;
					recordEnd();
				}
				turnAngle = 0;
			}
			if (!grinding && !onPad && leftEdge < cellRight && rightEdge >= cellLeft) {
				// By precedence: (a raised cell with the car at or below ground) or (the car above
				// ground). A ramp then becomes a pad; otherwise, on the ground, a rail starts a
				// grind once resetTimer has run out.
				if (cellHeight != 0 && height - groundHeight <= 0 || height > groundHeight) {
					if ((cellHeight == 0 || height - groundHeight > 0) && onRamp) {
						if (playerIndex == 0) {
							GameCore.padCount++;
						}
						onPad = true;
					}
				} else {
					if ((resetTimer <= 0 || playerIndex != 0) && onRail && !fallen) {
						GameCore.playSound(78, 0);
						beginGrind();
						impulse = 0;
						sidePush = 0;
						grinding = true;
						hitCount = 0;
						phaseTime = 0;
						turnAngle = 0;
						recordEnd();
					}
					if (onRamp) {
						if (playerIndex == 0) {
							GameCore.padCount++;
						}
						onPad = true;
					}
				}
			}
			// On a new grind, rail rows ahead are counted; for the player any count switches
			// balancing on and clamps speed to the rail range.
			if (!wasGrinding && grinding) {
				// count the rail rows ahead
				int row = scanRow;
				int railRows = 0;
				for (int railLane = 0; railLane < GameCore.laneCount; railLane++) {
					while (row < GameCore.rowCount && (GameCore.cellTypes[row * GameCore.laneCount + railLane] & 0xf000) == 0xb000) {
						railRows++;
						row++;
					}
				}

				if (playerIndex == 0 && railRows * 256 > 1) {
					GameCore.balancing = true;
					GameCore.balanceForce = 0;
					GameCore.balanceGravity = 0;
					GameCore.balanceVelocity = 0;
					GameCore.balanceAngle = (90 << AudioUtil.angleShift) / 360;
					crouching = false;
					GameCore.setInputMode(-1);
					moveState = 1;
					recovering = false;
					if (speed < TimingConstants.railSpeedRange[0]) {
						speed = TimingConstants.railSpeedRange[0];
					} else if (speed > TimingConstants.railSpeedRange[1]) {
						speed = TimingConstants.railSpeedRange[1];
					}
				}
				AudioUtil.playClip(-1);
			}
			if (AudioUtil.stopRequested) AudioUtil.playClip(-1);
			// Tipping past 25 or 155 degrees throws the player off toward the side of the tilt
			// with a crash, and resets the balance.
			if (playerIndex == 0 && GameCore.balancing) {
				int degrees = GameCore.balanceAngle * 360 >> AudioUtil.angleShift;
				if (boxSliding) {
					if (degrees > 155 || degrees < 25) {
						GameCore.balancing = false;
						boxSliding = false;
						GameCore.cameraOffset = savedCameraOffset;
						if (degrees > 90) {
							lanePos = sideMin - rightReach - 80;
							startAction(0);
						} else {
							lanePos = sideMax + leftReach + 80;
							startAction(0);
						}
						endGrind();
						height = 0;
						GameCore.balanceForce = 0;
						GameCore.balanceGravity = 0;
						GameCore.balanceVelocity = 0;
						GameCore.balanceAngle = (90 << AudioUtil.angleShift) / 360;
					}
				} else if (degrees > 155 || degrees < 25) {
					GameCore.balancing = false;
					grinding = false;
					if (degrees > 90) {
						lanePos = cellLeft - rightReach - 80;
						startAction(0);
					} else {
						lanePos = cellRight + leftReach + 80;
						startAction(0);
					}
					endGrind();
					height = 0;
					GameCore.balanceForce = 0;
					GameCore.balanceGravity = 0;
					GameCore.balanceVelocity = 0;
					GameCore.balanceAngle = (90 << AudioUtil.angleShift) / 360;
				}
			}
			if (grinding && cellType == 0xb000) {                        // on rail
				if ((playerIndex != 0 || !actionLocked) && leftEdge < cellRight && rightEdge >= cellLeft) {
					// Each row, airBonus moves halfway to the rail top. For example 0 toward 80
					// gives 40, then 60.
					int railTop = Math.max(cellHeight, cellHeight + cellSlope);
					airBonus += railTop - airBonus >> 1;
					height = 0;
				}
			} else if ((onPad || cellType == 0xc000) && (playerIndex != 0 || !actionLocked) && leftEdge < cellRight && rightEdge >= cellLeft) {
				// On a pad or bumper, airBonus holds the lift above the car. For the player,
				// flagged cells save the camera distance once and call onBumper.
				if (height < groundHeight) {
					airBonus = groundHeight - height;
				}
				if (playerIndex == 0 && cellFlags != 0) {
					if (!impulsePending) {
						savedCameraDistance = GameCore.cameraDistance;
						impulsePending = true;
					}
					cameraRestorePending = true;
					GameCore.onBumper();
				}
				if (height < 0) {
					height = 0;
				}
			}
			// Leaving the rail ends the grind, lifts height by airBonus - 30, and sets landed so
			// the takeoff below does not add airBonus again.
			if (!onRail && grinding) {
				endGrind();
				grinding = false;
				if (playerIndex == 0) {
					GameCore.balancing = false;
				}
				landed = true;

				height += airBonus - 30;
				if (height < 0) {
					height = 0;
				}
				GameCore.onTakeoff();
			}

			// Grind points grow by 300 per dt unit from phaseTime; the first frame adds the
			// previous trick points to the total.
			if (grinding) {
				if (phaseTime == 0) {
					GameCore.trickTotal += GameCore.trickPoints;
				}
				phaseTime += dt;
				if (playerIndex == 0) {
					GameCore.trickPoints = phaseTime * 300 >> FixedPointShift.fixedShift;
					GameCore.trickLabel = GameConstants.railTrickLabel;
					GameCore.railPoints = phaseTime * 300 >> FixedPointShift.fixedShift;
				}
				// car follows the rail
				lanePos = cellLeft + cellRight >> 1;

				if (playerIndex == 0 && speed < 30) {        // too slow to stay on the rail
					GameCore.balancing = false;
					grinding = false;
					lanePos = cellLeft - rightReach - 80;
					startAction(0);
					endGrind();
					GameCore.balanceForce = 0;
					GameCore.balanceGravity = 0;
					GameCore.balanceVelocity = 0;
					GameCore.balanceAngle = (90 << AudioUtil.angleShift) / 360;
				}
			}
			if (boxSliding) {
				if (phaseTime == 0) {
					GameCore.trickTotal += GameCore.trickPoints;
				}
				phaseTime += dt;
				if (playerIndex == 0) {
					GameCore.trickPoints = phaseTime * 300 >> FixedPointShift.fixedShift;
					GameCore.trickLabel = GameConstants.railTrickLabel;
					GameCore.railPoints = phaseTime * 300 >> FixedPointShift.fixedShift;
				}
				// A box slide below speed 30 ends with a crash beside the box.
				if (playerIndex == 0 && speed < 30) {
					GameCore.cameraOffset = savedCameraOffset;
					GameCore.balancing = false;
					boxSliding = false;
					lanePos = sideMin - rightReach - 80;
					startAction(0);
					endGrind();
					GameCore.balanceForce = 0;
					GameCore.balanceGravity = 0;
					GameCore.balanceVelocity = 0;
					GameCore.balanceAngle = (90 << AudioUtil.angleShift) / 360;
				}
			}

			if (scanRow == trackRow) {
				done = true;
			} else {
				scanRow++;
				if (scanRow >= GameCore.rowCount) {
					scanRow = 0;
				}
			}
		}
		// Leaving ramps and rails with lift remaining launches the car unless cancelImpulse is
		// set, and only when grounded or boosted.
		if (!onRamp && !onRail && !bumper && airBonus > 0) {
			if ((!airborne || boostFlag) && !cancelImpulse) {
				// take off from the edge of the ramp
				cellSlope = 0;
				cellHeight = 0;
				int cell = prevRow * GameCore.laneCount + lastLane;
				cellHeight = (GameCore.cellHeights[cell] & 0xFF00) >> 6;
				cellSlope = (GameCore.cellHeights[cell] & 0xFF) << 2;

				// A cell whose base is above its rise, or a rail rising to the right, is treated
				// as flat, giving angle 0.
				if (cellHeight > cellSlope || (GameCore.cellTypes[cell] & 0xf000) == 0xb000 && cellSlope > cellHeight) {
					cellSlope = 0;
					cellHeight = 0;
				}

				// The take-off angle comes from the rise over a row length of 256; speed is split
				// into cos (forward) and sin (impulse) parts.
				int angle = AudioUtil.angleFromRatio(256, cellSlope - cellHeight);
				speed = AudioUtil.cosDegrees(angle) * speed >> FixedPointShift.fixedShift;
				impulse = AudioUtil.sinDegrees(angle) * speed >> FixedPointShift.fixedShift;
				int divisor;
				// impulse is divided by 700 / airBonus: airBonus 100 divides by 7, from 351 up by
				// 1, and above 700 the result is 0 so no division happens.
				if ((divisor = 700 / airBonus) > 0) {
					impulse /= divisor;
				}

				if (playerIndex == 0) {
					recordStart();
				}
				hangTimer = GameCore.hangTime;
				airborne = true;

				GameCore.onTakeoff();

				if (playerIndex == 0 && onPad) {
					AudioUtil.playClip(-1);
					if (bonusFlag) {
						bonusFlag = false;
						airBonus += 500;
						System.out.println("inImpulsion jump!");
					}
				}
			}

			if (cancelImpulse) {
				cancelImpulse = false;
				height = 0;
				airBonus = 0;
			} else if (landed) {
				landed = false;
			} else {
				height += airBonus;
			}
			if (playerIndex == 0) {
				GameCore.totalHeight += airBonus;
			}
			airBonus = 0;
		}

		// Leaving the pad restores the pad camera offset once, when requested.
		if (!onRamp && onPad) {
			onPad = false;
			if (playerIndex == 0 && padRestore) {
				padRestore = false;
				GameCore.cameraOffset = GameCore.padCameraOffset;
			}
		}
		// Decreases once per call in which the row changed, not once per row crossed.
		if (trackRow != prevRow && cooldownRows > 0) {
			cooldownRows--;
		}
	}

	static int leftBoundary() {
		// The track is symmetric: the left boundary is the negated half-width of the current row.
		return -GameCore.trackHalfWidth[trackRow];
	}

	static int rightBoundary() {
		return GameCore.trackHalfWidth[trackRow];
	}

	private static void updateEdges() {

		// For example with a left boundary of -200, a span of -230..-170 gives offTrack 1 and a
		// span of -260..-210 gives 2; the right side is checked last and wins offTrackSide.
		offTrack = 0;
		int edgeLo = lanePos - physicsParams[8] - 6 * Math.abs(steerAngle);
		int edgeHi = lanePos + physicsParams[8] + 6 * Math.abs(steerAngle);

		int left = leftBoundary();
		if (edgeLo < left) {
			offTrackSide = 1;
			if (edgeHi < left) {
				offTrack = 2;
			} else
				offTrack = 1;
		}
		int right = rightBoundary();
		if (edgeHi > right) {
			offTrackSide = 2;
			if (edgeLo > right) {
				offTrack = 2;
			} else
				offTrack = 1;
		}
	}

	private static boolean isSafeFrame() {

		// Phase 2 is always safe and animations of 4 frames or fewer never are. Anims 34 and 37
		// are safe on one given frame; any other anim is safe on its second-to-last frame or the
		// one after.
		boolean safe = false;
		if (movePhase == 2) {
			return true;
		}

		int count = animTable.getAnimFrameCount(animState);
		if (count <= 4) {
			return false;
		}

		int frame = animTable.getAframeFrame(animState, animFrame);
		int lastFrame = animTable.getAframeFrame(animState, count - 2);

		switch (animState) {
			case 34:
				if (85 == frame) safe = true;
				break;

			case 37:
				if (64 == frame) safe = true;
				break;

			default:
				if (frame == lastFrame || frame == lastFrame + 1)
					safe = true;
		}

		return safe;
	}

	/*****************	PREPARE	*********************/

	final void decelerate(int dt) throws Exception {

		// Only active instances run; the fallen, turning and locked cases are exclusive, in that
		// order.
		if (!active) {
			return;
		}

		if (fallen) {

			if (lockTimer > dt) {
				lockTimer -= dt;
			} else {
				lockTimer = 0;
			}

			if (playerIndex == 0) {

				// After a player fall, rewind is allowed unless one of the next 30 rows has flag
				// value 0x1000 or 0x3000.
				if (deathCheckPending) {
					deathCheckPending = false;
					rewindActive = true;
					for (int i = 0; i < 30; i++) {
						int row = trackRow + i;
						if (row >= GameCore.rowCount)
							row -= GameCore.rowCount;
						if ((GameCore.rowFlags[row] & 0x7000) == 0x1000 || (GameCore.rowFlags[row] & 0x7000) == 0x3000)
							rewindActive = false;
					}
				}

				if (rewindActive) {

					// A negative rewindSpeed marks it unset; the first rewinding frame copies
					// speed and position.
					if (rewindSpeed < 0) {
						rewindSpeed = speed;
						rewindRow = trackRow;
						rewindSub = rowFraction;
						rewindLap = wrapCount;
					}

					if (rewindLap > 1) {
						rewindSpeed = speed;
					} else {
						// The rewind speed eases to zero by a fraction dt * 6/5 of the gap per
						// frame, capped at 1.0.
						rewindSpeed += Math.min(Math.max(dt * 6 / 5, 0), AudioUtil.scaleUnit) * (0 - rewindSpeed) >> FixedPointShift.fixedShift;
					}

					// The rewind position advances in 256-unit sub-rows, wrapping rows and
					// counting laps.
					rewindSub += (rewindSpeed * dt >> FixedPointShift.fixedShift) / (10 * AudioUtil.scaleUnit * 1 / 512);
					while (rewindSub >= 256) {
						rewindSub -= 256;
						rewindRow++;
						if (rewindRow == GameCore.rowCount) {
							rewindRow = 0;
							rewindLap++;
						}
					}
				} else {
					rewindSpeed = speed;
					rewindRow = trackRow;
					rewindSub = rowFraction;
					rewindLap = wrapCount;
				}
				// Speed and lateral motion decay toward zero by dt * 1.5 of the remaining value per
				// frame, capped at all of it.
				speed += Math.min(Math.max(dt * 3 >> 1, 0), AudioUtil.scaleUnit) * (0 - speed) >> FixedPointShift.fixedShift;
				lateralVelocity += Math.min(Math.max(dt * 3 >> 1, 0), AudioUtil.scaleUnit) * (0 - lateralVelocity) >> FixedPointShift.fixedShift;
				slideSpeedBase += Math.min(Math.max(dt * 3 >> 1, 0), AudioUtil.scaleUnit) * (0 - slideSpeedBase) >> FixedPointShift.fixedShift;

				// Once the player has nearly stopped, is grounded and the lock has ended, the game
				// moves to game over; a cliff fall instead requests a respawn 5 rows past the
				// checkpoint and returns.
				if (speed < (10 << FixedPointShift.fixedShift) * 10 / 36 && Math.abs(lateralVelocity) < 50 && height <= 0 && lockTimer == 0) {
					GameCore.nextState = GameConstants.gameOverState;
					if (!cliffFall) height = 0;
					rewindSpeed = -1;
					GameCore.changeState(62, 58);
					if (cliffFall) {
						GameCore.respawnPending = true;
						trackRow = GameCore.checkpointRow + 5;
						cliffFall = false;
						return;
					}
				}

			} else {
				// Other cars recover once stopped with the lock ended: every fall flag clears.
				if (speed <= 0) {
					speed = 0;
					lateralVelocity = 0;
					slideSpeedBase = 0;
				}

				if (speed == 0 && lockTimer == 0) {
					height = 0;
					dying = false;
					actionLocked = false;
					fallen = false;
					pinned = false;
					return;
				}
			}
		} else if (turning) {
			// A side-hit kick (type 1) straightens out at once; other kicks swing up to +-20
			// degrees at turnRate, then clear turning.
			switch (lastKickType) {
				case 1:
					turning = false;
					turnAngle = 0;
					return;

				default:
					// After a kick the turn grows toward +-20 degrees at turnRate and clears
					// turning when it gets there; a lastKickType of 1 (side hit) clears it at once.
					if (kickDirection > 0 && AudioUtil.fromFixedRounded(turnAngle) < 20) {
						turnAngle += AudioUtil.fixedMul(dt, turnRate);
						if (turnAngle > 20 << FixedPointShift.fixedShift) {
							turnAngle = 20 << FixedPointShift.fixedShift;
							return;
						}
						break;
					}
					if (kickDirection < 0 && AudioUtil.fromFixedRounded(turnAngle) > -20) {
						turnAngle -= AudioUtil.fixedMul(dt, turnRate);
						if (turnAngle < -20 << FixedPointShift.fixedShift) {
							turnAngle = -20 << FixedPointShift.fixedShift;
							return;
						}
						break;
					}
					turning = false;
					return;
			}
		} else if (lockTimer > 0) {
			lockTimer -= dt;
			if (lockTimer <= 0) {
				actionLocked = false;
				if (playerIndex != 0)
					steerAngle = 0;
			}
		}
	}

	private static int currentFrameDuration() {
		// Duration is the frame's tick count times frameCost; with no animation (-1) it is 0.
		if (currentAnim >= 0) {
			return animTable.getAframeTime(currentAnim, animFrameIndex) * frameCost;
		}
		return 0;
	}

	private static int animate(int anim, boolean loop, int dt) {
		// A new animation restarts at frame 0 with dt already counted; the player's
		// trickInProgress is set when it is the first animation of any trick.
		if (anim != currentAnim) {

			if (playerIndex == 0)
				for (int i = 0; i < GameCore.trickAnims.length; i++)
					if (anim == GameCore.trickAnims[i][0]) {
						GameCore.trickInProgress = true;
						break;
					}

			currentAnim = anim;
			animEnded = false;
			animTime = dt;
			animFrameIndex = 0;
			frameDuration = currentFrameDuration();
			animLength = animTable.getAnimFrameCount(currentAnim);
		} else {

			// Frames advance while the stored time covers their duration; animations of more than
			// 10 frames step two at a time. Past the end, looping restarts at 0 and non-looping
			// holds the last frame.
			while (animTime >= frameDuration) {

				if (animTable.getAnimFrameCount(animState) > 10) {
					animFrameIndex += 2;
				} else {
					animFrameIndex++;
				}
				animTime -= frameDuration;

				if (animFrameIndex >= animLength) {
					if (loop) {
						animFrameIndex = 0;
					} else {
						animFrameIndex = animLength - 1;
					}
				}

				frameDuration = currentFrameDuration();
			}
			animTime += dt;

			// A non-looping animation ends after its last frame's time has passed; for a trick's
			// opening animation the player's frame number is stored for grading in recordEnd.
			if (!loop && animFrameIndex >= animLength - 1 && animTime >= frameDuration) {            // on last frame of current sequence
				animEnded = true;
				if (playerIndex == 0 && GameCore.trickInProgress) {
					for (int i = 0; i < GameCore.trickAnims.length; i++) {
						if (currentAnim == GameCore.trickAnims[i][0]) {
							GameCore.trickEndFrame = GameCore.frameCounter;
							break;
						}
					}
				}
			}
		}
		return animFrameIndex;
	}

	static void setAnim(int anim) {
		// Forces a restart like animate's new-animation branch, but uses frameDelta as the elapsed
		// time and does not set trickInProgress.
		currentAnim = anim;
		animEnded = false;
		animTime = GameCore.frameDelta;
		animFrameIndex = 0;
		frameDuration = currentFrameDuration();
		animLength = animTable.getAnimFrameCount(currentAnim);
	}

	private static void drawAnim(int x, int y, int variant, int transform) {

		// The variant is set on the current sprite set before the frame is drawn at x, y with the
		// given transform.
		GameCore.spriteSets[GameCore.spriteSetIndex].setVariant(variant);
		animTable.drawAframe(GameCore.graphics, currentAnim, animFrameIndex, x, y, transform, 0, 0);
	}
}
