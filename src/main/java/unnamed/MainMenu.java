/*
 * Runs a menu screen as a state machine over static fields shared with Screen, Game, Input and
 * Worker. onAction reacts to a finished action code: most codes show a waiting prompt and start a
 * Worker thread with that code, while code 10 opens a URL and closes the game. update runs once
 * per frame and branches on Screen.state: 81 waits for Game.isReady and then leaves for
 * pendingState, 83 edits two text fields with a blinking cursor, and 46 waits for a key before
 * popping the history stack. paint draws the view for the same states, and enterConfirm must run
 * before state 81 so that pendingState is set.
 */
package unnamed;

import com.ixtatec._24II._24II;

import javax.microedition.lcdui.Graphics;

public final class MainMenu extends MenuScreen
{
    /**
     * Chooses which field is active in state 83: true means titleText, false means bodyText.
     */
    private boolean showFirst = true;
    /**
     * Cursor visibility; it flips every 6 update calls in state 83, so one on/off cycle takes 12
     * frames.
     */
    private boolean blink = false;
    private int blinkCounter = 0;
    /**
     * Written by enterConfirm and read by update once state 81 is ready; the value 24 leads into
     * text entry (state 83) instead of a setState call.
     */
    private static int pendingState;

    public final void dispatchCommand( final int prevActionType, final int state )
    {
        // The base handler always runs first, whatever the code.
        super.dispatchCommand( prevActionType, state );
        switch( prevActionType )
        {
            // Sets Screen.state directly rather than through setState, and clears pending key
            // input before the new state reads it.
            case 17:
                MenuScreen.redrawNeeded = true;
                MenuScreen.needsPaint = true;
                MenuScreen.state = state;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey( 0, 1 );
                break;
            case 10:
                // The URL is the two application properties joined with no separator; a missing
                // property comes back as null, which StringBuffer appends as the text "null".
                final StringBuffer b = new StringBuffer();
                b.append( _24II.app.getAppProperty( "PCS-Game-Lobby-URI" ) );
                b.append( _24II.app.getAppProperty( "PCS-Game-Main" ) );
                GameCanvas.openUrl( b.toString() );
                // Runs only after openUrl has been handed the URL.
                GameMidlet.closeGame();
                break;
            case 11:
                // Reads the selected row's value with a stride of 4 starting at 7, so
                // selectedIndex 2 reads values[15]; values[0] is then pushed, with stackTop
                // indexing the top entry, so a later pop in state 46 or the default branch returns
                // to it.
                MenuScreen.pendingChoice = MenuScreen.sequenceData[7 + MenuScreen.cursor * 4 + 0];
                MenuScreen.screenStack[++MenuScreen.stackTop] = MenuScreen.sequenceData[0];
                this.showPrompt();
                new RequestThread( prevActionType, null, null, state ).start();
                break;
            case 12:
                this.showPrompt();
                new RequestThread( prevActionType, null, null, 0 ).start();
                break;
            case 19:
                this.showPrompt();
                new RequestThread( prevActionType, null, null, 0 ).start();
                GameCanvas.clearSoftKeys();
                break;
            case 14:
                this.showPrompt();
                // Passes snapshots of both text fields, so later edits to the buffers don't reach
                // the worker.
                new RequestThread( prevActionType, this.nameBuffer.toString(), MenuScreen.numberBuffer.toString(), 0 ).start();
                break;
            case 15:
                // Nothing is started here: the worker state is reset and the screen moves straight
                // on to Screen.nextState().
                RequestThread.useGuestName();
                this.setState( 4 );
                MenuScreen.loadSequence( MenuScreen.getMenuVariant() );
                break;
            case 18:
                this.showPrompt();
                // The fourth argument is Game.retryCode instead of 0 or the passed state.
                new RequestThread( prevActionType, null, null, GameMidlet.savedMoney ).start();
                break;
        }
    }

    public static void enterConfirm( final int nextState, final int popAmount )
    {
        // Drops popAmount history entries, flags a restart and shows dialog 5 using one sixteenth
        // of the screen width (176 gives 11); update finishes the move when Game.isReady.
        MenuScreen.stackTop -= popAmount;
        GameMidlet.fullRedraw = true;
        MenuScreen.sequenceData[1] = 0;
        GameMidlet.showDialog( 5, GameMidlet.screenWidth >> 4, MenuScreen.textBuffer, -1 );
        MenuScreen.state = 81;
        MainMenu.pendingState = nextState;
        MenuScreen.redrawNeeded = true;
        MenuScreen.needsPaint = true;
    }

    public final void showPrompt()
    {
        // Overwrites the shared textBuffer with string 208 and shows dialog 4 using an eighth of
        // the screen width, so any earlier buffer content is lost.
        this.setState( 45 );
        MenuScreen.sequenceData[1] = 0;
        MenuScreen.textBuffer.setLength( 0 );
        MenuScreen.textBuffer.append( BitmapFont.getString( 208 ) );
        GameMidlet.showDialog( 4, GameMidlet.screenWidth >> 3, MenuScreen.textBuffer, -1 );
        GameCanvas.clearSoftKeys();
        MenuScreen.redrawNeeded = true;
        MenuScreen.needsPaint = true;
    }

    @Override
    public final void update()
    {
        // Calls init lazily on the first update instead of in a constructor.
        if( !this.initialized )
        {
            this.initialize();
            this.initialized = true;
        }
        if( MenuScreen.state == 81 )
        {
            // Stays in state 81, doing nothing, until the game reports ready; other states then
            // run as usual.
            if( !GameMidlet.isTransitionDone() )
            {
                return;
            }
            if( MainMenu.pendingState == 24 )
            {
                MenuScreen.redrawNeeded = true;
                MenuScreen.needsPaint = true;
                MenuScreen.state = 83;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey( 0, 1 );
                return;
            }
            // Screen.state is forced to 4 before setState is called with the stored target.
            MenuScreen.state = 4;
            MenuScreen.loadSequence( MainMenu.pendingState );
        }
        else if( MenuScreen.state == 83 )
        {
            // Input mode (3, 0) is set again on every frame while text entry is shown.
            GameCanvas.setSoftKey( 3, 0 );
            ++this.blinkCounter;
            if( this.blinkCounter == 6 )
            {
                this.blinkCounter = 0;
                this.blink = !this.blink;
            }
            // The timer counts down by one per frame while non-negative; only the step that takes
            // it below zero clears focus to -1.
            if( MenuScreen.keyRepeatTimer >= 0 )
            {
                --MenuScreen.keyRepeatTimer;
                if( MenuScreen.keyRepeatTimer < 0 )
                {
                    MenuScreen.lastChar = -1;
                }
            }
            // Each frame hands the active buffer to Screen.setText; the title field uses menuId 15
            // with style 2 when Worker.mode is 1, 2 or 3 and style 0 otherwise, and the body field
            // uses menuId 10 with style 1.
            if( this.showFirst )
            {
                MenuScreen.maxChars = 15;
                MenuScreen.inputMode = ( ( RequestThread.operatorId == 2 || RequestThread.operatorId == 1 || RequestThread.operatorId == 3 ) ? 2 : 0 );
                MenuScreen.handleTextInput( this.nameBuffer );
            }
            else
            {
                MenuScreen.maxChars = 10;
                MenuScreen.inputMode = 1;
                MenuScreen.handleTextInput( MenuScreen.numberBuffer );
            }
            // Submitting here starts the same worker as onAction case 14; all three key checks are
            // ignored while Screen.locked is set.
            if( GameCanvas.isPressedNow( 131072 ) != 0 && !MenuScreen.inputLocked )
            {
                this.showPrompt();
                new RequestThread( 14, this.nameBuffer.toString(), MenuScreen.numberBuffer.toString(), 0 ).start();
            }
            // In mode 3 drawMenuButtons shows no body field, so switching fields is disabled; because of
            // the else, mask 262144 is only checked when this mask is not held.
            if( GameCanvas.isPressedNow( 3145728 ) != 0 && !MenuScreen.inputLocked )
            {
                if( RequestThread.operatorId != 3 )
                {
                    this.showFirst = !this.showFirst;
                }
            }
            else if( GameCanvas.isPressedNow( 262144 ) != 0 && !MenuScreen.inputLocked )
            {
                this.setState( 4 );
                MenuScreen.loadSequence( 18 );
            }
        }
        else if( MenuScreen.state == 45 )
        {
            // State 45, where the waiting prompt is up, is handled entirely by the base update.
            super.update();
        }
        else if( MenuScreen.state == 46 )
        {
            // The history entry is read before stackTop is decremented, so the top entry is the
            // one restored.
            if( GameCanvas.isPressedNow( 262144 ) == 0 || MenuScreen.inputLocked )
            {
                return;
            }
            MenuScreen.state = 4;
            MenuScreen.loadSequence( MenuScreen.screenStack[MenuScreen.stackTop] );
            --MenuScreen.stackTop;
        }
        else
        {
            // The base update runs first, so Screen.state is tested after it may have changed;
            // with mask 131072 held, lastKey(0) == 0 pops one entry if the stack is not empty, and
            // lastKey(1) == 24 discards one more.
            super.update();
            if( MenuScreen.state == 4 && GameCanvas.isPressedNow( 131072 ) != 0 )
            {
                if( GameCanvas.getSoftKey( 0 ) == 0 && MenuScreen.stackTop >= 0 )
                {
                    MenuScreen.loadSequence( MenuScreen.screenStack[MenuScreen.stackTop] );
                    --MenuScreen.stackTop;
                }
                if( GameCanvas.getSoftKey( 1 ) != 24 )
                {
                    return;
                }
                --MenuScreen.stackTop;
            }
        }
    }

    @Override
    public final void paint( final Graphics g )
    {
        // The base paint always runs first; states with no branch here show only that output.
        super.paint( g );
        if( MenuScreen.state == 81 )
        {
            MenuScreen.drawBackground( g );
            GameMidlet.drawOverlay( g, GameMidlet.screenHeight / 3 );
        }
        else if( MenuScreen.state == 43 )
        {
            // With shift below minus in precedence, the x is (screenWidth - w) >> 1, e.g. 176 and
            // 100 give 38; the Worker.titleId line reuses this x, so it shares the left edge of
            // string 212 and is not centred itself.
            final int w = GameMidlet.font.getStringWidthById( 212 );
            GameMidlet.font.drawStringById( g, GameMidlet.screenWidth - w >> 1, 30, 212 );
            GameMidlet.font.drawBuffer( g, GameMidlet.screenWidth - w >> 1, 50, RequestThread.playerName );
        }
        else if( MenuScreen.state == 83 )
        {
            this.drawMenuButtons( g );
        }
        else if( MenuScreen.state == 46 )
        {
            MenuScreen.drawBackground( g );
            drawPanel( g );
        }
        else if( MenuScreen.state == 45 )
        {
            // While paused nothing more is drawn over the base output.
            if( MenuScreen.needsReload )
            {
                return;
            }
            MenuScreen.drawBackground( g );
            GameMidlet.drawOverlay( g, GameMidlet.screenHeight >> 2 );
        }
    }

    private static void drawPanel( final Graphics g )
    {
        // Draws nothing while Screen.locked is set; otherwise a 152 by 118 black box at (10, 58),
        // with a frame at 95 in place of rows when the score table is empty.
        if( !MenuScreen.inputLocked )
        {
            g.setColor( 0 );
            g.fillRect( 10, 58, 152, 118 );
            if( RequestThread.highScores.count <= 0 )
            {
                GameMidlet.drawOverlay( g, 95 );
            }
            else
            {
                g.setColor( 4473924 );
                // Rows start at 58 + 4 + (k + 2) * 11, so k = 0 is at 84; the stripes for event 1
                // to 3 fall at 86, 108 and 130, behind every other 11-pixel row.
                for( int event = 1; event <= 3; ++event )
                {
                    g.fillRect( 10, 58 + 4 + event * 2 * 11 + 2, 152, 11 );
                }
                final StringBuffer namestring = new StringBuffer();
                final StringBuffer scorenum = new StringBuffer();
                final StringBuffer scorestring = new StringBuffer();
                for( int k = 0; k < RequestThread.highScores.count; ++k )
                {
                    scorenum.setLength( 0 );
                    scorenum.append( k + 1 );
                    namestring.setLength( 0 );
                    final int score = RequestThread.highScores.scores[k];
                    namestring.append( RequestThread.highScores.names[k] );
                    // Names over 6 characters are cut to 6 plus "...", e.g. "Alexander" becomes
                    // "Alexan...", and " - " is added before the score.
                    if( namestring.length() > 6 )
                    {
                        namestring.setLength( 6 );
                        namestring.append( "..." );
                    }
                    namestring.append( ' ' );
                    namestring.append( '-' );
                    namestring.append( ' ' );
                    scorestring.setLength( 0 );
                    scorestring.append( score );
                    GameMidlet.font.drawBuffer( g, 14, 58 + 4 + ( k + 2 ) * 11, scorenum );
                    // The score is right-aligned to x 158 and the name ends just before it, so the
                    // name's x subtracts both widths.
                    GameMidlet.font.drawBuffer( g, 158 - GameMidlet.font.measureWidth( scorestring )
                            - GameMidlet.font.measureWidth( namestring ), 58 + 4 + ( k + 2 ) * 11, namestring );
                    GameMidlet.font.drawBuffer( g, 158 - GameMidlet.font.measureWidth( scorestring ), 58 + 4 + ( k + 2 ) * 11,
                            scorestring );
                }
                // The best entry is shown only when that table has entries and one is selected;
                // heading 255 sits at y 139 and the entry row at 148.
                if( RequestThread.ownEntry.count != 0 && RequestThread.ownEntry.ownIndex != -1 )
                {
                    scorenum.setLength( 0 );
                    scorenum.append( RequestThread.ownEntry.ownRank );
                    namestring.setLength( 0 );
                    final int score = RequestThread.ownEntry.scores[RequestThread.ownEntry.ownIndex];
                    namestring.append( RequestThread.ownEntry.names[RequestThread.ownEntry.ownIndex] );
                    if( namestring.length() > 6 )
                    {
                        namestring.setLength( 6 );
                        namestring.append( "..." );
                    }
                    namestring.append( ' ' );
                    namestring.append( '-' );
                    namestring.append( ' ' );
                    GameMidlet.font.drawStringById( g, 14, 139, 255 );
                    scorestring.setLength( 0 );
                    scorestring.append( score );
                    GameMidlet.font.drawBuffer( g, 14, 139 + 9, scorenum );
                    GameMidlet.font.drawBuffer( g, 158 - GameMidlet.font.measureWidth( scorestring )
                            - GameMidlet.font.measureWidth( namestring ), 139 + 9, namestring );
                    GameMidlet.font.drawBuffer( g, 158 - GameMidlet.font.measureWidth( scorestring ), 139 + 9, scorestring );
                }
            }
            // The border and title 266, centred at y 62, are drawn after the contents so they stay
            // on top.
            g.setColor( 10066329 );
            g.drawRect( 10, 58, 152, 118 );
            GameMidlet.font.drawStringById( g, GameMidlet.screenWidth - GameMidlet.font.getStringWidthById( 266 ) >> 1, 62, 266 );
        }
    }

    private void drawMenuButtons( final Graphics g )
    {
        final int menuOffset = 6;
        final int top = 60;
        // Each input box sits lineHeight + 6 below its label, so lineHeight 10 puts the boxes at
        // 76 and 126.
        final int menuUpDown = top + GameMidlet.font.lineHeight + menuOffset;
        final int bottom = 110;
        final int textUpDown = bottom + GameMidlet.font.lineHeight + menuOffset;
        int w;
        int menuY;
        if( this.showFirst )
        {
            w = GameMidlet.font.getStringWidthById( 211 );
            menuY = top;
        }
        else
        {
            w = GameMidlet.font.getStringWidthById( 214 );
            menuY = bottom;
        }
        g.setColor( 9043968 );
        // The highlight behind the active label is exactly that label's string width, centred the
        // same way as the label.
        g.fillRect( GameMidlet.screenWidth - w >> 1, menuY, w, GameMidlet.font.lineHeight );
        g.setColor( 0 );
        // Boxes leave a 4-pixel margin on each side, so they are screenWidth - 8 wide.
        g.fillRect( 4, menuUpDown + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight );
        g.setColor( 9043968 );
        g.drawRect( 4, menuUpDown + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight );
        w = GameMidlet.font.getStringWidthById( 254 );
        GameMidlet.font.drawStringById( g, GameMidlet.screenWidth - w >> 1, 44, 254 );
        w = GameMidlet.font.getStringWidthById( 211 );
        GameMidlet.font.drawStringById( g, GameMidlet.screenWidth - w >> 1, 60, 211 );
        w = GameMidlet.font.measureWidth( this.nameBuffer );
        GameMidlet.font.drawBuffer( g, GameMidlet.screenWidth - w >> 1, menuUpDown, this.nameBuffer );
        if( RequestThread.operatorId != 3 )
        {
            g.setColor( 0 );
            g.fillRect( 4, textUpDown + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight );
            g.setColor( 9043968 );
            g.drawRect( 4, textUpDown + 0, GameMidlet.screenWidth - 8, GameMidlet.font.lineHeight );
            w = GameMidlet.font.getStringWidthById( 214 );
            GameMidlet.font.drawStringById( g, GameMidlet.screenWidth - w >> 1, 110, 214 );
            w = GameMidlet.font.measureWidth( MenuScreen.numberBuffer );
            GameMidlet.font.drawBuffer( g, GameMidlet.screenWidth - w >> 1, textUpDown, MenuScreen.numberBuffer );
        }
        // The cursor goes at screenWidth / 2 + length / 2, the right end of the centred text; a
        // 176-pixel screen and 40-pixel text put the 5-pixel bar at x 108.
        int length;
        int displayY;
        if( this.showFirst )
        {
            length = GameMidlet.font.measureWidth( this.nameBuffer );
            displayY = menuUpDown;
        }
        else
        {
            length = GameMidlet.font.measureWidth( MenuScreen.numberBuffer );
            displayY = textUpDown;
        }
        // blinking cursor after the active text field
        if( this.blink )
        {
            g.fillRect( ( GameMidlet.screenWidth >> 1 ) + ( length >> 1 ), displayY, 5, GameMidlet.font.lineHeight );
        }
    }
}
