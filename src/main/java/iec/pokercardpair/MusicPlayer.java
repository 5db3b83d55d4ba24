/*
 * Loads a sound resource into a looping player, MIDI or MPEG depending on Settings.useMidi, and
 * makes setVolume act as play and stop: level 0 stops it, and any other level starts it if it is
 * not already started.
 */
package iec.pokercardpair;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐播放器，循环播放资源中的音乐
 */
public final class MusicPlayer implements PlayerListener
{

	private Player player;
	private VolumeControl volume;

	public MusicPlayer(String name)
	{
		InputStream in = getClass().getResourceAsStream(name);
		// Only logged here; a null stream makes player creation fail into the catch below, which
		// leaves volume null.
		if (in == null)
		{
			System.out.println("Error happens: InputStream not found " + name);
		}
		try
		{
			if (Settings.useMidi)
			{
				player = Manager.createPlayer(in, "audio/midi");
			}
			else
			{
				player = Manager.createPlayer(in, "audio/mpeg");
			}
			player.realize();
			player.addPlayerListener(this);
			player.prefetch();
			player.setLoopCount(9999);
			volume = (VolumeControl) player.getControl("VolumeControl");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void playerUpdate(Player source, String event, Object eventData)
	{
	}

	public final void setVolume(int level)
	{
		// 播放器没有建成或没有音量控制时不播放
		if (volume == null)
		{
			return;
		}
		volume.setLevel(level);
		try
		{
			// Reads back the level the control accepted, so a request clamped to 0 also stops
			// playback.
			if (volume.getLevel() == 0)
			{
				player.stop();
			}
			else
			{
				if ((volume.getLevel() != 0) && player.getState() != Player.STARTED)
				{
					try
					{
						player.start();
					}
					catch (MediaException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			// 停止播放失败时忽略
		}
	}
}
