/*
 * Central static hub for the MIDlet: it reads application properties into shared static
 * configuration, runs numbered background jobs, keeps a settings record, tracks screen size under
 * an optional forced orientation, and drives the update and repaint loop. initDevice builds the
 * canvas and reads layout offsets, loadConfig(true) reads early flags, and job 12 later runs
 * loadConfig(false), loadSettings and the rest of startup. startThread publishes a job id and
 * arguments in statics before starting a thread on the midlet, and runTask dispatches on that id.
 * resume starts the control loop, run repeats until controlThread stops matching runningThread,
 * and pauseGame(true) ends it by clearing controlThread. Game updates and paint both lock on the
 * midlet object, so they never overlap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameController {
  public static boolean completeSonglist;
  /**
   * Indexes as set by loadConfig: 0 is the upsell flag, 1 the MRC flag and 2 the demo flag.
   */
  public static final boolean[] featureFlags = new boolean[3];
  public static byte stateByte = 0;
  public static boolean initialized = false;
  public static int touchDelayTime;
  public static boolean cheatsArmed = false;
  public static MainCanvas canvas;
  public static GHERO6 midlet;
  public static int idleThreshold = 0;
  public static int minimumDelay = 0;
  public static int yieldDelay = 0;
  public static boolean toggleFullscreen = false;
  /**
   * One slot per job id passed to startThread. runTask clears the slot of the current taskId when
   * the job ends, so ids must stay below 13.
   */
  public static Thread[] threadPool = new Thread[13];
  /**
   * Shared with runTask, which reads these instead of parameters. A second startThread call before
   * the new thread reads them replaces both values.
   */
  public static int taskId;
  public static Object[] taskArgs;
  public static boolean needsRedraw = true;
  public static boolean paused = true;
  public static boolean pendingPause = false;
  public static int screenHeight;
  public static int screenWidth;
  public static int clearColor = 0;
  public static int halfHeight;
  public static int halfWidth;
  public static boolean useDoubleBuffer;
  public static String forcedOrientation;
  public static int savedHeight = 0;
  // for forcedOrientation
  public static int savedWidth = 0;
  /**
   * Width then height, parsed from the forced canvas size property. While the current screen size
   * differs from it, run calls pauseGame(false) on every tick.
   */
  public static int[] forcedCanvasSize = null;
  /**
   * Filled from the control table property split into parts, or with five localized strings when
   * that property is missing or empty.
   */
  public static String[] controlTable = new String[11];
  public static String exitUrl = null;
  public static long lastTime;
  /**
   * Last frame delta after clamping in run, reused when a gap exceeds one second.
   */
  public static long lastDelta;
  /**
   * Sum of the clamped deltas, so it excludes the part of any stall beyond the reused value.
   */
  public static long totalElapsed;
  private static boolean busy;
  /**
   * Count of jobs currently inside runTask. While it is above zero, run sleeps yieldDelay instead
   * of minimumDelay.
   */
  public static int taskDepth = 0;
  /**
   * The thread that run treats as the current loop owner. Clearing it, as pauseGame(true) and the
   * exit state do, ends the loop at its next check.
   */
  public static Thread controlThread;
  /**
   * The thread that is inside run's loop now. It is set under the canvas lock and cleared when the
   * loop exits.
   */
  public static Thread runningThread;
  public static String extraText;
  public static String wapType;
  public static String upsellUrl;
  public static String upsellMenu;
  public static char[] charBuffer = new char[10];
  public static String carrierDeviceId;
  public static String mrcServer;
  public static String defaultVersion = "1.0";
  public static byte carrierId;
  public static int mrcGameId;
  public static boolean exiting = false;
  public static boolean cheatsEnabled;
  public static boolean touchEnabled = true;
  public static boolean ignoreNotify = true;
  public static int canvasVariance;
  public static int multiplierXOffset;
  public static int multilanguageYOffset;
  public static int pauseMenuYOffset;
  public static int menuItemSpacing;
  public static int pressOkYOffset;
  public static String version;
  public static String creditsUrlString = "";
  public static boolean needsRepaint = true;
  private static long frameMarker = 0L;
  public static String scoreServerUrl;
  // Passed to the licensing client by LicenseChecker; nothing sets them.
  public static String licenseUrl, licenseProductId, licenseVersion, licenseVendor, licenseChannel;
  private static boolean locked = false;
  public static boolean networkNotify = false;
  public static String networkText = "";
  public static String networkType = "";
  public static String bgAppsNotify = null;
  public static byte localePicked = 0;
  public static byte savedLocaleIndex = -1;
  public static boolean prefetchMidi = false;
  public static boolean prefetchHq = false;
  public static boolean realizeMidi = false;
  public static boolean realizeHq = false;
  public static boolean closeMidi = false;
  public static boolean closeHq = false;
  public static boolean noSfx = false;
  public static boolean settingsLoaded = false;
  private static int settingsVersion = 0;

  /**
   * Runs the job picked by taskId on the calling thread. Most cases return. Only cases 2 and 3
   * break out of the switch, so they fall through to notifyDestroyed and end the MIDlet: case 2
   * after opening the URL in taskArgs[0], case 3 at once.
   */
  public static void runTask() {
    // Raised before the work and lowered in finally, so the loop's yield delay stays in effect
    // even if the job throws.
    taskDepth++;
    try {
      switch (GameController.taskId) {
        case 0:
          StateMachine.loadSprites();
          return;
        case 2:
          GameController.midlet.platformRequest(
              (String) GameController.taskArgs[0]);
          ThreadUtil.sleep(100L);
          break;
        case 3:
          break;
        case 5:
          GameFlow.init();
          return;
        case 6:
          LevelManager.levels = null;
          LevelManager.loadLevelList(true);
          return;
        case 7:
          if (ScoreClient.debugMode) {
            ScoreClient.debugExtra = 0;
            ScoreClient.requestPending = true;
          }
          // The profile is saved only when the request reports success. The debug flags around it
          // bracket the request.
          if (ScoreClient.requestPlayerId(PlayerProfile.playerName,
                PlayerProfile.playerId)) {
            PlayerProfile.save();
          }
          if (ScoreClient.debugMode) {
            ScoreClient.requestPending = false;
          }
          return;
        case 8:
          // Loads the level list on demand. If it is still null after that, the job returns and
          // leaves resultCode at its previous value.
          if (LevelManager.levels == null) {
            LevelManager.loadLevelList(true);
          }
          if (LevelManager.levels == null) {
            return;
          }
          // Maps the outcome to 4 on success and 0 on failure.
          if (ScoreClient.submitScoreReport()) {
            ScoreClient.resultCode = 4;
          } else {
            ScoreClient.resultCode = 0;
          }
          return;
        case 9:
          // Gathers the collected state of indices 0 to 15 in order, so the array lines up with
          // the 16 passed as the last argument.
          boolean[] collected = new boolean[16];
          for (int i = 0; i < collected.length; i++) {
            collected[i] = GameFlow.isCollected(i);
          }
          OptionMenu.load(570360082, collected, -1, 16);
          return;
        case 11:
          Strings.load(Strings.getIds(622264613));
          StateMachine.loadingSprite =
              new Sprite(Strings.loadImage(33554908));
          Strings.unload(33554908);
          Actions.preload(184549768);
          Actions.preload(184549802);
          Actions.preload(184549705);
          Actions.preload(184549824);
          Actions.preload(184549814);
          Actions.preload(184549711);
          // The three character sets come from localized strings, so they follow the locale chosen
          // in loadConfig(false).
          ActionHandler.entryCharsPrimary =
              Strings.getString(570360312).toCharArray();
          ActionHandler.entryCharsSecondary =
              Strings.getString(570360194).toCharArray();
          ActionHandler.entryCharsTertiary =
              Strings.getString(570360331).toCharArray();
          if (featureFlags[2]) {
            MenuHandler.setupDemo();
          }
          // Builds the main menu in a fixed order. The first two entries depend on demo mode, and
          // the upsell entry is added only when that flag is set, using the configured menu text
          // if present. Cheats add two entries before the last one.
          Vector items = new Vector(20);
          if (featureFlags[2]) {
            items.addElement(Strings.getString(570360157));
            items.addElement(StateMachine.messageArgs[3]);
          } else {
            items.addElement(Strings.getString(570360279));
            items.addElement(Strings.getString(570360263));
          }
          if (featureFlags[0]) {
            items.addElement(upsellMenu == null
                ? Strings.getString(570360241) : upsellMenu);
          }
          items.addElement(Strings.getString(570360310));
          items.addElement(Strings.getString(570360178));
          items.addElement(Strings.getString(570360300));
          if (cheatsEnabled) {
            items.addElement(Strings.getString(570360203));
            items.addElement(Strings.getString(570360204));
          }
          items.addElement(Strings.getString(570360282));
          StateMachine.mainMenuItems = TextUtil.toStringArray(items);
          StateMachine.buildOptionsMenu();
          StateMachine.confirmItems =
              new String[] {
                  Strings.getString(570360219),
                  Strings.getString(570360199)};
          // Fonts, sprite sets and the menu screen are created only while uiReady is false, so
          // running this job again rebuilds the menus without reloading them.
          if (!StateMachine.uiReady) {
            StateMachine.bodyFont = new Font(144117322724934037L);
            StateMachine.titleFont = new Font(144116957652713936L);
            StateMachine.valueFont = new Font(144116901818139074L);
            SpriteBank.loadSet(3, 0);
            SpriteBank.loadSet(5, 0);
            MenuScreen.init();
          }
          StateMachine.paused = true;
          return;
        // Startup sequence. Strings.init must come before loadConfig(false), because that call
        // falls back on Strings.getString for several defaults. setScreenSize runs after the
        // config so that a forced canvas size and other values are already read.
        case 12:
          Strings.init();
          StateMachine.splashText =
              Strings.getString(570360296).toString();
          StateMachine.resetDots();
          StateMachine.bodyFont = new Font(-65536L);
          loadConfig(false);
          setScreenSize(canvas.getWidth(), canvas.getHeight());
          loadSettings();
          Prefs.beforeLoad();
          LevelManager.loadLevelList(false);
          PlayerProfile.load(true);
          Prefs.afterLoad();
          StateMachine.initStep = 0;
          StateMachine.loadingDone = true;
          return;
        default:
          return;
      }
      midlet.notifyDestroyed();
      return;
    } catch (Throwable ex) {
      ex.printStackTrace();
      throw new RuntimeException(
          new StringBuffer().append("Caught: ").append(ex.toString())
              .toString());
    } finally {
      taskDepth--;
      threadPool[taskId] = null;
    }
  }

  /**
   * Must run after midlet is set, because getProperty reads through it. Each offset defaults to 0,
   * and a non-numeric value makes parseInt throw out of this method.
   */
  public static MainCanvas initDevice() {
    log("initDevice()");
    canvas = new MainCanvas();
    canvasVariance =
        Integer.parseInt(getProperty("Glu-Canvas-Variance", "0"));
    multilanguageYOffset = Integer.parseInt(
        getProperty("Glu-Multilanguage_Y_Offset", "0"));
    HudRenderer.textBottomMargin = Integer.parseInt(
        getProperty("Glu-Hud_Message_Y_Offset", "0"));
    pauseMenuYOffset = Integer.parseInt(
        getProperty("Glu-Pause_Menu_Y_Offset", "0"));
    menuItemSpacing = Integer.parseInt(
        getProperty("Glu-Extra-Menu-Item-Spacing", "0"));
    pressOkYOffset = Integer.parseInt(
        getProperty("Glu-Extra-Press-Ok-Y-Offset", "0"));
    multiplierXOffset =
        Integer.parseInt(getProperty("Glu-Multiplier-X-Offset", "0"));
    touchDelayTime =
        Integer.parseInt(getProperty("Glu-TouchDelay-Time", "0"));
    System.out.println(
        new StringBuffer().append("touchDelayTime: ").
            append(touchDelayTime).toString());
    // forcedOrientation and useDoubleBuffer are read before the setScreenSize call below, which
    // depends on both, as well as on canvasVariance.
    forcedOrientation = getProperty("Glu-Force-Orientation", null);
    useDoubleBuffer =
        TextUtil.parseBoolean(getProperty("Glu-Use-Double-Buffer", null));
    setScreenSize(canvas.getWidth(), canvas.getHeight());
    return canvas;
  }

  public static void gc() {
    System.gc();
  }

  /**
   * Runs in two phases. With true it reads flags needed early: demo, complete song list, MRC and
   * network notification. With false it reads everything else and relies on Strings being
   * initialized. The two phases share statics, because the false branch reads networkNotify set by
   * the true branch.
   */
  public static void loadConfig(boolean initial) {
    if (initial) {
      featureFlags[2] = TextUtil.parseBoolean(
          getProperty("Glu-Demo-Enabled", null));
      if (TextUtil.parseBoolean(
          getProperty("Glu-Complete-Songlist", "0"))) {
        completeSonglist = true;
      }
      featureFlags[1] = TextUtil.parseBoolean(
          getProperty("Glu-Mrc-Enabled", null));
      // When MRC is enabled, the game id property must be present and numeric, because parseInt of
      // the null default throws.
      if (featureFlags[1]) {
        carrierDeviceId = getProperty("CarrierDeviceId",
            null);
        carrierId = Byte.parseByte(
            getProperty("CarrierId", "0"));
        mrcServer = getProperty("MRC-Server", null);
        mrcGameId = Integer.parseInt(
            getProperty("Glu-Mrc-Game-Id", null));
      }
      networkNotify = TextUtil.parseBoolean(
          getProperty("Glu-Network-Notification", "false"));
    } else {
      if (networkNotify) {
        networkType = getProperty("Glu-Network-Notification-Type",
            "tmob");
        networkType = networkType.toLowerCase();
        networkText = getProperty("Glu-Network-Notification-Text",
            networkType.equals("att") ? Strings.getString(0)
                : Strings.getString(0));
      }
      version = getProperty("MIDlet-Version", "1.0.0");
      // Record 7 holds the saved locale index in byte 0 and a picked flag in byte 1. A flag of 1
      // selects that entry of Strings.localeNames, and anything else uses the locale property. A
      // read failure, or an index outside localeNames, falls back to the property through the
      // catch.
      if (Resources.exists(7)) {
        try {
          byte[] data = Resources.read(7, 1);
          GameController.savedLocaleIndex = data[0];
          GameController.localePicked = data[1];
          if (GameController.localePicked == 1) {
            Strings.setLocale(
                Strings.localeNames[GameController.savedLocaleIndex]);
          } else {
            Strings.setLocale(
                getProperty("Glu-Locale", null));
          }
        } catch (Exception ex) {
          Strings.setLocale(getProperty("Glu-Locale", null));
        }
      } else {
        Strings.setLocale(getProperty("Glu-Locale", null));
      }
      ActionHandler.leftKeyCode = Integer.parseInt(getProperty("Glu-Left-Key-Code",
          String.valueOf(-6)));
      ActionHandler.rightKeyCode = Integer.parseInt(getProperty("Glu-Right-Key-Code",
          String.valueOf(-7)));
      ActionHandler.backKeyCode = Integer.parseInt(getProperty("Glu-Back-Key-Code",
          String.valueOf(8)));
      ActionHandler.leftKeyOffset =
          Integer.parseInt(getProperty("Glu-Left-Key-Offset", "0"));
      ActionHandler.rightKeyOffset =
          Integer.parseInt(getProperty("Glu-Right-Key-Offset", "0"));
      ActionHandler.rightKeyYOffset =
          Integer.parseInt(getProperty("Glu-Right-Key-YOffset", "0"));
      ActionHandler.leftKeyYOffset =
          Integer.parseInt(getProperty("Glu-Left-Key-YOffset", "0"));
      ActionHandler.releaseAllKeys =
          TextUtil.parseBoolean(getProperty("Glu-Release-All-Keys", null));
      String canvasSize =
          getProperty("Glu-Force-Canvas-Size", null);
      // Only the first two parts are used. Fewer parts, or non-numeric ones, throw out of this
      // method, because there is no catch here.
      if (canvasSize != null) {
        String[] parts = TextUtil.split(canvasSize, 32);
        forcedCanvasSize = new int[2];
        forcedCanvasSize[0] = Integer.parseInt(parts[0]);
        forcedCanvasSize[1] = Integer.parseInt(parts[1]);
      }
      ActionHandler.setSoftkeyReverse(TextUtil.parseBoolean(
          getProperty("Glu-Softkey-Reverse", null)));
      String keyTrans = getProperty("Glu-Key-Trans",
          null);
      if (keyTrans != null && !keyTrans.equals("")) {
        try {
          String[] parts = TextUtil.split(keyTrans, 32);
          // The list is used only when it has an even number of entries, so a list of four
          // integers is kept and a list of three is ignored. A non-integer entry throws into the
          // empty catch, which leaves the earlier keyTranslation in place.
          if ((parts.length & 1) == 0) {
            int[] keys = new int[parts.length];
            for (int i = 0; i < keys.length; i++) {
              keys[i] = Integer.parseInt(parts[i]);
            }
            ActionHandler.keyTranslation = keys;
          }
        } catch (Exception ex) {}
      }
      String controlTableText =
          getProperty("Glu-Control-Table", null);
      if (controlTableText != null && !controlTableText.equals("")) {
        try {
          String[] parts = TextUtil.split(controlTableText, 126);
          // Copies parts into controlTable in order. The loop runs while either index is in range,
          // and the empty catch ends it at the first out-of-range access.
          for (int i = 0; i < parts.length || i < controlTable.length; i++) {
            controlTable[i] = parts[i];
          }
        } catch (Exception ex) {}
      } else {
        controlTable[0] = Strings.getString(570360129);
        controlTable[1] = Strings.getString(570360320);
        controlTable[2] = Strings.getString(570360151);
        controlTable[3] = Strings.getString(570360311);
        controlTable[4] = Strings.getString(570360116);
      }
      wapType = getProperty("Glu-Wap-Type", "0");
      // The value push is stored as 2. Any other value is kept as given, defaulting to 0.
      if (wapType.equals("push")) {
        wapType = "2";
      }
      creditsUrlString = getProperty("Glu-Credits-URL-String",
          Strings.getString(570360291));
      // The localized default can be null, so it is normalized to an empty string for later string
      // use.
      if (creditsUrlString == null) {
        creditsUrlString = "";
      }
      scoreServerUrl = getProperty("Glu-Score-Server-URL", null);
      ignoreNotify = TextUtil.parseBoolean(
          getProperty("Glu-Ignore-Notify", null));
      featureFlags[0] = TextUtil.parseBoolean(
          getProperty("Glu-Upsell-Enabled", null));
      if (featureFlags[0]) {
        upsellUrl = getProperty("Glu-Upsell-URL", null);
        upsellMenu = getProperty("Glu-Upsell-Menu", null);
      }
      cheatsEnabled = TextUtil.parseBoolean(
          getProperty("Glu-Cheats-Enable", null));
      Strings.testLocalisation = TextUtil.parseBoolean(
          getProperty("Glu-Test-Localisation", null));
      // 0 turns off the inactivity pause in run. minimumDelay and yieldDelay are the per-tick
      // sleeps in milliseconds, with defaults of 1 and 100.
      idleThreshold = Integer.parseInt(
          getProperty("Glu-Idle-Threshold", "0"));
      minimumDelay = Integer.parseInt(
          getProperty("Glu-Minimum-Delay", "1"));
      yieldDelay =
          Integer.parseInt(getProperty("Glu-Yield-Delay", "100"));
      toggleFullscreen = TextUtil.parseBoolean(
          getProperty("Glu-Toggle-Fullscreen", "false"));
      HudRenderer.cursorXOffset = Integer
          .parseInt(getProperty("Glu-Nokia-G-Offset", "0"));
      RhythmGame.twoDifficulties = TextUtil.parseBoolean(getProperty("Glu-Only-Two-Difficulties",
          "false"));
      bgAppsNotify = getProperty("Glu-BG-Apps-Notify", null);
      noSfx = TextUtil.parseBoolean(
          getProperty("Glu-No-SFX", "false"));
      String audioControl =
          getProperty("Glu-Audio-Control", null);
      // Tokens are lowercased before matching. Exact tokens set boolean flags. Prefixed tokens
      // carry an integer after the prefix, so om120 sets initialTime to 120 and tso15 sets
      // timeOffset to 15. The exact match on tsoi is checked before the tso prefix, so tsoi sets a
      // flag and is not parsed as a number. A bad number throws into the empty catch and stops
      // parsing, keeping the flags set by earlier tokens.
      if (audioControl != null && !audioControl.equals("")) {
        try {
          String[] parts = TextUtil.split(audioControl.toLowerCase(),
              32);
          for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("pm")) {
              prefetchMidi = true;
            } else if (parts[i].equals("ph")) {
              prefetchHq = true;
            } else if (parts[i].equals("rm")) {
              realizeMidi = true;
            } else if (parts[i].equals("rh")) {
              realizeHq = true;
            } else if (parts[i].equals("cm")) {
              closeMidi = true;
            } else if (parts[i].equals("ch")) {
              closeHq = true;
            } else if (parts[i].equals("ss")) {
              RhythmGame.waitingForLoad = true;
            } else if (parts[i].equals("ts")) {
              RhythmGame.useTimeSync = true;
            } else if (parts[i].equals("tsi")) {
              RhythmGame.timeSyncInit = true;
            } else if (parts[i].equals("tsoi")) {
              RhythmGame.timeSyncOffsetInit = true;
            } else if (parts[i].equals("ppm")) {
              RhythmGame.prepareMidi = true;
            } else if (parts[i].equals("pph")) {
              RhythmGame.prePauseHint = true;
            } else if (parts[i].equals("br")) {
              RhythmGame.useTempoScale = true;
            } else if (parts[i].equals("bh")) {
              RhythmGame.quantizeTempo = true;
            } else if (parts[i].startsWith("om")) {
              RhythmGame.initialTime = Integer
                  .parseInt(parts[i].substring(2));
            } else if (parts[i].startsWith("oh")) {
              RhythmGame.initialTimeAlt = Integer
                  .parseInt(parts[i].substring(2));
            } else if (parts[i].startsWith("mq")) {
              RhythmGame.tempoQuantum = Integer
                  .parseInt(parts[i].substring(2));
            } else if (parts[i].startsWith("td")) {
              RhythmGame.trackDelay = Integer
                  .parseInt(parts[i].substring(2));
            } else if (parts[i].startsWith("rd")) {
              RhythmGame.resumeDelay = Integer
                  .parseInt(parts[i].substring(2));
            } else if (parts[i].startsWith("tso")) {
              RhythmGame.timeOffset = Integer
                  .parseInt(parts[i].substring(3));
            }
          }
        } catch (Exception ex) {}
      }
      RhythmGame.cooperative = TextUtil.parseBoolean(getProperty("Glu-Disable-Multi-Key",
          "false"));
      // Any closeMidi value set by a cm token above is replaced here by the midlet's closeMidi.
      closeMidi = GHERO6.closeMidi;
    }
  }

  /**
   * Reads record 0 as a boolean option flag, a volume byte and a UTF name, the layout saveSettings
   * writes. An IOException deletes the record, and in that case, or when no record exists,
   * settingsLoaded stays false and the defaults below apply.
   */
  public static void loadSettings() {
    settingsLoaded = false;
    if (Resources.exists(0)) {
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      try {
        log("loadSettings() Loading...");
        byte[] data = Resources.read(0, 1);
        byteStream = new ByteArrayInputStream(data);
        dataStream = new DataInputStream(byteStream);
        // The trailing zero padding written by saveSettings is never read. Only the three leading
        // fields matter.
        Actions.optionEnabled = dataStream.readBoolean();
        Actions.volume = dataStream.readByte();
        // musicVolume always mirrors the volume byte.
        GameFlow.musicVolume = Actions.volume;
        // The values now match the stored record, so the dirty flag is cleared.
        Actions.settingsDirty = false;
        Prefs.storedName = dataStream.readUTF();
        settingsLoaded = true;
      } catch (IOException ex) {
        Resources.delete(0);
      } finally {
        try {
          if (byteStream != null) {
            byteStream.close();
          }
          if (dataStream != null) {
            dataStream.close();
          }
        } catch (IOException ex) {}
      }
    }
    if (!settingsLoaded) {
      log("loadSettings() Using default settings...");
      Actions.optionEnabled = false;
      // Default volume of 70, mirrored into musicVolume just as a loaded value is.
      Actions.volume = 70;
      GameFlow.musicVolume = Actions.volume;
    }
  }

  /**
   * Writes the same fields in the order loadSettings reads them. Write errors are dropped,
   * leaving the old record.
   */
  public static void saveSettings() {
    ByteArrayOutputStream byteStream = null;
    DataOutputStream dataStream = null;
    try {
      log("saveSettings() Saving settings...");
      byteStream = new ByteArrayOutputStream(512);
      dataStream = new DataOutputStream(byteStream);
      dataStream.writeBoolean(Actions.optionEnabled);
      dataStream.writeByte(Actions.volume);
      dataStream.writeUTF(Prefs.storedName);
      // pad the record to a fixed 512 bytes
      for (int i = 512 - byteStream.size();
          i-- > 0;) {
        // For example, option flag 1 byte, volume 1 byte and the name ABC as 2 length bytes plus 3
        // bytes makes 7, so 505 zeros follow. A record already over 512 bytes gets no padding,
        // because the counter starts out negative.
        byteStream.write(0);
      }
      byteStream.close();
      // The record is written only after every field has been serialized, so a failure partway
      // through never reaches the store.
      Resources.write(0, 1,
          byteStream.toByteArray());
    } catch (IOException ex) {

    } finally {
      try {
        if (byteStream != null) {
          byteStream.close();
        }
        if (dataStream != null) {
          dataStream.close();
        }
      } catch (IOException ex) {}
    }
  }

  /**
   * Stores the screen size after adding canvasVariance to the height, and calls
   * StateMachine.onResize when it changes. Under a forced orientation, a size that matches the
   * wanted shape is saved. A mismatching size is swapped before any save, and replaced by the
   * saved size once one exists. For example, forced landscape with a 240x320 canvas and nothing
   * saved becomes 320 wide by 240 high. A later 320x240 call saves that size, and any portrait
   * call after that reuses it.
   */
  public static void setScreenSize(int width, int height) {
    int adjustedHeight = height + canvasVariance;
    boolean changed = width != screenWidth || adjustedHeight != screenHeight;
    if (forcedOrientation != null) {
      if ((forcedOrientation.equals("landscape")
          && adjustedHeight < width) || (forcedOrientation
          .equals("portrait") && adjustedHeight > width)) {
        savedHeight = adjustedHeight;
        savedWidth = width;
        changed = true;
      } else if (savedHeight == 0) {
        int tmp = adjustedHeight;
        adjustedHeight = width;
        width = tmp;
      } else {
        adjustedHeight = savedHeight;
        width = savedWidth;
      }
      // With a forced orientation the buffer is recreated on every call. Otherwise it is recreated
      // only when missing or when the screen grows, so an existing buffer is reused when the
      // screen shrinks.
      if (useDoubleBuffer) {
        Graphics.createBuffer(width, adjustedHeight);
      }
    } else if (useDoubleBuffer && (Graphics.bufferImage == null
        || adjustedHeight > screenHeight || width > screenWidth)) {
      Graphics.createBuffer(width, adjustedHeight);
    }
    screenWidth = width;
    // Unsigned shift halves the size, so a width of 241 gives a halfWidth of 120.
    halfWidth = width >>> 1;
    screenHeight = adjustedHeight;
    halfHeight = adjustedHeight >>> 1;
    // onResize receives true for landscape. isPortrait reads the live canvas, not the possibly
    // swapped size stored above.
    if (changed) {
      StateMachine.onResize(!isPortrait());
    }
  }

  /**
   * Resets the timing base and starts a new thread on the canvas. Any older loop still running
   * sees that controlThread has changed and exits.
   */
  public static void startControlLoop() {
    lastTime = System.currentTimeMillis();
    lastDelta = 1000L;
    
    log("startControlLoop() starting thread loop");
    controlThread = new Thread(canvas);
    controlThread.start();
  }

  /**
   * Body of the control loop. Under the canvas lock it waits in 50 ms steps until no other thread
   * owns the loop, and returns early if it has meanwhile stopped being the controlThread. Each
   * tick then measures time, checks pause conditions, updates game state and repaints while not
   * paused, and sleeps.
   */
  public static void run() {
    Thread thread = Thread.currentThread();
    synchronized (canvas) {
      while (runningThread != null) {
        if (controlThread != thread) {
          return;
        }
        ThreadUtil.sleep(50L);
      }
      runningThread = thread;
    }
    log("run() started");
    do {
      pendingPause = false;
      long currentTimeMillis;
      long delta;
      // Spins until at least 10 ms have passed since the last tick, so every delta passed to the
      // updates is 10 or more.
      do {
        currentTimeMillis = System.currentTimeMillis();
        delta = currentTimeMillis - lastTime;
      } while (delta < 10L);

      lastTime = currentTimeMillis;
      // A gap longer than the idle threshold, such as a stall when the app is put in the
      // background, triggers pauseGame(false). The raw delta is used for this check, before it is
      // clamped.
      if (idleThreshold > 0 && delta > idleThreshold) {
        log("run() Trying to pause due to inactivity.");
        pauseGame(false);
      }
      // A stall over one second reuses the previous delta so the game does not jump ahead. With
      // lastDelta preset to 1000 in startControlLoop, the first long gap becomes 1000.
      if (delta > 1000L) {
        delta = lastDelta;
      }
      lastDelta = delta;
      // Same test as needsOrientationSwap. A canvas of the wrong shape raises a pause request on
      // every tick until the shape is right again.
      if (forcedOrientation != null && ((forcedOrientation
          .equals("landscape")
          && GameController.canvas.getHeight() >= GameController.canvas
              .getWidth()) || (forcedOrientation
          .equals("portrait") && GameController.canvas.getHeight() <= GameController.canvas
          .getWidth()))) {
        pauseGame(false);
      }
      if (forcedCanvasSize != null
          && (screenWidth != forcedCanvasSize[0]
          || screenHeight != forcedCanvasSize[1])) {
        pauseGame(false);
      }
      // Counts ticks and milliseconds. After more than fpsSampleTicks ticks, fpsTenths = ticks *
      // 10000 / (ms + 1). For example, 30 ticks in 999 ms gives 300000 / 1000 = 300.
      if (RhythmGame.showDebugInfo) {
        StateMachine.fpsTicks++;
        StateMachine.fpsMillis += (int) delta;
        if (StateMachine.fpsTicks > StateMachine.fpsSampleTicks) {
          StateMachine.fpsTenths = StateMachine.fpsTicks
              * 10000
              / (StateMachine.fpsMillis + 1);
          StateMachine.fpsMillis = 0;
          StateMachine.fpsTicks = 0;
        }
      }
      // busy is never set in the shown code, so in practice only paused stops the updates. Input
      // and actions are updated before the state machine within one midlet lock, so state logic
      // sees this tick's input.
      if (!paused && !busy) {
        synchronized (midlet) {
          TouchInput.update((int) delta);

          
          ActionHandler.update((int) delta);
          try {
            StateMachine.update((int) delta);
          } catch (Throwable ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.toString());
          }
        }
        // During play, once more than 1 ms has passed since the last input and no notes have been
        // drawn this frame, a release at the drag start point is sent.
        if (StateMachine.isInGameState()
            && !RhythmGame.drawnNotes
            && System.currentTimeMillis()
                - TouchInput.lastInputTime > 1L) {
          TouchInput.handleRelease(TouchInput.dragStartX,
              TouchInput.dragStartY);
        }
        // State 42 ends the program. Clearing controlThread ends this loop after the current tick,
        // and the MIDlet then either opens the exit URL, clearing it so it is opened only once, or
        // is destroyed.
        if (StateMachine.state == 42) {
          log("run() Ending program execution now.");
          controlThread = null;
          if (exitUrl != null) {
            log("run() Pushing URL )");
            log(exitUrl);
            MainCanvas.openUrl(midlet, exitUrl);
            exitUrl = null;
          } else {
            log("run() Exitting application here.");
            midlet.notifyDestroyed();
          }
        }
      } else {
        ThreadUtil.sleep(50L);
      }
      if (!paused) {
        needsRedraw = true;
        // With double buffering, the frame is drawn into the buffer first. The repaint that
        // follows then reaches paint with the screen graphics, which takes the blit branch that
        // copies the buffer.
        if (useDoubleBuffer && Graphics.bufferGraphics != null) {
          Graphics.setGraphics(Graphics.bufferGraphics);
          paint();
        }
        canvas.repaint();
        canvas.serviceRepaints();
      }
      // While a job is inside runTask, the loop sleeps yieldDelay. Otherwise delta is at least 10,
      // so 0 - delta is negative and the sleep is minimumDelay.
      long delay = yieldDelay;
      if (taskDepth == 0) {
        delay = Math.max(0L - delta, minimumDelay);
      }
      totalElapsed += delta;
      if (delay > 0L) {
        ThreadUtil.sleep(delay);
      }
    } while (controlThread == runningThread);
    log("run() Thread ending.");
    runningThread = null;
  }

  /**
   * Draws one frame under the midlet lock. When double buffering is on and the target is not the
   * buffer, it only copies the buffer image. Otherwise it draws either a centered message for a
   * wrongly oriented canvas or the normal game frame. Any Exception is rethrown as a
   * RuntimeException carrying its text.
   */
  public static void paint() {
    try {
      synchronized (midlet) {
      if (useDoubleBuffer
          && Graphics.currentGraphics != Graphics.bufferGraphics) {
        Graphics.drawImage(Graphics.bufferImage, 0, 0, 0);
      } else {
        if ((forcedOrientation != null && ((forcedOrientation
            .equals("landscape")
            && GameController.canvas
                .getHeight() >= GameController.canvas
                .getWidth()) || (forcedOrientation
            .equals("portrait") && GameController.canvas
            .getHeight() <= GameController.canvas
            .getWidth())))) {
          Graphics.setClip(0, 0, GameController.canvas.getWidth(),
              GameController.canvas.getHeight());
          Graphics.setColor(0);
          Graphics.fillRect(0, 0, GameController.canvas.getWidth(),
              GameController.canvas.getHeight());
          Graphics.setColor(16777215);
          int maxWidth =
              GameController.canvas.getWidth() * 3 / 4;
          String text = Strings.getString(570360145);
          // A fallback string is drawn when the font has not been created yet, such as early in
          // startup, or when the text is missing.
          if (StateMachine.bodyFont == null
            || text == null) {
            Graphics.drawString(
                "...",
                GameController.canvas.getWidth() >> 1,
                GameController.canvas.getHeight() >> 1,
                17);
          } else {
            // wrapText returns three arrays that are read in parallel: the characters, then each
            // line's start offset and each line's length. The line count is the length of the
            // starts array.
            char[][] lines = StateMachine.bodyFont.wrapText(text, maxWidth);
            char[] buffer = lines[0];
            char[] starts = lines[1];
            char[] lengths = lines[2];
            int lineCount = lines[1].length;
            int centerX = GameController.canvas.getWidth() / 2;
            // Centers the block vertically. For example, 3 lines of height 12 on a 320 high canvas
            // start at (320 - 36) / 2 = 142.
            int startY =
                (GameController.canvas.getHeight() - lineCount
                    * StateMachine.bodyFont.getHeight()) / 2;
            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
              StateMachine.bodyFont.drawChars(buffer,
                  starts[lineIndex],
                  lengths[lineIndex], centerX,
                  startY, 0,
                  0,
                  GameController.canvas.getWidth(),
                  GameController.canvas.getHeight(), 17);
              startY += StateMachine.bodyFont.getHeight();
            }

          }
          return;
        }
        // The full clear happens only once after needsRepaint is set, by pauseGame for example.
        // Later frames draw over the previous content.
        if (needsRepaint) {
          ClipControl.resetClip();
          ClipControl.clear(clearColor);
          needsRepaint = false;
        }
        StateMachine.render();
        ActionHandler.draw();
        if (cheatsEnabled && RhythmGame.showPointer) {
          Graphics.setColor(16777215);
          Graphics
              .fillRect(
                  TouchInput.pointerX - 1,
                  TouchInput.pointerY - 1,
                  3, 3);
          Graphics.setColor(0);
          Graphics.fillRect(TouchInput.pointerX,
              TouchInput.pointerY, 1, 1);
        }
        // While a pause is pending, the frame just drawn is cleared again, so a pause leaves an
        // empty screen.
        if (pendingPause) {
          ClipControl.resetClip();
          ClipControl.clear(clearColor);
        }
      }
      needsRedraw = false;
      }
      // In demo mode, a title line is drawn in state 14 once frameProgress reaches 2. This happens
      // outside the lock, after needsRedraw is cleared.
      if (featureFlags[2]
          && StateMachine.state == 14
          && StateMachine.frameProgress == 2) {
        StateMachine.titleFont.drawString(Strings
            .getString(570360297), GameController.halfWidth,
            StateMachine.titleFont.getHeight() / 2, 17);
      }
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(
          new StringBuffer().append("Caught: ").append(ex)
              .toString());
    }
  }

  /**
   * While exiting, any pause destroys the MIDlet instead. With true, it clears controlThread, ends
   * the loop, marks the game paused and stops all actions. With false, as run calls it, the loop
   * keeps going and only the state change is flagged, the keys are released and a full repaint is
   * requested, and only when not already paused. Both forms set pendingPause, which run clears at
   * the start of the next tick.
   */
  public static void pauseGame(boolean stopThread) {
    if (exiting) {
      midlet.notifyDestroyed();
      return;
    }
    log("pause()");
    if (!paused) {
      if (stopThread) {
        controlThread = null;
        paused = true;
        Strings.suspended = true;
        Actions.stopAll();
        StateMachine.menuSoundsOn = true;
      }
      GameFlow.stateChanged = true;
      ActionHandler.releaseKeys(-1);
      needsRepaint = true;
    }
    pendingPause = true;
  }

  /**
   * The size is refreshed before anything else, so the loop resumes with the current canvas size.
   * A new loop starts only if the game was paused, which includes the first call, since paused
   * starts out true.
   */
  public static void resume() {
    log("resume()");
    setScreenSize(canvas.getWidth(), canvas.getHeight());
    if (paused) {
      paused = false;
      Strings.suspended = false;
      startControlLoop();
    }
  }

  /**
   * Missing keys return the default, and present values are trimmed. The midlet must be set first.
   */
  public static String getProperty(String key, String defaultValue) {
    String appProperty = midlet.getAppProperty(key);
    if (appProperty == null) {
      return defaultValue;
    }
    return appProperty.trim();
  }

  /**
   * The new thread runs the midlet, not this class. Its slot in threadPool is replaced even if an
   * earlier thread with the same id is still running.
   */
  public static void startThread(int id, Object[] args) {
    taskId = id;
    taskArgs = args;
    threadPool[id] = new Thread(midlet);
    threadPool[id].start();
  }

  private static void log(String message) {}

  /**
   * Reports portrait when no canvas exists yet. A square canvas counts as landscape.
   */
  public static boolean isPortrait() {
    if (canvas != null) {
      return canvas.getWidth() < canvas.getHeight();
    }
    return true;
  }
  
  /**
   * Returns true when the canvas shape contradicts the forced orientation. The comparisons include
   * equality, so a square canvas counts as wrong for both landscape and portrait.
   */
  public static boolean needsOrientationSwap() {
	  if (forcedOrientation != null
          && ((forcedOrientation.equals("landscape") && canvas.getHeight() >= canvas
            .getWidth()) || (forcedOrientation.equals("portrait") && canvas
              .getHeight() <= canvas.getWidth()))) {
		  return true;
	  }
	  return false;
  }
}
