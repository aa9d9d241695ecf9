/*
 * Plays sounds through MMAPI players cached in a Hashtable keyed by sound id. loadPlayer creates a
 * player and caches it; playSound stops other sounds or the same one, takes the cached player or
 * loads one, then sets its loop count and starts it. stopPlayer either deallocates a stopped
 * player for reuse or closes it and drops it from the cache. For sounds read from resources, the
 * id bits kept by the mask 520093696 choose the MIME type and which GameController prefetch,
 * realize and close flags apply. currentPlayer remembers the player started last, so volume
 * changes reach the sound now playing.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Actions {

    /**
     * When false, play and playSound do nothing, while loading, stopping and volume changes still
     * work.
     */
    public static boolean soundEnabled = false;
    public static boolean soundOn = true;
    /**
     * Set by playSound to the player it starts; adjustVolume and setVolume act on it, and
     * stopPlayer clears it when it stops that player.
     */
    private static Player currentPlayer = null;
    /**
     * Created by the first loadPlayer; maps an Integer sound id to its Player.
     */
    private static Hashtable playerCache = null;
    /**
     * Level 0-100 given to each new player; adjustVolume moves it in steps of 10.
     */
    public static int volume = 70;
    public static int timeoutMs = 1000;
    public static boolean vibrationEnabled = false;
    // The settings flag saved first in record 0 (GameController.saveSettings).
    public static boolean optionEnabled = false;
    // Set when settings change the volume, cleared when settings are loaded.
    public static boolean settingsDirty = false;
    // getPosition is in microseconds; dividing by unitLength gives milliseconds.
    public static int unitLength = 1000;

    public static void loadSound(int soundId) {
        loadPlayer(soundId, null, 0);
    }

    public static void load(int soundId) { loadSound(soundId); }

    public static void preload(int soundId) { loadSound(soundId); }

    public static void register(int soundId) { loadSound(soundId); }

    /**
     * Creates and caches the player for soundId unless one is cached already. With data, those
     * bytes are played instead of the sound resource, and formatHint names their format. Id 0
     * means no sound.
     */
    public static void loadPlayer(int soundId, byte[] data, int formatHint) {
        if (soundId == 0) {
            return;
        }

        if (playerCache == null) {
            playerCache = new Hashtable();
        }

        boolean shouldPrefetch = false;
        boolean shouldRealize = false;
        boolean shouldRelease = false;

        // A resource sound's format is found in its masked id bits. With data the whole id is
        // compared, so the per-format flags apply only if the id itself equals a format value.
        int checkId = soundId;
        if (data == null) {
            checkId = soundId & 520093696;
        }

        if (checkId == 184549376) {
            if (GameController.prefetchMidi) shouldPrefetch = true;
            if (GameController.realizeMidi) shouldRealize = true;
            if (GameController.closeMidi) shouldRelease = true;
        } else if (checkId == 167772160) {
            if (GameController.prefetchHq) shouldPrefetch = true;
            if (GameController.realizeHq) shouldRealize = true;
            if (GameController.closeHq) shouldRelease = true;
        }

        Integer cacheKey = new Integer(soundId);
        Player cachedPlayer = (Player) playerCache.get(cacheKey);
        
        // reloadSounds forces a new player even when one is cached; the old player is closed and
        // removed first rather than just replaced in the map.
        if (cachedPlayer == null || GHERO6.reloadSounds) {
            if (shouldRelease || cachedPlayer != null) {
                releasePlayer(soundId);
            }

            Player newPlayer = createPlayer(soundId, data, formatHint);
            try {
                // Realize takes priority when both flags are set; if either call fails, the player
                // is still cached.
                if (shouldRealize) {
                    newPlayer.realize();
                } else if (shouldPrefetch) {
                    newPlayer.prefetch();
                }
            } catch (Exception e) {
            }

            // A failed creation leaves no entry, so the next load tries again; onSoundLoaded is
            // still called.
            if (newPlayer != null) {
                playerCache.put(cacheKey, newPlayer);
            }

            Resources.onSoundLoaded(soundId);
        }
    }

    private static Player createPlayer(int playerId, byte[] data, int formatHint) {
        Player result = null;

        // Example: a resource id whose masked bits equal 167772160 opens as audio/mpeg; any value
        // not listed falls back to audio/x-wav.
        int formatId = formatHint;
        if (data == null) {
            formatId = playerId & 520093696;
        }

        String mimeType;
        if (formatId == 184549376) {
            mimeType = "audio/midi";
        } else if (formatId == 167772160) {
            mimeType = "audio/mpeg";
        } else if (formatId == 301989888) {
            mimeType = "audio/amr";
        } else if (formatId == 268435456) {
            mimeType = "audio/adpcm";
        } else {
            mimeType = "audio/x-wav";
        }

        try {
            InputStream stream = null;

            if (data == null) {
                stream = Resources.openSound(playerId);
            } else {
                stream = new ByteArrayInputStream(data);
            }
            // No sound file, no player: silence. (MIDP throws on a null stream; MicroEmulator
            // would return a player that plays nothing.)
            if (stream == null) {
                return null;
            }

            result = Manager.createPlayer(stream, mimeType);
            // MMAPI requires a realized player before getControl, so realizing here lets each new
            // player start at the current volume.
            result.realize();

            VolumeControl volCtrl = (VolumeControl) result.getControl("VolumeControl");
            if (volCtrl != null) {
                volCtrl.setLevel(volume);
            }
        } catch (Exception e) {
        }

        return result;
    }

    public static void play(int soundId, boolean isLooping) {
        if (!soundEnabled || soundId == 0) return;
        playSound(soundId, isLooping);
    }

    public static void queue(int soundId, boolean isLooping) { play(soundId, isLooping); }

    public static void playSound(int soundId, boolean isLooping) {
        if (!soundEnabled || soundId == 0) {
            return;
        }

        boolean shouldPrefetch = false;
        boolean shouldRelease = false;
        int formatId = soundId & 520093696;

        if (formatId == 184549376) {
            if (GameController.prefetchMidi) shouldPrefetch = true;
            if (GameController.closeMidi) shouldRelease = true;
        } else if (formatId == 167772160) {
            if (GameController.prefetchHq) shouldPrefetch = true;
            if (GameController.closeHq) shouldRelease = true;
        }

        // stopAllSounds makes each new sound cut off all others; otherwise only this sound's own
        // player is stopped before it starts again.
        if (GHERO6.stopAllSounds) {
            stopAllPlayers();
        } else {
            stopPlayer(soundId);
        }

        Player targetPlayer = null;
        // Under the format's close flag the cache is not read directly; the player is looked up
        // again after loadSound.
        if (!shouldRelease && playerCache != null) {
            targetPlayer = (Player) playerCache.get(new Integer(soundId));
        }

        if (targetPlayer == null) {
            loadSound(soundId);
            targetPlayer = (Player) playerCache.get(new Integer(soundId));
        }

        currentPlayer = targetPlayer;
        try {
            if (isLooping) {
                // In MMAPI a loop count of -1 repeats until stopped, and 1 plays once.
                targetPlayer.setLoopCount(-1);
            } else {
                targetPlayer.setLoopCount(1);
            }

            if (shouldPrefetch) {
                targetPlayer.prefetch();
            }

            targetPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Example: from 95 an increase gives 100, and from 5 a decrease gives 0. Only currentPlayer
     * gets the new level now; other cached players keep theirs, and players created later use it.
     */
    public static void adjustVolume(boolean increase) {
        if (increase) {
            volume += 10;
            if (volume > 100) {
                volume = 100;
            }
        } else {
            volume -= 10;
            if (volume < 0) {
                volume = 0;
            }
        }

        try {
            Player target = currentPlayer;
            if (target != null) {
                VolumeControl volCtrl = (VolumeControl) target.getControl("VolumeControl");
                if (volCtrl != null) {
                    volCtrl.setLevel(volume);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Changes only the current player's level and leaves volume as it is, so players created later
     * still get volume.
     */
    public static void setVolume(int level) {
        try {
            VolumeControl volCtrl = (VolumeControl) currentPlayer.getControl("VolumeControl");
            if (volCtrl != null) {
                volCtrl.setLevel(level);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on any cached player by id; an id with no cached player changes nothing.
     */
    public static void setPlayerVolume(int soundId, int level) {
        try {
            Controllable player = (Player) playerCache.get(new Integer(soundId));
            
            if (player != null) {
                VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");
                if (volCtrl != null) {
                    volCtrl.setLevel(level);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The cached player's media time, or 0 when there is no player or the call throws.
     */
    public static long getPlayerTime(int soundId) {
        Player player = (Player) playerCache.get(new Integer(soundId));

        if (player != null) {
            try {
                return player.getMediaTime();
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    public static long getPosition(int soundId) { return getPlayerTime(soundId); }

    /**
     * Runs stopPlayer for each cached id, so the per-format close rules apply to each player.
     */
    public static void stopAllPlayers() {
        if (playerCache != null) {
            Enumeration keys = playerCache.keys();
            while (keys.hasMoreElements()) {
                stopPlayer(((Integer) keys.nextElement()).intValue());
            }
        }
    }

    public static void stop() { stopAllPlayers(); }

    public static void stopAll() { stopAllPlayers(); }

    public static void clear() { stopAllPlayers(); }

    /**
     * Only a started or prefetched player is touched. Without the format's close flag it is
     * deallocated and, if either prefetch flag is set, prefetched again so it is ready to start.
     * With the flag it is closed and removed, so the next play creates it again.
     */
    public static void stopPlayer(int playerId) {
        if (playerCache == null) return;

        Player player = (Player) playerCache.get(new Integer(playerId));

        boolean shouldRelease = false;
        int formatId = playerId & 520093696;

        if (formatId == 184549376) {
            if (GameController.closeMidi) shouldRelease = true;
        } else if (formatId == 167772160) {
            if (GameController.closeHq) shouldRelease = true;
        }

        if (player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED)) {
            try {
                player.stop();
                if (!shouldRelease) {
                    player.deallocate();
                    if (GameController.prefetchMidi || GameController.prefetchHq) {
                        player.prefetch();
                    }
                }
            } catch (Exception e) {
            }

            if (currentPlayer == player) {
                currentPlayer = null;
            }

            if (shouldRelease) {
                releasePlayer(playerId);
            }
        }
    }

    public static synchronized void flushPlayer(int playerId) {
    }

    /**
     * The player is removed before it is closed, so the cache ends up without it; id 0 is never
     * cached and is ignored.
     */
    public static void releasePlayer(int playerId) {
        if (playerId == 0 || playerCache == null) return;

        Player player = (Player) playerCache.remove(new Integer(playerId));

        if (player != null) {
            player.close();
        }
    }

    public static void release(int playerId) { releasePlayer(playerId); }

    /**
     * True only while that player is in the STARTED state.
     */
    public static boolean isStarted(int playerId) {
        Player player = (Player) playerCache.get(new Integer(playerId));

        if (player != null && player.getState() == Player.STARTED) {
            return true;
        }

        return false;
    }

    /**
     * Does nothing unless vibrationEnabled; ms is the vibration length given to the display.
     */
    public static void vibrate(int ms) {
        if (vibrationEnabled) {
            Display.getDisplay(GameController.midlet).vibrate(ms);
        }
    }
}
