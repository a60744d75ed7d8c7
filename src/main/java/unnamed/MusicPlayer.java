/*
 * Owns one MidiPlayer at a time and a pair of volume bytes persisted through RecordStoreUtil. A
 * volume[0] of zero stops playThemeTrack and playCurrentTrack from starting playback. playTrack
 * switches only when the name changes, and a null or empty name just closes the player.
 */
package unnamed;

public final class MusicPlayer
{
	public byte[] volume = new byte[2];
	public MidiPlayer player;
	public String currentTrack;

	public final void setVolumeLevel(int level)
	{
		this.volume[0] = (byte)level;
	}

	public final void playTrack(String track)
	{
		if (track != null && !track.equals(""))
		{
			// A name equal to currentTrack does nothing, so a playing track isn't restarted;
			// unlike the other play methods, this one ignores volume[0].
			if (!track.equals(this.currentTrack))
			{
				this.currentTrack = track;
				if (this.player != null)
				{
					this.player.close();
					this.player = null;
					System.gc();
				}

				if (this.player == null)
				{
					this.player = new MidiPlayer(track, -1);
				}

				if (this.player != null)
				{
					this.player.play();
				}
			}

		}
		else
		{
			if (this.player != null)
			{
				this.player.close();
				this.player = null;
				System.gc();
			}

		}
	}

	public final void playDefaultTrack()
	{
		// Only saves the volume bytes as record 1; nothing is played.
		RecordStoreUtil.save("dahua2_music", 1, this.volume);
	}

	public final void playThemeTrack(boolean boss)
	{
		this.stopTrack();
		if (boss)
		{
			this.player = new MidiPlayer("/ftboss.mid", -1);
		}
		else
		{
			this.player = new MidiPlayer("/ft.mid", -1);
		}

		// The player is created even when the volume is 0; it just isn't started.
		if (this.volume[0] != 0)
		{
			this.player.play();
		}

	}

	public final void playCurrentTrack()
	{
		this.stopTrack();
		this.player = new MidiPlayer(this.currentTrack, -1);
		if (this.volume[0] != 0)
		{
			this.player.play();
		}

	}

	public final void setMusicEnabled(boolean enabled)
	{
		// Enabling loads record 1: with no record it writes volume 50, and a stored 0 is raised to
		// 50 in memory only. Disabling sets 0 and saves only when the store is empty.
		if (enabled)
		{
			byte[] stored;
			if ((stored = RecordStoreUtil.load("dahua2_music", 1)) == null)
			{
				this.volume[0] = 50;
				RecordStoreUtil.save("dahua2_music", this.volume);
				return;
			}

			// The loaded array replaces the field, so its length follows the record.
			this.volume = stored;
			if (this.volume[0] == 0)
			{
				this.volume[0] = 50;
				return;
			}
		}
		else
		{
			this.volume[0] = 0;
			if (RecordStoreUtil.size("dahua2_music") <= 0)
			{
				RecordStoreUtil.save("dahua2_music", this.volume);
			}
		}

	}

	public final void stopTrack()
	{
		if (this.player != null)
		{
			this.player.close();
			this.player = null;
		}
	}
}
