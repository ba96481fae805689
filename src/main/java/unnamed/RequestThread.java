/*
 * Runs one network task per thread for the menus, chosen by a task code. Each task reports back by
 * writing a localized message into MenuScreen.textBuffer and moving the menu sequence. The static
 * init decides operator mode from deployment properties, sets up HttpHelper only in that mode, and
 * loads the saved player name and the two score lists. The constructor sets MenuScreen.inputLocked
 * and run clears it once the task ends. Each task holds the GameCanvas.instance lock while it
 * changes shared menu state, since it runs outside the thread that built it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class RequestThread extends Thread {
    /**
     * Set only when UNITYDEPLOYED parses to a positive number and OPERATORCOMMUNITY matches one of
     * three codes; operatorId is then 1, 2 or 3, otherwise 0.
     */
    public static boolean  operatorActive     = false;

    public static int      operatorId         = 0;

    /**
     * A null value means no name is stored, which is what hasNoPlayerName tests.
     */
    public static StringBuffer playerName   = null;

    /**
     * True while playerName holds the useGuestName placeholder; setPlayerName clears it.
     */
    public static boolean  guestMode          = false;

    /**
     * Filled by loadGameData from its first getHighScore call, and ownEntry from its second.
     */
    public static ItemList highScores;

    public static ItemList ownEntry;

    /**
     * Reused by showInfo to collect the server's text and cleared before each request.
     */
    public static StringBuffer responseBuffer  = new StringBuffer();

    public static final void init(MIDlet midlet) {
        String s;
        int operatorAny = 0;
        if ((s = midlet.getAppProperty("UNITYDEPLOYED")) != null) {
            try {
                // A non-numeric value leaves operatorAny at 0, which keeps operator mode off.
                operatorAny = Integer.parseInt(s);
            } catch (NumberFormatException e) {
            }
        }
        if ((operatorAny > 0) && ((s = midlet.getAppProperty("OPERATORCOMMUNITY")) != null)) {
            if (s.equals("SPR")) {
                operatorActive = true;
                operatorId = 1;
            } else if (s.equals("CNG")) {
                operatorActive = true;
                operatorId = 2;
            } else if (s.equals("IPC")) {
                operatorActive = true;
                operatorId = 3;
            }
            if (operatorActive) {
                // HttpHelper is configured here only for a recognized operator code.
                HttpHelper.init(midlet);
            }
        }
        // Runs whether or not operator mode is on.
        playerName = GameMidlet.loadPlayerName();
        highScores = new ItemList();
        ownEntry = new ItemList();
    }

    public static final boolean hasNoPlayerName() {
        if (playerName == null) {
            return true;
        }
        return false;
    }

    /**
     * Unlike setPlayerName, the guest name is not saved through GameMidlet.
     */
    public static void useGuestName() {
        playerName = new StringBuffer();
        playerName.append("guest");
        guestMode = true;
    }

    /**
     * Persists the name through GameMidlet.savePlayerName and leaves guest mode.
     */
    private static void setPlayerName(StringBuffer name) {
        playerName = name;
        GameMidlet.savePlayerName(playerName);
        guestMode = false;
    }

    // private fields
    private int            taskType;

    private String         userName;

    private String         password;

    private int            value;

    // public constructor
    public RequestThread(int taskType, String userName, String password, int value) {
        this.taskType = taskType;
        this.userName = userName;
        this.password = password;
        // value is the rating for task 11 and the argument to showInfo for task 18.
        this.value = value;
        // Locking here, on the creating thread, covers the time before run is scheduled.
        MenuScreen.inputLocked = true;
    }

    // Start point for thread
    public final void run() {
        GameMidlet.inTransition = false;
        // An unknown task code does nothing, but input is still unlocked afterwards.
        switch (taskType) {
            // Rate Game
            case 11:
                rateGame(value);
                break;

            // recommend List of Games
            case 12:
                recommendGames();
                break;

            // Choose Nickname
            case 13:
                chooseNickname();
                break;

            // Register
            case 14:
                register(userName, password);
                break;

            case 18:
                showInfo(value);
                break;

            // Load Datas
            case 19:
                loadGameData();
                break;

        }
        MenuScreen.inputLocked = false;
    }

    // Rate Current Playing Game
    private static void rateGame(int rating) {
        // Sends request type 1 with the command name and rating, then reads one int. ok stays 0 on
        // any exception, including a null reply stream from a non-200 status.
        HttpConnection connection = null;
        DataInputStream dataIn = null;
        DataOutputStream dataOut = null;
        int ok = 0;
        try {
            connection = HttpHelper.openConnection();
            dataOut = HttpHelper.openPostStream(connection, 1);
            dataOut.writeUTF("M7RateGame");
            dataOut.writeInt(rating);
            dataIn = HttpHelper.openResponseStream(connection);
            ok = dataIn.readInt();
        } catch (Exception e) {
        } finally {
            HttpHelper.closeQuietly(dataIn, dataOut, connection);
            synchronized (GameCanvas.instance) {
                // A result of zero or less shows message 206 and rolls back. Otherwise macro 5
                // gets the string for MenuScreen.pendingChoice and sequence 23 loads.
                if (ok <= 0) {
                    MenuScreen.textBuffer.setLength(0);
                    MenuScreen.textBuffer.append(BitmapFont.getString(206));
                    MainMenuScreen.rollbackTo(MenuScreen.sequenceVariant, 2);
                } else {
                    MenuScreen.state = 4;
                    GameMidlet.font.macros[5].setLength(0);
                    GameMidlet.font.macros[5].append(BitmapFont.getString(MenuScreen.pendingChoice));
                    MenuScreen.loadSequence(23);
                }
            }
        }
    }

    // Recommend List of Games

    private static void recommendGames() {
        // The reply is a count followed by a list of UTF strings. Only whether the count is
        // positive picks message 200 over 199, and any exception forces 0.
        HttpConnection connection = null;
        DataInputStream dataIn = null;
        DataOutputStream dataOut = null;
        int count = 0;
        try {
            connection = HttpHelper.openConnection();
            dataOut = HttpHelper.openPostStream(connection, 1);
            dataOut.writeUTF("M7RecommendGame");
            dataIn = HttpHelper.openResponseStream(connection);
            count = dataIn.readInt();
            if (count > 0) {
                int runLoop = dataIn.readInt();
                for (int n = 0; n < runLoop; n++) {
                    // entries are read and discarded
                    dataIn.readUTF();
                }
            }
        } catch (Exception e) {
            count = 0;
        } finally {
            HttpHelper.closeQuietly(dataIn, dataOut, connection);
            synchronized (GameCanvas.instance) {
                if (count > 0) {
                    MenuScreen.textBuffer.setLength(0);
                    MenuScreen.textBuffer.append(BitmapFont.getString(200));
                } else {
                    MenuScreen.textBuffer.setLength(0);
                    MenuScreen.textBuffer.append(BitmapFont.getString(199));
                }
                MainMenuScreen.rollbackTo(MenuScreen.sequenceVariant, 0);
            }
        }
    }

    // Look up the stored nickname
    private static void chooseNickname() {
        StringBuffer name = new StringBuffer();
        // A positive result accepts and saves the stored name, -40 loads sequence 18, and any
        // other result, zero included, falls back to the guest name.
        int n = HighScoreClient.lookupUserProp("nickname", name);
        synchronized (GameCanvas.instance) {
            if (n > 0) {
                setPlayerName(name);
                MenuScreen.state = 4;
                MenuScreen.loadSequence(17);
            } else if (n != -40) {
                useGuestName();
                MenuScreen.textBuffer.setLength(0);
                MenuScreen.textBuffer.append(BitmapFont.getString(198));
                MainMenuScreen.rollbackTo(MenuScreen.getMenuVariant(), 0);
            } else if (n == -40) {
                MenuScreen.state = 4;
                MenuScreen.loadSequence(18);
            }
        }
    }

    // Register
    private static void register(String name, String password) {
        // playerId stays -1 when the request fails, which lands in the default failure branch and
        // switches to the guest name.
        HttpConnection connection = null;
        DataInputStream dataIn = null;
        DataOutputStream dataOut = null;
        int playerId = -1;
        try {
            connection = HttpHelper.openConnection();
            dataOut = HttpHelper.openPostStream(connection, 1);
            dataOut.writeUTF("M7Register");
            dataOut.writeUTF(name);
            // For operator 3 the password is left out, so the request body is one string shorter.
            if (operatorId != 3) {
                dataOut.writeUTF(password);
            }
            dataIn = HttpHelper.openResponseStream(connection);
            playerId = dataIn.readInt();
        } catch (Exception e) {
        } finally {
            HttpHelper.closeQuietly(dataIn, dataOut, connection);
            if (playerId >= 0) {
                setPlayerName(new StringBuffer(name));
                int msg = 0;
                // On success the message depends on the operator: 1 gives 205, 2 gives 246, and
                // any other gives 237.
                switch (operatorId) {
                    case 1:
                        msg = 205;
                        break;

                    case 2:
                        msg = 246;
                        break;

                    default:
                        msg = 237;
                        break;
                }
                synchronized (GameCanvas.instance) {
                    MenuScreen.textBuffer.setLength(0);
                    MenuScreen.textBuffer.append(BitmapFont.getString(msg));
                    MainMenuScreen.rollbackTo(MenuScreen.getMenuVariant(), 0);
                    // Saves MenuScreen.numberBuffer, not the password argument.
                    GameMidlet.savePassword(MenuScreen.numberBuffer);
                }
            } else {
                synchronized (GameCanvas.instance) {
                    int rollbackTo;
                    // Codes -1000 to -1003 each show their own message and return to sequence 24,
                    // keeping the current player name. Any other negative result switches to the
                    // guest name and returns to the menu variant.
                    switch (playerId) {
                        case -1003:
                            MenuScreen.textBuffer.setLength(0);
                            MenuScreen.textBuffer.append(BitmapFont.getString(204));
                            rollbackTo = 24;
                            break;

                        case -1002:
                            MenuScreen.textBuffer.setLength(0);
                            MenuScreen.textBuffer.append(BitmapFont.getString(203));
                            rollbackTo = 24;
                            break;

                        case -1001:
                            MenuScreen.textBuffer.setLength(0);
                            MenuScreen.textBuffer.append(BitmapFont.getString(202));
                            rollbackTo = 24;
                            break;

                        case -1000:
                            MenuScreen.textBuffer.setLength(0);
                            MenuScreen.textBuffer.append(BitmapFont.getString(201));
                            rollbackTo = 24;
                            break;

                        default:
                            useGuestName();
                            MenuScreen.textBuffer.setLength(0);
                            MenuScreen.textBuffer.append(BitmapFont.getString(198));
                            rollbackTo = MenuScreen.getMenuVariant();
                            break;
                    }
                    MainMenuScreen.rollbackTo(rollbackTo, 0);
                }
            }
        }
    }

    // Load Game Datas
    private static void loadGameData()
    {
        // Makes two requests in order. If the first fails, message 238 is shown and the method
        // returns, so ownEntry is not requested.
        DataInputStream dataIn;
        if ((dataIn = HighScoreClient.getHighScore(0, 5, null)) != null) {
            synchronized (GameCanvas.instance) {
                // Loading under the lock keeps other holders of GameCanvas.instance from seeing
                // the arrays while they are rebuilt.
                highScores.load(dataIn);
            }
        } else {
            synchronized (GameCanvas.instance) {
                MenuScreen.textBuffer.setLength(0);
                MenuScreen.textBuffer.append(BitmapFont.getString(238));
                MainMenuScreen.rollbackTo(MenuScreen.sequenceVariant, 0);
                return;
            }
        }
        dataIn = HighScoreClient.getHighScore(-1, 1, null);
        synchronized (GameCanvas.instance) {
            if (dataIn != null) {
                ownEntry.load(dataIn);
                // On success the first sequence entry is pushed onto MenuScreen.screenStack before
                // switching to state 46 and showing message 215 in a dialog placed at one eighth
                // of the screen width.
                MenuScreen.stackTop++;
                MenuScreen.screenStack[MenuScreen.stackTop] = MenuScreen.sequenceData[0];
                GameMidlet.screen.setState(46);
                MenuScreen.textBuffer.setLength(0);
                MenuScreen.textBuffer.append(BitmapFont.getString(215));
                GameMidlet.showDialog(4, GameMidlet.screenWidth >> 3, MenuScreen.textBuffer,
                        -1);
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(0, 1);
            } else {
                MenuScreen.textBuffer.setLength(0);
                MenuScreen.textBuffer.append(BitmapFont.getString(238));
                MainMenuScreen.rollbackTo(MenuScreen.sequenceVariant, 0);
            }
        }
    }

    // show info
    private static void showInfo(int what) {
        // The server's own text is shown as is. A negative id replaces it with message 217, and an
        // empty reply with id of zero or more shows 218. Every outcome rolls back to sequence 0.
        responseBuffer.setLength(0);
        int id = HighScoreClient.submitHighScore(what, null, null, responseBuffer);
        synchronized (GameCanvas.instance) {
            MenuScreen.textBuffer.setLength(0);
            MenuScreen.textBuffer.append(responseBuffer.toString());
            if (id < 0) {
                MenuScreen.textBuffer.setLength(0);
                MenuScreen.textBuffer.append(BitmapFont.getString(217));
            } else if (MenuScreen.textBuffer.length() == 0) {
                MenuScreen.textBuffer.append(BitmapFont.getString(218));
            }
            MainMenuScreen.rollbackTo(0, 0);
        }
    }
}
