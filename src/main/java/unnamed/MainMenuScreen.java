package unnamed;

import com.ixtatec.main._24II;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends MenuScreen {
    private static int pendingAction;
    //true while the user name field is selected, false for the password field
    private boolean lobbySelected   = true;
    private boolean cursorVisible   = false;
    private int blinkTicks    = 0;

    public MainMenuScreen() {
    }

    public final void onCommand(int commandId, int param) {
        super.onCommand(commandId, param);
        switch (commandId) {
            case 10:
                StringBuffer url;
                (url = new StringBuffer()).append(_24II.app.getAppProperty("PCS-Game-Lobby-URI"));
                url.append(_24II.app.getAppProperty("PCS-Game-Main"));
                GameCanvas.openUrl(url.toString());
                GameMidlet.showNext();
                break;
            case 11:
                lastChoice = menuItems[7 + pageIndex * 4 + 0];
                ++stackTop;
                menuStack[stackTop] = menuItems[0];
                showLoadingMessage();
                new RequestThread(commandId, (String)null, (String)null, param).start();
                break;
            case 12:
                showLoadingMessage();
                new RequestThread(commandId, (String)null, (String)null, 0).start();
                break;
            case 14:
                showLoadingMessage();
                new RequestThread(commandId, userName.toString(), password.toString(), 0)
                    .start();
                break;
            case 15:
                RequestThread.useGuestName();
                setMenu(4);
                goTo(getSelectedIndex());
                break;
            case 17:
                redraw = true;
                repaint = true;
                screenState = param;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(0, 1);
                break;
            case 18:
                showLoadingMessage();
                new RequestThread(commandId, (String)null, (String)null, GameMidlet.lastChoice).start();
                break;
            case 19:
                showLoadingMessage();
                new RequestThread(commandId, (String)null, (String)null, 0).start();
                GameCanvas.clearSoftKeys();
                break;
        }

    }

    public static void rollbackTo(int nextAction, int pops) {
        stackTop -= pops;
        GameMidlet.textChanged = true;
        menuItems[1] = 0;
        GameMidlet.showText(5, GameMidlet.screenWidth >> 4, textBuffer, -1);
        screenState = 81;
        pendingAction = nextAction;
        redraw = true;
        repaint = true;
    }

    public final void showLoadingMessage() {
        setMenu(45);
        menuItems[1] = 0;
        textBuffer.setLength(0);
        textBuffer.append(Strings.get(208));
        GameMidlet.showText(4, GameMidlet.screenWidth >> 3, textBuffer, -1);
        GameCanvas.clearSoftKeys();
        redraw = true;
        repaint = true;
    }

    public final void update() {
        if (!initialized) {
            drawMenuButtonsInit();
            initialized = true;
        }
        if (screenState == 81) {
            if (GameMidlet.isReady()) {
                if (pendingAction == 24) {
                    redraw = true;
                    repaint = true;
                    screenState = 83;
                    GameCanvas.clearSoftKeys();
                    GameCanvas.setSoftKey(0, 1);
                    return;
                }

                screenState = 4;
                goTo(pendingAction);
            }

            return;
        } else if (screenState == 83) {
            //login form: blinking caret, field switching and submit
            GameCanvas.setSoftKey(3, 0);
            ++this.blinkTicks;
            if (this.blinkTicks == 6) {
                this.blinkTicks = 0;
                this.cursorVisible = !this.cursorVisible;
            }

            if (timer >= 0) {
                --timer;
                if (timer < 0) {
                    timerExpired = -1;
                }
            }

            StringBuffer target;
            if (this.lobbySelected) {
                inputMode = 15;
                textLimit = RequestThread.operatorId != 2 && RequestThread.operatorId != 1 && RequestThread.operatorId != 3 ? 0 : 2;
                target = userName;
            } else {
                inputMode = 10;
                textLimit = 1;
                target = password;
            }

            setInputField(target);
            if (GameCanvas.isHeld(131072) != 0 && !keyLocked) {
                showLoadingMessage();
                new RequestThread(14, userName.toString(), password.toString(), 0).start();
            }

            if (GameCanvas.isHeld(3145728) != 0 && !keyLocked) {
                if (RequestThread.operatorId != 3) {
                    this.lobbySelected = !this.lobbySelected;
                }
            } else if (GameCanvas.isHeld(262144) != 0 && !keyLocked) {
                setMenu(4);
                goTo(18);
            }

            return;
        } else if (screenState == 45) {
            super.update();
            return;
        } else if (screenState == 46) {
            if (GameCanvas.isHeld(262144) == 0 || keyLocked) {
                return;
            }

            screenState = 4;
            goTo(menuStack[stackTop]);
        } else {
            super.update();
            if (screenState != 4 || GameCanvas.isHeld(131072) == 0) {
                return;
            }

            if (GameCanvas.getSoftKey(0) == 0 && stackTop >= 0) {
                goTo(menuStack[stackTop]);
                --stackTop;
            }

            if (GameCanvas.getSoftKey(1) != 24) {
                return;
            }
        }

        --stackTop;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (screenState == 81) {
            drawBackground(g);
            GameMidlet.drawTitle(g, GameMidlet.screenHeight / 3);
        } else if (screenState == 43) {
            int temp;
            GameMidlet.font.drawString(g, GameMidlet.screenWidth - (temp = GameMidlet.font.stringWidth(212)) >> 1, 30, 212);
            GameMidlet.font.drawString(g, GameMidlet.screenWidth - temp >> 1, 50, RequestThread.playerName);
        } else if (screenState == 83) {
            drawMenuButtons(g);
        } else if (screenState == 46) {
            drawBackground(g);
            int temp;
            if (RequestThread.recommendList.count != 0 && RequestThread.recommendList.selected != -1) {
                temp = RequestThread.recommendList.topRow - 1;
            } else {
                temp = -1;
            }

            String[] gameList = RequestThread.gameList.labels;
            drawList(g, false, gameList, RequestThread.gameList.itemCount, temp, temp != -1 ? gameList[temp] : null);
        } else if (screenState == 45 && !MenuScreen.drawn) {
            drawBackground(g);
            GameMidlet.drawTitle(g, GameMidlet.screenHeight >> 2);
        }

    }

    private void drawMenuButtons(Graphics g) {
        int inputY = 60 + GameMidlet.font.lineHeight + 6;
        int passwordY = 110 + GameMidlet.font.lineHeight + 6;
        int width;
        int y;
        if (lobbySelected) {
            width = GameMidlet.font.stringWidth(211);
            y = 60;
        } else {
            width = GameMidlet.font.stringWidth(214);
            y = 110;
        }
        //draw highlight behind the selected label
        g.setColor(9043968); //dark red
        g.fillRect(GameMidlet.screenWidth - width >> 1, y, width, GameMidlet.font.lineHeight);
        //draw username text box
        g.setColor(0); //black
        g.fillRect(4, inputY + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight);
        //draw username text box border
        g.setColor(9043968); //dark red
        g.drawRect(4, inputY + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight);
        //draw header
        int xpos;
        GameMidlet.font.drawString(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.stringWidth(254)) >> 1, 44, 254);
        //draw user text
        GameMidlet.font.drawString(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.stringWidth(211)) >> 1, 60, 211);
        //draw input text
        GameMidlet.font.drawString(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.stringWidth(userName)) >> 1, inputY, userName);
        if (RequestThread.operatorId != 3) {
        	//draw password text box
            g.setColor(0); //black
            g.fillRect(4, passwordY + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight);
        	//draw password text box border
            g.setColor(9043968); //dark red
            g.drawRect(4, passwordY + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight);
        	//draw password text
            GameMidlet.font.drawString(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.stringWidth(214)) >> 1, 110, 214);
        	//draw input text
            GameMidlet.font.drawString(g, GameMidlet.screenWidth - (xpos = GameMidlet.font.stringWidth(password)) >> 1, passwordY, password);
        }
        //caret follows the text of the selected field
        int width2;
        int cursorY;
        if (lobbySelected) {
            width2 = GameMidlet.font.stringWidth(userName);
            cursorY = inputY;
        } else {
            width2 = GameMidlet.font.stringWidth(password);
            cursorY = passwordY;
        }
        //draw text cursor caret
        if (cursorVisible) {
            g.fillRect((GameMidlet.screenWidth >> 1) + (width2 >> 1), cursorY, 5, GameMidlet.font.lineHeight);
        }
    }
}
