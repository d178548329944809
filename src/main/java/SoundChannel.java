/*
 * Combines two roles that share no state. Each instance steps through the frames of one Sprite2
 * sequence by spending accumulated ticks on frame delays, and draws the current frame at its
 * position and facing. The static side keeps a ring of queued commands per channel: stopAll
 * enqueues, and processQueue drains every queued command in order, opening MIDI players from
 * soundData through loadPlayer and tracking each channel's play status. Until initChannels
 * allocates the arrays and sets soundEnabled, the static methods return without acting.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Frame animation state for one Sprite2 sheet, plus a static sound engine with one Player per
 * channel and a queue of commands.
 */
final class SoundChannel implements Runnable
{
	int posX, posY;
	int sequenceId, frameIndex;
	Sprite2 target;
	/**
	 * Transform flags passed to Sprite2.drawFrame; play sets 0 or 1, setFacing maps a direction 0
	 * to 7 to a code.
	 */
	int facing;
	/**
	 * tickAccumulator holds time not yet spent on the current frame; repeatsLeft is loops - 1, and
	 * a negative value repeats without end.
	 */
	private int tickAccumulator, repeatsLeft;
	private boolean finished;
	/**
	 * -1 draws with the target's own palette; any other value is swapped in for each draw.
	 */
	private int savedLayer;
	private int primaryCode, secondaryCode;

	/**
	 * Frame delays from the Sprite2 sequences are multiplied by this to give ticks per frame.
	 */
	static int speedFactor = 50;
	/**
	 * Sequence id meaning no animation; with it setSequence changes neither frame nor timing.
	 */
	private static int noSequence = -1;

	/**
	 * A single channel, so every per channel array has length 1.
	 */
	private static final int channelCount = 1;
	/**
	 * Each channel's ring holds 7 entries of 5 ints: command code, sound number, loop number,
	 * volume and loop count.
	 */
	private static final int MAX_QUEUED_COMMANDS = 7;
	private static final int COMMAND_ELEMENTS = 5;
	/**
	 * A channel goes from IDLE to OPENED when loadPlayer prefetches, to PLAYING on start, to
	 * PAUSED on pause, and back to OPENED on stop or once playback is judged over.
	 */
	private static final int PLAY_STATUS_IDLE = 0;
	private static final int PLAY_STATUS_OPENED = 1;
	private static final int PLAY_STATUS_PLAYING = 2;
	private static final int PLAY_STATUS_PAUSED = 3;
	/**
	 * Codes stored in slot 0 of an entry; an entry zeroed by enqueue falls to processQueue's
	 * default case and does nothing.
	 */
	private static final int SE_COMMAND_OPEN = 1;
	private static final int SE_COMMAND_CLOSE = 2;
	private static final int SE_COMMAND_PLAY = 3;
	private static final int SE_COMMAND_STOP = 4;
	private static final int SE_COMMAND_PAUSE = 5;
	private static final int SE_COMMAND_RUN = 6;

	private static int masterVolume;
	private static int numSounds;
	private static boolean soundEnabled;
	private static byte[][] soundData;
	private static int[] soundIds;
	private static int[] sounds;
	private static boolean mediaReplaced;
	private static Player[] players;
	/**
	 * Start time in ms of the current play, compared with sounds (lengths in ms) to judge whether
	 * a counted loop has ended.
	 */
	private static long[] playbackStartTime;
	private static int[] soundPlayed;
	/**
	 * Loop number of the current play, which loadPlayer compares against a new request.
	 */
	private static int[] loopCount;
	private static int[] playStatus;
	/**
	 * Volume slot of the last play command.
	 */
	private static int[] channelPriority;
	private static int[] channelLoopCount;
	// per channel ring buffer of queued commands
	private static int[] commandQueue;
	/**
	 * Position of each channel's oldest entry in its ring; commandSize counts entries from there.
	 */
	private static int[] commandsIn;
	private static int[] commandSize;
	/**
	 * Six ints: the five of an entry plus, at index 5, the queue size read before the dequeue.
	 */
	private static int[] soundCommand;

	static
	{
		mediaReplaced = false;
		// unused ADPCM index and step tables
		short[] indexTable = {
		  -1,  -1,  -1,  -1,  2,  4,  6,  8,
		  -1,  -1,  -1,  -1,  2,  4,  6,  8
		};
		short[] stepTable = {
		  7,  8,  9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
		  41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173,
		  190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658,
		  724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
		  2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
		  10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
		};
	}

	SoundChannel(){
		resetState();
	}
	/**
	 * Position is set after resetState so it is not cleared, then setTarget selects no sequence.
	 */
	SoundChannel(Sprite2 image,int posx,int posy){
		resetState();
		posX = posx;
		posY = posy;
		setTarget(image);
	}
	private void resetState()
	{
		posX = posY = 0;
		sequenceId = noSequence;
		frameIndex = 0;
		target = null;
		facing = 0;
		tickAccumulator = 0;
		repeatsLeft = 1;
		savedLayer = -1;
		finished = true;
		primaryCode = secondaryCode = -1;
	}
	/**
	 * With a target, setSequence(noSequence, -1) sets the id to -1 and clears finished; without
	 * one only the id is cleared.
	 */
	final void setTarget(Sprite2 image)
	{
		target = image;
		if (target != null)
			setSequence(noSequence, -1);
		else
			sequenceId = noSequence;
	}

	/**
	 * Selecting noSequence first forces an id change, so sequence 15 restarts from frame 0 even
	 * while it is still running.
	 */
	final void play(int x,int y,boolean flip){
		posX = x;
		posY = y;
		facing = flip ? 1 : 0;
		setSequence(noSequence, 1);
		setSequence(15, 1);
	}
	final void setSequence(int seqId, int loops)
	{
		// Ignored when the same sequence is still running, so repeated calls do not restart it.
		if ((finished || seqId != sequenceId))
		{
			sequenceId = seqId;
			if (sequenceId >= 0)
			{
				int f = 0;
				int fn = getFrameCount();
				// Wraps f into the frame count; starting from 0 it stays at frame 0.
				for (; f > fn; f -= fn) ;
				frameIndex = f;
				tickAccumulator = 0;
			}
			// loops 1 plays once; loops 3 plays three times as repeatsLeft goes 2, 1, 0; loops 0
			// or less repeats endlessly.
			repeatsLeft = loops - 1;
			finished = false;
		}
	}
	final void resetFrame()
	{
		// Picks a frame from 0 to count - 1 and restarts its timing.
		frameIndex = Math.abs(GameCanvas.random.nextInt()) % getFrameCount();
		tickAccumulator = 0;
	}
	final int getFrameValue()
	{
		if (target == null || sequenceId == noSequence)
			return -1;
		return target.getFrameId(sequenceId, frameIndex);
	}
	// maps a direction to the draw transform flags
	final void setFacing(int direction)
	{
		// Directions 1 and 2 swap codes, as do 4 and 5 and 6 and 7; values outside 0 to 7 leave
		// facing unchanged.
		switch (direction)
		{
			case 0:
				facing = 0;
				break;
			case 1:
				facing = 2;
				break;
			case 2:
				facing = 1;
				break;
			case 3:
				facing = 3;
				break;
			case 4:
				facing = 5;
				break;
			case 5:
				facing = 4;
				break;
			case 6:
				facing = 7;
				break;
			case 7:
				facing = 6;
				break;
		}
	}
	final int getFrameCount()
	{
		if (sequenceId >= 0)
			return target.getFrameCount(sequenceId);
		return -1;
	}
	final int getFrameDuration()
	{
		// Example: a delay of 2 with speedFactor 50 gives 100 ticks.
		if (sequenceId >= 0)
			return (target.getFrameDelay(sequenceId, frameIndex) * speedFactor);
		return 0;
	}

	/**
	 * An endless sequence never reports finished; having no sequence always does.
	 */
	final boolean isFinished()
	{
		if (sequenceId < 0)
			return true;
		if (repeatsLeft < 0)
			return false;
		return finished;
	}
	final void draw()
	{
		if (sequenceId < 0)
			return;

		if (savedLayer != -1)
		{
			// Draws in the saved palette for this call only, then puts the target's own palette back.
			int cachedLayer = target.palette;
			target.setPalette(savedLayer);
			target.drawFrame(GameCanvas.graphics, sequenceId, frameIndex, posX, posY, facing, 0, 0);
			target.setPalette(cachedLayer);
		} else
			target.drawFrame(GameCanvas.graphics, sequenceId, frameIndex, posX, posY, facing, 0, 0);
	}

	/**
	 * Spends whole frame durations first and only then adds delta, so time given in one call moves
	 * frames on the next. Example: duration 100, advance(50) three times from 0: the third call
	 * moves one frame and leaves 50.
	 */
	final void advance(int delta)
	{
		if (finished || sequenceId < 0)
			return;
		int duration;
		// A delay of 0 returns before delta is added, so the animation holds on that frame.
		if ((duration = getFrameDuration()) == 0)
			return;

		while (tickAccumulator >= duration)
		{
			tickAccumulator -= duration;
			if (frameIndex < target.getFrameCount(sequenceId) - 1)
				++frameIndex;
			else
			{
				if (repeatsLeft == 0)
				{
					finished = true;
					// The last frame stays shown once the final repeat ends.
					break;
				}
				else
					if (repeatsLeft > 0)
						--repeatsLeft;
				frameIndex = 0;
			}
			// Re-read because each frame can have its own delay.
			if ((duration = getFrameDuration()) == 0)
				break;
		}
		tickAccumulator += delta;
	}

	/**
	 * Brings any index into 0 to 6 in steps of 7; -1 becomes 6 and 9 becomes 2.
	 */
	private static int wrapCommandIndex(int i)
	{
		for (; i >= MAX_QUEUED_COMMANDS; i -= MAX_QUEUED_COMMANDS)
			;
		for (; i < 0; i += MAX_QUEUED_COMMANDS)
			;
		return i;
	}

	/**
	 * Each channel owns 35 ints; channel 0, entry 3 starts at int 15.
	 */
	private static final int queueIndex(int chn, int i)
	{
		return (COMMAND_ELEMENTS * (chn * MAX_QUEUED_COMMANDS) + (i * COMMAND_ELEMENTS));
	}

	private static void enqueue(int chn, int command, int a, int b, int c, int d)
	{
		if (!soundEnabled)
			return;

		int start = commandsIn[chn];
		int size = commandSize[chn];
		int tail = wrapCommandIndex(start + size);
		// cancel earlier copies of this command; open and play keep those with a lower value in slot 2
		for (int n = 0; n < size; n++)
		{
			// Walks back from the newest entry.
			int index = queueIndex(chn, wrapCommandIndex(tail - n - 1));
			if (commandQueue[index] == command
					&& (command != SE_COMMAND_PLAY && command != SE_COMMAND_OPEN || commandQueue[index + 2] >= b))
				commandQueue[index] = 0;
		}

		int index = queueIndex(chn, tail);
		commandQueue[index] = command;
		commandQueue[index + 1] = a;
		commandQueue[index + 2] = b;
		commandQueue[index + 3] = c;
		commandQueue[index + 4] = d;
		commandSize[chn] += 1;
	}

	/**
	 * The size before removal goes to soundCommand[5], so a caller sees 0 only when nothing was
	 * taken; the other five ints then keep their old values.
	 */
	private static void dequeue(int chn, int[] soundCommand)
	{
		soundCommand[COMMAND_ELEMENTS] = commandSize[chn];
		if (commandSize[chn] > 0)
		{
			int index = queueIndex(chn, commandsIn[chn]);
			System.arraycopy(commandQueue, index, soundCommand, 0, COMMAND_ELEMENTS);
			commandsIn[chn] = wrapCommandIndex(commandsIn[chn] + 1);
			commandSize[chn] -= 1;
		}
	}

	static void initChannels(int sc)
	{
		players = new Player[channelCount];
		soundPlayed = new int[channelCount];
		loopCount = new int[channelCount];
		playStatus = new int[channelCount];
		channelPriority = new int[channelCount];
		channelLoopCount = new int[channelCount];
		commandQueue = new int[channelCount * MAX_QUEUED_COMMANDS * COMMAND_ELEMENTS];
		commandsIn = new int[channelCount];
		commandSize = new int[channelCount];
		soundCommand = new int[6];
		for (int i = 0; i < channelCount; i++)
		{
			soundPlayed[i] = -1;
			commandsIn[i] = 0;
			commandSize[i] = 0;
		}

		// soundData starts with every slot null, and loadPlayer opens nothing for a null slot.
		numSounds = 26;
		soundData = new byte[26][];
		soundIds = new int[numSounds];
		sounds = new int[numSounds];
		playbackStartTime = new long[channelCount];
		masterVolume = 100;
		soundEnabled = true;
	}

	/**
	 * Keeps the current player when it is playing with a loop number below lc, or when sound sn is
	 * already loaded; otherwise closes the channel and opens sn as MIDI, realized and prefetched
	 * so start begins quickly. Example: a channel playing loop number 1 ignores an open with loop
	 * number 2.
	 */
	private static void loadPlayer(int chn, int sn, int lc) throws Exception
	{
		if (playStatus[chn] == PLAY_STATUS_PLAYING && loopCount[chn] < lc)
			return;
		if (soundPlayed[chn] == sn && playStatus[chn] != PLAY_STATUS_IDLE)
			return;
		closePlayer(chn);
		if (players[chn] == null)
		{
			// A null data slot leaves the channel IDLE.
			if (soundData[sn] == null)
				return;
			players[chn] = Manager.createPlayer(new ByteArrayInputStream(soundData[sn]),
					"audio/midi");
		}
		if (players[chn] == null)
			return;
		players[chn].realize();
		players[chn].prefetch();
		playStatus[chn] = PLAY_STATUS_OPENED;
		soundPlayed[chn] = sn;
	}

	static void setVolume(int volume)
	{
		if (!soundEnabled)
			return;
		masterVolume = 100;
	}

	/**
	 * Each call takes a channel's first command, checks whether a playing sound should count as
	 * over, then runs that command and every later queued one in order.
	 */
	static void processQueue()
	{
		if (!soundEnabled)
			return;
		for (int chn = 0; chn < channelCount; chn++)
		{
			dequeue(chn, soundCommand);
			if (soundCommand[COMMAND_ELEMENTS] <= 0)
				continue;
			// A loop count of 0 counts as playing until stopped; otherwise a 2000 ms sound with
			// loop count 3 is over once 6000 ms have passed, and the channel drops to OPENED.
			if (playStatus[chn] == PLAY_STATUS_PLAYING)
			{
				boolean playerRunning;
				try
				{
					if (!soundEnabled)
						playerRunning = false;
					else if (chn >= channelCount || players[chn] == null)
						playerRunning = false;
					else
					{
						int soundNo = -1;
						if (soundEnabled && soundPlayed != null)
							soundNo = soundPlayed[chn];
						if (soundNo < 0)
							playerRunning = false;
						else if (channelLoopCount[chn] == 0)
							playerRunning = true;
						else
							playerRunning =
									((System
											.currentTimeMillis() - playbackStartTime[chn]) <= (sounds[soundNo] * channelLoopCount[chn]));
					}
				}
				catch (Exception e)
				{
					playerRunning = false;
				}
				if (!playerRunning)
					playStatus[chn] = PLAY_STATUS_OPENED;
			}
			while (soundCommand[COMMAND_ELEMENTS] > 0)
			{
				try
				{
					switch (soundCommand[0])
					{
						case SE_COMMAND_OPEN:
							loadPlayer(chn, soundCommand[1], soundCommand[2]);
							break;
						case SE_COMMAND_CLOSE:
							closePlayer(chn);
							break;
						case SE_COMMAND_PLAY:
						{
							int soundNo = soundCommand[1];
							int ln = soundCommand[2];
							int lcc = soundCommand[4];
							int vol = soundCommand[3];
							// The sound setting is checked before and after loading, and the play
							// is dropped if it is off either time.
							if (!GameCanvas.soundSetting)
								break;
							loadPlayer(chn, soundNo, ln);
							if (!GameCanvas.soundSetting)
								break;
							if (playStatus[chn] != PLAY_STATUS_OPENED || players[chn] == null)
								break;
							// Loop count 0 means endless, which Player.setLoopCount takes as -1.
							if (lcc == 0)
								players[chn].setLoopCount(-1);
							else
								players[chn].setLoopCount(lcc);
							// Rewinds, since a player kept by loadPlayer may have played before.
							players[chn].setMediaTime(0L);
							players[chn].start();
							playStatus[chn] = PLAY_STATUS_PLAYING;
							channelPriority[chn] = vol;
							channelLoopCount[chn] = lcc;
							loopCount[chn] = ln;
							soundPlayed[chn] = soundNo;
							playbackStartTime[chn] = System.currentTimeMillis();
							break;
						}
						case SE_COMMAND_STOP:
							if (players[chn] != null)
							{
								players[chn].stop();
								playStatus[chn] = PLAY_STATUS_OPENED;
								playbackStartTime[chn] = 0L;
							}
							break;
						case SE_COMMAND_PAUSE:
							if (playStatus[chn] == PLAY_STATUS_PLAYING && players[chn] != null)
							{
								players[chn].stop();
								playStatus[chn] = PLAY_STATUS_PAUSED;
							}
							break;
						case SE_COMMAND_RUN:
							if (playStatus[chn] == PLAY_STATUS_PAUSED && players[chn] != null)
							{
								players[chn].start();
								playStatus[chn] = PLAY_STATUS_PLAYING;
							}
							break;
						default:
							break;
					}
				}
				catch (Exception e)
				{
				}
				// Ends when this dequeue finds the queue empty.
				dequeue(chn, soundCommand);
			}
		}
	}

	public final void run()
	{
	}

	/**
	 * Releases the player by stop, deallocate and close, then marks the channel IDLE with no
	 * sound, so the next loadPlayer opens afresh.
	 */
	private static void closePlayer(int chn) throws Exception
	{
		if (!soundEnabled)
			return;
		if (players[chn] != null)
		{
			players[chn].stop();
			players[chn].deallocate();
			players[chn].close();
			players[chn] = null;
		}
		playStatus[chn] = PLAY_STATUS_IDLE;
		soundPlayed[chn] = -1;
	}

	/**
	 * Queues a stop per channel and drains at once, so sound stops without waiting for the next
	 * processQueue; errors are ignored.
	 */
	static void stopAll()
	{
		try
		{
			for (int i = 0; i < channelCount; i++)
			{
				enqueue(i, SE_COMMAND_STOP, -1, -1, -1, -1);
			}
			processQueue();
		}
		catch (Exception exception)
		{
		}
	}
}
