/*
 * Plays sounds over a fixed number of player slots by queueing commands per slot and carrying them
 * out later. Requests go through queueCommand into a per-slot ring of seven five-int entries.
 * processCommands drains every slot's ring in order and dispatches each entry to loadPlayer,
 * playSound, stopPlayer, pausePlayer, resumePlayer or releasePlayer. processCommands runs either
 * in a loop in run() on a background thread, or directly from startUpdateThread when
 * GameConfig.soundThreaded is false. playerStates holds each slot's player state: 0 released, 1
 * loaded or stopped, 2 started, 3 paused. Commands are dropped until initialized is true.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements Runnable {
	  public static int currentTrack = -1;
	  private static final int playerCount = GameConfig.soundPlayerCount;
	  static int masterVolume;
	  private static boolean initialized;
	  private static byte[][] soundData;
	  /**
	   * Format code per sound, turned into a MIME type by GameCore.getMimeType when a player is
	   * built from bytes.
	   */
	  private static int[] soundTypes;
	  /**
	   * Play length per sound, compared with elapsed milliseconds in isPlaying when soundTimedEnd
	   * is on.
	   */
	  private static int[] soundDurations;
	  private static String[] soundLocators;
	  /**
	   * True while Manager.createPlayer builds a locator player; update() returns early while it
	   * is set.
	   */
	  private static boolean creatingPlayer = false;

	  static Player[] players;
	  /**
	   * Players kept per sound index; releasePlayer deallocates but does not close these, so
	   * loadPlayer can place them in a slot again.
	   */
	  static Player[] cachedPlayers;

	  private static long[] startTimes;
	  private static int[] soundIndex;
	  /**
	   * Priority of each slot's current sound; loadPlayer lets a new request replace a started
	   * sound only if its number is not greater.
	   */
	  private static int[] priorities;
	  private static int[] playerStates;
	  private static int[] slotVolumes;
	  private static int[] loopCounts;
	  private static Thread updateThread;

	  // per slot a ring buffer of 7 commands, 5 ints each
	  private static int[] commandQueue;
	  /**
	   * Position of the oldest queued entry per slot, kept in 0 to 6.
	   */
	  private static int[] queueHeads;
	  static int[] queueCounts;

	  /**
	   * Set while processCommands runs in threaded mode, so a second concurrent call returns at
	   * once.
	   */
	  private static boolean updating;
	  /**
	   * Receives one dequeued entry in indexes 0 to 4 and, at index 5, the count before dequeuing.
	   */
	  private static int[] commandBuffer;

	  private static void addCommand(int slot, int type, int soundIdx, int priority, int volume, int loops) {
		  if (!initialized)
			  return;

		  // The tail position is head plus count wrapped into 0 to 6; head 5 with 3 entries gives
		  // 8 - 7 = 1.
		  int idx = queueHeads[slot] + queueCounts[slot];
		  while (idx >= 7)
			  idx -= 7;

		  while (idx < 0)
			  idx += 7;

		  // writePos is the write position; earlier queued entries are reached by walking backwards
		  // from it.
		  int writePos = idx;
		  idx = 0;

		  // drop queued commands of the same type that the new one replaces
		  for (; idx < queueCounts[slot]; idx++) {
			  // Steps back from the tail: idx 0 is the newest entry and idx count - 1 is the head.
			  int entryPos = writePos - idx - 1;

			  while (entryPos >= 7)
				  entryPos -= 7;

			  while (entryPos < 0)
				  entryPos += 7;

			  // Slot s owns 35 ints starting at s * 35, five per entry: type, sound index,
			  // priority, volume, loops.
			  int entry = slot * 7 * 5 + entryPos * 5;

			  // A pending command of the same type is blanked to type 0, which the dispatcher
			  // ignores. For types 1 and 3 only entries whose priority is at least the new
			  // one are blanked.
			  if ((commandQueue[entry + 0] == type)
					  && ((type != 3) && (type != 1)
							  || (commandQueue[(entry + 2)] >= priority)))
				  commandQueue[entry + 0] = 0;
		  }

		  int writeOffset = writePos * 5;
		  // The new entry goes at the tail; blanked entries keep their place and are still
		  // dequeued in turn.
		  commandQueue[(slot * 7 * 5 + writeOffset + 0)] = type;
		  commandQueue[(slot * 7 * 5 + writeOffset + 1)] = soundIdx;
		  commandQueue[(slot * 7 * 5 + writeOffset + 2)] = priority;
		  commandQueue[(slot * 7 * 5 + writeOffset + 3)] = volume;
		  commandQueue[(slot * 7 * 5 + writeOffset + 4)] = loops;
		  queueCounts[slot] += 1;
	  }

	  private static synchronized void addCommandSync(int slot, int type,
	    int soundIdx, int priority, int volume, int loops) {
	    addCommand(slot, type, soundIdx, priority, volume,
	      loops);
	  }

	  private static void queueCommand(int slot, int type, int soundIdx, int priority, int volume,
	    int loops) {
	    // The synchronized wrapper is used only when a thread drains the queue and GameConfig asks
	    // for locking.
	    if ((GameConfig.soundThreaded) && (GameConfig.soundSyncQueue))
	      addCommandSync(slot, type, soundIdx, priority, volume, loops);
	    else
	      addCommand(slot, type, soundIdx, priority, volume, loops);
	  }

	  private static final void queueSimpleCommand(int slot, int type) {
	    // -1 fills the fields that commands without arguments leave unused.
	    queueCommand(slot, type, -1, -1, -1, -1);
	  }

	  private static void dequeueCommand(int slot, int[] dest) {
	    // A value above 0 here means dest[0] to dest[4] hold a fresh entry, so dest needs at least
	    // six ints.
	    dest[5] = queueCounts[slot];

	    if (queueCounts[slot] > 0) {
	      int idx = queueHeads[slot];

	      System.arraycopy(commandQueue, slot * 7 * 5 + idx * 5, dest, 0, 5);

	      queueHeads[slot] += 1;

	      while (queueHeads[slot] >= 7) {
	    	  queueHeads[slot] -= 7;
	      }

	      while (queueHeads[slot] < 0) {
	    	  queueHeads[slot] += 7;
	      }

	      queueCounts[slot] -= 1;
	    }
	  }

	  private static synchronized void dequeueCommandSync(int slot, int[] dest)
	  {
	    dequeueCommand(slot, dest);
	  }

	  private static void fetchCommand(int slot, int[] dest)
	  {
	    if ((GameConfig.soundThreaded) && (GameConfig.soundSyncQueue))
	      dequeueCommandSync(slot, dest);
	    else
	      dequeueCommand(slot, dest);
	  }

	  private static void queueStop(int slot)
	  {
	    if (!GameConfig.soundManagerEnabled) return;
	    // Type 4 is dispatched to stopPlayer.
	    queueSimpleCommand(slot, 4);
	  }

	  private static void loadPlayer(int slot, int soundIdx, int priority)
	    throws Exception
	  {
	    if (!GameConfig.soundManagerEnabled) return;
	    // A started slot ignores requests with a greater priority number: while it plays at 1, a
	    // request at 3 is dropped, while one at 0 or 1 takes over.
	    if ((playerStates[slot] == 2) && (priorities[slot] < priority))
	      return;
	    // The same sound already loaded, started or paused is left as it is rather than rebuilt.
	    if ((soundIndex[slot] == soundIdx) && (playerStates[slot] != 0))
	      return;
	    releasePlayer(slot);

	    // Sources are tried in order: the cached player, then the locator string, then the raw
	    // bytes with a MIME type.
	    if (GameConfig.soundCachedPlayers) {
	      players[slot] = cachedPlayers[soundIdx];
	    }
	    if ((GameConfig.soundLocatorPlayers) && (players[slot] == null) && (soundLocators[soundIdx] != null)) {
	      creatingPlayer = true;
	      players[slot] = Manager.createPlayer(soundLocators[soundIdx]);
	      creatingPlayer = false;
	    }

	    if (players[slot] == null) {
	      if (soundData[soundIdx] == null) {
	        // With no bytes the slot stays released in state 0, so playSound then returns without
	        // playing.
	        return;
	      }
	      players[slot] = Manager.createPlayer(
	        new ByteArrayInputStream(soundData[soundIdx]), GameCore.getMimeType(soundTypes[soundIdx]));
	    }

	    if (players[slot] == null) return;

	    // Realize and prefetch happen here at load time unless GameConfig turns them off.
	    if (!GameConfig.soundSkipRealize) players[slot].realize();
	    if (!GameConfig.soundSkipPrefetch) players[slot].prefetch();

	    playerStates[slot] = 1;
	    soundIndex[slot] = soundIdx;
	  }

	  /**
	   * loops is the loop count, with 0 meaning loop forever, while volume is
	   * the slot level. For example, volume 80 and masterVolume 50 give 80*50*100/10000 = 40.
	   */
	  private static void playSound(int slot, int soundIdx, int priority, int loops, int volume)
	    throws Exception
	  {
	    if ((!GameConfig.soundManagerEnabled) || (GameCore.paused)) return;
	    loadPlayer(slot, soundIdx, priority);

	    // paused is read again after loading, so a pause that begins during loading leaves the
	    // player loaded but not started.
	    if (GameCore.paused) return;
	    // Only a freshly loaded or stopped player starts here; if the slot already plays this
	    // sound, loadPlayer left state 2 and the call ends without restarting it.
	    if ((playerStates[slot] != 1) || (players[slot] == null))
	      return;
	    if (loops == 0)
	      players[slot].setLoopCount(-1);
	    else {
	      players[slot].setLoopCount(loops);
	    }
	    if (GameConfig.soundVolumeControl) {
	      VolumeControl vc = (VolumeControl)
	        ((Controllable)players[slot]).getControl("VolumeControl");
	      vc.setLevel(volume * masterVolume * 100 / 10000);
	    }
	    // Rewinding makes a stopped player replay from the start instead of from where it stopped.
	    if (GameConfig.soundRewindOnPlay) players[slot].setMediaTime(0L);
	    players[slot].start();
	    playerStates[slot] = 2;
	    slotVolumes[slot] = volume;
	    loopCounts[slot] = loops;
	    priorities[slot] = priority;
	    soundIndex[slot] = soundIdx;
	    if (GameConfig.soundTimedEnd) startTimes[slot] = System.currentTimeMillis();
	  }


	  static void setVolume(int volume)
	    throws Exception
	  {
	    if (!GameConfig.soundManagerEnabled) return;
	    if (!initialized) return;
	    // The new master level applies to later playSound calls and to players already in slots,
	    // each scaled by its own slotVolumes entry. An exception ends the loop, leaving later
	    // slots at their old level.
	    masterVolume = volume;

	    try
	    {
	      for (int slot = 0; slot < playerCount; slot++) {
	        if ((players[slot] == null) || (players[slot] == null))
	          continue;
	        if (GameConfig.soundVolumeControl) {
	          VolumeControl volumeControl = (VolumeControl)
	            ((Controllable)players[slot]).getControl("VolumeControl");
	          volumeControl.setLevel(
	            slotVolumes[slot] * masterVolume * 100 / 10000);
	        }
	      }
	    }
	    catch (Exception e) {
	    }
	  }

	  private static void stopPlayer(int slot)
	    throws Exception
	  {
	    if (players[slot] == null) {
	      return;
	    }

	    // State 1 keeps the player loaded so the next play needs no rebuild, unless
	    // soundReleaseOnStop frees it and sets state 0.
	    players[slot].stop();
	    playerStates[slot] = 1;

	    if (GameConfig.soundReleaseOnStop) {
	      releasePlayer(slot);
	    }

	    if (GameConfig.soundTimedEnd)
	      startTimes[slot] = 0L;
	  }

	  private static void pausePlayer(int slot)
	    throws Exception
	  {
	    // Only a started slot pauses and only a paused slot resumes, so repeated pause or resume
	    // commands do nothing.
	    if (playerStates[slot] != 2) return;
	    if (players[slot] == null) {
	      return;
	    }

	    players[slot].stop();
	    playerStates[slot] = 3;
	  }

	  private static void resumePlayer(int slot)
	    throws Exception
	  {
	    if (playerStates[slot] != 3) return;
	    if (players[slot] == null) {
	      return;
	    }

	    players[slot].start();
	    playerStates[slot] = 2;
	  }

	  private static void startUpdateThread()
	  {
	    if (GameConfig.soundThreaded) {
	      // In threaded mode the thread is started here if it exists and is not alive; otherwise
	      // the queue is drained on the calling thread.
	      if ((updateThread != null) && (!updateThread.isAlive()))
	      {
	        updateThread.start();
	      }

	    }
	    else
	      processCommands();
	  }

	  private static void processCommands()
	  {
	    if ((!GameConfig.soundManagerEnabled) || (!initialized)) return;
	    if (GameConfig.soundThreaded) {
	      if (updating) return;
	      updating = true;
	    }

	    for (int slot = 0; slot < playerCount; slot++) {
	      fetchCommand(slot, commandBuffer);

	      if (commandBuffer[5] > 0)
	      {
	        // A slot marked started whose sound has ended moves back to 1 before its commands run,
	        // so loadPlayer's priority check no longer blocks new sounds there.
	        if (playerStates[slot] == 2) {
	          boolean playing = false;
	          try {
	            playing = isPlaying(slot);
	          } catch (Exception e) {
	          }
	          if (!playing) {
	            playerStates[slot] = 1;
	          }
	        }

	        // An exception from one command is swallowed so the rest of the slot's queue still
	        // runs, including commands added meanwhile.
	        while (commandBuffer[5] > 0)
	        {
	          try {
	            switch (commandBuffer[0]) {
	            case 1:
	              loadPlayer(slot, commandBuffer[1], commandBuffer[2]);
	              break;
	            case 3:
	              playSound(slot, commandBuffer[1], commandBuffer[2], commandBuffer[4], commandBuffer[3]);
	              break;
	            case 4:
	              stopPlayer(slot);
	              break;
	            case 5:
	              pausePlayer(slot);
	              break;
	            case 6:
	              resumePlayer(slot);
	              break;
	            case 2:
	              releasePlayer(slot);
	            }
	          }
	          catch (Exception e)
	          {
	          }
	          fetchCommand(slot, commandBuffer);
	        }
	      }
	    }

	    if (GameConfig.soundThreaded)
	    	updating = false;
	  }

	  public final void run()
	  {
	    // The loop ends once updateThread is set to null.
	    while (updateThread != null) {
	      processCommands();
	      try {
	        // Sleeps one frame, 1000 divided by framesPerSecond milliseconds; framesPerSecond must not be zero.
	        Thread.sleep(1000 / GameConfig.framesPerSecond);
	      } catch (Exception e) {
	      }
	    }
	  }

	  private static boolean isPlaying(int slot)
	    throws Exception
	  {
	    if ((!GameConfig.soundManagerEnabled) || (!initialized)) return false;
	    if ((slot >= playerCount) || (players[slot] == null)) {
	      return false;
	    }
	    // With soundTimedEnd the player state is not queried: a sound ends once elapsed time
	    // exceeds duration times loops, so 500 ms played twice ends after 1000 ms, and loop count
	    // 0 never ends by time.
	    if (GameConfig.soundTimedEnd) {
	      int soundIdx;
	      if ((soundIdx = getSlotSoundIndex(slot)) < 0) {
	        return false;
	      }
	      if ((loopCounts[slot] != 0) &&
	        (System.currentTimeMillis() - startTimes[slot] > soundDurations[soundIdx] * loopCounts[slot])) {
	        return false;
	      }
	    } else if (players[slot].getState() != Player.STARTED) {
	      return false;
	    }
	    return true;
	  }

	  private static void releasePlayer(int slot)
	    throws Exception
	  {
	    if ((!GameConfig.soundManagerEnabled) || (!initialized)) return;

	    if (players[slot] != null) {
	      players[slot].stop();

	      if (!GameConfig.soundSkipPrefetch) {
	        players[slot].deallocate();
	      }
	      int cachedIdx;
	      // Cached players are kept open for reuse; a player is closed when caching is off, the
	      // slot has no sound index, or no cached player exists for it.
	      if ((!GameConfig.soundCachedPlayers) || ((cachedIdx = soundIndex[slot]) < 0) || (cachedPlayers[cachedIdx] == null))
	      {
	        players[slot].close();
	      }
	      players[slot] = null;
	      if (GameConfig.soundGcOnRelease) {
	        System.gc();
	      }
	    }
	    // State and sound index are reset even when the slot held no player.
	    playerStates[slot] = 0;
	    soundIndex[slot] = -1;
	  }

	  private static void stopAll()
	  {
	    for (int slot = 0; slot < playerCount; slot++) {
	      queueStop(slot);
	    }
	    // Without a thread the queued stops run at once on this call.
	    if (!GameConfig.soundThreaded) {
	      startUpdateThread();
	      return;
	    }
	    // With a thread they run at once only while paused; otherwise the thread picks them up on
	    // its next pass.
	    if (GameCore.paused)
	      processCommands();
	  }

	  private static int getSlotSoundIndex(int slot)
	  {
	    if (!initialized) return -1;
	    if (soundIndex != null) return soundIndex[slot];
	    return -1;
	  }

	  static void update()
	  {
	    // Each call queues a stop for every slot; nothing happens while a locator player is being
	    // built.
	    if ((!GameConfig.soundUpdateEnabled) || ((creatingPlayer) && (GameConfig.soundLocatorPlayers))) {
	      return;
	    }
	    try {
	      stopAll();

	      if ((GameConfig.soundThreaded) && (GameCore.paused))
	        processCommands();
	    }
	    catch (Exception e) {
	    }
	  }

}
