/*
 * Adds the online parts to the menu screen: opening the lobby page, server requests run on
 * RequestThread behind a loading dialog, a login form and a high-score table. dispatchCommand maps
 * command ids to these actions. update runs a state machine keyed on state: 45 loading, 81 waiting
 * out a dialog transition before a deferred action, 83 login form, 46 score table. All other
 * states go to the parent, and paint draws the view for the state. rollbackTo pops screens, shows
 * a dialog and stores the action that update runs once the transition ends.
 */
package unnamed;

import com.ixtatec._24II._24II;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends MenuScreen {
    /**
     * Run by state 81 once the dialog transition ends: 24 opens the login form, and any other
     * value is loaded as a sequence.
     */
    private static int pendingAction;
    //true while the user name field is selected, false for the password field
    private boolean lobbySelected   = true;
    /**
     * Caret blink phase, flipped every six update ticks while the login form is shown.
     */
    private boolean cursorVisible   = false;
    private int blinkTicks    = 0;

    public MainMenuScreen() {
    }

    public final void dispatchCommand(int commandId, int param) {
        // The parent handles each command first; the cases below add to what it does.
        super.dispatchCommand(commandId, param);
        switch (commandId) {
            case 10:
                StringBuffer url;
                (url = new StringBuffer()).append(_24II.app.getAppProperty("PCS-Game-Lobby-URI"));
                url.append(_24II.app.getAppProperty("PCS-Game-Main"));
                GameCanvas.openUrl(url.toString());
                GameMidlet.closeGame();
                break;
            case 11:
                // Records the choice for the highlighted entry from rows of four ints starting at
                // index 7 (cursor 2 reads index 15), then pushes sequenceData[0] onto the screen
                // stack.
                pendingChoice = sequenceData[7 + cursor * 4 + 0];
                ++stackTop;
                screenStack[stackTop] = sequenceData[0];
                showLoadingMessage();
                new RequestThread(commandId, null, null, param).start();
                break;
            case 12:
                showLoadingMessage();
                new RequestThread(commandId, null, null, 0).start();
                break;
            case 14:
                showLoadingMessage();
                // Sends both login buffers, the same request the login form sends on key mask
                // 131072.
                new RequestThread(commandId, tapBuffer.toString(), numberBuffer.toString(), 0)
                    .start();
                break;
            case 15:
                // Carries on with the guest name and reloads the menu sequence for the current
                // variant.
                RequestThread.useGuestName();
                setState(4);
                loadSequence(getMenuVariant());
                break;
            case 17:
                redrawNeeded = true;
                needsPaint = true;
                // Jumps straight to the state given in param, with soft key 0 set in mode 1.
                state = param;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(0, 1);
                break;
            case 18:
                showLoadingMessage();
                // The request parameter is the saved money value.
                new RequestThread(commandId, null, null, GameMidlet.savedMoney).start();
                break;
            case 19:
                showLoadingMessage();
                new RequestThread(commandId, null, null, 0).start();
                GameCanvas.clearSoftKeys();
                break;
        }

    }

    public static void rollbackTo(int nextAction, int pops) {
        // Drops pops entries from the screen stack; the dialog shows whatever textBuffer already
        // holds.
        stackTop -= pops;
        GameMidlet.fullRedraw = true;
        sequenceData[1] = 0;
        GameMidlet.showDialog(5, GameMidlet.screenWidth >> 4, textBuffer, -1);
        // State 81 holds until the dialog transition is done, then update runs nextAction.
        state = 81;
        pendingAction = nextAction;
        redrawNeeded = true;
        needsPaint = true;
    }

    public final void showLoadingMessage() {
        // State 45 shows string 208 in a dialog with no soft keys while a request runs.
        setState(45);
        sequenceData[1] = 0;
        textBuffer.setLength(0);
        textBuffer.append(BitmapFont.getString(208));
        GameMidlet.showDialog(4, GameMidlet.screenWidth >> 3, textBuffer, -1);
        GameCanvas.clearSoftKeys();
        redrawNeeded = true;
        needsPaint = true;
    }

    public final void update() {
        // Setup runs once, on the first update rather than in the constructor.
        if (!initialized) {
            initialize();
            initialized = true;
        }
        if (state == 81) {
            // The pending action runs once the transition is done, then state leaves 81, so it
            // never repeats.
            if (GameMidlet.isTransitionDone()) {
                if (pendingAction == 24) {
                    redrawNeeded = true;
                    needsPaint = true;
                    state = 83;
                    GameCanvas.clearSoftKeys();
                    GameCanvas.setSoftKey(0, 1);
                    return;
                }

                state = 4;
                loadSequence(pendingAction);
            }

            return;
        } else if (state == 83) {
            //login form: blinking caret, field switching and submit
            GameCanvas.setSoftKey(3, 0);
            ++this.blinkTicks;
            // Six ticks per phase gives a twelve-tick blink period.
            if (this.blinkTicks == 6) {
                this.blinkTicks = 0;
                this.cursorVisible = !this.cursorVisible;
            }

            // Counts the key repeat window down; once it drops below zero, lastChar is reset to
            // -1.
            if (keyRepeatTimer >= 0) {
                --keyRepeatTimer;
                if (keyRepeatTimer < 0) {
                    lastChar = -1;
                }
            }

            StringBuffer target;
            if (this.lobbySelected) {
                // User name field: up to 15 characters, input mode 2 for operators 1, 2 and 3 and
                // mode 0 otherwise; password field: 10 characters in mode 1.
                maxChars = 15;
                inputMode = RequestThread.operatorId != 2 && RequestThread.operatorId != 1 && RequestThread.operatorId != 3 ? 0 : 2;
                target = tapBuffer;
            } else {
                maxChars = 10;
                inputMode = 1;
                target = numberBuffer;
            }

            handleTextInput(target);
            // Mask 131072 submits the form; 3145728 switches fields, except for operator 3, whose
            // form has no password box; 262144 leaves to sequence 18.
            if (GameCanvas.isPressedNow(131072) != 0 && !inputLocked) {
                showLoadingMessage();
                new RequestThread(14, tapBuffer.toString(), numberBuffer.toString(), 0).start();
            }

            if (GameCanvas.isPressedNow(3145728) != 0 && !inputLocked) {
                if (RequestThread.operatorId != 3) {
                    this.lobbySelected = !this.lobbySelected;
                }
            } else if (GameCanvas.isPressedNow(262144) != 0 && !inputLocked) {
                setState(4);
                loadSequence(18);
            }

            return;
        } else if (state == 45) {
            super.update();
            return;
        } else if (state == 46) {
            // The table stays until mask 262144; the sequence on top of the stack is then loaded,
            // and the pop at the end of update removes it.
            if (GameCanvas.isPressedNow(262144) == 0 || inputLocked) {
                return;
            }

            state = 4;
            loadSequence(screenStack[stackTop]);
        } else {
            super.update();
            if (state != 4 || GameCanvas.isPressedNow(131072) == 0) {
                return;
            }

            // Soft key 0 set to 0 with a non-empty stack goes back to the stacked sequence and
            // pops it.
            if (GameCanvas.getSoftKey(0) == 0 && stackTop >= 0) {
                loadSequence(screenStack[stackTop]);
                --stackTop;
            }

            if (GameCanvas.getSoftKey(1) != 24) {
                return;
            }
        }

        // Reached after leaving the score table, or in the default branch when soft key 1 is 24,
        // possibly after the pop above; it removes one more entry.
        --stackTop;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (state == 81) {
            drawBackground(g);
            GameMidlet.drawOverlay(g, GameMidlet.screenHeight / 3);
        } else if (state == 43) {
            int temp;
            GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - (temp = GameMidlet.font.getStringWidthById(212)) >> 1, 30, 212);
            GameMidlet.font.drawBuffer(g, GameMidlet.screenWidth - temp >> 1, 50, RequestThread.playerName);
        } else if (state == 83) {
            drawMenuButtons(g);
        } else if (state == 46) {
            drawBackground(g);
            int temp;
            // The own rank is marked only when the player's list is non-empty and holds the
            // player; ranks are 1-based, so rank 3 marks row 2.
            if (RequestThread.ownEntry.count != 0 && RequestThread.ownEntry.ownIndex != -1) {
                temp = RequestThread.ownEntry.ownRank - 1;
            } else {
                temp = -1;
            }

            String[] names = RequestThread.highScores.names;
            // The marked row shows the player's own name; with no mark, null is passed.
            drawOptionList(g, false, names, RequestThread.highScores.scores, temp, temp != -1 ? RequestThread.ownEntry.names[RequestThread.ownEntry.ownIndex] : null);
        } else if (state == 45 && !MenuScreen.needsReload) {
            drawBackground(g);
            GameMidlet.drawOverlay(g, GameMidlet.screenHeight >> 2);
        }

    }

    private void drawMenuButtons(Graphics g) {
        // Each text box sits one line height plus 6 pixels below its label, at y 60 and 110.
        int inputY = 60 + GameMidlet.font.lineHeight + 6;
        int passwordY = 110 + GameMidlet.font.lineHeight + 6;
        int width;
        int y;
        if (lobbySelected) {
            width = GameMidlet.font.getStringWidthById(211);
            y = 60;
        } else {
            width = GameMidlet.font.getStringWidthById(214);
            y = 110;
        }
        //draw highlight behind the selected label
        g.setColor(9043968); //dark red
        // Centered as (screenWidth - width) >> 1: a 176-pixel screen and a 60-pixel label give x
        // 58.
        g.fillRect(GameMidlet.screenWidth - width >> 1, y, width, GameMidlet.font.lineHeight);
        //draw username text box
        g.setColor(0); //black
        g.fillRect(4, inputY + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight);
        //draw username text box border
        g.setColor(9043968); //dark red
        g.drawRect(4, inputY + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight);
        //draw header
        int xpos;
        GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.getStringWidthById(254)) >> 1, 44, 254);
        //draw user text
        GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.getStringWidthById(211)) >> 1, 60, 211);
        //draw input text
        GameMidlet.font.drawBuffer(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.measureWidth(tapBuffer)) >> 1, inputY, tapBuffer);
        // Operator 3 gets only the user name box, matching update, which never moves its focus to
        // the password field.
        if (RequestThread.operatorId != 3) {
        	//draw password text box
            g.setColor(0); //black
            g.fillRect(4, passwordY + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight);
        	//draw password text box border
            g.setColor(9043968); //dark red
            g.drawRect(4, passwordY + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight);
        	//draw password text
            GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.getStringWidthById(214)) >> 1, 110, 214);
        	//draw input text
            GameMidlet.font.drawBuffer(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.measureWidth(numberBuffer)) >> 1, passwordY, numberBuffer);
        }
        //caret follows the text of the selected field
        int width2;
        int cursorY;
        if (lobbySelected) {
            width2 = GameMidlet.font.measureWidth(tapBuffer);
            cursorY = inputY;
        } else {
            width2 = GameMidlet.font.measureWidth(numberBuffer);
            cursorY = passwordY;
        }
        //draw text cursor caret
        if (cursorVisible) {
            // The caret starts at the right edge of the centered text: a 176-pixel screen and
            // 40-pixel text put it at x 108.
            g.fillRect((GameMidlet.screenWidth >> 1) + (width2 >> 1), cursorY, 5, GameMidlet.font.lineHeight);
        }
    }
}
