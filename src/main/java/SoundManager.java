/*
 * Plays numbered MP3 resources through cached players. The cached list holds prefetched players,
 * least recently played first, capped at maxCached; the playing list caps concurrent sounds at
 * maxPlaying. Playing a cached sound rewinds and restarts it; otherwise older entries are evicted
 * to make room, and a new player is built, cached and started.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
	/**
	 * Starts at 8 and drops by one on each failed creation while other players are cached, never
	 * below 1.
	 */
	private static int maxCached;
	/**
	 * With a limit of 1, starting any player stops the one before.
	 */
	private static int maxPlaying;
	
	private static final Vector cached;
	private static final Vector playing;
	/**
	 * Indexed by sound number; an index outside 0 to 6 throws before any player is built.
	 */
	private static final String[] soundPaths;
	
	static
	{
		SoundManager.maxCached = 8;
		SoundManager.maxPlaying = 1;
		cached = new Vector();
		playing = new Vector();
		soundPaths = new String[] { "/Intro.mp3", "/Accident.mp3", "/Green.mp3", "/Boost.mp3", "/Slow.mp3", "/Fire.mp3", "/Horn.mp3" };
	}

	/**
	 * Returns null when a cached player was restarted, else the newly created player.
	 */
	public static Player play(final int soundIndex)
	{
		if (restartCached(soundIndex))
		{
			return null;
		}
		Player player = null;
		final InputStream resourceAsStream = SoundManager.class.getResourceAsStream(SoundManager.soundPaths[soundIndex]);
		try
		{
			synchronized (SoundManager.cached)
			{
				try
				{
					// Evicts front entries, the least recently played, until a slot is free; with
					// 8 cached and a limit of 8, one is released.
					while (SoundManager.cached.size() >= SoundManager.maxCached)
					{
						releaseEntry((SoundEntry)SoundManager.cached.firstElement());
					}
				}
				catch (Exception exception) {}
			}
			player = Manager.createPlayer(resourceAsStream, "audio/mpeg");
			player.realize();
			player.prefetch();
			synchronized (SoundManager.cached)
			{
				SoundManager.cached.addElement(new SoundEntry(soundIndex, player));
				startPlayer(player);
				return player;
			}
		}
		catch (Exception e)
		{
			// This attempt's player and stream are closed. If other players are cached, the cache
			// limit shrinks by one and the call retries, down to a limit of 1. The return value is
			// this attempt's player, not the retry's.
			if (player != null)
			{
				player.close();
			}
			try
			{
				resourceAsStream.close();
			}
			catch (Exception closeFailed) {}
			if (SoundManager.cached.isEmpty())
			{
				System.out.println("Sound cannot be played");
			}
			else if (SoundManager.maxCached > 1)
			{
				--SoundManager.maxCached;
				play(soundIndex);
			}
			return player;
		}
	}

	private static void releaseEntry(final SoundEntry soundEntry)
	{
		synchronized (SoundManager.cached)
		{
			SoundManager.cached.removeElement(soundEntry);
			stopPlayer(soundEntry.player);
			try
			{
				soundEntry.player.deallocate();
				soundEntry.player.close();
			}
			catch (Exception _ex)
			{
			}
		}
	}

	/**
	 * Moving the match to the end marks it most recently used, so eviction reaches it last.
	 */
	private static boolean restartCached(final int soundIndex)
	{
		synchronized (SoundManager.cached)
		{
			for (int i = 0; i < SoundManager.cached.size(); ++i)
			{
				final SoundEntry soundEntry = (SoundEntry)SoundManager.cached.elementAt(i);
				if (soundEntry.soundId == soundIndex)
				{
					SoundManager.cached.removeElement(soundEntry);
					SoundManager.cached.addElement(soundEntry);
					stopPlayer(soundEntry.player);
					try
					{
						// Rewinds to the start so the restart replays the whole sound.
						soundEntry.player.setMediaTime(0L);
					}
					catch (Exception _ex)
					{
					}
					startPlayer(soundEntry.player);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Stops the earliest-started players until fewer than maxPlaying remain, then appends and
	 * starts this one.
	 */
	private static void startPlayer(final Player player)
	{
		synchronized (SoundManager.playing)
		{
			try
			{
				while (SoundManager.playing.size() >= SoundManager.maxPlaying)
				{
					final Player oldest = (Player)SoundManager.playing.firstElement();
					SoundManager.playing.removeElementAt(0);
					stopPlayer(oldest);
				}
			}
			catch (Exception _ex)
			{
			}
			SoundManager.playing.addElement(player);
			try
			{
				player.start();
			}
			catch (Exception _ex2)
			{
			}
		}
	}

	/**
	 * Stop is only called on a started player; the list removal happens either way.
	 */
	private static void stopPlayer(final Player player)
	{
		synchronized (SoundManager.playing)
		{
			SoundManager.playing.removeElement(player);
			try
			{
				if (player.getState() == Player.STARTED)
				{
					try
					{
						player.stop();
					}
					catch (Exception _ex)
					{
					}
				}
			}
			catch (Exception _ex2)
			{
			}
		}
	}
}
