package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A MIDI track from the resources. Without a sound device the player may fail to build or start:
 * that is caught and the track stays silent.
 */
public final class MidiPlayer
{
	private Player player;

	public MidiPlayer(String path, int loopCount)
	{
		try
		{
			InputStream stream = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(stream, "audio/midi");
			player.setLoopCount(loopCount);
			player.realize();
		}
		catch (Exception e)
		{
			GameCore.log("MIDI unavailable: " + path);
			player = null;
		}
	}

	public final void play()
	{
		start();
	}

	// Starts at the music volume
	public final void start()
	{
		try
		{
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			if (control != null)
			{
				control.setLevel(GameCore.musicPlayer.volume[0]);
			}
			player.start();
		}
		catch (Exception e)
		{
		}
	}

	public final void stop()
	{
		try
		{
			player.stop();
		}
		catch (Exception e)
		{
		}
	}

	public final void close()
	{
		try
		{
			player.close();
		}
		catch (Exception e)
		{
		}
	}
}
