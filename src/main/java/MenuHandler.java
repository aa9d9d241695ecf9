/**
 * The demo's soft-key menu, used only while GameController.featureFlags[2] (the demo) is set. The
 * demo's own states 35, 36, 37 and 43 have no screen in StateMachine: redirect turns each into the
 * two-option dialog (state 33). Its first option leads to the upsell (38), its second goes back to
 * returnState, or ends the game (42) when the player had asked to quit.
 */
public class MenuHandler {
    /** Body of the soft-key dialog; StateMachine tells that dialog from the others by it. */
    public static String SOFT_KEY_MENU_STRING;
    public static String SOFT_KEY_OPTION_1;
    public static String SOFT_KEY_OPTION_2;

    /** How many songs of the complete list, from the top, the demo lets you play. */
    public static int itemCount;
    /** The dialog page, which picks its title; the main menu's demo row opens startPage. */
    public static int page, startPage;
    /** Where the second option goes. */
    public static int returnState = 18;
    /** Set when the player asks to quit; the second option then ends the game. */
    public static boolean exitRequested;

    private static final int PAGE_LOCKED = 1, PAGE_EXIT = 2;
    // Title of each page: the demo row, a song only the full game has, leaving the demo.
    private static final int[] PAGE_TITLES = {570360340, 570360344, 570360345};

    public static void setupDemo() {
        init();
        load();
    }

    public static void init() {
        itemCount = 1;
        startPage = 0;
        page = startPage;
        returnState = 18;
        exitRequested = false;
    }

    /** The texts: the main menu's demo row (messageArgs[3]) and the dialog's. */
    public static void load() {
        StateMachine.messageArgs[3] = Strings.getString(570360340);
        SOFT_KEY_MENU_STRING = Strings.getString(570360341);
        SOFT_KEY_OPTION_1 = Strings.getString(570360342);
        SOFT_KEY_OPTION_2 = Strings.getString(570360343);
    }

    /** Called by setState with its target: 33 (the dialog, set up here) for a demo state, else 0. */
    public static int redirect(int nextState) {
        if (nextState == 18) {
            // Back on the main menu: a quit the player answered "no" to is over.
            exitRequested = false;
        }
        if (nextState != 35 && nextState != 36 && nextState != 37 && nextState != 43) {
            return 0;
        }
        if (nextState == 37) {
            // A song or row only the full game has: the second option returns to that screen.
            page = PAGE_LOCKED;
            returnState = StateMachine.state;
        }
        if (exitRequested) {
            page = PAGE_EXIT;
        }
        StateMachine.messageArgs[0] = Strings.getString(PAGE_TITLES[page]) + '|' + SOFT_KEY_MENU_STRING;
        StateMachine.confirmSuccessState = 38;
        StateMachine.confirmFailState = exitRequested ? 42 : returnState;
        return 33;
    }

    /**
     * Returns a state when a redirect is due, else 0. The demo states have no screen, so standing
     * in one (reached without setState) means its dialog is due.
     */
    public static int update(int delta) {
        int s = StateMachine.state;
        return s == 35 || s == 36 || s == 37 || s == 43 ? s : 0;
    }
}
