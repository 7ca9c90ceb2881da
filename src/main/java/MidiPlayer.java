/*
 * Holds at most one MMAPI Player for a MIDI resource. playResource closes any earlier player
 * before creating a new one, and resume then starts it. pause stops it and release closes it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

	// Loads a MIDI resource into a fresh player; playback is started separately by resume()
	public final void playResource(String resourcePath,int loopCount){
		InputStream midiStream = this.getClass().getResourceAsStream(resourcePath);
		try{
			if (player != null) {
				player.close();
				player = null;
			}
			player = Manager.createPlayer(midiStream, "audio/midi");
			// Under MMAPI a count of -1 loops forever, and 0 is rejected with
			// IllegalArgumentException, which the catch below logs.
			player.setLoopCount(loopCount);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public final void release(){
		if (player != null){
			player.close();
			player = null;
		}
	}

	public final void pause(){
		if (player != null){
			try{
				player.stop();
			}
			catch (MediaException e){
				e.printStackTrace();
			}
		}
	}

	public final void resume(){
		try{
			// Unlike pause, this has no null check, so it needs a prior successful playResource.
			player.start();
		}
		catch (MediaException e){
			e.printStackTrace();
		}
	}
	
	public MidiPlayer(){
		
	}

	public Player player = null;
}
