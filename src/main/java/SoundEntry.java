/*
 * Pairs a sound's index in the path table with its player.
 */
import javax.microedition.media.Player;

public class SoundEntry
{
	public final int soundId;
	public final Player player;
	
	public SoundEntry(int soundId, Player player)
	{
		this.soundId = soundId;
		this.player = player;
	}
}
