/*
 * Runs the boot sequence, splash, menus and dialogs as one static state machine keyed by the int
 * field state. Each frame, update(delta) reads keys and touch and works out a requested next
 * state, then passes it to setState. setState runs leave actions for the old state and rewrites
 * some requests (1 pops the back stack, 6 and 64 become dialog 33). It then opens the list, text
 * viewer or loader for the new state and sets the soft keys. render() draws the boot, splash and
 * wipe states itself, passes states of 100 and up to GameFlow, and always draws MenuScreen last.
 * Dialogs pass their text and targets through messageArgs, confirmSuccessState, confirmFailState
 * and the packed stateStack.
 */
import java.util.Vector;

public class StateMachine
{
  public static int fpsTicks=0;
  public static int fpsMillis=0;

  public static int fpsTenths  =0;

  public static int fpsSampleTicks = 6;

  /**
   * Shared dialog slots. Index 0 holds the raw "title|body" text set before entering state 33 or
   * 63, which splits it into 1 and 2. Slot 2 also marks the soft-key menu dialog when it equals
   * MenuHandler.SOFT_KEY_MENU_STRING. Index 3 is the first main-menu row when featureFlags[2] is
   * on, and update compares selections against it. Leaving 33 or 63 clears 0 and 2.
   */
  public static final String[] messageArgs = new String[7];

  public static String[] mainMenuItems;
  public static String[] optionsMenuItems;
  public static String[] settingsMenuItems;
  public static String[] confirmItems;
  public static String[] toggleMenuItems;
  public static String[] debugMenuItems;

  private static int difficultyIndex;
  /**
   * difficultyNameIds, difficultyTitleIds and difficultyBodyIds are parallel tables indexed by
   * difficultyIndex, 0 to 3. The name ids are the same four rows that state 29 lists, so the text
   * matched in update picks the index and state 30 reads one entry from each table.
   */
  private static int[] difficultyNameIds=
  {
    570360180, 570360253, 570360268, 570360324
  };
  private static int[] difficultyTitleIds=
  {
    570360181, 570360309, 570360225, 570360205
  };
  private static int[] difficultyBodyIds=
  {
    570360278, 570360138, 570360314, 570360159
  };

  /**
   * String ids for the help page that state 26 shows; update fills both from the chosen row in
   * state 25 before moving to 26. -1 means none has been chosen yet.
   */
  public static int pendingTitleId=-1;
  public static int pendingNoticeId=-1;
  /**
   * Row last selected in the main menu. It is stored on select in state 18 and restored each time
   * setState opens 18, because the menu list is rebuilt there.
   */
  public static int mainMenuSelection=0;
  /**
   * Set to 84 by states 58 and 60 before worker slot 7 starts; state 59 checks for 84 when
   * choosing its message and then sets it back to 255.
   */
  public static int screenFlag=255;
  /**
   * Set true when a difficulty is chosen in state 49, or set by dialog 33 to the user's answer
   * when its success state is 55 or 19.
   */
  public static boolean confirmPending=false;
  public static boolean confirmYes = false;
  /**
   * Step counter shared by boot states 3 and 5. State 3 runs one init step per frame and state 5
   * passes it to loadStep, so each long step gets its own frame and the dots keep animating.
   */
  public static int initStep=0;
  public static boolean busy=false;
  public static boolean loadingDone=false;
  public static boolean paused=false;

  /**
   * Starts at 2, which update moves straight to 3 without calling setState. Values of 100 and
   * above belong to GameFlow, and both setState and update forward them there.
   */
  public static int state               =2;
  public static int startMenuMode       =-1;
  /**
   * Where a select in state 59 goes; -1 sends it to the main menu, 18.
   */
  public static int nextStateOverride         =-1;

  public static Font bodyFont;
  public static Font titleFont;
  public static Font valueFont;

  /**
   * Answer of the last dialog 33: true when the row with text id 570360199 was chosen. States 7
   * and 8 copy it into Actions.soundEnabled.
   */
  public static boolean confirmed;

  /**
   * Targets for dialogs 33 and 63: success on the yes row, fail otherwise. The fail default 1 pops
   * the back stack, so No returns to the screen that opened the dialog. Both are reset to 0 and 1
   * on leaving the dialog, so the callers here set the success state again each time before
   * entering 33.
   */
  public static int confirmSuccessState;
  public static int confirmFailState=1;
  private static int pendingSelect;
  /**
   * URL shown or opened in the upsell flow. setState(38) copies GameController.upsellUrl here, and
   * entering state 18 clears it.
   */
  public static String pendingName;
  private static boolean initDone=false;

  // each entry holds a state in the low 16 bits and the list selection above it
  public static int[] stateStack = new int[10];
  /**
   * Number of entries in stateStack, which holds at most 10. pushState writes at stackTop and then
   * increments; setState(1) decrements and then reads. Root screens such as 18, 31, 40, 42, 59 and
   * 66 reset it to 0, and any state of 100 and up clears it too.
   */
  public static int stackTop = 0;

  /**
   * Draw position of currentSprite in states 9 to 11 and of the wipe in 13. update resets both to
   * originX and originY every frame before the state logic, and only state 9 moves them.
   */
  private static int animX;
  private static int animY;
  /**
   * Splash geometry, set by setState(9) and again by onResize. slideDistance is how far the logo
   * slides, maxY is its centred top and also its bounce height, and originX and originY are its
   * resting top-left corner.
   */
  private static int slideDistance;
  private static int maxY;
  /**
   * Per-state counter reset on entry: milliseconds in states 9 and 13, frame number in state 10.
   */
  private static int count;
  private static int originX;
  private static int originY;

  /**
   * Logo image built by loadStep step 1. States 9 to 13 draw it or frames cut from it, and it is
   * set to null when state 13 ends. States 12 and 13, and onResize for 9 to 13, therefore need it
   * non-null.
   */
  public static Sprite loadingSprite;
  private static Sprite currentSprite;
  /**
   * Frames for two phases. setState(9) fills it with three views of the logo (70 px wide, 94 px
   * wide and full width) that state 10 shows in turn. loadSprites later replaces it with the
   * loaded images that states 14 and 15 show one at a time.
   */
  private static Sprite[] spriteFrames;

  /**
   * loadSprites sets loadTotal to 53 and adds one to loadedCount per image. State 12 turns these,
   * plus Strings.loadProgress, into the loading percent.
   */
  private static int loadedCount;
  private static int loadTotal;
  /**
   * Next entry of spriteFrames for the 14/15 slideshow. setState(14) shows it, advances it and
   * copies it into frameProgress, then resets it to 0 once every frame has been shown.
   */
  private static int frameIndex;

  public static int frameProgress;
  /**
   * Whether buildSettingsMenu adds the reset row. It is set true when settings are opened from the
   * main menu and false when they are opened from the options menu in state 32.
   */
  public static boolean showResetRow = true;

  /**
   * False until timer 2, started in state 13, fires in update; until then select and back play no
   * key sounds.
   */
  public static boolean menuSoundsOn;

  /**
   * Set only by setState(4), after it loads the menu fonts, sprite sets and MenuScreen. loadStep
   * steps 8 to 10 skip that work once it is true, so the language-screen path and the direct path
   * each load it once.
   */
  public static boolean uiReady  =false;
  /**
   * Flipped by key 512 in state 27 when cheats are on. Together with cheats, it swaps the about
   * text for a single string.
   */
  private static boolean previewMode=false;

  /**
   * Flipped on every press of key mask 1048576 in update.
   */
  public static boolean toggleFlag=false;

  static String splashText;

  /**
   * Boot-screen dots: resetDots turns them on, tickDots steps dotIndex through 0 to 3 every 200
   * ms, and render in states 2, 3 and 5 draws that many dots.
   */
  static boolean showDots=false;
  static int dotIndex;
  static int dotTimer;

  /**
   * Moves to nextState in three passes. First come leave actions keyed on the old state. Next the
   * request is rewritten (pop, dialog set-up, slideshow stepping). Last, the screen for the final
   * state is set up, unless MenuHandler took it over. The value 1 is never stored as a state: it
   * pops stateStack here or, when produced later in this call, through a recursive call. Soft keys
   * are set and a repaint is requested only on the normal set-up path.
   */
  public static void setState(int nextState)
  {
    // Any running GameFlow load is reset before the state changes.
    if (GameFlow.loading)
    {
      GameFlow.resetLoading();
    }

    int savedSelection=-1;

    // Leave actions are keyed on the state being left and sometimes on the target. Leaving
    // settings by a pop saves them, while going from settings to the volume screen 54 does not.
    switch(state)
    {
      case 22:
        if (nextState==1)
        {
          GameController.saveSettings();
        }
        break;

      // Dialog text and targets are cleared on leaving, so a later dialog cannot reuse them. The
      // fail state goes back to 1, a pop.
      case 33:
      case 63:
        messageArgs[0]=null;
        messageArgs[2]=null;
        confirmSuccessState = 0;
        confirmFailState=1;
        break;

      case 52:
        // The option menu is unloaded only when the user pops back out of it.
        if (nextState==1)
        {
          OptionMenu.unload();
        }
        break;

      default:
        break;
    }

    // Soft-key mask for ActionHandler.setSoftKeys. Screens set 1, 3 or 4, and state 30 sets 2.
    // Later, 2 is ORed in whenever the back stack is non-empty.
    int softRetreat=0;

    switch(nextState)
    {
      // go back to the state on top of the stack
      case 1:
      {
        // Pops the top entry. pushState(22) with row 3 selected stored 22 | 3<<16 = 196630, which
        // splits back into state 22 and savedSelection 3 for the row restore at the end of this
        // method.
        final int pair = stateStack[--stackTop];
        nextState = pair & 0xFFFF;
        savedSelection = pair >>> 16;
      }
      break;

      // Builds the sound question asked after boot: yes goes to 7 and no to 8. The 7/8 pair also
      // makes state 33 use its own pair of row labels.
      case 6:
      {
        confirmSuccessState=7;
        confirmFailState=8;
        messageArgs[0]=Strings.getString(570360131);
        nextState=33;
      }
      break;

      // Slideshow step. While frames remain, the request stays 14 and the next image becomes
      // current. With three frames, the first three calls show frames 0, 1 and 2; the fourth frees
      // them, resets the index and moves to 17, which update sends to the main menu.
      case 14:
      {
        if (frameIndex<spriteFrames.length)
        {
          currentSprite=spriteFrames[frameIndex];
          frameIndex++;
          frameProgress=frameIndex;
          break;
        }
        spriteFrames=null;
        frameIndex=0;
        currentSprite=null;
        nextState=17;
      }
      break;

      // Request 23 becomes a pop, done by the recursive call at the end.
      case 23:
      {
        nextState=1;
      }
      break;

      case 38:
      {
        // With wapType "2" this state shows the page itself, and select then goes to 40, which
        // stores pendingName in GameController.exitUrl before 42. Otherwise it moves on to 39,
        // which shows pendingName in its text.
        pendingName = GameController.upsellUrl;
        if ("2".equals(GameController.wapType))
        {
          TextViewer.open(Strings.getString(570360318), Strings.getString(570360241), bodyFont, 17);
          softRetreat=1;
          break;
        }
        nextState=39;
      }
      break;

      case 49:
      {
        ListMenu.setSelectedIndex(ListMenu.savedRow);
      }
      break;

      case 55:
      {
        if (!LevelManager.hintShown)
        {
        }
      }
      break;

      // Clears the stored player name through Prefs, then pops. The pop is done by the recursive
      // call at the end, because the pop case above has already been passed in this call.
      case 62:
      {
        Prefs.openStore();
        Prefs.playerName="";
        Prefs.sync();
        nextState=1;
      }
      break;

      // Network notice. For one network type it is a plain text page that stays in 64, where
      // select starts the splash and back exits the MIDlet. Otherwise it becomes dialog 33 with
      // "title|body" text. Yes goes to 65 if a background-apps notice is waiting, else to the
      // splash 9; no goes to 42.
      case 64:
      {
        if (GameController.networkType.equals("att"))
        {
          TextViewer.open(GameController.networkText, Strings.getString(0), bodyFont, 20);
          softRetreat=3;
          break;
        }
        confirmSuccessState=9;
        if (GameController.bgAppsNotify!=null)
        {
          confirmSuccessState=65;
        }
        confirmFailState=42;
        messageArgs[0]=Strings.getString(0)+'|'+GameController.networkText;
        nextState=33;
      }
      break;

      // Shows the background-apps notice once. The notice is moved into the dialog and cleared, so
      // states 7, 8 and 64 route here only while it is set.
      case 65:
      {
        confirmSuccessState=9;
        confirmFailState=42;
        messageArgs[0]=GameController.bgAppsNotify;
        GameController.bgAppsNotify=null;
        nextState=33;
      }
      break;

      default:
        break;
    }

    int usedSoftKeyMenu=0;

    // With featureFlags[2], MenuHandler may replace the request. A non-zero replacement other than
    // 33 skips all screen set-up, soft keys and repaint below and is only stored. A replacement of
    // 33 still goes through the dialog set-up.
    if (GameController.featureFlags[2])
    {
      int softMenuState=MenuHandler.redirect(nextState);

      if (softMenuState!=0)
      {
        nextState=softMenuState;
        usedSoftKeyMenu=softMenuState==33 ? 0 : 1;
      }
    }

    if (usedSoftKeyMenu==0)
    {
      // States of 100 and up belong to GameFlow: the back stack is dropped and GameFlow sets up
      // the state.
      if (nextState>=100)
      {
        stackTop=0;
        GameFlow.setState(nextState);
      }
      else
      {
        switch(nextState)
        {
          // Language picker. The UI fonts, sprite sets and MenuScreen are loaded once here, and
          // uiReady makes loadStep skip them later. update picks the language by row index, so
          // languageNames and languageCodes must be in the same order.
          case 4:
          {
            if (!uiReady)
            {
              SpriteBank.loadSet(3, 0);
              SpriteBank.loadSet(5, 0);
              MenuScreen.init();
              bodyFont = new Font(144117322724934037L);
              titleFont = new Font(144116957652713936L);
              valueFont = new Font(144116901818139074L);
              uiReady=true;
            }
            ListMenu.open(Strings.languageNames, null, bodyFont);
            softRetreat=1;
          }
          break;

          // handled in render()
          case 9:
          {
            // Starts the splash: the menu is hidden and three frames are cut from the logo, 70 px
            // wide, 94 px wide and whole, which state 10 shows in turn. The sound started here is
            // stopped and released in state 13.
            MenuScreen.hideMenu();

            int h=loadingSprite.getHeight();

            spriteFrames=new Sprite[3];

            spriteFrames[0]=new Sprite(loadingSprite, 0, 0, 70, h);
            spriteFrames[1]=new Sprite(loadingSprite, 0, 0, 94, h);
            spriteFrames[2]=loadingSprite;

            count=0;
            // Geometry for the splash: slideDistance is half of screen width plus sprite width, and
            // originX centres the sprite. For example, 240 and 180 give slideDistance 210 and originX
            // 30. onResize repeats these formulas and must stay in step.
            slideDistance=(GameController.screenWidth+loadingSprite.getWidth())>>1;
            // maxY centres the logo vertically and also sets the bounce in state 9, where the top
            // moves between maxY and 0.
            maxY=(GameController.screenHeight-h)/2;
            originX=(GameController.screenWidth-loadingSprite.getWidth())/2;
            originY=maxY;

            Actions.play(184549768, false);
          }
          break;

          // handled in render()
          case 10:
          {
            // Frame animation. Timer 1 repeats every 250 ms and each tick advances count, so the
            // three frames take about 750 ms before state 11.
            count=0;
            animX=originX;
            animY=originY;
            Timer.startRepeating(1, 250);
          }
          break;

          // handled in render()
          case 11:
          {
            // Holds the whole logo for 800 ms, or until select, before loading starts.
            currentSprite=loadingSprite;
            Timer.start(1, 800);
          }
          break;

          // handled in render()
          case 12:
          {
            // Places the loading text 10 px below the logo, clamped to the last line of the
            // screen. With screen height 320, originY 130, logo height 60 and font height 15, the
            // sum is 215 and the clamp is 305, so y is 215. Worker slot 0 is started here, and
            // update waits until that slot is empty.
            int y=Math.min(GameController.screenHeight-bodyFont.getHeight(), originY+ loadingSprite.getHeight()+bodyFont.getHeight()+10);

            LoadingDots.start(Strings.getString(570360296), bodyFont, y, false);
            GameController.startThread(0,null);
          }
          break;

          // handled in render()
          case 13:
          {
            // count restarts for the stripe wipe that render draws.
            count=0;

            MenuScreen.hideMenu();
            // Timer 1 ends state 13 after one second. Timer 2 fires after 8 s in update, which
            // stops the sound and sets menuSoundsOn so key sounds can play from then on.
            Timer.start(1, 1000);
            Actions.stop();
            Actions.release(184549768);
            if (!GameController.noSfx)
            {
              Actions.play(184549802, false);
            }
            Timer.start(2, 8000);
          }
          break;

          case 18:
          {
            // Main menu, rebuilt each time so its rows follow the current flags. The last selected
            // row is restored, and the stack is cleared because this is the root screen, where
            // Back becomes an exit question.
            buildMainMenu();
            ListMenu.open(mainMenuItems, null, null, bodyFont, 50331908);
            ListMenu.setSelectedIndex(mainMenuSelection);
            pendingName=null;

            softRetreat=3;
            stackTop=0;
          }
          break;

          case 20:
          {
            // Opens the entry at DetailViewer.startIndex only when entries are loaded. With none,
            // nothing opens and only the soft keys change.
            if (EntryStore.entries!=null)
            {
              DetailViewer.total=EntryStore.entryCount;
              DetailViewer.index=DetailViewer.startIndex;
              DetailViewer.open(EntryStore.entries[DetailViewer.index].title, EntryStore.entries[DetailViewer.index].body, Strings.getString(570360191), bodyFont);
            }
          }
          break;

          case 21:
          {
            TextViewer.open(Strings.getString(0), null, bodyFont, 17);
          }
          break;

          case 22:
          {
            // Settings list; update handles reopening it after each change.
            buildSettingsMenu();
            ListMenu.open(settingsMenuItems, Strings.getString(570360178), bodyFont);

            softRetreat=4;
          }
          break;

          case 24:
          {
            resetProfile();
          }
          break;

          case 25:
          {
            // Help topics; the last topic is added only after GameController.initialized. update
            // matches these rows by text, and the row with id 570360140 leads to the difficulty
            // list 29 instead of a page.
            Vector v = new Vector();
            v.addElement(Strings.getString(570360226));
            v.addElement(Strings.getString(570360098));
            v.addElement(Strings.getString(570360140));
            v.addElement(Strings.getString(570360329));
            v.addElement(Strings.getString(570360210));
            if (GameController.initialized)
            {
              v.addElement(Strings.getString(570360317));
            }
            ListMenu.open(TextUtil.toArray(v), Strings.getString(570360208), bodyFont);
            softRetreat=1;
          }
          break;

          case 26:
          {
            // Shows the page picked in state 25. Only title id 570360302 takes arguments, which
            // are filled from GameController.controlTable.
            String title=Strings.getString(pendingTitleId);

            if (pendingTitleId==570360302)
            {
              title = TextUtil.format(title, GameController.controlTable);
            }
            TextViewer.open(title, Strings.getString(pendingNoticeId),bodyFont,20);
          }
          break;

          case 27:
          {
            String s;
            // About text in three forms. Preview mode with cheats shows a single string, and
            // cheats alone add a build tag line to the normal text. The credits URL and its line
            // appear only once GameController.initialized is set, and the data folder line only
            // when Prefs.hasDataDir is set.
            if ((previewMode) && (GameController.cheatsEnabled))
            {
              s = Strings.getString(570360197);
            }
            else if (GameController.cheatsEnabled)
            {
              s = "Guitar Hero Warriors of Rock Mobile\nv" + GameController.version + "\n" +
              Strings.getString(570360261)+ Strings.getString(570360161) + "\n\n" +
              (GameController.initialized ? GameController.creditsUrlString + "\n" : "") +
              (GameController.initialized ? Strings.getString(570360174) : "") +
              (Prefs.hasDataDir ? TextUtil.format(Strings.getString(570360265), new String[]{"GH6_DATA/"}) : "")+
              "\n"+"$Name: GHERO6_20101109-1156_J $";
            }
            else
            {
              s = "Guitar Hero Warriors of Rock Mobile\nv" + GameController.version + "\n" +
              Strings.getString(570360261)+ Strings.getString(570360161) + "\n\n" +
              (GameController.initialized ? GameController.creditsUrlString + "\n" : "") +
              (GameController.initialized ? Strings.getString(570360174) : "") +
              (Prefs.hasDataDir ? TextUtil.format(Strings.getString(570360265), new String[]{"GH6_DATA/"}) : "");
            }
            TextViewer.open(s, Strings.getString(570360158),bodyFont,20);
          }
          break;

          case 28:
          {
            // Two texts under the same heading, picked by whether the full song list is present.
            if (!GameController.completeSonglist)
            {
              TextViewer.open(Strings.getString(570360149),Strings.getString(570360135),bodyFont,20);
            }
            else
            {
              TextViewer.open(Strings.getString(570360259),Strings.getString(570360135),bodyFont,20);
            }
          }
          break;

          case 29:
          {
            // These are the same four ids as difficultyNameIds, so update can turn the matched
            // text into difficultyIndex.
            Vector v = new Vector();
            v.addElement(Strings.getString(570360180));
            v.addElement(Strings.getString(570360253));
            v.addElement(Strings.getString(570360268));
            v.addElement(Strings.getString(570360324));
            ListMenu.open(TextUtil.toArray(v), Strings.getString(570360140), bodyFont);

            softRetreat=3;
          }
          break;

          case 30:
          {
            // The header is the difficulty name; the page is its title, a blank line, then the
            // body.
            final String headerText = Strings.getString(difficultyNameIds[difficultyIndex]);
            String s = Strings.getString(difficultyTitleIds[difficultyIndex]);
            String body = Strings.getString(difficultyBodyIds[difficultyIndex]);
            TextViewer.open(s+"\n\n"+body,	headerText, bodyFont, 20);
            softRetreat=2;
          }
          break;

          case 31:
          {
            // Clears the stack and the key state; update then stops audio and moves to 100.
            stackTop=0;
            ActionHandler.keyState=0;
          }
          break;

          case 32:
          {
            // Options menu; Back here returns to GameFlow.returnState instead of popping.
            buildOptionsMenu();
            ListMenu.open(optionsMenuItems, Strings.getString(570360330), bodyFont);
            softRetreat=1;
          }
          break;

          case 33:
          case 63:
          {
            // message format is "title|body"
            String s=messageArgs[0];

            // Splits at the first '|', so "A|B|C" gives title "A" and body "B|C". With no '|' the
            // whole text is the title and body stays null; a null message gives a null title.
            String title=s;
            String body=null;

            if (s!=null)
            {
              int i=s.indexOf('|');

              if (i!=-1)
              {
                title=s.substring(0, i);
                body=s.substring(i+1);
              }
            }

            messageArgs[1]=title;
            messageArgs[2]=body;

            // There are three row sets: the soft-key menu's two options, the special pair for the
            // sound question (success 7, fail 8), or confirmItems. The special pair and
            // confirmItems hold the same two string ids in opposite order, and update decides by
            // text, not index.
            if ((body!=null) && (body.equals(MenuHandler.SOFT_KEY_MENU_STRING)))
            {
              ListMenu.open(new String[]{MenuHandler.SOFT_KEY_OPTION_1, MenuHandler.SOFT_KEY_OPTION_2}, messageArgs[1], messageArgs[2], bodyFont, 50331909);
            }
            else
            {
              if ((confirmSuccessState==7) && (confirmFailState==8))
              {
                ListMenu.open(new String[]{Strings.getString(570360199), Strings.getString(570360219)}, messageArgs[1], messageArgs[2], bodyFont, 50331909);
              }
              else
              {
                ListMenu.open(confirmItems, messageArgs[1], messageArgs[2], bodyFont, 50331909);
              }
            }
            softRetreat=1;
            // The soft-key menu dialog uses mask 3 instead of 1.
            if ((body!=null) && (body.equals(MenuHandler.SOFT_KEY_MENU_STRING)))
            {
              softRetreat=3;
            }
          }
          break;

          case 39:
          {
            // Each '|' in the text becomes a line break, and %0s is replaced with pendingName, the
            // upsell URL.
            TextViewer.open(TextUtil.replace(TextUtil.replace(Strings.getString(570360339), "|", "\n"), "%0s", pendingName),	Strings.getString(570360241),bodyFont,17);
          }
          break;

          case 40:
          case 42:
          {
            // The menu is hidden and the stack cleared. From 40, update then copies pendingName to
            // GameController.exitUrl and goes to 42.
            MenuScreen.hideMenu();
            stackTop=0;
          }
          break;

          case 49:
          {
            String[] items;
            // With twoDifficulties the middle entry is absent, and since rows are matched by text,
            // difficulty 1 cannot be chosen then.
            if (RhythmGame.twoDifficulties)
            {
              items=new String[]{Strings.getString(570360065), Strings.getString(570360067)};
            }
            else
            {
              items=new String[]{Strings.getString(570360065), Strings.getString(570360066), Strings.getString(570360067)};
            }
            ListMenu.open(items, Strings.getString(570360064),bodyFont);
            // Reopened at ListMenu.savedRow, the row saved when a difficulty was last chosen.
            ListMenu.setSelectedIndex(ListMenu.savedRow);
            softRetreat=3;
          }
          break;

          case 50:
          {
            // Song list. The previous chart is released before the list layout loads.
            Actions.release(RhythmGame.chartId);
            Engine.loadLayout(50331910);

            ExpandableList.open(null, (int[][])null, Strings.getString(570360133), bodyFont);

            // The stack is rebuilt so Back from the list goes to difficulty 49 and then to the
            // main menu 18. With featureFlags[2] there is no difficulty screen, and Back goes
            // straight to 18. pushState stores the current list row with each entry.
            stackTop=0;

            pushState(18);
            if (!GameController.featureFlags[2])
            {
              pushState(49);
            }
            softRetreat=3;

            // practiceEnabled unlocks every level, but without a complete song list the next block
            // overrides it. Levels from 1 up are locked, and level i+1 opens when level i has a
            // non-zero best score. Best scores 500, 0, 0 leave level 1 open and level 2 locked.
            if (RhythmGame.practiceEnabled)
            {
              for (int i = 0; i < LevelManager.levels.length; i++)
              {
                LevelManager.levels[i].unlocked=true;
              }
            }

            if (!GameController.completeSonglist)
            {
              for (int i = 1; i < LevelManager.levels.length; i++)
              {
                LevelManager.levels[i].unlocked = false;
              }
              for (int i = 0; i < LevelManager.levels.length; i++)
              {
                if (LevelManager.levels[i].getMaxScore() != 0 && (i+1) < LevelManager.levels.length)
                {
                  LevelManager.levels[i + 1].unlocked = true;
                }
              }
            }
          }
          break;

          case 51:
          {
            // The name typed here is read in update, stored in PlayerProfile.playerName, and
            // followed by the difficulty list.
            NameEntry.open(Strings.getString(570360177), Strings.getString(570360127), 0, GameController.screenHeight>>3, GameController.screenWidth, GameController.halfHeight>>1, GameController.halfHeight, bodyFont);
            softRetreat=1;
            Engine.loadLayout(50331909);
          }
          break;

          case 52:
          {
            OptionMenu.open(Strings.getString(570360310));
          }
          break;

          case 53:
          {
            // Starts worker slot 9 behind a loading screen. update waits for 100 percent and an
            // empty slot, then opens OptionMenu in 52.
            GameController.startThread(9, null);
            LoadingScreen.startScreen(Strings.getString(570360296), Strings.getString(570360296));
          }
          break;

          case 54:
          {
            String[] items = new String[6];
            items[0]=Strings.getString(570360273);
            items[1]=Strings.getString(570360301);
            items[2]=Strings.getString(570360271);
            items[3]=Strings.getString(570360171);
            items[4]=Strings.getString(570360132);
            items[5]=Strings.getString(570360114);
            ListMenu.open(items, Strings.getString(570360323), bodyFont);
            if (Actions.soundEnabled)
            {
              // Initial row from the volume: 100 gives row 0, and 60 gives 5 - 3 = 2, the row that
              // update maps back to 60. With sound off the last row, 5, is chosen.
              ListMenu.setSelectedIndex(5 - Actions.volume / 20);
            }
            else
            {
              ListMenu.setSelectedIndex(5);
            }
            softRetreat=3;
          }
          break;

          case 55:
          {
            // Loading before the song list. With featureFlags[2] the difficulty is forced to 0 and
            // worker slot 6 always runs. Otherwise slot 6 runs only until the hint has been shown
            // once. After that, percent is set to 100 at once, so update moves to 50 as soon as
            // slot 6 is empty and levels are loaded.
            if (GameController.featureFlags[2])
            {
              GameFlow.difficulty=0;
              MenuScreen.hideMenu();
              LoadingScreen.startScreen(Strings.getString(570360296), Strings.getString(570360139));
              GameController.startThread(6, null);
              break;
            }
            MenuScreen.hideMenu();
            LoadingScreen.startScreen(Strings.getString(570360296), Strings.getString(570360139));
            if (!LevelManager.hintShown)
            {
              GameController.startThread(6, null);
              break;
            }
            LoadingScreen.percent=100;
          }
          break;

          case 56:
          {
            // Cheat toggle list, using soft mask 4 like the settings list.
            buildToggleMenu();
            ListMenu.open(toggleMenuItems, Strings.getString(570360203), bodyFont);

            softRetreat=4;
          }
          break;

          case 57:
          {
            // Debug tuning list; update changes one value per select and reopens it on the same
            // row.
            buildDebugMenu();
            ListMenu.open(debugMenuItems, Strings.getString(570360204), bodyFont);
            softRetreat=4;
          }
          break;

          case 58:
          case 60:
          {
            // Network run. Soft keys are cleared, GameFlow gets the body font and a zeroed timer,
            // audio stops and worker slot 7 starts. screenFlag 84 lets state 59 tell this path
            // apart. In update, state 58 ticks GameFlow until slot 7 empties, then goes to the
            // main menu.
            ActionHandler.setSoftKeys(0);
            GameFlow.canvasFont=bodyFont;
            GameFlow.timerMs=0;

            MenuScreen.hideMenu();
            LoadingScreen.startScreen(Strings.getString(570360290), Strings.getString(0));

            screenFlag=84;
            Actions.stop();
            GameController.startThread(7, null);
          }
          break;

          case 59:
          {
            // Result page after a network run. Streams are closed first, then screenFlag and
            // ScoreClient.resultCode are reset for the next run. The stack is cleared, so select
            // goes to 18 or to nextStateOverride.
            ScoreClient.closeStreams();

            final String title;
            String error;

            if ((screenFlag==84) && (ScoreClient.resultCode==ScoreClient.serverErrorCode))
            {
              title=Strings.getString(0);
              error=Strings.getString(0);
            }
            else if (Prefs.profileReset)
            {
              title=Strings.getString(0);
              error=Strings.getString(0);
            }
            else
            {
              title=Strings.getString(0);
              error=Strings.getString(0);
            }

            screenFlag=255;
            ScoreClient.resultCode=1;
            TextViewer.open(title, error, bodyFont, 17);
            stackTop=0;
            softRetreat=1;
          }
          break;

          case 61:
          {
            // Features submenu: help 25, songs 28 and about 27, matched by text in update.
            Vector featuresVector = new Vector(3);

            featuresVector.addElement(Strings.getString(570360208));
            featuresVector.addElement(Strings.getString(570360135));
            featuresVector.addElement(Strings.getString(570360158));
            ListMenu.open(TextUtil.toArray(featuresVector), Strings.getString(570360300), bodyFont);
            softRetreat=1;
          }
          break;

          case 66:
          {
            // Text page that clears the stack and GameFlow.selectedIndex; select then moves to the
            // song list 50.
            TextViewer.open(Strings.getString(0), Strings.getString(0), bodyFont, 17);
            stackTop=0;
            GameFlow.selectedIndex=-1;
            softRetreat=1;
          }
          break;

          default:
            break;
        }

        // Any screen opened while the stack holds entries gets 2 added to its mask, so 1 becomes
        // 3.
        if (stackTop>0)
        {
          softRetreat|=2;
        }

        ActionHandler.setSoftKeys(softRetreat);

        GameController.needsRepaint=true;
      }
    }

    // nextState can still be 1 here when set-up produced it: states 23 and 62, or a MenuHandler
    // redirect. The pop case has already run in this call, so a recursive call does the pop, and
    // the old state's leave actions run again with target 1.
    if (nextState==1)
    {
      setState(nextState);
    }
    else
    {
      state=nextState;
    }

    // Restores the row saved with a popped state once the list is open. 49 is left out because it
    // restores its own savedRow.
    if ((ListMenu.active) && (savedSelection!=-1) && (nextState!=49))
    {
      ListMenu.setSelectedIndex(savedSelection);
    }

  }

  /**
   * Per-frame driver. It reads input, plays key sounds, and lets Engine defer or replay select and
   * back. It then takes the next state from a MenuHandler redirect, from GameFlow for states of
   * 100 and up, or from this class's back, select and per-state rules, in that order. A next state
   * of 0 means stay; anything else goes through setState at the end.
   */
  public static void update(int delta)
  {
    if (showDots)
    {
      tickDots(delta);
    }

    if (ActionHandler.isPressed(1048576))
    {
      toggleFlag=!toggleFlag;
    }

    if ((ScoreClient.debugMode) && (ScoreClient.requestPending))
    {
      // ScoreClient.debugExtra adds up frame time while a request is pending; render shows it in
      // the debug overlay.
      ScoreClient.debugExtra+=delta;
    }

    MenuScreen.updateInput(delta);

    // gotoSelect (key 16 or a touch release) drives the splash and timer states. select (key 16 or
    // mask 4194304) drives list choices. gotoBack covers two back masks.
    boolean gotoSelect=ActionHandler.isPressed(16)||TouchInput.justReleased;
    boolean gotoBack=ActionHandler.isPressed(8388608)||ActionHandler.isPressed(2097152);
    boolean select=(ActionHandler.isPressed(16))||(ActionHandler.isPressed(4194304));

    if ((TouchInput.justPressed) && ((state==59) || (state==105) || (state==104) || (state==66) || (state==38) || (state==34) || (state==36)))
    {
      ActionHandler.release(16);
    }

    // Ends the sound started in state 13 and turns on key sounds.
    if ((Timer.isRunning(2)) && (Timer.tick(2, delta)))
    {
      Actions.stop();
      menuSoundsOn=true;
    }

    if ((!GameController.noSfx) && (menuSoundsOn) && (gotoBack) && (ActionHandler.backKey!=-1))
    {
      Actions.stop();
      Actions.play(184549711, false);
    }

    // No select sound plays in the loading, splash and volume states, or on the settings row whose
    // text starts with id 570360166. That row calls toggleSoundOrVibration, which plays or stops
    // sound itself.
    if ((!GameController.noSfx) && (menuSoundsOn) && (select) && (ActionHandler.selectKey!=-1)
        && (state!=103)
        && (state!=54)
        && (state!=55)
        && (state!=60)
        && (state!=14)
        && (state!=9)
        && (state!=10)
        && (state!=11)
        && (state!=12)
        && (state!=13)
        && (state!=22 || !ListMenu.getSelectedItem().startsWith(Strings.getString(570360166))))
    {
      Actions.stop();
      Actions.play(184549824, false);
    }

    // When Engine.state is 0 or 1, a select or back press is not acted on this frame. Instead it
    // is stored on Engine, the local flags are cleared and Engine.open() is called. On the frame
    // when Engine.state is 4, the stored flags become this frame's input, Engine drops to -1, the
    // menu is hidden and ActionHandler.lastPressTime is set back. Any other Engine.state leaves
    // the input as read.
    if ((Engine.state!=1) && (Engine.state!=0))
    {
      if (Engine.state==4)
      {
        gotoSelect=Engine.tapped;
        select=Engine.selected;
        gotoBack=Engine.back;
        Engine.tapped=false;
        Engine.selected=false;
        Engine.back=false;
        Engine.state=-1;

        MenuScreen.hideMenu();

        ActionHandler.lastPressTime=-1000;
      }
    }
    else
    {
      boolean go=false;

      if ((ActionHandler.selectKey!=-1) && (select))
      {
        go=true;
      }

      if ((ActionHandler.backKey!=-1) && (gotoBack))
      {
        go=true;
      }

      if (go)
      {
        Engine.selected=select;
        Engine.back=gotoBack;
        gotoSelect=false;
        gotoBack=false;
        select=false;

        Engine.open();
      }
    }

    int nextState=0;

    // The cheat key combo is tracked only on the about page.
    if ((state==27) && (GameController.cheatsEnabled))
    {
      GameFlow.updateKeyCombo();
    }

    // Back resumes the paused state. The back key is let go of here, as GameFlow pauses again
    // while it is held.
    if ((state==32) && gotoBack)
    {
      nextState=GameFlow.returnState;
      ActionHandler.release(2097152);
    }

    // Reset every frame, so any state other than 9 draws the sprite at rest.
    animX=originX;
    animY=originY;

    int redirected=0;

    if (GameController.featureFlags[2])
    {
      redirected=MenuHandler.update(delta);
    }

    // A MenuHandler redirect wins, then GameFlow for states of 100 and up, then the rules below.
    if (redirected!=0)
    {
      nextState=redirected;
    }
    else if (state>=100)
    {
      nextState=GameFlow.updateState(delta);
    }
    else
    {
      // On Back, difficulty 49 always returns to the main menu and drops the stack; elsewhere a
      // non-empty stack pops. On the main menu, Back asks the exit question and pushes 18, so No
      // (fail state 1) comes back to it.
      if (gotoBack)
      {
        if (state==49)
        {
          nextState=18;
          stackTop=0;
        }
        else if (stackTop>0)
        {
          nextState=1;
        }
        else if (state == 18)
        {
          messageArgs[0]=Strings.getString(570360245);
          if (GameController.featureFlags[2])
          {
            MenuHandler.exitRequested = true;
            confirmSuccessState = 35;
          }
          else
          {
            confirmSuccessState = 42;
          }
          nextState=33;
          pushState(state);
        }
        else if (state == 64)
        {
          // On the network notice for one network type, Back exits the MIDlet.
          if (GameController.networkType.equals("att"))
          {
            GameController.midlet.notifyDestroyed();
          }
        }
        else if (GameController.featureFlags[2])
        {
          // Extra Back rules for MenuHandler screens: 35 and 36 go to the main menu. The soft-key
          // menu dialog goes to 42 when exit was requested, else to 18.
          if ((gotoBack) && ((state == 35)||(state == 36)))
          {
            nextState = 18;
          }

          if ((gotoBack) && ((messageArgs[2]!=null) && (messageArgs[2].equals(MenuHandler.SOFT_KEY_MENU_STRING))))
          {
            nextState = MenuHandler.exitRequested?42:18;
          }
        }
      }

      // Select is ignored when back is also pressed this frame. The index and text are read before
      // any branch, so later code can reopen a rebuilt list on the same row.
      if ((select) && !gotoBack)
      {
        int index=ListMenu.getSelectedIndex();

        String selectedItem=ListMenu.getSelectedItem();

        switch(state)
        {
          case 18:
          {
            mainMenuSelection = ListMenu.selectedIndex;
            // Rows are matched by text against the same string ids that buildMainMenu uses, so
            // their order can change. Text that matches nothing, such as the last row, asks the
            // exit question.
            if (selectedItem.equals(Strings.getString(570360279)))
            {
              GameFlow.mode=0;
              nextState= 49;
            }
            else if (selectedItem.equals(Strings.getString(570360263)))
            {
              GameFlow.mode=1;
              nextState= 49;
            }
            else if (selectedItem.equals(Strings.getString(570360157)))
            {
              GameFlow.mode=0;
              nextState= 55;
            }
            else if (selectedItem.equals(Strings.getString(570360310)))
            {
              nextState=53;
            }
            else if (selectedItem.equals(Strings.getString(570360191)))
            {
              if (GameController.featureFlags[2])
              {
                nextState=37;
              }
            }
            else if (selectedItem.equals(Strings.getString(570360178)))
            {
              nextState=22;
              showResetRow=true;
            }
            else if (selectedItem.equals(GameController.upsellMenu==null?Strings.getString(570360241):GameController.upsellMenu))
            {
              nextState=38;
            }
            else if ((GameController.featureFlags[2]) && (selectedItem.equals(messageArgs[3])))
            {
              // MenuHandler row: MenuHandler starts on its first page and returns to 18.
              // featureFlags[1] picks state 43 over 35.
              pendingSelect = 1;
              MenuHandler.page = MenuHandler.startPage;
              MenuHandler.returnState =  18;

              if (GameController.featureFlags[1])
              {
                nextState=43;
              }
              else
              {
                nextState=35;
              }
            }
            else if (selectedItem.equals(Strings.getString(570360300)))
            {
              nextState = 61;
            }
            else if (selectedItem.equals(Strings.getString(570360203)))
            {
              nextState = 56;
            }
            else if (selectedItem.equals(Strings.getString(570360204)))
            {
              nextState =  57;
            }
            else if (selectedItem.equals("Test"))
            {
              nextState =  58;
            }
            else
            {
              messageArgs[0]=Strings.getString(570360245);
              if (GameController.featureFlags[2])
              {
                MenuHandler.exitRequested = true;
                confirmSuccessState = 35;
              }
              else
              {
                confirmSuccessState = 42;
              }
              nextState=33;
            }
          }
          break;

          case 22:
          {
            if (selectedItem.equals(Strings.getString(0)))
            {
              messageArgs[0]=Strings.getString(570360322);
              confirmSuccessState = 62;
              nextState=33;
            }
            // Reset asks first. Yes runs 24 (resetProfile), which update pops straight back to
            // this list. The break skips the reopen below, because the dialog replaces this list.
            if (selectedItem.equals(Strings.getString(570360260)))
            {
              messageArgs[0]=Strings.getString(570360173);
              confirmSuccessState = 24;
              nextState=33;
              break;
            }
            // Prefix match, because the volume row has its current level appended.
            if (selectedItem.startsWith(Strings.getString(570360323)))
            {
              nextState=54;
            }
            else if (selectedItem.startsWith(Strings.getString(570360166)))
            {
              toggleSoundOrVibration(false);
            }

            // Rebuilt and reopened on the same row so changed values show in the labels.
            buildSettingsMenu();
            ListMenu.items=settingsMenuItems;
            ListMenu.open(settingsMenuItems, Strings.getString(570360178), bodyFont);
            ListMenu.setSelectedIndex(index);
          }
          break;

          case 25:
          {
            // Each topic sets the page ids that state 26 reads. The difficulty topic goes to 29
            // instead and breaks before the move to 26.
            if (selectedItem.equals(Strings.getString(570360226)))
            {
              pendingNoticeId=570360226;
              pendingTitleId=570360302;
            }
            else if (selectedItem.equals(Strings.getString(570360098)))
            {
              pendingNoticeId=570360098;
              pendingTitleId=570360099;
            }
            else if (selectedItem.equals(Strings.getString(570360329)))
            {
              pendingNoticeId=570360329;
              // The title id depends on whether the full song list is present.
              if (!GameController.completeSonglist)
              {
                pendingTitleId=570360125;
              }
              else
              {
                pendingTitleId=570360118;
              }
            }
            else if (selectedItem.equals(Strings.getString(570360210)))
            {
              pendingNoticeId=570360210;
              pendingTitleId=570360195;
            }
            else if (selectedItem.equals(Strings.getString(570360317)))
            {
              pendingNoticeId=570360317;
              pendingTitleId=570360196;
            }
            else if (selectedItem.equals(Strings.getString(570360140)))
            {
              nextState=29;
              break;
            }
            nextState=26;
          }
          break;

          case 29:
          {
            // Choosing the third name, for example, sets difficultyIndex 2, and state 30 shows
            // entry 2 of each table. Text that matches none keeps the previous index.
            if (selectedItem.equals(Strings.getString(570360180)))
            {
              difficultyIndex=0;
            }
            else if (selectedItem.equals(Strings.getString(570360253)))
            {
              difficultyIndex=1;
            }
            else if (selectedItem.equals(Strings.getString(570360268)))
            {
              difficultyIndex=2;
            }
            else if (selectedItem.equals(Strings.getString(570360324)))
            {
              difficultyIndex=3;
            }
            nextState=30;
          }
          break;

          case 32:
          {
            // Resume releases the chart and hands control back to GameFlow at 100.
            if (selectedItem.equals(Strings.getString(570360223)))
            {
              Actions.release(RhythmGame.chartId);
              nextState=100;
            }
            else if (selectedItem.equals(Strings.getString(570360133)))
            {
              // This row asks first; yes reloads the song list 50.
              messageArgs[0]=Strings.getString(570360198);
              confirmSuccessState = 50;
              nextState=33;
            }
            else if (selectedItem.equals(Strings.getString(570360323)))
            {
              nextState=54;
            }
            else if (selectedItem.startsWith(Strings.getString(570360178)))
            {
              nextState=22;
              showResetRow=false;
            }
            else if (selectedItem.startsWith(Strings.getString(570360166)))
            {
              // The sound toggle reopens 32 without a push, because the push below skips a next
              // state of 32.
              toggleSoundOrVibration(false);
              buildOptionsMenu();
              nextState=32;
            }
            else if (selectedItem.equals(Strings.getString(570360334)))
            {
              // GameFlow loading is reset before the question; yes goes to the main menu 18.
              messageArgs[0]=Strings.getString(570360198);
              GameFlow.resetLoading();
              confirmSuccessState = 18;
              nextState=33;
            }
            else if (selectedItem.equals(Strings.getString(570360208)))
            {
              nextState=25;
            }
            else if (selectedItem.equals(Strings.getString(570360203)))
            {
              nextState=56;
            }
            else if (selectedItem.equals(Strings.getString(570360204)))
            {
              nextState=57;
            }
            ActionHandler.setHighlight(-1);
          }
          break;

          case 49:
          {
            // Difficulty is picked by text, and GameFlow.difficulty becomes 0, 1 or 2. The row is
            // saved for when 49 reopens, and confirmPending is set before loading in 55.
            if (selectedItem.equals(Strings.getString(570360065)))
            {
              GameFlow.difficulty=0;
            }
            else if (selectedItem.equals(Strings.getString(570360066)))
            {
              GameFlow.difficulty=1;
            }
            else if (selectedItem.equals(Strings.getString(570360067)))
            {
              GameFlow.difficulty=2;
            }

            ListMenu.savedRow = ListMenu.selectedIndex;
            confirmPending=true;
            nextState=55;
          }
          break;

          case 50:
          {
            // With featureFlags[2], rows from MenuHandler.itemCount on are MenuHandler entries and
            // lead to 37; the second switch then ignores such a row.
            if ((GameController.featureFlags[2]) && (ExpandableList.cursor >= MenuHandler.itemCount))
            {
              nextState = 37;
            }
          }
          break;

          case 56:
          {
            boolean changed=false;

            // Each match flips one RhythmGame flag, and the list is rebuilt so its On/Off text
            // updates. Rows are matched by prefix, so the prefixes here and in buildToggleMenu
            // must stay the same.
            if (selectedItem.startsWith(Strings.getString(570360255)))
            {
              changed=true;
              RhythmGame.muted=!RhythmGame.muted;
            }
            else if (selectedItem.startsWith(Strings.getString(570360276)))
            {
              changed=true;
              RhythmGame.autoPlay=!RhythmGame.autoPlay;
            }
            else if (selectedItem.startsWith(Strings.getString(570360251)))
            {
              changed=true;
              RhythmGame.skipTimeline=!RhythmGame.skipTimeline;
            }
            else if (selectedItem.startsWith(Strings.getString(570360232)))
            {
              changed=true;
              RhythmGame.disableMiss=!RhythmGame.disableMiss;
            }
            else if (selectedItem.startsWith(Strings.getString(570360115)))
            {
              changed=true;
              RhythmGame.showDebugInfo=!RhythmGame.showDebugInfo;
            }
            else if (selectedItem.startsWith(Strings.getString(570360308)))
            {
              changed=true;
              RhythmGame.easyMode=!RhythmGame.easyMode;
            }
            else if (selectedItem.startsWith("Single key press: "))
            {
              changed=true;
              RhythmGame.noLaneCollision=!RhythmGame.noLaneCollision;
            }
            else if (selectedItem.startsWith(Strings.getString(570360332)))
            {
              changed=true;
              RhythmGame.practiceEnabled=!RhythmGame.practiceEnabled;
            }
            else if (selectedItem.startsWith(Strings.getString(570360122)))
            {
              changed=true;
              RhythmGame.practiceAvailable=!RhythmGame.practiceAvailable;
            }
            else if (selectedItem.startsWith(Strings.getString(570360202)))
            {
              changed=true;
              RhythmGame.perfectionBonus=!RhythmGame.perfectionBonus;
            }

            if (changed)
            {
              buildToggleMenu();
              ListMenu.open(toggleMenuItems, Strings.getString(570360203), bodyFont);
              ListMenu.setSelectedIndex(index);
            }
          }
          break;

          case 57:
          {
            boolean changed=false;

            // Labels are matched by prefix in this order and the first match wins. The colons keep
            // prefixes apart: "Time Sync:" does not match "Time Sync Offset: 0".
            if (selectedItem.startsWith("State Sync"))
            {
              changed = true;
              RhythmGame.waitingForLoad = !RhythmGame.waitingForLoad;
            }
            else if (selectedItem.startsWith("Time Sync:"))
            {
              changed = true;
              RhythmGame.useTimeSync = !RhythmGame.useTimeSync;
            }
            else if (selectedItem.startsWith("TS After Interrupt:"))
            {
              changed = true;
              RhythmGame.timeSyncAfterInterrupt = !RhythmGame.timeSyncAfterInterrupt;
            }
            else if (selectedItem.startsWith("TSO After Interrupt:"))
            {
              changed = true;
              RhythmGame.timeSyncOffsetAfterInterrupt = !RhythmGame.timeSyncOffsetAfterInterrupt;
            }
            else if (selectedItem.startsWith("Time Sync Offset:"))
            {
              // Steps +100 and wraps: 1000 becomes 1100, which is over 1000, so it jumps to -1000.
              // The other numeric rows work the same way. The MIDI and HQ offsets step down by 100
              // and wrap from below -1000 to 1000. The MSQN value steps by 1000 and wraps from
              // above 10000 to 0. Track delay steps by 1 and wraps from above 15 to -15.
              changed = true;
              RhythmGame.timeOffset += 100;
              if (RhythmGame.timeOffset > 1000)
              {
                RhythmGame.timeOffset = -1000;
              }
            }
            else if (selectedItem.startsWith("Realize MIDI"))
            {
              changed = true;
              GameController.realizeMidi = !GameController.realizeMidi;
            }
            else if (selectedItem.startsWith("Realize HQ"))
            {
              changed = true;
              GameController.realizeHq = !GameController.realizeHq;
            }
            else if (selectedItem.startsWith("Prefetch MIDI"))
            {
              changed = true;
              GameController.prefetchMidi = !GameController.prefetchMidi;
            }
            else if (selectedItem.startsWith("Prefetch HQ"))
            {
              changed = true;
              GameController.prefetchHq = !GameController.prefetchHq;
            }
            else if (selectedItem.startsWith("CPET MIDI"))
            {
              changed = true;
              GameController.closeMidi = !GameController.closeMidi;
            }
            else if (selectedItem.startsWith("CPET HQ"))
            {
              changed = true;
              GameController.closeHq = !GameController.closeHq;
            }
            else if (selectedItem.startsWith("Prepare MIDI"))
            {
              changed = true;
              RhythmGame.prepareMidi = !RhythmGame.prepareMidi;
            }
            else if (selectedItem.startsWith("Prepare HQ"))
            {
              changed = true;
              RhythmGame.prepareHq = !RhythmGame.prepareHq;
            }
            else if (selectedItem.startsWith("BPM Rounding:"))
            {
              changed = true;
              RhythmGame.useTempoScale = !RhythmGame.useTempoScale;
            }
            else if (selectedItem.startsWith("BPM Rounding (half):"))
            {
              changed = true;
              RhythmGame.quantizeTempo = !RhythmGame.quantizeTempo;
            }
            else if (selectedItem.startsWith("MIDI Offset"))
            {
              changed = true;
              RhythmGame.initialTime -= 100;
              if (RhythmGame.initialTime < -1000)
              {
                RhythmGame.initialTime = 1000;
              }
            }
            else if (selectedItem.startsWith("HQ Offset:"))
            {
              changed = true;
              RhythmGame.initialTimeAlt -= 100;
              if (RhythmGame.initialTimeAlt < -1000)
              {
                RhythmGame.initialTimeAlt = 1000;
              }
            }
            else if (selectedItem.startsWith("DL Type:"))
            {
              changed = true;
              // Switches stateByte between 0 and 4; any value other than 0 becomes 0.
              GameController.stateByte = (byte)(GameController.stateByte==0?4:0);
            }
            else if (selectedItem.startsWith("MSQN Error:"))
            {
              changed = true;
              RhythmGame.tempoQuantum += 1000;
              if (RhythmGame.tempoQuantum > 10000)
              {
                RhythmGame.tempoQuantum = 0;
              }
            }
            else if(selectedItem.startsWith("Track Delay:"))
            {
              changed = true;
              RhythmGame.trackDelay++;
              if (RhythmGame.trackDelay > 15)
              {
                RhythmGame.trackDelay = -15;
              }
            }
            else if(selectedItem.startsWith("Resume Delay:"))
            {
              changed = true;
              RhythmGame.resumeDelay += 100;
              if (RhythmGame.resumeDelay > 1000)
              {
                RhythmGame.resumeDelay = -1000;
              }
            }

            if (changed)
            {
              buildDebugMenu();
              ListMenu.open(debugMenuItems, Strings.getString(570360204), bodyFont);
              ListMenu.setSelectedIndex(index);
            }
          }
          break;

          case 61:
          {
            if (selectedItem.equals(Strings.getString(570360208)))
            {
              nextState = 25;
            }
            else if (selectedItem.equals(Strings.getString(570360135)))
            {
              nextState = 28;
            }
            else if (selectedItem.equals(Strings.getString(570360158)))
            {
              nextState = 27;
            }
          }
          break;

          // For that network type, select starts the splash at once through setState(9). nextState
          // stays 0, so nothing is pushed.
          case 64:
          {
            if (GameController.networkType.equals("att"))
            {
              setState(9);
            }
          }
          break;

          default:
            break;
        }

        // Any screen reached by a select in the switch above is pushed, so Back returns to it with
        // its row. 32 is left out so that reopening the options list does not stack. Transitions
        // chosen in the next switch are not pushed.
        if ((nextState!=0) && (nextState!=32))
        {
          pushState(state);
        }

        switch(state)
        {
          case 4:
          {
            // Index-based: row i of the language list selects languageCodes[i]; loading then goes
            // on in state 5.
            Strings.setLanguage(Strings.languageCodes[index]);
            nextState=5;
          }
          break;

          case 33:
          {
            // Yes is the row with text id 570360199; anything else takes the fail state. The
            // soft-key menu dialog instead treats MenuHandler.SOFT_KEY_OPTION_1 as yes.
            nextState = selectedItem.equals(Strings.getString(570360199)) ? confirmSuccessState : confirmFailState;
            confirmed = selectedItem.equals(Strings.getString(570360199));
            if ((messageArgs[2]!=null) && (messageArgs[2].equals(MenuHandler.SOFT_KEY_MENU_STRING)))
            {
              nextState = selectedItem.equals(MenuHandler.SOFT_KEY_OPTION_1) ? confirmSuccessState : confirmFailState;
            }
            // confirmPending follows the answer only for success states 55 and 19.
            if (!(confirmed && confirmSuccessState==18) && (confirmSuccessState==55 || confirmSuccessState==19))
            {
              confirmPending=confirmed;
            }
          }
          break;

          case 38:
          {
            if ("2".equals(GameController.wapType))
            {
              nextState=40;
            }
          }
          break;

          case 50:
          {
            // Nothing happens on a MenuHandler row or a locked level. Otherwise the chosen level
            // becomes GameFlow.gameData and the game starts at 100.
            if (((GameController.featureFlags[2]) && (ExpandableList.cursor >= MenuHandler.itemCount)) || (!LevelManager.levels[ExpandableList.cursor].unlocked))
            {
              break;
            }

            GameFlow.gameData = LevelManager.levels[ExpandableList.cursor];
            GameFlow.fontLoaded = true;
            GameFlow.hasAds = false;
            nextState = 100;
          }
          break;

          case 51:
          {
            PlayerProfile.playerName=NameEntry.getName();
            nextState=49;
          }
          break;

          case 54:
          {
            // Rows 0 to 4 set volume 100, 80, 60, 40 and 20 for both Actions and GameFlow. The
            // last row leaves the volume unchanged and switches sound off below.
            if (selectedItem.equals(Strings.getString(570360273)))
            {
              Actions.volume=100;
              GameFlow.musicVolume=100;
            }
            else if (selectedItem.equals(Strings.getString(570360301)))
            {
              Actions.volume=80;
              GameFlow.musicVolume=80;
            }
            else if (selectedItem.equals(Strings.getString(570360271)))
            {
              Actions.volume=60;
              GameFlow.musicVolume=60;
            }
            else if (selectedItem.equals(Strings.getString(570360171)))
            {
              Actions.volume=40;
              GameFlow.musicVolume=40;
            }
            else if (selectedItem.equals(Strings.getString(570360132)))
            {
              Actions.volume=20;
              GameFlow.musicVolume=20;
            }
            else if (selectedItem.equals(Strings.getString(570360114)))
            {
            }
            int topState = stateStack[stackTop] & 0xffff;
            // The last row turns sound off. Any other row applies the new volume, then turns sound
            // back on via toggleSoundOrVibration or plays a sample at the new level.
            if (selectedItem.equals(Strings.getString(570360114)))
            {
              Actions.stop();
              Actions.soundEnabled=false;
            }
            else
            {
              Actions.settingsDirty=true;
              Actions.setVolume(GameFlow.musicVolume);
              if (!Actions.soundEnabled)
              {
                toggleSoundOrVibration(false);
              }
              else
              {
                Actions.stop();
                Actions.play(184549705, false);
              }
            }
            // Always pops back to the screen that opened the volume list.
            nextState=1;
          }
          break;

          case 59:
          {
            if (nextStateOverride==-1)
            {
              nextState=18;
            }
            else
            {
              nextState=nextStateOverride;
            }
          }
          break;

          case 63:
          {
            confirmYes=selectedItem.equals(Strings.getString(570360199));
            nextState=selectedItem.equals(Strings.getString(570360199)) ? confirmSuccessState : confirmFailState;
          }
          break;

          case 66:
          {
            nextState=50;
          }
          break;

          default:
            break;
        }
      }

      // Per-frame work for the current state, which runs whether or not anything was selected.
      switch (state)
      {
        case 2:
        {
          // Assigned directly, without setState, so state 3 gets no soft keys and no screen
          // set-up.
          state = 3;
          SpriteBank.init();

          initStep=0;
          uiReady=false;
        }
        break;

        case 3:
        {
          // One init step per frame, 0 to 7: strings, a first font, config, screen size, settings,
          // prefs, then the level list with the profile. Step 7 applies prefs and opens the
          // language picker only when no language is stored (languageIndex -1).
          switch(initStep)
          {
            case 0:
            {
              Strings.init();
              splashText=Strings.getString(570360296).toString();
              resetDots();
            }
            break;

            case 1:
            {
              bodyFont=new Font(-65536L);
            }
            break;

            case 2:
            {
              GameController.loadConfig(false);
            }
            break;

            case 3:
            {
              GameController.setScreenSize(GameController.canvas.getWidth(), GameController.canvas.getHeight());
            }
            break;

            case 4:
            {
              GameController.loadSettings();
            }
            break;

            case 5:
            {
              Prefs.sync();
            }
            break;

            case 6:
            {
              LevelManager.loadLevelList(false);
              PlayerProfile.load(true);
            }
            break;

            case 7:
            {
              Prefs.apply();
              initStep=0;

              if (Strings.languageIndex==-1)
              {
                nextState=4;
              }
              else
              {
                nextState=5;
              }
            }
            break;

            default:
              break;
          }
          initStep++;
        }
        break;

        case 5:
        {
          // loadStep gets one step per frame until it returns true at step 10; steps with no work
          // simply pass. Then the sound question 6 opens.
          if (loadStep(initStep++))
          {
            initStep=0;
            stopDots();
            nextState=6;
          }
        }
        break;

        case 7:
        case 8:
        {
          // Both answers land here: yes turns sound on and vibration off, and no leaves sound off.
          // A pending background-apps notice is shown before the splash.
          Actions.soundEnabled=confirmed;

          if (Actions.soundEnabled)
          {
            Actions.vibrationEnabled=false;
          }

          if (GameController.bgAppsNotify!=null)
          {
            nextState=65;
          }
          else
          {
            nextState=9;
          }
        }
        break;

        case 9:
        {
          // Frame time is capped at 200 ms, so one long frame moves the slide by at most 200 ms.
          count+=Math.min(delta, 200);

          if (gotoSelect)
          {
            nextState=12;
          }
          else if (count>1500)
          {
            nextState=10;
          }
          else
          {
            // bounce the logo while it slides in from the right
            int b=(count%500)-250;
            // 62500 is 250 squared, so animY falls from maxY when count%500 is 0 to 0 at 250, then
            // rises again. With maxY 100 and count 125, b is -125 and animY is 100*15625/62500 =
            // 25.
            animY=maxY*(b*b)/62500;
            // Slides in from the right edge to originX over 1500 ms. For a 240 px screen and a 180
            // px sprite, slideDistance is 210: count 0 gives x 240 and count 1500 gives x 30.
            animX=GameController.screenWidth-slideDistance+slideDistance*(1500-count)/1500;

            currentSprite=spriteFrames[0];
          }
        }
        break;

        case 10:
        {
          if (gotoSelect)
          {
            nextState=12;
            break;
          }

          // Timer 1 repeats every 250 ms. Once count passes the last of the three frames, state 11
          // holds the full logo.
          if (Timer.tick(1, delta))
          {
            count++;
          }

          if (count<spriteFrames.length)
          {
            currentSprite=spriteFrames[count];
          }
          else
          {
            nextState=11;
          }
        }
        break;

        case 11:
        {
          if ((gotoSelect) || (Timer.tick(1, delta)))
          {
            nextState=12;
          }
        }
        break;

        case 12:
        {
          // Loading ends when worker slot 0 is empty, and the bar is then filled.
          if (GameController.threadPool[0]==null)
          {
            LoadingDots.progress=100;
            nextState=13;
          }
          else
          {
            // The +1 keeps the divisor above zero before loadTotal is set. With loadTotal 53 and
            // 27 items loaded, (27+0)*100/54 gives 50.
            LoadingDots.progress=(loadedCount+Strings.loadProgress)*100/(loadTotal+1);
          }
        }
        break;

        case 13:
        {
          // count grows with frame time, so render's stripes widen until timer 1 fires after one
          // second or select is pressed. The logo is then dropped and the slideshow begins.
          if ((!gotoSelect) && (!Timer.tick(1, delta)))
          {
            count+=delta;
          }
          else
          {
            loadingSprite=null;
            nextState=14;
          }
        }
        break;

        case 14:
        case 15:
        {
          // Each slideshow image shows for 3000 ms or until select. Requesting the same state
          // again makes setState step to the next image; only 14 has that step.
          if (!(Timer.isRunning(0)))
          {
            Timer.start(0, 3000);
          }
          else if ((Timer.tick(0, delta))||(gotoSelect))
          {
            nextState=state;
          }
        }
        break;

        case 17:
        {
          nextState=18;
        }
        break;

        case 24:
        {
          nextState=1;
        }
        break;

        case 27:
        {
          // Key 512 flips previewMode and re-enters 27 so the text is rebuilt.
          if ((ActionHandler.isPressed(512)) && (GameController.cheatsEnabled))
          {
            previewMode=!previewMode;
            nextState=27;
          }
        }
        break;

        case 31:
        {
          Actions.stop();
          nextState=100;
        }
        break;

        case 40:
        {
          GameController.exitUrl = pendingName;
          nextState = 42;
        }
        break;

        case 53:
        {
          // At 100 percent, the state moves on if worker slot 9 is done; if not, the bar restarts,
          // so it loops until the work ends.
          if (LoadingScreen.percent>=100)
          {
            if (GameController.threadPool[9]==null)
            {
              nextState=52;
              break;
            }
            LoadingScreen.resetProgress();
          }
        }
        break;

        case 55:
        {
          if (LoadingScreen.percent>=100)
          {
            // Moves to the song list only once slot 6 is empty and the level list exists. It also
            // marks the hint as shown, so later visits to 55 skip the worker.
            if (GameController.threadPool[6]==null)
            {
              if (LevelManager.levels!=null)
              {
                nextState=50;
                LevelManager.hintShown=true;
              }
              break;
            }
            LoadingScreen.resetProgress();
          }
        }
        break;

        case 58:
        {
          // GameFlow ticks while slot 7 runs.
          GameFlow.tick(delta);
          if (GameController.threadPool[7]==null)
          {
            nextState=18;
          }
        }
        break;

        default:
          break;
      }
    }

    if (nextState!=0)
    {
      setState(nextState);
    }
  }

  static void resetDots()
  {
    dotIndex=0;
    dotTimer=0;
    showDots=true;
  }

  static void stopDots()
  {
    showDots=false;
  }

  /**
   * Every 200 ms of accumulated time, dotIndex advances through 0, 1, 2, 3 and back to 0. The
   * timer restarts at 0, so leftover time is dropped: frames of 150 ms give 150, then 300, which
   * steps and resets.
   */
  static void tickDots(int delta)
  {
    dotTimer+=delta;

    if (dotTimer>=200)
    {
      dotTimer=0;
      dotIndex=(dotIndex+1)%4;
    }
  }

  /**
   * Draws the current state's own screen, then MenuScreen on top, then the network debug overlay.
   * States 9 to 13 request a repaint each frame to keep their animation running.
   */
  public static void render()
  {

    if (state>=100)
    {
      GameFlow.draw();
    }
    else
    {
      switch(state)
      {
        case 2:
        case 3:
        case 5:
        {
          ClipControl.resetClip();
          ClipControl.clear(0);
          Graphics.setColor(0xFFFFFF);

          if (showDots)
          {
            StringBuffer sb = new StringBuffer();
            // The label appears only in state 5; states 2 and 3 show the dots alone.
            if (state>=4)
            {
              sb.append(Strings.getString(570360296));
            }

            for (int i=0; i<dotIndex; i++)
            {
              sb.append('.');
            }

            Graphics.drawString(sb.toString(), GameController.halfWidth, GameController.screenHeight/2, 17);
            if (GameController.cheatsEnabled)
            {
              Graphics.drawString(Prefs.debugInfo, GameController.halfWidth, GameController.screenHeight/2+15, 17);
            }
          }

        }
        break;

        case 9:
        case 10:
        case 11:
        {
          GameController.needsRepaint=true;

          if (currentSprite!=null)
          {
            currentSprite.draw(animX, animY);
          }
        }
        break;

        case 12:
        {
          GameController.needsRepaint=true;
          loadingSprite.draw(originX, originY);

        }
        break;

        case 13:
        {
          GameController.needsRepaint=true;

          Graphics.setColor(0);
          loadingSprite.draw(originX, originY);

          // stripes grow over time to wipe the logo out
          int h=loadingSprite.getHeight()*count*4/1000/10/3+1;

          // Ten black stripes, one at each tenth of the logo height, each h lines thick. With logo
          // height 60 and count 500, h is 60*500*4/1000/10/3+1 = 5. By count 675, h reaches 6, a
          // full tenth, and the logo is covered.
          for (int j=0; j<10; j++)
          {
            int w=loadingSprite.getWidth();

            int y1=animY+(loadingSprite.getHeight()*j/10);

            for (int i=0; i<h; i++)
            {
              Graphics.drawLine(animX, y1+i, animX+w, y1+i);
            }
          }

        }
        break;

        case 14:
        case 15:
        {
          // Slideshow on white, centred on the screen.
          ClipControl.clear(0xFFFFFF);
          currentSprite.drawAnchored(GameController.screenWidth>>1, GameController.screenHeight>>1, 3, 0);
        }
        break;

        default:
          break;
      }
    }

    MenuScreen.render();

    // Network debug values from ScoreClient, drawn over everything with a full-screen clip.
    if (ScoreClient.debugMode)
    {
      Graphics.setColor(0x00FF00);
      Graphics.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
      Graphics.drawString("Nw State: "+ScoreClient.debugStep, 10, 15, 0);
      Graphics.drawString("Nw err state: "+ScoreClient.debugError, 10 ,30, 0);
      Graphics.drawString("Nt err: "+ScoreClient.debugErrorDetail, 10, 45, 0);
      Graphics.drawString("Data Sent: "+ScoreClient.debugRequestLength, 10, 60, 0);
      Graphics.drawString("Data Recv: "+ScoreClient.debugResponseLength, 10, 75, 0);
      Graphics.drawString("Data Time: "+ScoreClient.debugExtra, 10, 90, 0);
    }

  }

  /**
   * Packs the state into the low 16 bits and the current list row above them; setState(1) unpacks
   * it. The state must be below 65536 and the row non-negative for the pair to split back exactly.
   */
  public static void pushState(int state)
  {
    stateStack[stackTop++]=state | ListMenu.getSelectedIndex()<<16;
  }

  /**
   * Called here only with false, from the settings, options and volume screens, so each call flips
   * sound and clears vibration.
   */
  private static void toggleSoundOrVibration(boolean vibration)
  {
    boolean wasSoundOn = Actions.soundEnabled;
    boolean wasVibrationOn = Actions.vibrationEnabled;

    // The trailing "false & ..." terms are always false. With vibration false, sound flips and
    // vibration is cleared. With true, sound is cleared and vibration flips, with an 800 ms buzz
    // when vibration turns on.
    Actions.soundEnabled = !vibration && !wasSoundOn || false & vibration & wasSoundOn;
    Actions.vibrationEnabled = vibration && !wasVibrationOn || false & !vibration & wasVibrationOn;

    if (vibration && !wasVibrationOn)
    {
      Actions.vibrate(800);
    }
    else if (!vibration)
    {
      // With vibration false, sound that was on is stopped and sound that was off plays a
      // sample, because the flag has just been flipped.
      if (wasSoundOn)
      {
        Actions.stop();
      }
      else
      {
        Actions.play(184549705, false);
      }
    }
  }

  /**
   * One boot load step per call, 0 to 10, returning true only at 10. Steps 5 and 6 do nothing, and
   * step 7 builds confirmItems for later dialogs. Steps 8 to 10 load the menu fonts, sprite sets
   * and MenuScreen unless setState(4) already did.
   */
  public static boolean loadStep(int step)
  {
    boolean done = false;

    switch(step)
    {
      case 0:
      {
        Strings.load(Strings.getIds(622264613));
      }
      break;

      case 1:
      {
        loadingSprite = new Sprite(Strings.loadImage(33554908));
        Strings.unload(33554908);
      }
      break;

      case 2:
      {
        Actions.load(184549768);
        Actions.load(184549802);
        Actions.load(184549705);
      }
      break;

      case 3:
      {
        Actions.load(184549824);
        Actions.load(184549814);
        Actions.load(184549711);
      }
      break;

      case 4:
      {
        GameController.loadSettings();
        if (GameController.featureFlags[2])
        {
          MenuHandler.init();

          MenuHandler.load();
        }
      }
      break;

      case 7:
      {
        confirmItems = new String[]{Strings.getString(570360219), Strings.getString(570360199)};
      }
      break;

      case 8:
      {
        if (!uiReady)
        {
          bodyFont = new Font(144117322724934037L);
          titleFont = new Font(144116957652713936L);
          valueFont = new Font(144116901818139074L);
        }
      }
      break;

      case 9:
      {
        if (!uiReady)
        {
          SpriteBank.loadSet(3, 0);
          SpriteBank.loadSet(5, 0);
        }
      }
      break;

      case 10:
      {
        if (!uiReady)
        {
          MenuScreen.init();
        }

        done = true;
      }
      break;

      default:
        break;
    }

    return done;
  }

  /**
   * Loads the slideshow images, counting each in loadedCount for the progress shown in state 12.
   * loadTotal is fixed at 53 rather than taken from the id lists. Strings.backgroundLoad is set
   * while the images load. The result replaces spriteFrames, which states 14 and 15 show in turn.
   */
  public static void loadSprites()
  {
    ThreadUtil.sleep(20L);

    final int ids[] = Strings.getIds(622264614);
    final int frameIds[] = Strings.getIds(622264612);

    loadTotal=53;
    loadedCount=0;

    Strings.load(ids);

    Strings.backgroundLoad=true;

    spriteFrames=new Sprite[frameIds.length];

    for (int i=0; i<frameIds.length; i++)
    {
      spriteFrames[i]=new Sprite(Strings.loadImage(frameIds[i]));
      loadedCount++;
    }

    Strings.backgroundLoad=false;

    GameController.extraText=Strings.getString(570360285);

  }

  private static String[] getVolumeLabels()
  {
    return new String[]
    {
      Strings.getString(570360273), Strings.getString(570360301), Strings.getString(570360271), Strings.getString(570360171), Strings.getString(570360132), Strings.getString(570360114)
    };
  }

  private static int getVolumeLevel()
  {
    return Actions.soundEnabled?Actions.volume :0;
  }

  /**
   * Maps the level to one of six labels with index 5*(100-level)/100. 100 gives 0 and 80 gives 1.
   * 50 gives 2, the same label as 60. With sound off the level is 0, which gives the last label.
   */
  private static String getVolumeLabel()
  {
    final String[] labels = getVolumeLabels();
    int level = getVolumeLevel();
    return labels[(labels.length - 1) * (100 - level) / 100];
  }

  /**
   * Settings rows: the volume row with its current label, a vibration On/Off row only without
   * touch input, and the reset row only when showResetRow is set. update matches the volume row by
   * prefix.
   */
  public static void buildSettingsMenu()
  {
    Vector v = new Vector(4);
    v.addElement(new StringBuffer().append(Strings.getString(570360323)).append(": ").append(getVolumeLabel()).toString());

    if (!GameController.touchEnabled)
    {
      v.addElement(new StringBuffer().append(Strings.getString(570360328)).append(' ').append(Actions.vibrationEnabled?Strings.getString(570360257):Strings.getString(570360114)).toString());
    }

    if (showResetRow)
    {
      v.addElement(Strings.getString(570360260));
      if (Prefs.hasDataDir)
      {
      }
    }

    settingsMenuItems = TextUtil.toArray(v);
  }

  /**
   * Rows depend on flags. featureFlags[2] puts messageArgs[3] and row 570360157 first, in place of
   * the two mode rows. Cheats add two debug rows, and featureFlags[0] with wapType "2" adds the
   * upsell row. The last row has no match in update, so selecting it asks the exit question.
   */
  public static void buildMainMenu()
  {
    Vector v = new Vector(20);

    if (GameController.featureFlags[2])
    {
      v.addElement(messageArgs[3]);
      v.addElement(Strings.getString(570360157));
    }
    else
    {
      v.addElement(Strings.getString(570360279));
      v.addElement(Strings.getString(570360263));
    }

    if (GameController.cheatsEnabled)
    {
      v.addElement(Strings.getString(570360203));
      v.addElement(Strings.getString(570360204));
    }

    if (GameController.featureFlags[0] && GameController.wapType.equals("2"))
    {
      v.addElement(GameController.upsellMenu==null?Strings.getString(570360241):GameController.upsellMenu);
    }

    v.addElement(Strings.getString(570360310));
    v.addElement(Strings.getString(570360178));
    v.addElement(Strings.getString(570360300));

    v.addElement(Strings.getString(570360282));

    mainMenuItems = TextUtil.toArray(v);
  }

  /**
   * featureFlags[2] drops row 570360133, whose select asks to return to the song list.
   */
  public static void buildOptionsMenu()
  {
    Vector v = new Vector(8);
    v.addElement(Strings.getString(570360223));
    if (GameController.cheatsEnabled)
    {
      v.addElement(Strings.getString(570360203));
      v.addElement(Strings.getString(570360204));
    }

    if (!GameController.featureFlags[2])
    {
      v.addElement(Strings.getString(570360133));
    }

    v.addElement(Strings.getString(570360178));
    v.addElement(Strings.getString(570360208));
    v.addElement(Strings.getString(570360334));
    optionsMenuItems = TextUtil.toArray(v);
  }

  /**
   * Each label is a prefix plus On or Off, and update finds the row by that prefix.
   */
  public static void buildToggleMenu()
  {
    Vector v = new Vector(10);

    v.addElement(new StringBuffer(Strings.getString(570360276)).append(RhythmGame.autoPlay?"On":"Off").toString());
    v.addElement(new StringBuffer(Strings.getString(570360115)).append(RhythmGame.showDebugInfo?"On":"Off").toString());
    v.addElement(new StringBuffer(Strings.getString(570360308)).append(RhythmGame.easyMode?"On":"Off").toString());
    v.addElement(new StringBuffer(Strings.getString(570360332)).append(RhythmGame.practiceEnabled?"On":"Off").toString());
    v.addElement(new StringBuffer(Strings.getString(570360122)).append(RhythmGame.practiceAvailable?"On":"Off").toString());
    v.addElement(new StringBuffer(Strings.getString(570360202)).append(RhythmGame.perfectionBonus?"On":"Off").toString());
    toggleMenuItems = TextUtil.toArray(v);
  }

  /**
   * Same scheme as the toggle list, with numbers appended for offsets and delays. The prefixes
   * must match those tested in update case 57.
   */
  public static void buildDebugMenu()
  {
    Vector v = new Vector(20);

    v.addElement(new StringBuffer().append("MIDI Offset: ").append(RhythmGame.initialTime).toString());
    v.addElement(new StringBuffer().append("State Sync: ").append(RhythmGame.waitingForLoad?"On":"Off").toString());
    v.addElement(new StringBuffer().append("Time Sync: ").append(RhythmGame.useTimeSync?"On":"Off").toString());
    v.addElement(new StringBuffer().append("Time Sync Offset: ").append(RhythmGame.timeOffset).toString());
    v.addElement(new StringBuffer().append("TS After Interrupt: ").append(RhythmGame.timeSyncAfterInterrupt?"On":"Off").toString());
    v.addElement(new StringBuffer().append("TSO After Interrupt: ").append(RhythmGame.timeSyncOffsetAfterInterrupt?"On":"Off").toString());

    v.addElement(new StringBuffer().append("Realize MIDI: ").append(GameController.realizeMidi?"On":"Off").toString());
    v.addElement(new StringBuffer().append("Realize HQ: ").append(GameController.realizeHq?"On":"Off").toString());
    v.addElement(new StringBuffer().append("Prefetch MIDI: ").append(GameController.prefetchMidi?"On":"Off").toString());
    v.addElement(new StringBuffer().append("Prefetch HQ: ").append(GameController.prefetchHq?"On":"Off").toString());

    v.addElement(new StringBuffer().append("CPET MIDI: ").append(GameController.closeMidi?"On":"Off").toString());
    v.addElement(new StringBuffer().append("Prepare MIDI: ").append(RhythmGame.prepareMidi?"On":"Off").toString());

    v.addElement(new StringBuffer().append("BPM Rounding: ").append(RhythmGame.useTempoScale?"On":"Off").toString());
    v.addElement(new StringBuffer().append("BPM Rounding (half): ").append(RhythmGame.quantizeTempo?"On":"Off").toString());

    v.addElement(new StringBuffer().append("MSQN Error: ").append(RhythmGame.tempoQuantum).toString());
    v.addElement(new StringBuffer().append("Track Delay: ").append(RhythmGame.trackDelay).toString());
    debugMenuItems = TextUtil.toArray(v);

  }

  /**
   * Wipes progress: the list position goes back to the top, records 1, 0 and 7 are deleted, then
   * the profile is reset and saved. Reached from the reset question in settings.
   */
  public static void resetProfile()
  {
    ExpandableList.cursor =0;
    ExpandableList.startItem=0;
    Resources.deleteRecord(1);
    Resources.deleteRecord(0);
    Resources.deleteRecord(7);

    PlayerProfile.reset(true);
    PlayerProfile.save();
  }

  /**
   * Called after a size or orientation change. States above 100 restart through
   * RhythmGame.startGame. Splash states 9 to 13 get their geometry recomputed with the same
   * formulas as setState(9). In state 9 the slide position is recalculated from count; in 10 to 13
   * the logo sits at the new origin.
   */
  public static void onResize(boolean flippedOrientation)
  {
    MenuScreen.tick(flippedOrientation);

    if (state>100)
    {
      RhythmGame.startGame();
    }

    if (state<=13 && state>=9)
    {
      slideDistance=(GameController.screenWidth+loadingSprite.getWidth())>>1;
      maxY=(GameController.screenHeight-loadingSprite.getHeight())/2;
      originX=(GameController.screenWidth-loadingSprite.getWidth())/2;
      originY=maxY;
      if (state==9)
      {
        int b=(count%500)-250;
        animY=maxY*(b*b)/62500;
        animX=GameController.screenWidth-slideDistance+slideDistance*(1500-count)/1500;
      }
      else
      {
        animX=originX;
        animY=originY;
      }
    }
  }

  /**
   * True strictly between 100 and 200, so 100 itself is excluded.
   */
  public static boolean isInGameState()
  {
    return (StateMachine.state > 100 && StateMachine.state < 200);
  }

}
