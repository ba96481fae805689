/*
 * Keeps sound clips as byte arrays in numbered slots and plays one at a time through a single
 * MMAPI Player. resize sets the slot count, load fills a slot from a resource by trying AMR, then
 * WAV, then MIDI, and playOnce stops the current sound, builds or reuses a player for the slot and
 * starts it. currentIndex records which slot the live player was built for, so replaying the same
 * clip skips rebuilding; release tears the player down and resets that index. The active flag
 * gates playback, while the static enabled flag is checked by callers such as Board.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    /**
     * Read by callers before requesting a sound; nothing in this class checks it.
     */
    public static boolean enabled = true;
    /**
     * Set when start succeeds and cleared by stop or release; stop acts only while it is true.
     */
    public boolean playing;
    private byte[] soundTypes;
    /**
     * Filled by load with the raw clip bytes; the matching soundTypes entry is 0 for MIDI, 1 for
     * WAV or 2 for AMR.
     */
    private byte[][] sounds;
    private int soundCount;
    private Player player;
    /**
     * Slot the current player was built for, or -1 when none.
     */
    private int currentIndex;
    /**
     * When false, prepare, play and stop do nothing.
     */
    public boolean active;
    
    /**
     * Reallocates both arrays to the given length, copies the first soundCount entries and clears
     * the rest. load rejects any index not below the count, so resize must be called first.
     */
    public final void resize(int length) {
        byte[][] oldSounds = this.sounds;
        byte[] oldSoundTypes = this.soundTypes;
        this.sounds = new byte[length][];
        this.soundTypes = new byte[length];
        if (oldSounds != null) {
            for (int i = 0; i < this.soundCount; ++i) 
            {
                this.sounds[i] = oldSounds[i];
                this.soundTypes[i] = oldSoundTypes[i];
            }
        }
        for (int i = this.soundCount; i < length; ++i) {
        	this.sounds[i] = null;
            this.soundTypes[i] = 0;
        }
        this.soundCount = length;
    }
    
    /**
     * The player is released while active is still true, because release calls stop, which returns
     * early when inactive.
     */
    public final void setActive(final boolean active) {
        if (!active) {
            release();
        }
        this.active = active;
    }
    
    /**
     * Resetting currentIndex to -1 makes the next prepare build a fresh player.
     */
    private void release() {
        this.stop();
        this.currentIndex = -1;
        this.playing = false;
        if (this.player != null) {
            try {
                this.player.deallocate();
                this.player.close();
            } catch (IllegalStateException ex) {
            }
            this.player = null;
        }
    }
    
    /**
     * readResource returns null for a missing file, and that null is turned into an exception so
     * control falls through to the next format. Returns false when no format exists.
     */
    public final boolean load(int index, String path) {
        if (index >= this.soundCount) {
            return false;
        }
           try {
               byte[] b = null;
               if ((b = readResource(path + ".amr")) == null) 
            	   throw new Exception();
               this.sounds[index] = b;
               this.soundTypes[index] = 2;
               return true;
           } 
           catch (Exception noAmr) 
           {
               try {
                   byte[] b;
                   if ((b = readResource(path + ".wav")) == null) 
                	   throw new Exception();
                   this.sounds[index] = b;
                   this.soundTypes[index] = 1;
                   return true;
               }
               catch (Exception noWav) 
               {
                   try {
                       byte[] b;
                       if ((b = readResource(path + ".mid")) == null) throw new Exception();
                       this.sounds[index] = b;
                       this.soundTypes[index] = 0;
                       return true;
                   } 
                   catch (Exception noMidi) 
                   {
                	   System.out.println("SOUND IS NULL" + path);
                       return false;
                   }
               }
        }
    }
    
    private void prepare(final int index) {
        if (this.active && this.sounds[index] != null) {
            // The same index keeps the existing prefetched player instead of rebuilding it.
            if (this.currentIndex == index) {
                return;
            }
            String type = null;
            switch (this.soundTypes[index]) {
            	case 0:
            		type = "audio/midi";
            		break;
            	case 1:
            		type = "audio/x-wav";
            		break;
            	case 2:
            		type = "audio/amr";
            		break;
            }
            // The old player is released before a new one is created, so at most one player is
            // held at a time.
            this.release();
            try {
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.sounds[index]), type);
                this.player.realize();
                this.player.prefetch();
                final VolumeControl vc = (VolumeControl)this.player.getControl("javax.microedition.media.control.VolumeControl");
                vc.setLevel(100);
                this.currentIndex = index;
            }
            catch (IOException ioex) 
            {
                this.release();
                System.out.println("io exception error");
            }
            catch (MediaException meex) {
                this.release();
              System.out.println("Media exception error");
            }
            catch (final IllegalStateException isex) 
            {
                this.release();
                System.out.println("Illegal State exception error");
            }
        }
    }
    
    private void play(final int index, final boolean loop) {
        if (this.active && this.sounds[index] != null) {
            this.stop();
            this.prepare(index);
            try {
                // A loop count of -1 repeats without end and 1 plays once. If prepare failed,
                // player is null, and the resulting exception ends in release.
                if (this.player.getState() != Player.STARTED && this.player.getState() != Player.CLOSED) {
                    this.player.setLoopCount(loop ? -1 : 1);
                }
                if (this.player.getState() == Player.PREFETCHED && this.player.getState() != Player.CLOSED) {
                    this.player.start();
                    this.playing = true;
                }
            }
            catch (Exception ex) 
            {
                this.release();
            }
        }
    }
    
    public final void playOnce(final int index) {
        this.play(index, false);
    }
    
    /**
     * While a player is started, it keeps calling stop until the player reports PREFETCHED; any
     * exception falls through to release.
     */
    public final void stop() {
        if (!this.active) {
            return;
        }
        if (this.playing) {
            try {
                if (this.player != null && this.player.getState() == Player.STARTED) {
                    if (this.player.getState() != Player.CLOSED) {
                        while (this.player.getState() != Player.PREFETCHED) {
                            this.player.stop();
                        }
                    }
                    this.playing = false;
                }
                return;
            }
            catch (IllegalStateException isex) 
            {
            }
            catch (MediaException mex) 
            {
            }
            this.release();
        }
    }
    
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        // A player error drops the player, so the next play rebuilds it.
        if (event == PlayerListener.ERROR) {
            this.release();
        }
    }
    
    public SoundPlayer() {
        this.playing = false;
        this.player = null;
        this.active = true;
        // The slot arrays stay null until resize is called.
        this.currentIndex = -1;
        this.soundTypes = null;
        this.sounds = null;
        this.soundCount = 0;
    }
    
    /**
     * Reads a byte at a time. For a missing resource getResourceAsStream returns null, the read
     * then throws, the exception is swallowed and null is returned.
     */
    private byte[] readResource(final String name) {
        byte[] result = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try 
        {
            is = this.getClass().getResourceAsStream(name);            
            bos = new ByteArrayOutputStream();
            for (int i; (i = is.read()) >= 0;) 
            {
                bos.write(i);
            }
            result = bos.toByteArray();
        }
        catch (Exception ex) {}
        finally
        {
            try
            {

                    if (is != null)
                    {
                            is.close();
                    }
                    if (bos != null)
                    {
                            bos.close();
                    }
            }
            catch (IOException e)
            {
            }
        }
        return result;
    }

    /**
     * Base paths without an extension, the form load takes because it appends the extension
     * itself.
     */
    public static final String[] soundPaths = { "/animation", "/theme","/boopbeep","/decoyExplode","/guardAlert"};

    private static final int[] soundDuration = {100,150,175,50,75};
   
}
