/*
 * Plays one sound at a time. loadSound reads a resource into memory and picks its MIME type from
 * the first byte, playSound replaces any current Player with a new one on that data, and
 * stopPlayer releases it. canPlay and isBlocked stop a sound from restarting before its interval
 * in GameData.soundIntervals has passed, while ids 0 to 8 pass at once when they differ from the
 * current id.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
	private static final int BST_MAX_SFX_DATA_NUM = 26;

	private static ByteArrayInputStream[] sounds = new ByteArrayInputStream[BST_MAX_SFX_DATA_NUM];
	private static Player currentPlayer = null;
	private static String[] mimeTypes = new String[BST_MAX_SFX_DATA_NUM];
	/**
	 * Time in ms when canPlay last allowed a sound.
	 */
	static long lastPlayTime;
	/**
	 * Id canPlay last allowed; starts at 0.
	 */
	private static int currentId;

	static void loadSound(String propId, int soundId)
	{
		Game.openResource(propId);
		byte data[]; //local data
		// An empty resource leaves the slot null, so hasSound reports false.
		if ((data = Game.readResource(soundId)).length == 0)
		{
			Game.closeResource();
			return;
		}

		// Data starting with neither byte keeps the slot's earlier type, null on first load.
		if (data[0] == 82)		//'R'
			mimeTypes[soundId] = "audio/x-wav";
		else
			if (data[0] == 77)	// 'M'
				mimeTypes[soundId] = "audio/midi";
		sounds[soundId] = new ByteArrayInputStream(data);
		Game.closeResource();
	}

	static boolean hasSound(int soundId)
	{
		if (sounds[soundId] != null)
			return true;
		return false;
	}

	static boolean canPlay(int cmdId)
	{
		long now = System.currentTimeMillis();
		// Example: with id 3 current, id 5 passes at once, while a repeat of 3, or any id above 8,
		// waits until GameData.soundIntervals[3] ms have passed; each allowed call resets the time
		// and id.
		if (cmdId >= 0 && cmdId <= 8 && cmdId != currentId)
		{
			lastPlayTime = now;
			currentId = cmdId;
			return true;
		}
		if (currentId != -1 && now - lastPlayTime < GameData.soundIntervals[currentId])
			return false;
		lastPlayTime = now;
		currentId = cmdId;
		return true;
	}

	static void playSound(int soundId, boolean repeat)
	{
		try
		{
			if (sounds[soundId] == null)
				return;
			stopPlayer();
			// Rewinds the stream so the same data can play again after an earlier player read it.
			sounds[soundId].reset();
			currentPlayer = Manager.createPlayer(sounds[soundId], mimeTypes[soundId]);
			// Repeat means 100 loops, not endless play.
			currentPlayer.setLoopCount(repeat ? 100 : 1);
			currentPlayer.start();
		}
		catch (Exception e)
		{
			// On any failure no player is kept.
			currentPlayer = null;
		}
	}

	static boolean isBlocked()
	{
		if (!canPlay(GameData.currentSound))
			return true;
		return false;
	}

	static void stopPlayer()
	{
		try
		{
			if (currentPlayer != null)
			{
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
				currentPlayer = null;
			}
		}
		catch (Exception e)
		{
			currentPlayer = null;
		}
	}

	static void clearSound(int soundId)
	{
		// Stops whatever is playing, even a different sound, before dropping this slot.
		stopPlayer();
		currentPlayer = null;
		sounds[soundId] = null;
		mimeTypes[soundId] = null;
	}
}
