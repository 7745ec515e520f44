final class Car {

	static int playerIndex;

	boolean active;
	static int trackCenter;
	static int cooldown;
	static int stepCounter;
	static boolean heavy;
	static int stamina;
	static int maxStamina;
	static int delayTimer;
	static int idleTimer;
	static short[] physicsParams;
	static int lastSector;
	static int gravity;
	static int[] speedTable;
	int[] history;

	static int kickTimer;
	static int moveState;
	static int speed;
	static int targetSpeed;
	static int speedDelta;
	static int lateralForce;
	static int slideSpeedBase;
	static int slideSpeedTarget;
	static int lateralAccum;
	static int slideStart;
	static int slideTimer;
	static boolean drifting;
	static int steerRate;
	static int lateralVelocity;
	static int steerAngle;
	static boolean skipUpdate;
	static int trackRow;
	static int prevRow;
	static int phase;
	static int lanePos;
	static int prevPos;
	static int rowFraction;
	static int airTime;

	static int pendingLaunch;
	static int prevAirTime;
	static int maxAirTime;
	static int airBonus;
	static int hangTimer = 0;
	static int wrapCount;

	static int screenX;
	static int screenY;
	static int screenZ;
	static int flipAngle;
	static int impulse;
	static boolean justLanded;
	static int leftContact;
	static int rightContact;
	static boolean launched;
	static int lockTimer;
	static boolean dead2;
	static boolean pinned;
	static boolean dying;
	static boolean dropping;
	static int facing;
	static int cooldownRows;
	static boolean turning;
	static int pendingDirection;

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

	static int spinAccum;

	static int hitTimer;
	static boolean recovering;

	static boolean jumping;
	static boolean hasSavedEvent2;
	static boolean crashed;
	static boolean onGround;

	static int hitCount;
	static int resetTimer;
	static int surface;

	static boolean charging;
	static boolean onPad;
	static boolean boostFlag;
	static boolean spinLeft;
	static boolean spinRight;
	static boolean bonusFlag;
	static boolean wheelie;
	static boolean targetLocked;

	static int trackSeg;
	static int movePhase;						// 0 = first part, 1 = second part, 2 = last part, -1 = none
	static int phaseTime;
	static int bounces;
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

	static int lastAction;

	static int activeSide;
	static boolean tumbling;
	static int jumpTarget;

	static int sideMin;
	static int sideMax;
	static boolean hitFlag = false;
	static boolean pending;
	static boolean dead = false;
	public int healthBonus;
	static boolean paused = false;
	boolean flagSet = false;
	static long timerMs;
	static boolean jumpRecent = false;
	static boolean brakeRecent = false;
	static boolean lockedAim = false;

	static int animFrame = 0;
	static int animState = 0;
	static int animOffset = 0;

	static final int maxAccel = AudioUtil.projectY(AudioUtil.toFixed(5), AudioUtil.toFixed(256));
	static final int turnRate = AudioUtil.toFixed(600);
	static int turnVelocity = AudioUtil.toFixed(140);
	static int turnTarget = turnRate;

	static final int steerMinRate = AudioUtil.projectY(AudioUtil.toFixed(0), AudioUtil.toFixed(100));
	static final int steerMaxRate = AudioUtil.projectY(AudioUtil.toFixed(0), AudioUtil.toFixed(100));

	static boolean flipped = false;
	static byte flipDir = 0;
	static int flipSpeed = 0;

	static int turnSpeed;
	static int turnDir;
	static int savedCamera;
	static int savedEventId;
	static boolean impulsePending;
	static boolean firstFrame = true;
	static boolean pendingSave;
	static int saveCounter;
	static int saveDuration = 20;
	static int savedY;
	static int savedX;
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

	private static int frameCost = (66 << FixedPointShift.fixedShift) / 1000;

	Car(int index) {

		playerIndex = index;
		speedTable = new int[5];
	}

	/******************************* SPRITE MOVEMENT *********************************/

	static void checkRails() {
		if (GameCore.railCount >= 1 && !pinned) {

			// look for the rail section covering the current row
			int status = -1;
			for (int i = 0; i < GameCore.railCount; i++) {
				if (trackRow >= GameCore.railStart[i] && trackRow <= GameCore.railEnd[i]) {
					status = i;
					break;
				}
			}
			if (status != -1) {
				// The car's half-width grows by 6 per step of steer angle, since a turned sprite
				// is wider. At steerAngle 8 that adds 48 to physicsParams[8].
				int leftReach = physicsParams[8] + 6 * Math.abs(steerAngle);
				int rightReach = physicsParams[8] + 6 * Math.abs(steerAngle);
				int leftEdge = lanePos - leftReach;
				int rightEdge = lanePos + rightReach;
				int border = GameCore.trackHalfWidth[trackRow];
				boolean die = false;
				boolean jumped = false;
				facing = lanePos < 0 ? -1 : 1;

				// Only the side the car is on is tested. Going more than 10 past an open branch
				// also snaps lanePos back to 10 inside the rail, then the side jump follows.
				if (facing == -1) {
					if (GameCore.railLeftBranch[status] != 255 && leftEdge < -border && GameCore.isBranchOpen(GameCore.railLeftBranch[status])) {
						if (leftEdge < -(border + 10)) {
							die = true;
						}
						jumped = true;
					}
				} else if (GameCore.railRightBranch[status] != 255 && rightEdge > border && GameCore.isBranchOpen(GameCore.railRightBranch[status])) {
					if (rightEdge > border + 10) {
						die = true;
					}
					jumped = true;
				}

				if (die) {
					if (leftEdge < -(border + 10)) {
						lanePos = leftReach - border;
					} else {
						lanePos = -rightReach + border;
					}
				}
				if (jumped) {
					startJumpSide();
				}
			}
		}
	}

	static void checkObstacles() {
		if (GameCore.physicsFrozen)
			return;

		if (dead2)
			return;

		// Obstacles are only checked while phase is within 0..11.
		if (phase < 0 || phase > 11)
			return;

		int jump = physicsParams[8] + 6 * Math.abs(steerAngle);
		int l = physicsParams[8] + 6 * Math.abs(steerAngle);
		int leftEdge = lanePos - jump;
		int rightEdge = lanePos + l;

		facing = lanePos < 0 ? -1 : 1;

		// Rows from prevRow to trackRow are walked so a fast car cannot pass through a thin wall
		// between frames. The first pass re-checks prevRow itself when it differs from trackRow.
		int i = prevRow;
		do {
			if (i != trackRow)
				i = (i + 1) % GameCore.rowCount;

			hitFlag = false;
			dead = false;

			for (int j = 0; j < GameCore.laneCount; j++) {
				int idx = i * GameCore.laneCount + j;
				short pixel = GameCore.cellTypes[idx];
				int k = pixel & 0xF000;

				// Bumper cells (0xC000), and every cell while tumbling, use the shape collision,
				// where the low 11 bits pick the shape and bit 0x800 mirrors it.
				if (tumbling || k == 0xC000) {
					if (checkCollision(pixel & 0x7FF, i, idx, (pixel & 0x800) != 0, true, jump, l, leftEdge, rightEdge)) {
						return;
					}
					continue;
				}

				if (k != 0xB000 && k != 0xA000)
					continue;

				// The height threshold is base (high byte * 4) plus rise (low byte * 4),
				// interpolated across the current row.
				int heightBonus = (GameCore.cellHeights[idx] & 0xFF00) >> 6;
				int slope = (GameCore.cellHeights[idx] & 0xFF) << 2;

				int k1;
				if (i == trackRow) {
					k1 = heightBonus + slope * rowFraction / 256;
				} else
					k1 = heightBonus + slope;

				short sideA = GameCore.cellLeft[idx];
				short sideB = GameCore.cellRight[idx];

				int sideAA;
				int sideBB;
				// The swept interval spans both the previous and the current position, for the
				// same tunnelling reason.
				if (prevPos > lanePos) {
					sideAA = lanePos - jump;
					sideBB = prevPos + l;
				} else {
					sideAA = prevPos - jump;
					sideBB = lanePos + l;
				}

				// A hit only counts while the car is below the obstacle top; 0xB000 (rail) cells
				// hit at 10 or above are ignored. With holes enabled, the player hops over them
				// instead.
				if (!onPad && !crashed && airTime < k1 && sideAA <= sideB && sideBB > sideA) {
					if (k == 0xB000) {
						if (airTime >= 10)
							return;
						if (GameCore.holesEnabled && playerIndex == 0) {
							recordStart();
							airTime += k1;
							hasSavedEvent2 = true;
							return;
						}
					}
					// The car is pushed out toward the nearer side of the obstacle's midpoint.
					if (lanePos > (sideA + sideB) >> 1) {
						lanePos = sideB + jump;
						startAction(1);
						applyKick(1, 1);
						return;
					}
					lanePos = sideA - l;
					startAction(2);
					applyKick(2, 1);
					return;
				}
				prevPos = lanePos;
				segmentHits[j] = (sideA + sideB) >> 1;
			}

			// Tumbling with no shape hit in the rows swept means the car has left the obstacle, so
			// it drops off with an extra 100 of height.
			if (tumbling && !hitFlag) {
				tumbling = false;
				if (playerIndex == 0) {
					GameCore.balancing = false;
				}
				jumpTarget = -1;
				if (playerIndex == 0) {
					GameCore.cameraOffset = savedCamera;
				}
				hasSavedEvent2 = true;
				airTime += 100;
				wheelie = false;
			}
			if (pending && !dead) {
				pending = false;
				hasSavedEvent2 = true;
				airTime = pendingLaunch + 100;
				pendingLaunch = 0;
			}
		} while (i != trackRow);

		if (dead2)
			return;

		if (playerIndex == 0) {
			// The player may go up to two road margins past the track edge before being bounced
			// back inside.
			int b = (GameCore.roadMargin << 1);
			int l1 = (GameCore.roadMargin << 1);

			int minAllowed = leftBoundary() - b;
			int maxAllowed = rightBoundary() + l1;

			if (leftEdge < minAllowed) {
				startAction(1);
				lanePos = minAllowed + jump;
				startJumpSpeed(1);
			} else if (rightEdge > maxAllowed) {
				startAction(2);
				lanePos = maxAllowed - l;
				startJumpSpeed(2);
			}
		} else if (launched) {
			// Other cars that end an action partly or wholly off track are counted as off-track
			// and crashed.
			if ((leftContact == 1 && rightContact == 1) || (leftContact == 1 && rightContact == 2) || leftContact == 2) {
				drainStamina(getStamina());
				GameCore.offTrackCount++;
				startAction(0);
			}
		}
	}

	private static void startAction(int p) {
		applyAction(p);
	}

	private static void applyAction(int type) {
		// With no stamina left, every action becomes a full crash (type 0) and the combo is reset.
		if (playerIndex == 0 && getStamina() <= 0) {
			type = 0;

			GameCore.comboPoints = new int[GameCore.comboMoves.length];
			GameCore.comboActive = false;
			GameCore.comboTimer = 0;
		}

		launched = true;
		dead2 = false;

		if (type == 1) {
			if (playerIndex != 0)
				steerAngle = 1;
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 2) {
			if (playerIndex != 0)
				steerAngle = -1;
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 6) {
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
			if (playerIndex != 0 && recovering)
				trackCenter = steerAwayFrom(lanePos);
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 8) {
			lockTimer = ScaleConstants2.minDelay;
		} else if (type == 0 || type == 10) {
			dead2 = true;
			if (playerIndex == 0) {
				GameCore.onCrash();
			}
			if (heavy)
				lockTimer = ScaleConstants2.timeoutLong;
			else lockTimer = ScaleConstants2.timeoutShort;
			// Crashes steer the car back toward the centre across the lock time: velocity = -2 *
			// lanePos / lockTimer in fixed point. lockTimer is nonzero here.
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
			dead2 = true;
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
			// Type 16 sets the speed to 30 km/h in fixed-point units per ms (* 10 / 36).
			speed = (30 << FixedPointShift.fixedShift) * 10 / 36;
			if (playerIndex == 0) {
				GameCore.messageTimer = TableConstants.longDelay;
				GameCore.startEffect(GameConstants.crashEffect, 0, 1, 4);
			}
		} else if (type == 5) {
			dead2 = true;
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
			dead2 = true;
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
			dead2 = true;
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
			dead2 = true;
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
			dead2 = true;
			lockTimer = ScaleConstants2.timeoutShort;
		} else {
			lockTimer = ScaleConstants2.minDelay;
		}

		if (dead2) {
			delayTimer = 0;
			idleTimer = 0;
		}

		// Any player crash schedules the rewind check in decelerate, ends the grind unless on a
		// pad, and delays by 2000.
		if (playerIndex == 0 && dead2) {
			deathCheckPending = true;
			if (!onPad) {
				airBonus = 0;
				GameCore.balancing = false;
				crashed = false;
				endRun();
				hasSavedEvent2 = false;
			}
			GameCore.startDelay(2000);
		}
	}

	private static boolean checkCollision(int idx1, int la, int idx, boolean flag, boolean b1, int l, int l2, int l3, int l4) {
		if (GameCore.physicsFrozen)
			return false;

		int mini = 0;
		int maxi = 0;
		int minii = 0;
		int maxii = 0;
		int leftY = 0;
		int rightY = 0;

		// Vertical collision window: from the current height (airTime plus pendingLaunch) up to
		// 240 above it.
		int sideABB = airTime + pendingLaunch;
		int sideBBB = airTime + pendingLaunch + 240;

		short heightBonus = GameCore.cellHeights[idx];
		dropping = true;
		activeSide = idx1;
		boolean flip = false;
		int r1 = 0;

		// scan all parts of the shape
		for (int i4 = 0; i4 < GameCore.shapePartCount[idx1]; i4++) {
			short[] part = GameCore.shapeParts[idx1][i4];
			// A part of type 10 sets the kind (r1) for the geometry parts that follow; geometry
			// before any kind is ignored. When mirrored, the wall kinds 2 and 3 are swapped so left
			// and right walls trade places.
			if (part[0] == 10) {
				flip = true;
				r1 = part[1];
				if (r1 == 9) {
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
				if (flag && (r1 == 2 || r1 == 3)) {
					// r1 = 2 becomes 3, r1 = 3 becomes 2
					r1 ^= 1;
				}
			} else {
				if (part[0] == 2) {
					if (!flip)
						continue;

					int y0 = part[2];
					int y1 = part[5];
					int y2 = part[8];
					// Triangle part: x values are shifted by the cell's height word and negated
					// when mirrored; leftY and rightY are the heights at the lowest and highest x.
					int x0 = part[1] + heightBonus;
					int x1 = part[4] + heightBonus;
					int x2 = part[7] + heightBonus;
					if (flag) {
						x0 = -x0;
						x1 = -x1;
						x2 = -x2;
					}
					mini = Math.min(Math.min(x0, x1), x2);
					maxi = Math.max(Math.max(x0, x1), x2);
					minii = Math.min(Math.min(y0, y1), y2);
					maxii = Math.max(Math.max(y0, y1), y2);
					leftY = mini == x0 ? y0 : mini == x1 ? y1 : y2;
					rightY = maxi == x0 ? y0 : maxi == x1 ? y1 : y2;
				} else if (part[0] == 3) {
					if (!flip)
						continue;

					int y0 = part[2] & 0xFFF;
					int y1 = part[4] & 0xFFF;
					int x0;
					int x1;
					if (flag) {
						x0 = -part[1] - heightBonus;
						x1 = -part[3] - heightBonus;
					} else {
						x0 = part[1] + heightBonus;
						x1 = part[3] + heightBonus;
					}
					mini = Math.min(x0, x1);
					maxi = Math.max(x0, x1);
					minii = Math.min(y0, y1);
					maxii = Math.max(y0, y1);
				}

				sideMin = mini;
				sideMax = maxi;
				if (tumbling && mini - l2 <= lanePos && maxi + l >= lanePos) {
					hitFlag = true;
					return true;
				}

				int sideC = maxi - l3;
				int sideD = l4 - mini;
				int sideAAA = maxii - sideABB;
				int sideBBBB = sideBBB - minii;
				if (r1 == 16) {
					if (sideC > 0 && sideD > 0) {
						// height of the slope under the car
						int k4 = leftY;
						int m2 = 0;
						int pos = lanePos <= mini ? mini : lanePos > maxi ? maxi : lanePos;
						int k3 = maxi - mini;
						if (leftY > rightY) {
							if (k3 == 0)
								k4 = leftY;
							else k4 = rightY + (leftY - rightY) * (maxi - pos) / k3;
							m2 = 1;
						} else if (leftY < rightY) {
							if (k3 == 0)
								k4 = rightY;
							else k4 = leftY + (rightY - leftY) * (pos - mini) / k3;
							m2 = -1;
						}
						if (sideBBB >= k4 && sideABB <= k4) {
							pending = true;
							dead = true;
							airTime = 0;
							pendingLaunch = k4;
							hasSavedEvent2 = false;
							impulse = 0;
							flipAngle += m2 * TimingConstants.scaledRangeOne[0];
							if (playerIndex == 0) {
								GameCore.totalHeight = k4;
								recordEnd();
							}
							return true;
						}
					}
				} else if (sideC > 0 && sideD > 0 && sideAAA > 0 && sideBBBB > 0) {
					// Wall kinds 2 and 3 only block movement into them (prevPos compared with
					// lanePos); the car is placed 50 beyond the wall and its speed is halved.
					if (r1 == 2 && prevPos > lanePos) {
						prevPos = lanePos;
						if (l3 < leftBoundary() - GameCore.roadMargin && playerIndex == 0) {
							lateralVelocity = 1000;
							slideSpeedTarget = 1000;
							slideSpeedBase = 1000;
						}
						startAction(1);
						startJumpSpeed(1);
						speed = speed * 50 / 100;
						if (playerIndex == 0) {
							spinAccum = 0;
						}
						lanePos = maxi + l + 50;
						return true;
					}
					if (r1 == 3 && prevPos < lanePos) {
						prevPos = lanePos;
						if (l4 > rightBoundary() + GameCore.roadMargin && playerIndex == 0) {
							lateralVelocity = 1000;
							slideSpeedTarget = 1000;
							slideSpeedBase = 1000;
						}
						speed = speed * 50 / 100;
						if (playerIndex == 0) {
							spinAccum = 0;
						}
						lanePos = mini - l - 50;
						startAction(2);
						startJumpSpeed(2);
						return true;
					}
					// Kind 6 entered from near its top (less than 87 below the window top) starts
					// a tumble onto the obstacle, setting a 90-degree balance and clamping speed
					// to the rail range.
					if (sideBBBB < 87 && r1 == 6) {
						if (!tumbling) {
							AudioUtil.playClip(-1);
							tumbling = true;
							if (playerIndex == 0) {
								GameCore.playSound(78, 0);
								beginRun();
								GameCore.balancing = true;
								GameCore.balanceForce = 0;
								GameCore.balanceGravity = 0;
								GameCore.balanceVelocity = 0;
								GameCore.balanceAngle = (90 << AudioUtil.shiftBits) / 360;
								jumping = false;
								GameCore.setInputMode(-1);
								moveState = 1;
								recovering = false;
								phaseTime = 0;
								wheelie = true;
								if (speed < TimingConstants.scaledRangeOne[0]) {
									speed = TimingConstants.scaledRangeOne[0];
								} else if (speed > TimingConstants.scaledRangeOne[1]) {
									speed = TimingConstants.scaledRangeOne[1];
								}
							}
							airTime = maxii + 10;
							lanePos = (maxi + mini) / 2;
							lateralVelocity = 0;
							slideSpeedTarget = 0;
							slideSpeedBase = 0;
							turnSpeed = 0;
							if (playerIndex == 0) {
								spinAccum = 0;
							}
							hasSavedEvent2 = false;
							impulse = 0;
							flipAngle = 0;
							if (playerIndex == 0) {
								savedCamera = GameCore.cameraOffset;
								GameCore.cameraOffset = -20;
							}
							jumpTarget = idx1;
						}
						return true;
					}
					if (r1 == 13) {
						if (playerIndex == 0) {
							if (maxi < 0) applyKick(1, 1);
							else if (mini > 0) applyKick(2, 1);

							speed /= 2;
						}
					} else {
						if (r1 == 10) {
							applyAction(16);
							return true;
						}
						// This condition can never hold, since r1 cannot be both 2 and 3.
						if (r1 == 2 && r1 == 3) {
							int k5;
							if (sideC > sideD) {
								lanePos = mini - l2;
								k5 = sideD;
								startAction(2);
							} else {
								lanePos = maxi + l;
								k5 = sideC;
								startAction(1);
							}

							k5 = k5 * 70 / ((maxi - mini) / 2 + (l + l2) / 2);
							speed -= speed * k5 / 100;
							prevPos = lanePos;
							facing = -1;
						} else if (r1 == 6) {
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

	private static void startJumpSide() {
		int jumpType = facing == -1 ? 1 : 2;
		startJumpSpeed(jumpType);
	}

	private static void startJumpSpeed(int type) {
		applyKick(type, 0);
	}

	private static void applyKick(int direction, int i) {

		speed = speed * 50 / 100;
		// A kick halves speed and shifts the car 40 for a collision kick (i == 1) or 100
		// otherwise, toward direction 1 = positive.
		int j = direction == 1 ? 1 : -1;
		int k = i == 1 ? 40 : 100;
		lanePos += j * k;
		turning = true;
		pendingDirection = direction == 1 ? 1 : -1;
		if (turnVelocity != 0) {
			turnVelocity = 0;
		}
		lastAction = i;
	}

	final boolean projectSprite(int i) {

		// Depth along the view axis, interpolated between this row and the next by rowFraction
		// (0..255 in fixed point); a point at or behind the camera (depth <= 0) cannot be
		// projected, so the sprite is skipped.
		int j = (GameCore.depthStep[i] * rowFraction >> FixedPointShift.fixedShift) + GameCore.depthBase[i];
		if (j <= 0)
			return false;

		int k = (GameCore.xStep[i] * rowFraction >> FixedPointShift.fixedShift) + lanePos + GameCore.xBase[i];
		int l = (GameCore.yStep[i] * rowFraction >> FixedPointShift.fixedShift) + GameCore.yBase[i] + GameCore.yOffset[i] + airBonus + pendingLaunch;

		// Perspective divide around a screen centre column of 88: x / depth * focalLength. For
		// example k = 100, focalLength = 200, depth = 400 gives 88 + 50 = 138.
		int i1 = 88 + k * GameCore.focalLength / j;
		int j1 = GameCore.horizonY - l * GameCore.focalLength / j;
		int k1 = airTime;
		int offset = equals(GameCore.playerCar) ? GameCore.yOffset[i] : 0;
		// screenY includes the current height above ground (airTime), while screenZ (j1) leaves it
		// out; drawShadow uses screenZ, so the shadow stays on the ground while the car rises.
		int k5 = GameCore.horizonY - (l + (k1 - offset)) * GameCore.focalLength / j;
		screenX = i1;
		screenY = k5;
		screenZ = j1;
		return true;
	}

	static void draw() throws Exception {
		if (playerIndex == 0) {
			drawSpriteAt(screenX, screenY);
		}
	}

	private static void drawShadow() {
		if (hasSavedEvent2) {
			sprite.drawFrame(GameCore.graphics, 0, screenX, screenZ, 0, 0, 0);
		}
	}

	private static int getStamina() {
		return stamina;
	}

	private static void drainStamina(int s) {

		stamina -= s;
		if (stamina < 0)
			stamina = 0;
	}

	static void refillStamina() {

		stamina = maxStamina;
	}

	private static int steerTowardsTrack(int i) {

		int j = i - lanePos;
		if (j == 0)
			return 0;
		// Within 10% of trackCenter no steering is applied, which avoids oscillating around the
		// centre. For trackCenter = 0 that band is empty.
		if (trackCenter - trackCenter / 10 < lanePos && lanePos < trackCenter + trackCenter / 10) return 0;
		// Steering is a fixed physicsParams[2] toward the target, signed by j.
		return physicsParams[2] * j / Math.abs(j);
	}

	private static int steerAwayFrom(int i) {

		int j = Math.abs(lanePos - i);
		// Within 100 of i the target moves 200 past it toward the centre; otherwise the car keeps
		// its lane.
		if (j < 100) {
			if (i < 0) {
				return i + 200;
			} else {
				return i - 200;
			}

		} else
			return lanePos;
	}

	final void init(int lap, int row, int fraction, int advance) {

		if (physicsParams != null)
			steerRate = physicsParams[2];
		segmentHits = new int[GameCore.laneCount];
		steerAngle = 0;
		lanePos = 0;
		prevPos = lanePos;
		wrapCount = lap;
		trackRow = row;
		// prevRow is briefly row - 1 so advanceRow sees a fresh start; it is then set to trackRow
		// below.
		prevRow = row - 1;
		rowFraction = fraction;
		advanceRow(advance);
		charging = false;
		if (playerIndex == 0) {
			GameCore.setCameraMode(0);
			GameCore.cameraLocked = false;
		}
		jumping = false;
		hasSavedEvent2 = false;
		targetLocked = false;
		airBonus = 0;
		impulse = 0;
		flipAngle = 0;
		maxAirTime = 0;
		dying = false;
		if (playerIndex == 0) {
			swayAngle = 0;
			smoothedSway = 0;
			swayScreen = 0;
			swayVelocity = 0;
			GameCore.swayOffsetX = 0;
			GameCore.swayOffsetY = 0;
		}
		turnSpeed = 0;
		stepCounter = 0;
		prevRow = trackRow;
		delayTimer = 0;
		idleTimer = 0;
		wheelie = false;
		crashed = false;
		onGround = false;
		onPad = false;
		spinLeft = false;
		spinRight = false;
		airTime = 0;
		pendingLaunch = 0;
		speed = 0;
		speedDelta = 0;
		lateralForce = 0;
		moveState = 1;
		targetSpeed = speedTable[moveState];
		launched = false;
		lockTimer = 0;
		dead2 = false;
		pinned = false;
		cooldownRows = 10;
		turning = false;
		lateralVelocity = 0;
		slideSpeedBase = 0;
		slideSpeedTarget = 0;
		lateralAccum = 0;
		steerAngle = 0;
		leftContact = 0;
		drifting = false;
		slideTimer = 0;
		slideStart = 0;
	}

	static void release() {

		speedTable = null;
		physicsParams = null;
	}

	private static boolean hasHazardAhead(int i) {

		if (onPad)
			return false;

		for (int j = 0; j < GameCore.laneCount; j++) {
			for (int k = 0; k < i; k++) {
				// The lookahead stops at the end of the cell table instead of wrapping.
				if ((trackRow + k) * GameCore.laneCount + j >= GameCore.cellTypes.length)
					return false;

				int l = GameCore.cellTypes[(trackRow + k) * GameCore.laneCount + j] & 0xF000;
				short c = GameCore.cellLeft[(trackRow + k) * GameCore.laneCount + j];
				short c1 = GameCore.cellRight[(trackRow + k) * GameCore.laneCount + j];

				int x2 = physicsParams[8] + 42;                    // interval around the car
				int x1 = lanePos - x2;
				int x3 = lanePos + x2;

				if (l == 0xA000 && x1 < c1 && x3 >= c) {
					return true;
				}
			}
		}

		return false;
	}

	static void update(int l) {

		if (shakeTimer > 0)
			shakeTimer -= l;
		// Recovery drains boost at 0.7 per ms and ends when it runs out or the car leaves the
		// ground.
		if (recovering) {
			GameCore.boostEnergy -= l * 70 / 100;
			if (GameCore.boostEnergy < 0)
				GameCore.boostEnergy = 0;

			if (GameCore.boostEnergy == 0 || airTime > 0) {
				recovering = false;
				moveState = 1;
			}
		}
		int i = 0;
		boolean stopped = airTime == 0;

		// keyStates is positive while held and negative on the frame of release; up's non-negative
		// value is kept as surface (charge level).
		byte up = GameCore.keyStates[5];
		byte left = GameCore.keyStates[1];

		if (up >= 0) {
			surface = up;
		}
		boolean accelerating = left > 0;

		if (GameCore.autoPilot) {
			refillStamina();
			i = steerTowardsTrack(0);
			if (cooldown > 0)
				cooldown -= l;
		} else if (!dead2 && !crashed && !GameCore.inputLocked && !tumbling) {
			if (hasSavedEvent2) {
				GameCore.updateTrickInput();
				boolean whereami = targetLocked;
				targetLocked = false;
				jumping = false;

				if (GameCore.keyStates[3] > 0 || GameCore.keyStates[7] > 0) {
					i = -(steerRate >> 2);
				} else if (GameCore.keyStates[4] > 0 || GameCore.keyStates[8] > 0) {
					i = steerRate >> 2;
				}

				// A new trick is only looked for above 1 unit of height with no trick running. A
				// partial key match is enough when one was locked last frame.
				if (movePhase == -1 && airTime > 1) {
					for (int j10 = 0; j10 < GameCore.trickKeys.length; j10++) {
						int isRelevantTrack;

						if (mirrored) {
							isRelevantTrack = GameCore.matchKeys(GameCore.trickKeysMirrored[j10]);
						} else
							isRelevantTrack = GameCore.matchKeys(GameCore.trickKeys[j10]);

						if (isRelevantTrack == 1 || (whereami && isRelevantTrack > 0)) {

							if (!GameCore.canStartTrick(j10, mirrored))
								continue;

							targetLocked = true;
							trackSeg = j10;
							phaseTime = 0;

							if (GameCore.trickAnims[trackSeg][0] == -1)
								movePhase = 1;
							else {
								movePhase = 0;
								bounces = 0;
								if (GameCore.trickAnims[trackSeg][3] == 1)
									mirroredPrev = !mirrored;
							}
							GameCore.startTrick(trackSeg, mirrored);
							if (speed > 0) {
								GameCore.playSound(GameCore.trickParams[trackSeg][0], GameCore.trickParams[trackSeg][1]);
							}
							break;
						}
					}
				} else if (movePhase == 0) {
					boolean acc = isJumpReady();

					// Phase 0 ends when its animation does, or early at a safe frame; holding the
					// final trick key repeats it (bounces) instead.
					if (animEnded || acc) {
						if (!acc && GameCore.trickAnims[trackSeg][1] != -1) {
							movePhase = 1;
						} else {
							int j9;

							if (mirrored) {
								j9 = GameCore.trickKeysMirrored[trackSeg][GameCore.trickKeysMirrored[trackSeg].length - 1];
							} else {
								j9 = GameCore.trickKeys[trackSeg][GameCore.trickKeys[trackSeg].length - 1];
							}
							// Key codes of 256 or more carry the real key index in the upper byte.
							if (j9 >= 256) {
								j9 >>= 8;
							}
							byte b2 = GameCore.keyStates[j9];
							if (b2 <= 0) {
								movePhase = -1;
								if (!switched && GameCore.trickAnims[trackSeg][3] == 1)
									mirrored = mirroredPrev;
							} else {
								bounces++;
								phaseTime = 0;
								if (speed > 0) {
									GameCore.playSound(GameCore.trickParams[trackSeg][0], GameCore.trickParams[trackSeg][1]);
								}
								setAnim(GameCore.trickAnims[trackSeg][0]);
							}
						}
					}
					targetLocked = true;
				} else if (movePhase == 1) {
					int j9;

					if (mirrored) {
						j9 = GameCore.trickKeysMirrored[trackSeg][GameCore.trickKeysMirrored[trackSeg].length - 1];
					} else {
						j9 = GameCore.trickKeys[trackSeg][GameCore.trickKeys[trackSeg].length - 1];
					}
					if (j9 >= 256) {
						j9 >>= 8;
					}
					byte b2 = GameCore.keyStates[j9];

					boolean branched = false;
					if (trackSeg == 12) {

						// Trick 12 can branch into others: pairs of {key, trick}.
						int[][] to_test = {{3, 0}, {4, 2}, {10, 4}, {8, 6}, {9, 8}, {7, 10}};

						for (int k = 0; k < to_test.length; k++) {
							int res = GameCore.matchKeys(new int[]{to_test[k][0]});

							if (res == 1) {
								trackSeg = to_test[k][1];
								branched = true;
								break;
							}
						}
					}
					if (branched) {
						phaseTime = 0;
						movePhase = 0;
						bounces = 0;
						mirroredPrev = !mirrored;
						GameCore.startTrick(trackSeg, mirrored);

						if (speed > 0) {
							GameCore.playSound(GameCore.trickParams[trackSeg][0], GameCore.trickParams[trackSeg][1]);
						}
					} else if (b2 <= 0) {
						if (GameCore.trickAnims[trackSeg][2] == -1) {
							movePhase = -1;
						} else {
							movePhase = 2;
						}
					} else {
						phaseTime += l;
					}
					// Trick points grow with hold time: phaseTime * trickParams[2] in fixed point.
					GameCore.trickPoints = phaseTime * GameCore.trickParams[trackSeg][2] >> FixedPointShift.fixedShift;
					GameCore.trickLabel = GameConstants.railTrickLabel;
					GameCore.trickDisplayPoints = phaseTime * GameCore.trickParams[trackSeg][2] >> FixedPointShift.fixedShift;
					targetLocked = true;
				} else if (movePhase == 2) {
					if (animEnded) {
						movePhase = -1;
					} else {
						targetLocked = true;
					}
				}
			} else {
				movePhase = -1;
				targetLocked = false;
				GameCore.trickKeyIndex = 0;
				GameCore.trickKeyTimer = 0;

				if (GameCore.keyStates[3] > 0 && !turning && !charging) {

					i = -steerRate;
					flipped = false;
					turnDir = 2;
					if (GameCore.keyStates[7] > 0) {
						turnTarget = AudioUtil.toFixed(360 - flipSpeed);
						if (flipSpeed == 0)
							flipSpeed = 3;
						// Repeated presses while flipping grow flipSpeed by squaring (3, 9) while
						// 360 - flipSpeed^2 stays above 100; reversing direction resets it.
						if (360 - flipSpeed * flipSpeed > 100)
							flipSpeed *= flipSpeed;
						flipped = true;
						if (flipDir > -1)
							flipSpeed = 0;
						flipDir = -1;

					} else {
						flipSpeed = 0;
					}
				} else if (GameCore.keyStates[4] > 0 && !turning && !charging) {
					i = steerRate;
					flipped = false;
					turnDir = 1;

					if (GameCore.keyStates[8] > 0) {
						turnTarget = AudioUtil.toFixed(360 - flipSpeed);
						if (flipSpeed == 0)
							flipSpeed = 3;
						if (360 - flipSpeed * flipSpeed > 100)
							flipSpeed *= flipSpeed;
						flipped = true;
						if (flipDir < 1)
							flipSpeed = 0;
						flipDir = 1;

					} else {
						flipSpeed = 0;
						flipDir = 0;
					}
				} else {
					turnDir = 0;
					flipSpeed = 0;
				}

				if (GameCore.keyStates[2] > 0 && !charging) {
					if (moveState != 0) {
						// Braking right after a full-lock jump or brake frame only pauses;
						// otherwise the delay halves and the car stops accelerating.
						if (brakeRecent || jumpRecent) {
							paused = true;
						} else {
							delayTimer /= 2;
							if (moveState > 1)
								recovering = false;
							moveState = 0;
							paused = false;
							turnSpeed = 0;
							turnTarget = turnRate;

							brakeRecent = false;
							jumpRecent = false;
						}
					}

				} else if (up < 0 && jumping) {
					// jump key released: take off
					recordStart();
					// Jump strength grows with the held time, interpolated over 2000 ms between
					// jumpMinImpulse and jumpMaxImpulse.
					impulse = GameCore.interpolate(timerMs, 2000, TimingConstants.scaledRangeThree[0], TimingConstants.scaledRangeThree[1]);
					timerMs = 0L;
					hasSavedEvent2 = true;

					boolean dodge = true;
					bonusFlag = false;

					// Checks the row speed/25 rows ahead: a hole there adds 30 of height, a pad
					// there stops the dodge bonus.
					int rows = (speed >> FixedPointShift.fixedShift) / 25;
					if (trackRow + rows < GameCore.cellTypes.length / GameCore.laneCount) {
						for (int lane = 0; lane < GameCore.laneCount; lane++) {
							short c1 = GameCore.cellTypes[(trackRow + rows) * GameCore.laneCount + lane];
							int niche = c1 & 0xF000;
							boolean holeaheadl = niche == 0xA000;
							boolean holeaheadm = niche == 0xB000;

							if (holeaheadm) {
								airTime += 30;
							}

							if (onPad || holeaheadl) {
								if (holeaheadl) {
									dodge = false;
								}

								if (surface > 15) {
									boostFlag = true;
								}
							}
						}
					}

					if (dodge && onPad && surface > 15) {
						bonusFlag = true;
					}

					GameCore.onJump();
					charging = false;
					jumping = false;
				} else if (up > 0) {
					timerMs += (long) l;
					charging = true;
					jumping = true;
				} else if (accelerating && !charging) {
					jumping = true;
				} else {
					charging = false;
					jumping = false;
					recovering = false;

					if (speed > 0)
						moveState = 1;
				}
			}
		}

		if (GameCore.balancing) {

			// A left key held, or pressed within the last 400 ms, pushes the balance at least
			// 10000 and builds by 9000 per ms.
			if (GameCore.keyStates[3] > 0 ||
					(GameCore.lastKey == 3 && GameCore.currentTime - GameCore.lastKeyTime < 400L)) {
				if (GameCore.balanceForce < 10000) {
					GameCore.balanceForce = 10000;
				}
				GameCore.balanceForce += 9000 * l >> FixedPointShift.fixedShift;

			} else if (GameCore.keyStates[4] > 0 ||
					(GameCore.lastKey == 4 && GameCore.currentTime - GameCore.lastKeyTime < 400L)) {
				if (GameCore.balanceForce > -10000) {
					GameCore.balanceForce = -10000;
				}
				GameCore.balanceForce -= 9000 * l >> FixedPointShift.fixedShift;
			} else if (!(GameCore.keyStates[5] < 0 || GameCore.keyStates[7] < 0 || GameCore.keyStates[8] < 0)) {
				GameCore.balanceForce = 0;
			} else if (resetTimer <= 0) {
				impulse = 2000;

				if (airBonus > 0) {
					airTime = airBonus + 25;
				}
				hasSavedEvent2 = true;
				GameCore.onTakeoff();
				GameCore.balancing = false;
				crashed = false;
				if (tumbling) {
					if (jumpTarget == 14 || jumpTarget == 13)
						impulse = TimingConstants.scaledRangeThree[0];
					tumbling = false;
					airTime += 100;
				}
				GameCore.balanceForce = 0;
				GameCore.balanceGravity = 0;
				GameCore.balanceVelocity = 0;
				GameCore.balanceAngle = (90 << AudioUtil.shiftBits) / 360 + 15;
				resetTimer = 2800;
				if (GameCore.keyStates[5] < 0) {
					spinLeft = true;
					spinRight = false;
					lateralVelocity = 0;
					flipAngle = 1780;
					recordStart();
				} else {
					if (GameCore.keyStates[7] < 0) {
						spinLeft = false;
						spinRight = true;
						lateralVelocity -= 500;
						slideSpeedBase -= 500;
						flipAngle = 890;
						endRun();
						recordStart();
					} else {
						spinLeft = false;
						spinRight = true;
						lateralVelocity += 500;
						slideSpeedBase += 500;
						flipAngle = -890;
						endRun();
						recordStart();
					}
				}
			}
			int b2 = GameCore.balanceAngle * 360 >> AudioUtil.shiftBits;
			int k19 = GameCore.balanceAngle - 90 * GameCore.balanceBias / 360;

			// Gravity leans the balance away from upright; holding toward upright under 85 or over
			// 95 degrees cuts it to 10%.
			GameCore.balanceGravity = GameCore.sine(GameCore.balanceOffset - k19) * 10000 + (GameCore.balanceRound >> 1) >> GameConfig.setting31;
			if (GameCore.keyStates[3] > 0 && b2 < 85) {
				GameCore.balanceGravity = GameCore.balanceGravity * 10 / 100;
			}
			if (GameCore.keyStates[4] > 0 && b2 > 95) {
				GameCore.balanceGravity = GameCore.balanceGravity * 10 / 100;
			}
			GameCore.balanceVelocity += GameCore.balanceForce + GameCore.balanceGravity;

			// The balance velocity is never slower than 8000 in either direction and is capped at
			// +-30000, so balancing never stalls.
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
			hitTimer -= l;
			if (hitTimer <= 0)
				hitTimer = 0;
		}
		if (resetTimer > 0) {
			resetTimer -= GameCore.frameDelta;
		}
		if (jumping && !hasSavedEvent2 && !charging)
			moveState = 2;

		if (boostTimer > 0) {
			targetSpeed = GameConstants.PANEL_HEIGHT_LARGE;
			// Boost only applies outside practice on levels whose setting [3] is 2; elsewhere it
			// stops the car.
			if (GameCore.practiceMode || GameCore.levelSettings[GameCore.levelIndex][3] != 2) {
				targetSpeed = 0;
			}
			boostTimer -= l;
			if (boostTimer < 0)
				boostTimer = 0;
		} else if (!stopped) {
			targetSpeed = speed;
		} else {
			GameCore.updateEngineSound(moveState, speed);
			int k4;
			if (moveState == 0 && GameCore.boostLevel == 0) {
				k4 = speedTable[moveState];
			} else {
				k4 = GameCore.boostSpeed(GameCore.boostLevel);
			}
			targetSpeed = GameCore.slopeAdjust(k4, trackRow);
			targetSpeed = GameCore.curveAdjust(moveState, targetSpeed, GameCore.rowCurve[trackRow]);

			// steering slows the car down
			int steeringPenalty = AudioUtil.projectY(AudioUtil.projectX(
					steerMinRate - steerMaxRate,
					Math.abs(AudioUtil.projectX(turnSpeed, turnSpeed)))
					, AudioUtil.toFixed(8100)) + steerMaxRate;

			targetSpeed = AudioUtil.projectX(targetSpeed, AudioUtil.scaleUnit - steeringPenalty);

			// Plain driving uses boost energy at 0.35 per ms for a 10% speed gain while energy
			// remains.
			if (!recovering && moveState == 1) {
				GameCore.boostEnergy -= l * 70 / 200;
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

		// Frames longer than 20 ms halve the target speed.
		if (GameCore.frameTime > (20000 << FixedPointShift.fixedShift) / 1000) {
			targetSpeed /= 2;
		}

		updatePhysics(l, i, stopped && !dead2 && !GameCore.autoPilot);

		if (!skipUpdate) {

			if (playerIndex == 0 && i == 0) {

				// Releasing the steering bleeds the slide down at 10% of 2.1 * 3 * steerRate per
				// ms, into lateralAccum.
				int j1 = (l * (steerRate * 3) >> FixedPointShift.fixedShift) * 210 / 100;
				int k1 = j1 - j1 * 90 / 100;
				if (Math.abs(k1) >= Math.abs(slideSpeedBase)) {
					slideSpeedBase = 0;
				} else if (slideSpeedBase < 0) {
					slideSpeedBase += k1;
					lateralAccum -= k1;
				} else if (slideSpeedBase > 0) {
					slideSpeedBase -= k1;
					lateralAccum += k1;
				}
			} else if (playerIndex == 0 && i != 0) {
				lateralAccum = 0;
			}

			// fixed point angle to sprite steps
			steerAngle = AudioUtil.fromFixedRounded(AudioUtil.projectY(turnSpeed, AudioUtil.projectY(
					AudioUtil.toFixed(90), AudioUtil.toFixed(8))));
			if (steerAngle < -8) {
				steerAngle = -8;
			} else if (steerAngle > 8) {
				steerAngle = 8;
			}
		}
		skipUpdate = false;

		if (speed >> FixedPointShift.fixedShift > ScaleConstants2.lifeSteps[Math.min(Math.abs(steerAngle), 4)] && (crashed || onPad)) {
			speed -= speed * 1 / 100;
		}
		if ((crashed || wheelie) && speed > 120000) {
			speed = 120000;
			targetSpeed = 120000;
		}

		updateInputState(l);

		if (stamina < maxStamina) {
			// Stamina refills fully over 10 seconds.
			stamina += l * maxStamina / ((10000 << FixedPointShift.fixedShift) / 1000);
		}
	}

	/****************** JUMP AND GRIND STATS *********************/

	private static void recordStart() {
		if (playerIndex == 0) {
			// Positions are packed as row * 256 + fraction, so lengths subtract directly.
			GameCore.jumpStart = (trackRow << 8) + rowFraction;
			GameCore.jumpEnd = -1;
			GameCore.jumpStartTime = GameCore.elapsedTime;
		}
	}

	private static void recordEnd() {
		if (playerIndex == 0) {
			if (!dead2) {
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
			if (GameCore.trickInProgress) {
				// The landing score depends on frames since the trick animation ended: under 5
				// costs 200, 5..14 earns 1000, and 16 or more earns 500. Exactly 15 earns nothing.
				int ac1 = GameCore.frameCounter - GameCore.trickEndFrame;
				if (ac1 >= 1) {
					if (ac1 < 5)
						GameCore.trickScore -= 200;
					else if (ac1 < 15)
						GameCore.trickScore += 1000;
					else if (ac1 >= 16)
						GameCore.trickScore += 500;
				}
				GameCore.trickEndFrame = -1;
				GameCore.trickInProgress = false;
			}
		}
	}

	private static void beginRun() {
		if (playerIndex == 0) {
			spinLeft = false;
			spinRight = false;
			GameCore.grindStart = (trackRow << 8) + rowFraction;
			GameCore.grindEnd = -1;
			GameCore.grindLength = 0;
		}
	}

	private static void endRun() {
		if (playerIndex == 0) {
			// A grind that ends in a crash, or with grindStart at 0, counts zero length.
			if (!dead2 && GameCore.grindStart > 0) {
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

	static void updateInputState(int l) {

		int r = mirrored ? -1 : 1;
		boolean flag = true;

		// Sprite index 3 is straight ahead, with lean indices 3 +- steerAngle mirrored when
		// flipped. The values 0 and 6 mark full lock.
		int j = 3 + r * Math.min(Math.max(steerAngle, -8), 8);
		if (j == 3 && GameCore.getViewMode() == 1 && turnDir == 0) {
			if (currentAnim != 84 && currentAnim != 82 && currentAnim != 4 && currentAnim != 2) {
				j = 84;
				flag = false;
			} else if (currentAnim == 84 && !animEnded) {
				j = 84;
				flag = false;
			} else j = 82;
		}

		if (j == 0) {
			jumpRecent = true;
			brakeRecent = false;
		} else if (j == 6) {
			jumpRecent = false;
			brakeRecent = true;
		} else if (!paused) {
			jumpRecent = false;
			brakeRecent = false;
		}

		if (pinned) {
			if (facing > 0) {
			}

			j = 71;
			flag = false;

		} else if (dead2) {
			j = 71;
			flag = false;
		} else if (!crashed && !tumbling) {
			if (targetLocked) {
				switched = false;
				if (movePhase == 0) {
					if (GameCore.trickAnims[trackSeg][3] == 1 && bounces % 2 == 1) {
						j = GameCore.trickAnims[trackSeg][4];
						switched = true;
					} else {
						j = GameCore.trickAnims[trackSeg][0];
					}

					flag = false;
				} else if (movePhase == 1) {
					j = GameCore.trickAnims[trackSeg][1];
				} else if (movePhase == 2) {
					j = GameCore.trickAnims[trackSeg][2];
					flag = false;
				}
			} else if (hasSavedEvent2) {
				if (impulse > 0) {
					j = 10;
					flag = false;
				} else {
					if (airTime <= 56) {
						j = 12;
					} else {
						j = 11;
					}
					flag = false;
				}
			} else if (speed > 0 && currentAnim == 74 || currentAnim == 86) {
				if (currentAnim == 72) {
					j = 72;
					flag = false;
					if (playerIndex == 0) {
					}
				} else if (currentAnim == 86) {
					if (animEnded) {
						j = 72;
						flag = false;
						if (playerIndex == 0) {
						}
					} else {
						j = 86;
						flag = false;
						if (playerIndex == 0) {
						}
					}
				} else {
					j = 86;
					flag = false;
					if (playerIndex == 0) {
					}
				}
			} else if (jumping) {
				if (currentAnim != 8 && currentAnim != 7) {
					j = 8;
					flag = false;
				} else if (currentAnim == 8) {
					if (animEnded) {
						j = 7;
					} else {
						j = 8;
						flag = false;
					}
				} else {
					j = 7;
				}
			} else if (speed <= 0 && speed > -20) {
				j = 74;
				GameCore.inputLocked = false;
			} else if (targetSpeed != 0 && moveState != 0) {
				if (paused) {
					if (brakeRecent) {
						paused = false;
					} else if (jumpRecent) {
						j = 75;
						flag = false;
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
					if (firstFrame) {
						if (maxAirTime > 200) {
							if (GameCore.getViewMode() == 1) {
								j = 85;
								flag = false;
							} else {
								j = 13;
								flag = false;
							}
						}
					} else {
						firstFrame = true;
					}
					maxAirTime = 0;
				} else if (currentAnim == 13 || currentAnim == 85) {
					if (GameCore.getViewMode() == 1) {
						if (!animEnded) {
							j = 85;
							flag = false;
						}
					} else if (!animEnded) {
						j = 13;
						flag = false;
					}
				}
			} else if (GameCore.getViewMode() == 1) {
				if (currentAnim != 83 && currentAnim != 3) {
					j = 83;
					flag = false;
				} else if (currentAnim == 83) {
					if (animEnded) {
						j = 3;
					} else {
						j = 83;
						flag = false;
					}
				} else {
					j = 3;
				}
			} else if (currentAnim == 73) {
				j = 73;
				flag = false;
			} else if (currentAnim == 72) {
				if (animEnded) {
					j = 73;
					flag = false;
				} else {
					j = 72;
					flag = false;
				}
			} else {
				j = 72;
				flag = false;
			}
		} else if (currentAnim >= 58 + hitCount && currentAnim <= 62 + hitCount) {
			j = 58 + hitCount;
			int angle = GameCore.balanceAngle * 360 >> AudioUtil.shiftBits;
			if (GameCore.balancing) {
				if (angle > 120) {
					j = 62 + hitCount;
				} else if (angle > 100) {
					j = 61 + hitCount;
				} else if (angle < 60) {
					j = 60 + hitCount;
				} else if (angle < 80) {
					j = 59 + hitCount;
				}
			}
		} else if (currentAnim != 57 + hitCount) {
			j = 57 + hitCount;
			flag = false;
		} else if (animEnded) {
			j = 58 + hitCount;
		} else {
			j = 57 + hitCount;
			flag = false;
		}
		// Negative anims are skipped; flag false plays once and holds the last frame.
		if (j >= 0) {
			animState = j;
			animFrame = animate(j, flag, l);
		}
	}

	/******************************* PAINTING *********************************/

	private static void drawSpriteAt(int x, int y) {
		int r = 0;
		if (mirrored) {
			r = 1;
		}
		drawShadow();
		drawAnim(x, y, GameCore.spriteVariant, r);
	}

	/***************************/

	static void advanceRow(int frame) {

		rowFraction += frame;
		int i = trackRow;
		// Each whole row consumed (256 sub-units) moves the car one row forward. For example
		// rowFraction 250 + frame 20 = 270 moves one row and leaves 14.
		while (rowFraction >= 256) {

			if (playerIndex == 0) {
				// Slope and curve totals are summed from the row being left, using i, which wraps
				// on its own at rowCount independently of trackRow.
				GameCore.totalSlope += GameCore.rowSlope[i];
				GameCore.totalCurve += GameCore.rowCurve[i];
			}

			i++;
			if (i >= GameCore.rowCount) {
				i = 0;
			}
			rowFraction -= 256;
			trackRow++;
			// Once past the first lap, the lap counter advances 20 rows before the end of the
			// track, and trackRow wraps to 0 at rowCount.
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
			// On the first lap the counter advances only when trackRow actually reaches rowCount,
			// which also wraps it to 0.
			if (wrapCount == 0 && trackRow == GameCore.rowCount) {
				wrapCount++;
				trackRow = 0;
			}
		}
		// Moving backwards borrows a row per 256 sub-units; passing below row 0 wraps to the last
		// row and takes one lap away.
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

	private static void updatePhysics(int dx, int s, boolean accelerating) {

		if (GameCore.physicsFrozen) {
			return;
		}

		if (playerIndex == 0 && pendingSave) {
			if (GameCore.cameraOffset != savedCamera) {
				GameCore.cameraOffset = GameCore.interpolate((long) saveCounter, saveDuration, savedX, savedCamera);
			}

			if (GameCore.cameraDistance != savedEventId) {
				GameCore.cameraDistance = GameCore.interpolate((long) saveCounter, saveDuration, savedY, savedEventId);
			}

			saveCounter++;
			if (GameCore.cameraOffset == savedCamera && GameCore.cameraDistance == savedEventId) {
				saveCounter = 0;
				pendingSave = false;
			}
		}

		minX = 0;
		maxX = 0;
		prevPos = lanePos;

		// prevAirTime is frozen while hanging at the peak, so the hang check keeps matching.
		if (prevAirTime != maxAirTime || hangTimer <= 0) {
			prevAirTime = airTime;
		}

		prevRow = trackRow;

		if (delayTimer > 0) {
			delayTimer -= dx;
		}

		// Speed only follows its target on the ground or low (< 20) and outside an action. Without
		// a target it coasts down by gravity, or stops at once when brakeStop is set.
		if (!launched && airTime < 20) {
			if (targetSpeed == 0) {
				if (GameCore.brakeStop) {
					speed = 0;
				} else {
					speedDelta = -(gravity * dx >> FixedPointShift.fixedShift);
					speed += speedDelta;
					if (speed < 0) {
						speed = 0;
					}
				}
			} else {
				int d1 = ScaleConstants.scaledProduct;
				// Braking toward a lower target uses 5 * scaleUnit, far faster than the normal
				// acceleration; the blend factor is capped at 1 so speed never overshoots.
				if (speed > targetSpeed) d1 = AudioUtil.scaleUnit * 5;
				speedDelta = speed;
				speed += Math.min(Math.max(dx * d1 >> FixedPointShift.fixedShift, 0), AudioUtil.scaleUnit) * (targetSpeed - speed) >> FixedPointShift.fixedShift;
				speedDelta = speed - speedDelta;
			}
		}
		if (speed == 0) {
			lateralVelocity = 0;
			slideSpeedBase = 0;
			if (playerIndex == 0) {
				spinAccum = 0;
			}
		}

		if (!launched) {
			if (s == 0) {
				if (drifting) {
					// A drift ends after 1000 ms with no input, or 2000 ms with input, or on
					// counter-steer; lateral velocity then resumes from the sway angle.
					if (slideTimer >= 1000) {
						slideTimer = 0;
						lateralVelocity = steerRate == 0 ? 0 : swayAngle * steerRate / ScaleConstants2.angleScale;
						slideStart = 0;
						drifting = false;
					} else {
						slideTimer += dx;
					}
				}
			} else {
				if (drifting) {
					if (slideTimer >= 2000) {
						slideTimer = 0;
						lateralVelocity = steerRate == 0 ? 0 : swayAngle * steerRate / ScaleConstants2.angleScale;
						slideStart = 0;
						drifting = false;
					} else if ((s >= 0 ? 1 : -1) != (steerAngle >= 0 ? 1 : -1) && (steerAngle >= 0 ? 1 : -1) != (lateralVelocity >= 0 ? 1 : -1)) {
						slideTimer = 0;
						lateralVelocity = steerRate == 0 ? 0 : swayAngle * steerRate / ScaleConstants2.angleScale;
						slideStart = 0;
						drifting = false;
					}
				}

				// Steering against a lean of 3 or more sprite steps starts a drift.
				if (!drifting && Math.abs(steerAngle) >= 3 && (steerAngle >= 0 ? 1 : -1) != (s >= 0 ? 1 : -1)) {
					slideStart = lateralVelocity;
					drifting = true;
				}
			}

			if (s == 0) {
				if (GameCore.autoCenter) {
					if (!hasSavedEvent2) {
						if (turnSpeed != 0 && !turning) {
							turnVelocity += dx * GameCore.getSteerReturn() >> FixedPointShift.fixedShift;
							// Self-centring is boosted by 360 per ms when a pad or ramp is within
							// the next 10 rows.
							if (hasHazardAhead(10) && playerIndex == 0) {
								turnVelocity += dx * AudioUtil.toFixed(360) >> FixedPointShift.fixedShift;
							}
						}
						if (turnSpeed < 0) {
							turnSpeed += AudioUtil.projectX(dx, turnVelocity);
							if (turnSpeed > 0) {
								turnSpeed = 0;
							}
						} else if (turnSpeed > 0) {
							turnSpeed -= AudioUtil.projectX(dx, turnVelocity);
							if (turnSpeed < 0) {
								turnSpeed = 0;
							}
						}
					}
				} else {
					turnTarget = turnRate;
				}

				int k1 = 0;
				if (playerIndex != 0) {
					int j1 = (dx * (steerRate * 3) >> FixedPointShift.fixedShift) * 210 / 100;
					k1 = j1 - j1 * 90 / 100;
				}

				if (Math.abs(k1) >= Math.abs(lateralVelocity)) {
					lateralVelocity = 0;
				} else if (lateralVelocity < 0) {
					lateralVelocity += k1;
				} else if (lateralVelocity > 0) {
					lateralVelocity -= k1;
				}
			} else {
				if (turnVelocity != 0) {
					turnVelocity = 0;
				}

				if (!hasSavedEvent2) {
					turnRateTarget = GameCore.getSteerRate();
					// The turn rate eases toward the configured steer rate, by a blend factor
					// capped at 1.
					turnTarget += Math.min(Math.max(dx, 0), AudioUtil.scaleUnit) * (turnRateTarget - turnTarget) >> FixedPointShift.fixedShift;

					int k1 = AudioUtil.projectX(dx, turnTarget);

					if (turnDir == 1) {
						if (playerIndex == 0 && (turnSpeed == 0 || turnSpeed < 0) && turnSpeed + k1 > 0 && speed > 0) {
							AudioUtil.playClip(-1);
						}
						turnSpeed += k1;
						if (flipped && turnSpeed < 0) {
							turnSpeed += k1;
						}

						// Without flipping the turn is capped at 35 degrees, and an overshoot is
						// pulled back by 2 steps; flipping allows 70.
						if (AudioUtil.fromFixedRounded(turnSpeed) > 35 && !flipped) {
							turnSpeed -= 2 * k1;
							if (AudioUtil.fromFixedRounded(turnSpeed) < 35) {
								turnSpeed = AudioUtil.toFixed(35);
							}
						} else if (AudioUtil.fromFixedRounded(turnSpeed) > (flipped ? 70 : 35)) {
							turnSpeed = AudioUtil.toFixed(flipped ? 70 : 35);
						}
					} else if (turnDir == 2) {
						if (playerIndex == 0 && (turnSpeed == 0 || turnSpeed > 0) && turnSpeed - k1 < 0 && speed > 0) {
							AudioUtil.playClip(-1);
						}

						turnSpeed -= k1;
						if (flipped && turnSpeed > 0) {
							turnSpeed -= k1;
						}

						if (AudioUtil.fromFixedRounded(turnSpeed) < -35 && !flipped) {
							turnSpeed += 2 * k1;
							if (AudioUtil.fromFixedRounded(turnSpeed) > -35) {
								turnSpeed = AudioUtil.toFixed(-35);
							}
						} else if (AudioUtil.fromFixedRounded(turnSpeed) < -(flipped ? 70 : 35)) {
							turnSpeed = AudioUtil.toFixed(-(flipped ? 70 : 35));
						}
					}

					// Lateral velocity approaches the steering input s by dx / physicsParams[0] of
					// the gap each frame. A zero step is forced to +-1 so a small remaining gap
					// still closes instead of stalling forever. physicsParams[0] must not be 0.
					int k2 = dx * (s - (drifting ? slideStart : lateralVelocity)) / physicsParams[0] * 100 / 100;
					if ((drifting ? slideStart : lateralVelocity) != s && k2 == 0) {
						k2 = s >= 0 ? 1 : -1;
					}

					// In the air the approach is doubled; for non-player cars it is quadrupled
					// again by the shift below.
					if (airTime != 0) {
						k2 <<= 1;
					}
					if (playerIndex != 0) {
						k2 <<= 2;
					}
					if (drifting) {
						slideStart += k2;
					} else {
						lateralVelocity += k2;
					}

					int k3 = dx * (s - slideSpeedBase) / physicsParams[0] * 100 / 100;
					if (slideSpeedBase != s && k3 == 0) {
						k3 = s >= 0 ? 1 : -1;
					}
					if (airTime != 0) {
						k3 <<= 1;
					}
					slideSpeedBase += k3 * GameCore.steerGrip / 100;

					if (drifting) {
						slideTimer += dx;
					}
				}
			}
		}

		int i1 = speed;

		if (playerIndex == 0) {
			if (i1 > GameConstants.PANEL_HEIGHT_LARGE) {
				// Above speedCap, half the excess (rounded up) is held back as shakeAmount. For
				// example an excess of 9 gives 9 - 4 = 5.
				shakeAmount = i1 - GameConstants.PANEL_HEIGHT_LARGE - (i1 - GameConstants.PANEL_HEIGHT_LARGE >> 1);
			} else {
				shakeAmount = 0;
			}
		}
		// The shake is only subtracted when it leaves a positive effective speed.
		if (i1 - shakeAmount > 0) {
			i1 -= shakeAmount;
		}

		if (!turning && flipAngle == 0 && !GameCore.balancing) {
			// sideways drift caused by the slope of the row
			int j2 = (GameCore.rowSlope[trackRow] << FixedPointShift.fixedShift) / ScaleConstants2.angleLimit;
			int k2 = 1300 * ((i1 << FixedPointShift.fixedShift) / ScaleConstants2.speedMetric) >> FixedPointShift.fixedShift;
			spinAccum = ((k2 * j2 >> FixedPointShift.fixedShift) * dx >> FixedPointShift.fixedShift) * 50 / 100;
			lanePos += spinAccum;
		}

		if (playerIndex == 0 && speed > 0) {
			// lateral friction
			boolean steering = (GameCore.keyStates[4] > 0 || GameCore.keyStates[3] > 0) && !GameCore.balancing;
			if (steering) {
				frictionRate = GameConstants.SPEED_BASE;
			} else {
				frictionRate = GameConstants.SPEED_SLOW;
			}

			if (smoothedSway != turnSpeed) {

				// At 21 degrees or less the sway slows; above that it speeds up, clamped to the
				// limits for steering or idle.
				if (Math.abs(turnSpeed) <= 21 << FixedPointShift.fixedShift) {
					swayVelocity -= AudioUtil.projectX(dx, frictionRate);
				} else {
					swayVelocity += AudioUtil.projectX(dx, frictionRate);
				}

				int rate;
				if (steering) {
					swayVelocity = Math.min(Math.max(swayVelocity, GameConstants.SPEED_TINY), GameConstants.SPEED_FAST);
					rate = Math.min(swayVelocity, GameConstants.SPEED_LOW);
				} else {
					swayVelocity = Math.min(Math.max(swayVelocity, GameConstants.SPEED_TINY), GameConstants.SPEED_MID);
					rate = Math.min(swayVelocity, GameConstants.SPEED_MEDIUM);
				}
				if (smoothedSway < turnSpeed) {
					smoothedSway += AudioUtil.projectX(dx, rate);
					if (smoothedSway > turnSpeed) {
						smoothedSway = turnSpeed;
					}
				} else {
					smoothedSway -= AudioUtil.projectX(dx, rate);
					if (smoothedSway < turnSpeed) {
						smoothedSway = turnSpeed;
					}
				}
				// minX and maxX are reset to 0 each frame just above, so these clamps only act if
				// set in between.
				if (minX != 0) {
					if (smoothedSway > minX) {
						smoothedSway = minX;
					}
				} else if (maxX != 0 && -smoothedSway > maxX) {
					smoothedSway = -maxX;
				}
				// smoothedSway is converted from fixed-point degrees into the angle units of
				// AudioUtil.shiftBits, then clamped to +-maxSwayAngle.
				swayAngle = (smoothedSway >> FixedPointShift.fixedShift << AudioUtil.shiftBits) / 360;
				swayAngle = Math.min(Math.max(swayAngle, -ScaleConstants2.angleScale), ScaleConstants2.angleScale);
			} else if (swayVelocity > GameConstants.SPEED_TINY) {
				swayVelocity -= AudioUtil.projectX(dx, (int) (((long) frictionRate << FixedPointShift.fixedShift) / (2 << FixedPointShift.fixedShift)));
			}
			// The sway on screen is the inverse of the turn, limited to +-120 whole degrees.
			swayScreen = -Math.min(Math.max(smoothedSway >> FixedPointShift.fixedShift, -120), 120);
		}

		int b1 = physicsParams[8] + 42;                    // interval around the car
		int i2 = lanePos - b1;
		int j3 = lanePos + b1;

		// A crashed car touching within 150 of a wall is pushed back 150 inside the wall, bounced
		// away from it, and slowed by wallFriction.
		if (dead2 && lateralVelocity <= 0 && i2 < leftBoundary() + 150) {
			lateralVelocity = steerRate >> 2;
			lanePos = leftBoundary() + b1 + 150;
			speed -= speed * ScaleConstants2.halfUnit >> FixedPointShift.fixedShift;
		} else if (dead2 && lateralVelocity >= 0 && j3 > rightBoundary() - 150) {
			lateralVelocity = -(steerRate >> 2);
			slideSpeedBase = -(steerRate >> 2);
			lanePos = rightBoundary() - b1 - 150;
			speed -= speed * ScaleConstants2.halfUnit >> FixedPointShift.fixedShift;
		}

		if (flipAngle == 0 && !GameCore.balancing) {
			int k1 = AudioUtil.projectX(i1, AudioUtil.elevationToIndex(AudioUtil.fromFixedRounded(turnSpeed)));

			if (!turning || turning && AudioUtil.sameSign(turnSpeed, pendingDirection)) {
				lanePos += AudioUtil.fromFixedRounded(AudioUtil.projectY(AudioUtil.projectX(k1, dx), maxAccel));
			}
		} else if (Math.abs(flipAngle) <= 890) {
			// flipAngle pushes the car sideways and decays by 63 per frame, or 31 when it is
			// smaller than that, clamped so it never crosses zero. For example 100 becomes 37,
			// then 6, then 0.
			int k1 = flipAngle * dx >> FixedPointShift.fixedShift;
			lanePos -= k1;
			if (flipAngle > 0) {
				if (flipAngle >= 63) {
					flipAngle -= 63;
				} else {
					flipAngle -= 31;
				}
				if (flipAngle < 0)
					flipAngle = 0;

			} else {
				if (flipAngle <= -63) {
					flipAngle += 63;
				} else {
					flipAngle += 31;
				}
				if (flipAngle > 0)
					flipAngle = 0;
			}
		}

		int k1 = AudioUtil.projectX(i1, AudioUtil.degreesToIndex(AudioUtil.fromFixedRounded(turnSpeed))) + i1 * speedBonus / 100;
		lateralForce = AudioUtil.fromFixedRounded(AudioUtil.projectY(AudioUtil.projectX(k1, dx), maxAccel));

		int abs;
		// With almost no vertical impulse (under a tenth of scaleUnit) while airborne, forward
		// motion is rescaled by 5 * (|impulse| + scaleUnit / 10).
		if (airTime != 0 && (abs = Math.abs(impulse)) < AudioUtil.scaleUnit / 10) {
			lateralForce = lateralForce * 5 * (abs + AudioUtil.scaleUnit / 10) >> FixedPointShift.fixedShift;
		}

		if (playerIndex == 0 && airTime == 0) {
			lanePos += AudioUtil.projectX(lateralForce, AudioUtil.elevationToIndex(GameCore.rowSlope[trackRow] / 2));
		}

		// A crashed car still normalises rowFraction but makes no forward progress along the
		// track.
		if (dead2) {
			advanceRow(0);
		} else {
			advanceRow(lateralForce);
		}

		justLanded = false;

		// On the ground, a row flagged 0x4000 (cliff) drops the player unless they are grinding,
		// tumbling or on a pad.
		if (airTime <= 0 && !hasSavedEvent2 && !dying || tumbling) {
			if ((GameCore.rowFlags[trackRow] & 0x7000) == 0x4000 && !dead2 && !tumbling && !crashed && !onPad && playerIndex == 0) {
				startAction(15);
				cliffFall = true;
			}
		} else {
			airBonus -= airBonus / 3 * dx >> FixedPointShift.fixedShift;
			if (airBonus < 0)
				airBonus = 0;

			airTime += AudioUtil.fromFixedRounded(AudioUtil.projectY(AudioUtil.projectX(impulse, dx), maxAccel));
			// Level 61 skips gravity entirely, so impulse keeps its value there.
			if (GameCore.levelId != 61) {
				if (airTime > maxAirTime) {
					impulse -= GameCore.gravityUp * dx >> FixedPointShift.fixedShift;
				} else if (prevAirTime == maxAirTime && hangTimer > 0) {
					impulse = 0;
					hangTimer -= dx;
					if (hangTimer <= 0)
						impulse = 0;
				} else {
					impulse -= GameCore.gravityDown * dx >> FixedPointShift.fixedShift;
				}
			}

			if (airTime > maxAirTime) {
				maxAirTime = airTime;
			}

			// car just above a cliff
			boolean onFawiss = (GameCore.rowFlags[trackRow] & 0x7000) == 0x4000;
			// Falling to 50 or below over a cliff row kills the player before touching down.
			if (airTime <= 50 && onFawiss && !dying && !tumbling && !crashed && playerIndex == 0) {
				startAction(15);
				cliffFall = true;
			}

			// Landing never happens over a cliff row, so the fall continues.
			if (airTime <= 0 && !onFawiss) {

				if (GameCore.getViewMode() == 1 && playerIndex == 0) {
					GameCore.setCameraMode(0);
					GameCore.cameraLocked = false;
				}

				GameCore.onLand();
				justLanded = true;
				if (playerIndex == 0) {
					if (cameraRestorePending) {
						pendingSave = true;
						cameraRestorePending = false;
					}

					savedX = GameCore.cameraOffset;
					savedY = GameCore.cameraDistance;
				}

				boostFlag = false;
				impulse = 0;
				flipAngle = 0;
				airTime = 0;
				if (!onPad) {
					airBonus = 0;
				}
				maxAirTime = 0;
			}
		}

		updateEdges();

		if (GameCore.levelId == 40) {
			return;
		}
		// kickTimer steps one unit toward zero each frame from either sign.
		if (kickTimer != 0) {
			kickTimer += kickTimer > 0 ? -1 : 1;
		}

		if (idleTimer > 0) {
			idleTimer -= dx;
			delayTimer = 0;
		}

		// Landing during a trick whose animation is not at a safe frame is a crash; while
		// grinding, the car is first kicked sideways away from its side of the lane.
		if (justLanded) {
			hasSavedEvent2 = false;
			if (targetLocked) {
				if (!isJumpReady()) {
					if (crashed) {
						if (lanePos > 0) startJumpSpeed(1);
						else startJumpSpeed(2);
					}
					startAction(0);
				}
				targetLocked = false;
			}

			if (playerIndex == 0 && !crashed && !tumbling && !dead2) {
				GameCore.onSafeLanding();
			}

			recordEnd();
		}

		scanRows(dx);
	}

	private static void scanRows(int dx) {

		groundHeight = 0;
		scanRow = prevRow;
		cellLeft = 0;
		cellRight = 0;
		cellHeight = 0;
		cellSlope = 0;
		cellFlags = 0;
		boolean flag = false;
		boolean alignedJump = false;
		boolean flag1 = false;
		int railKind = 0;
		boolean bumper = false;
		int lastLane = 0;
		// Row scan from prevRow up to trackRow (wrapping at rowCount), so rows skipped in one fast
		// frame are still checked. The loop always ends on trackRow.
		cellValue = GameCore.cellTypes[scanRow];
		while (!flag) {
			cellValue = GameCore.cellTypes[scanRow];
			cellType = cellValue & 0xf000;
			alignedJump = cellType == 0xa000;
			flag1 = cellType == 0xb000;
			if (flag1) {
				railKind = (cellValue & 0xF00) >> 8;
			}
			bumper = cellType == 0xc000;
			int b1 = physicsParams[8] + 6 * Math.abs(steerAngle);
			int j2 = physicsParams[8] + 6 * Math.abs(steerAngle);
			int k2 = lanePos - b1;
			int l2 = lanePos + j2;

			for (int i3 = 0; i3 < GameCore.laneCount; i3++) {
				int scanOffset = scanRow * GameCore.laneCount + i3;
				cellValue = GameCore.cellTypes[scanOffset];
				cellType = cellValue & 0xf000;
				alignedJump = cellType == 0xa000;
				flag1 = cellType == 0xb000;
				if (flag1) {
					railKind = (cellValue & 0xF00) >> 8;
				}
				bumper = cellType == 0xc000;

				if (!alignedJump && !flag1 && !bumper && !tumbling) {
					continue;
				}
				if (gapPending && !alignedJump && playerIndex == 0 && !GameCore.practiceMode) {
					GameCore.stats[0]++;
					gapPending = false;
				}
				if (alignedJump) {
					cellLeft = GameCore.cellLeft[scanOffset];
					cellRight = GameCore.cellRight[scanOffset];
				} else if (flag1) {
					cellLeft = GameCore.cellLeft[scanOffset];
					cellRight = GameCore.cellRight[scanOffset];
				} else {
					cellLeft = -3000;
					cellRight = 3000;
				}
				cellFlags = GameCore.cellExtra[scanOffset] >> 8 & 0xff;

				// High byte of cellHeights scaled by 4 (>> 6 of the 0xFF00 field) is the base
				// height; low byte * 4 is the rise across the row.
				cellHeight = ((GameCore.cellHeights[scanOffset] & 0xff00) >> 6) * 220 / 220;
				cellSlope = ((GameCore.cellHeights[scanOffset] & 0xff) << 2) * 220 / 220;

				if (flag1) {
					// Rail cells treat values above 700 as "no height", clamping them to 0.
					if (cellHeight > 700) {
						cellHeight = 0;
					}
					if (cellSlope > 700) {
						cellSlope = 0;
					}
				}
				// Within the current row the ground height is interpolated by rowFraction / 256;
				// earlier rows use the full rise.
				if (scanRow == trackRow) {
					groundHeight = cellHeight + cellSlope * rowFraction / 256;
				} else {
					groundHeight = cellHeight + cellSlope;
				}
				b1 = 0;
				j2 = 0;
				if (flag1) {
					// Rails get 60 extra units of capture width on each side.
					b1 = physicsParams[8] + 6 * Math.abs(steerAngle) + 60;
					j2 = physicsParams[8] + 6 * Math.abs(steerAngle) + 60;
				}
				k2 = lanePos - b1;
				l2 = lanePos + j2;

				alignedJump = alignedJump && k2 < cellRight && l2 >= cellLeft;
				flag1 = flag1 && k2 < cellRight && l2 >= cellLeft;

				if (alignedJump && playerIndex == 0 && k2 < cellRight && l2 >= cellLeft && !launched) {
					gapPending = true;
				}

				if (!alignedJump && !flag1 && !bumper) {
					continue;
				}
				lastLane = i3;
				break;
			}

			onGround = flag1;
			if (!onGround && spinLeft) {
				spinLeft = false;
				endRun();
				spinRight = true;
			}
			boolean flag3 = crashed;
			if (flag1 && !crashed && !dead2) {
				// passing over a rail
				if (k2 < cellRight && l2 >= cellLeft && prevAirTime > airTime && airBonus + airTime - groundHeight <= 30) {
					if (!crashed && playerIndex == 0 && !spinLeft) {
						if (spinRight) {
							GameCore.stats[6]++;
							GameCore.stats[8] += 500;
						}
						GameCore.playSound(78, 0);
						beginRun();
					}
					impulse = 0;
					flipAngle = 0;
					crashed = true;
					hitCount = 0;
					phaseTime = 0;
					recordEnd();
				}
				turnSpeed = 0;
			}
			if (!crashed && !onPad && k2 < cellRight && l2 >= cellLeft) {
				if (cellHeight != 0 && airTime - groundHeight <= 0 || airTime > groundHeight) {
					if ((cellHeight == 0 || airTime - groundHeight > 0) && alignedJump) {
						if (playerIndex == 0) {
							GameCore.padCount++;
						}
						onPad = true;
					}
				} else {
					if ((resetTimer <= 0 || playerIndex != 0) && flag1 && !dead2) {
						GameCore.playSound(78, 0);
						beginRun();
						impulse = 0;
						flipAngle = 0;
						crashed = true;
						hitCount = 0;
						phaseTime = 0;
						turnSpeed = 0;
						recordEnd();
					}
					if (alignedJump) {
						if (playerIndex == 0) {
							GameCore.padCount++;
						}
						onPad = true;
					}
				}
			}
			if (!flag3 && crashed) {
				// count the rail rows ahead
				int i1 = scanRow;
				int k3 = 0;
				for (int l3 = 0; l3 < GameCore.laneCount; l3++) {
					while (i1 < GameCore.rowCount && (GameCore.cellTypes[i1 * GameCore.laneCount + l3] & 0xf000) == 0xb000) {
						k3++;
						i1++;
					}
				}

				if (playerIndex == 0 && k3 * 256 > 1) {
					GameCore.balancing = true;
					GameCore.balanceForce = 0;
					GameCore.balanceGravity = 0;
					GameCore.balanceVelocity = 0;
					GameCore.balanceAngle = (90 << AudioUtil.shiftBits) / 360;
					jumping = false;
					GameCore.setInputMode(-1);
					moveState = 1;
					recovering = false;
					if (speed < TimingConstants.scaledRangeOne[0]) {
						speed = TimingConstants.scaledRangeOne[0];
					} else if (speed > TimingConstants.scaledRangeOne[1]) {
						speed = TimingConstants.scaledRangeOne[1];
					}
				}
				AudioUtil.playClip(-1);
			}
			if (AudioUtil.stopRequested) AudioUtil.playClip(-1);
			if (playerIndex == 0 && GameCore.balancing) {
				int l4 = GameCore.balanceAngle * 360 >> AudioUtil.shiftBits;
				if (tumbling) {
					// Balance lost past 155 or under 25 degrees throws the car off the side it
					// leaned toward, 80 beyond the edge.
					if (l4 > 155 || l4 < 25) {
						GameCore.balancing = false;
						tumbling = false;
						GameCore.cameraOffset = savedCamera;
						if (l4 > 90) {
							lanePos = sideMin - j2 - 80;
							startAction(0);
						} else {
							lanePos = sideMax + b1 + 80;
							startAction(0);
						}
						endRun();
						airTime = 0;
						GameCore.balanceForce = 0;
						GameCore.balanceGravity = 0;
						GameCore.balanceVelocity = 0;
						GameCore.balanceAngle = (90 << AudioUtil.shiftBits) / 360;
					}
				} else if (l4 > 155 || l4 < 25) {
					GameCore.balancing = false;
					crashed = false;
					if (l4 > 90) {
						lanePos = cellLeft - j2 - 80;
						startAction(0);
					} else {
						lanePos = cellRight + b1 + 80;
						startAction(0);
					}
					endRun();
					airTime = 0;
					GameCore.balanceForce = 0;
					GameCore.balanceGravity = 0;
					GameCore.balanceVelocity = 0;
					GameCore.balanceAngle = (90 << AudioUtil.shiftBits) / 360;
				}
			}
			if (crashed && cellType == 0xb000) {                        // on rail
				if ((playerIndex != 0 || !launched) && k2 < cellRight && l2 >= cellLeft) {
					int i4 = Math.max(cellHeight, cellHeight + cellSlope);
					airBonus += i4 - airBonus >> 1;
					airTime = 0;
				}
			} else if ((onPad || cellType == 0xc000) && (playerIndex != 0 || !launched) && k2 < cellRight && l2 >= cellLeft) {
				if (airTime < groundHeight) {
					airBonus = groundHeight - airTime;
				}
				if (playerIndex == 0 && cellFlags != 0) {
					if (!impulsePending) {
						savedEventId = GameCore.cameraDistance;
						impulsePending = true;
					}
					cameraRestorePending = true;
					GameCore.onBumper();
				}
				if (airTime < 0) {
					airTime = 0;
				}
			}
			if (!flag1 && crashed) {
				endRun();
				crashed = false;
				if (playerIndex == 0) {
					GameCore.balancing = false;
				}
				landed = true;

				airTime += airBonus - 30;
				if (airTime < 0) {
					airTime = 0;
				}
				GameCore.onTakeoff();
			}

			if (crashed) {
				if (phaseTime == 0) {
					GameCore.trickTotal += GameCore.trickPoints;
				}
				phaseTime += dx;
				if (playerIndex == 0) {
					GameCore.trickPoints = phaseTime * 300 >> FixedPointShift.fixedShift;
					GameCore.trickLabel = GameConstants.railTrickLabel;
					GameCore.railPoints = phaseTime * 300 >> FixedPointShift.fixedShift;
				}
				// car follows the rail
				lanePos = cellLeft + cellRight >> 1;

				// A grind below speed 30 ends in a crash to the left of the rail.
				if (playerIndex == 0 && speed < 30) {        // too slow to stay on the rail
					GameCore.balancing = false;
					crashed = false;
					lanePos = cellLeft - j2 - 80;
					startAction(0);
					endRun();
					GameCore.balanceForce = 0;
					GameCore.balanceGravity = 0;
					GameCore.balanceVelocity = 0;
					GameCore.balanceAngle = (90 << AudioUtil.shiftBits) / 360;
				}
			}
			if (tumbling) {
				if (phaseTime == 0) {
					GameCore.trickTotal += GameCore.trickPoints;
				}
				phaseTime += dx;
				if (playerIndex == 0) {
					GameCore.trickPoints = phaseTime * 300 >> FixedPointShift.fixedShift;
					GameCore.trickLabel = GameConstants.railTrickLabel;
					GameCore.railPoints = phaseTime * 300 >> FixedPointShift.fixedShift;
				}
				if (playerIndex == 0 && speed < 30) {
					GameCore.cameraOffset = savedCamera;
					GameCore.balancing = false;
					tumbling = false;
					lanePos = sideMin - j2 - 80;
					startAction(0);
					endRun();
					GameCore.balanceForce = 0;
					GameCore.balanceGravity = 0;
					GameCore.balanceVelocity = 0;
					GameCore.balanceAngle = (90 << AudioUtil.shiftBits) / 360;
				}
			}

			if (scanRow == trackRow) {
				flag = true;
			} else {
				scanRow++;
				if (scanRow >= GameCore.rowCount) {
					scanRow = 0;
				}
			}
		}
		// Leaving a ramp or bumper with airBonus left over becomes a take-off: the row's rise
		// angle splits speed into forward and vertical parts.
		if (!alignedJump && !flag1 && !bumper && airBonus > 0) {
			if ((!hasSavedEvent2 || boostFlag) && !cancelImpulse) {
				// take off from the edge of the ramp
				cellSlope = 0;
				cellHeight = 0;
				int i2 = prevRow * GameCore.laneCount + lastLane;
				cellHeight = (GameCore.cellHeights[i2] & 0xFF00) >> 6;
				cellSlope = (GameCore.cellHeights[i2] & 0xFF) << 2;

				// Only rising ramps launch; falling ones, and rails whose rise exceeds their base,
				// give a flat angle.
				if (cellHeight > cellSlope || (GameCore.cellTypes[i2] & 0xf000) == 0xb000 && cellSlope > cellHeight) {
					cellSlope = 0;
					cellHeight = 0;
				}

				int l4 = AudioUtil.angleFromRatio(256, cellSlope - cellHeight);
				speed = AudioUtil.degreesToIndex(l4) * speed >> FixedPointShift.fixedShift;
				impulse = AudioUtil.elevationToIndex(l4) * speed >> FixedPointShift.fixedShift;
				int j5;
				// The vertical impulse is divided by 700 / airBonus, so low ramps (airBonus below
				// 700) launch weaker; at 700 or more it is left as is. airBonus is positive here,
				// so the division is defined.
				if ((j5 = 700 / airBonus) > 0) {
					impulse /= j5;
				}

				if (playerIndex == 0) {
					recordStart();
				}
				hangTimer = GameCore.hangTime;
				hasSavedEvent2 = true;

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
				airTime = 0;
				airBonus = 0;
			} else if (landed) {
				landed = false;
			} else {
				airTime += airBonus;
			}
			if (playerIndex == 0) {
				GameCore.totalHeight += airBonus;
			}
			airBonus = 0;
		}

		if (!alignedJump && onPad) {
			onPad = false;
			if (playerIndex == 0 && padRestore) {
				padRestore = false;
				GameCore.cameraOffset = GameCore.padCameraOffset;
			}
		}
		if (trackRow != prevRow && cooldownRows > 0) {
			cooldownRows--;
		}
	}

	static int leftBoundary() {
		return -GameCore.trackHalfWidth[trackRow];
	}

	static int rightBoundary() {
		return GameCore.trackHalfWidth[trackRow];
	}

	private static void updateEdges() {

		leftContact = 0;
		int edgeLo = lanePos - physicsParams[8] - 6 * Math.abs(steerAngle);
		int edgeHi = lanePos + physicsParams[8] + 6 * Math.abs(steerAngle);

		int l = leftBoundary();
		if (edgeLo < l) {
			rightContact = 1;
			if (edgeHi < l) {
				leftContact = 2;
			} else
				leftContact = 1;
		}
		int r = rightBoundary();
		if (edgeHi > r) {
			rightContact = 2;
			if (edgeLo > r) {
				leftContact = 2;
			} else
				leftContact = 1;
		}
	}

	private static boolean isJumpReady() {

		boolean keepAlight = false;
		if (movePhase == 2) {
			return true;
		}

		int count = animTable.getAnimFrameCount(animState);
		if (count <= 4) {
			return false;
		}

		int f1 = animTable.getAframeFrame(animState, animFrame);
		int f2 = animTable.getAframeFrame(animState, count - 2);

		switch (animState) {
			case 34:
				if (85 == f1) keepAlight = true;
				break;

			case 37:
				if (64 == f1) keepAlight = true;
				break;

			default:
				if (f1 == f2 || f1 == f2 + 1)
					keepAlight = true;
		}

		return keepAlight;
	}

	/*****************	PREPARE	*********************/

	final void decelerate(int l) throws Exception {

		if (!active) {
			return;
		}

		if (dead2) {

			// lockTimer counts down to exactly 0 and is never left negative.
			if (lockTimer > l) {
				lockTimer -= l;
			} else {
				lockTimer = 0;
			}

			if (playerIndex == 0) {

				if (deathCheckPending) {
					deathCheckPending = false;
					rewindActive = true;
					// Rewinding is disabled if any of the next 30 rows (wrapping) carries flag
					// 0x1000 or 0x3000.
					for (int h = 0; h < 30; h++) {
						int yh = trackRow + h;
						if (yh >= GameCore.rowCount)
							yh -= GameCore.rowCount;
						if ((GameCore.rowFlags[yh] & 0x7000) == 0x1000 || (GameCore.rowFlags[yh] & 0x7000) == 0x3000)
							rewindActive = false;
					}
				}

				if (rewindActive) {

					// A negative rewindSpeed means the rewind state is unset; it is captured from
					// the current position on first use.
					if (rewindSpeed < 0) {
						rewindSpeed = speed;
						rewindRow = trackRow;
						rewindSub = rowFraction;
						rewindLap = wrapCount;
					}

					if (rewindLap > 1) {
						rewindSpeed = speed;
					} else {
						// The rewind speed eases to zero by a fraction l * 6/5 of the gap per
						// frame, capped at 1.0.
						rewindSpeed += Math.min(Math.max(l * 6 / 5, 0), AudioUtil.scaleUnit) * (0 - rewindSpeed) >> FixedPointShift.fixedShift;
					}

					// Sub-row progress is speed * time divided by 10 * scaleUnit / 512 units per
					// sub-row step; each 256 sub-steps is one row, wrapping laps at rowCount.
					rewindSub += (rewindSpeed * l >> FixedPointShift.fixedShift) / (10 * AudioUtil.scaleUnit * 1 / 512);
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
				// Speed and lateral motion decay toward zero by l * 1.5 of the remaining value per
				// frame, capped at all of it.
				speed += Math.min(Math.max(l * 3 >> 1, 0), AudioUtil.scaleUnit) * (0 - speed) >> FixedPointShift.fixedShift;
				lateralVelocity += Math.min(Math.max(l * 3 >> 1, 0), AudioUtil.scaleUnit) * (0 - lateralVelocity) >> FixedPointShift.fixedShift;
				slideSpeedBase += Math.min(Math.max(l * 3 >> 1, 0), AudioUtil.scaleUnit) * (0 - slideSpeedBase) >> FixedPointShift.fixedShift;

				// Game over fires once speed is below 10 km/h in fixed point (10 * 10 / 36),
				// sideways motion is under 50, the car is grounded and the lock has expired. A
				// cliff fall instead respawns 5 rows past the checkpoint.
				if (speed < (10 << FixedPointShift.fixedShift) * 10 / 36 && Math.abs(lateralVelocity) < 50 && airTime <= 0 && lockTimer == 0) {
					GameCore.nextState = GameConstants.gameOverState;
					if (!cliffFall) airTime = 0;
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
				if (speed <= 0) {
					speed = 0;
					lateralVelocity = 0;
					slideSpeedBase = 0;
				}

				// Non-player cars recover fully once stopped with the lock expired.
				if (speed == 0 && lockTimer == 0) {
					airTime = 0;
					dying = false;
					launched = false;
					dead2 = false;
					pinned = false;
					return;
				}
			}
		} else if (turning) {
			switch (lastAction) {
				case 1:
					turning = false;
					turnSpeed = 0;
					return;

				default:
					// After a kick the turn grows toward +-20 degrees at turnRate and clears
					// turning when it gets there; a lastAction of 1 (side hit) clears it at once.
					if (pendingDirection > 0 && AudioUtil.fromFixedRounded(turnSpeed) < 20) {
						turnSpeed += AudioUtil.projectX(l, turnRate);
						if (turnSpeed > 20 << FixedPointShift.fixedShift) {
							turnSpeed = 20 << FixedPointShift.fixedShift;
							return;
						}
						break;
					}
					if (pendingDirection < 0 && AudioUtil.fromFixedRounded(turnSpeed) > -20) {
						turnSpeed -= AudioUtil.projectX(l, turnRate);
						if (turnSpeed < -20 << FixedPointShift.fixedShift) {
							turnSpeed = -20 << FixedPointShift.fixedShift;
							return;
						}
						break;
					}
					turning = false;
					return;
			}
		} else if (lockTimer > 0) {
			lockTimer -= l;
			if (lockTimer <= 0) {
				launched = false;
				if (playerIndex != 0)
					steerAngle = 0;
			}
		}
	}

	private static int getAnimSpeed() {
		if (currentAnim >= 0) {
			return animTable.getAframeTime(currentAnim, animFrameIndex) * frameCost;
		}
		return 0;
	}

	private static int animate(int anim, boolean loop, int _t) {
		if (anim != currentAnim) {

			// Starting the first animation of any trick marks a trick in progress for scoring.
			if (playerIndex == 0)
				for (int i = 0; i < GameCore.trickAnims.length; i++)
					if (anim == GameCore.trickAnims[i][0]) {
						GameCore.trickInProgress = true;
						break;
					}

			currentAnim = anim;
			animEnded = false;
			animTime = _t;
			animFrameIndex = 0;
			frameDuration = getAnimSpeed();
			animLength = animTable.getAnimFrameCount(currentAnim);
		} else {

			// Advance frames while the elapsed time covers the frame length. Sequences longer than
			// 10 frames skip every other frame. A non-looping animation stays on its last frame.
			// Each frame's duration is its table duration times frameCost (66 ms in fixed point /
			// 1000).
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

				frameDuration = getAnimSpeed();
			}
			animTime += _t;

			// A non-looping animation is marked ended only after its last frame has been shown for
			// its full duration.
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

	static void setAnim(int s) {
		currentAnim = s;
		animEnded = false;
		animTime = GameCore.frameDelta;
		animFrameIndex = 0;
		frameDuration = getAnimSpeed();
		animLength = animTable.getAnimFrameCount(currentAnim);
	}

	private static void drawAnim(int x, int y, int idflag, int p) {

		GameCore.spriteSets[GameCore.spriteSetIndex].setVariant(idflag);
		animTable.drawAframe(GameCore.graphics, currentAnim, animFrameIndex, x, y, p, 0, 0);
	}
}
