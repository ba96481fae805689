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

public final class MainMenu extends Screen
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

    public final void onAction( final int prevActionType, final int state )
    {
        // The base handler always runs first, whatever the code.
        super.onAction( prevActionType, state );
        switch( prevActionType )
        {
            // Sets Screen.state directly rather than through setState, and clears pending key
            // input before the new state reads it.
            case 17:
                Screen.dirty = true;
                Screen.redraw = true;
                Screen.state = state;
                Input.clearKeys();
                Input.setMode( 0, 1 );
                break;
            case 10:
                // The URL is the two application properties joined with no separator; a missing
                // property comes back as null, which StringBuffer appends as the text "null".
                final StringBuffer b = new StringBuffer();
                b.append( _24II.instance.getAppProperty( "PCS-Game-Lobby-URI" ) );
                b.append( _24II.instance.getAppProperty( "PCS-Game-Main" ) );
                Input.openUrl( b.toString() );
                // Runs only after openUrl has been handed the URL.
                Game.closeGame();
                break;
            case 11:
                // Reads the selected row's value with a stride of 4 starting at 7, so
                // selectedIndex 2 reads values[15]; values[0] is then pushed, with stackTop
                // indexing the top entry, so a later pop in state 46 or the default branch returns
                // to it.
                Screen.pendingValue = Screen.values[7 + Screen.selectedIndex * 4 + 0];
                Screen.history[++Screen.stackTop] = Screen.values[0];
                this.showPrompt();
                new Worker( prevActionType, null, null, state ).start();
                break;
            case 12:
                this.showPrompt();
                new Worker( prevActionType, null, null, 0 ).start();
                break;
            case 19:
                this.showPrompt();
                new Worker( prevActionType, null, null, 0 ).start();
                Input.clearKeys();
                break;
            case 14:
                this.showPrompt();
                // Passes snapshots of both text fields, so later edits to the buffers don't reach
                // the worker.
                new Worker( prevActionType, Screen.titleText.toString(), Screen.bodyText.toString(), 0 ).start();
                break;
            case 15:
                // Nothing is started here: the worker state is reset and the screen moves straight
                // on to Screen.nextState().
                Worker.reset();
                this.openMenu( 4 );
                Screen.setState( Screen.nextState() );
                break;
            case 18:
                this.showPrompt();
                // The fourth argument is Game.retryCode instead of 0 or the passed state.
                new Worker( prevActionType, null, null, Game.retryCode ).start();
                break;
        }
    }

    public static void enterConfirm( final int nextState, final int popAmount )
    {
        // Drops popAmount history entries, flags a restart and shows dialog 5 using one sixteenth
        // of the screen width (176 gives 11); update finishes the move when Game.isReady.
        Screen.stackTop -= popAmount;
        Game.restartRequested = true;
        Screen.values[1] = 0;
        Game.showDialog( 5, Game.screenWidth >> 4, Screen.textBuffer, -1 );
        Screen.state = 81;
        MainMenu.pendingState = nextState;
        Screen.dirty = true;
        Screen.redraw = true;
    }

    public final void showPrompt()
    {
        // Overwrites the shared textBuffer with string 208 and shows dialog 4 using an eighth of
        // the screen width, so any earlier buffer content is lost.
        this.openMenu( 45 );
        Screen.values[1] = 0;
        Screen.textBuffer.setLength( 0 );
        Screen.textBuffer.append( BitmapFont.getString( 208 ) );
        Game.showDialog( 4, Game.screenWidth >> 3, Screen.textBuffer, -1 );
        Input.clearKeys();
        Screen.dirty = true;
        Screen.redraw = true;
    }

    @Override
    public final void update()
    {
        // Calls init lazily on the first update instead of in a constructor.
        if( !this.initialized )
        {
            this.init();
            this.initialized = true;
        }
        if( Screen.state == 81 )
        {
            // Stays in state 81, doing nothing, until the game reports ready; other states then
            // run as usual.
            if( !Game.isReady() )
            {
                return;
            }
            if( MainMenu.pendingState == 24 )
            {
                Screen.dirty = true;
                Screen.redraw = true;
                Screen.state = 83;
                Input.clearKeys();
                Input.setMode( 0, 1 );
                return;
            }
            // Screen.state is forced to 4 before setState is called with the stored target.
            Screen.state = 4;
            Screen.setState( MainMenu.pendingState );
        }
        else if( Screen.state == 83 )
        {
            // Input mode (3, 0) is set again on every frame while text entry is shown.
            Input.setMode( 3, 0 );
            ++this.blinkCounter;
            if( this.blinkCounter == 6 )
            {
                this.blinkCounter = 0;
                this.blink = !this.blink;
            }
            // The timer counts down by one per frame while non-negative; only the step that takes
            // it below zero clears focus to -1.
            if( Screen.timer >= 0 )
            {
                --Screen.timer;
                if( Screen.timer < 0 )
                {
                    Screen.focus = -1;
                }
            }
            // Each frame hands the active buffer to Screen.setText; the title field uses menuId 15
            // with style 2 when Worker.mode is 1, 2 or 3 and style 0 otherwise, and the body field
            // uses menuId 10 with style 1.
            if( this.showFirst )
            {
                Screen.menuId = 15;
                Screen.menuStyle = ( ( Worker.mode == 2 || Worker.mode == 1 || Worker.mode == 3 ) ? 2 : 0 );
                Screen.setText( Screen.titleText );
            }
            else
            {
                Screen.menuId = 10;
                Screen.menuStyle = 1;
                Screen.setText( Screen.bodyText );
            }
            // Submitting here starts the same worker as onAction case 14; all three key checks are
            // ignored while Screen.locked is set.
            if( Input.keyHeld( 131072 ) != 0 && !Screen.locked )
            {
                this.showPrompt();
                new Worker( 14, Screen.titleText.toString(), Screen.bodyText.toString(), 0 ).start();
            }
            // In mode 3 drawMenu shows no body field, so switching fields is disabled; because of
            // the else, mask 262144 is only checked when this mask is not held.
            if( Input.keyHeld( 3145728 ) != 0 && !Screen.locked )
            {
                if( Worker.mode != 3 )
                {
                    this.showFirst = !this.showFirst;
                }
            }
            else if( Input.keyHeld( 262144 ) != 0 && !Screen.locked )
            {
                this.openMenu( 4 );
                Screen.setState( 18 );
            }
        }
        else if( Screen.state == 45 )
        {
            // State 45, where the waiting prompt is up, is handled entirely by the base update.
            super.update();
        }
        else if( Screen.state == 46 )
        {
            // The history entry is read before stackTop is decremented, so the top entry is the
            // one restored.
            if( Input.keyHeld( 262144 ) == 0 || Screen.locked )
            {
                return;
            }
            Screen.state = 4;
            Screen.setState( Screen.history[Screen.stackTop] );
            --Screen.stackTop;
        }
        else
        {
            // The base update runs first, so Screen.state is tested after it may have changed;
            // with mask 131072 held, lastKey(0) == 0 pops one entry if the stack is not empty, and
            // lastKey(1) == 24 discards one more.
            super.update();
            if( Screen.state == 4 && Input.keyHeld( 131072 ) != 0 )
            {
                if( Input.lastKey( 0 ) == 0 && Screen.stackTop >= 0 )
                {
                    Screen.setState( Screen.history[Screen.stackTop] );
                    --Screen.stackTop;
                }
                if( Input.lastKey( 1 ) != 24 )
                {
                    return;
                }
                --Screen.stackTop;
            }
        }
    }

    @Override
    public final void paint( final Graphics g )
    {
        // The base paint always runs first; states with no branch here show only that output.
        super.paint( g );
        if( Screen.state == 81 )
        {
            Screen.drawBackdrop( g );
            Game.drawFrame( g, Game.screenHeight / 3 );
        }
        else if( Screen.state == 43 )
        {
            // With shift below minus in precedence, the x is (screenWidth - w) >> 1, e.g. 176 and
            // 100 give 38; the Worker.titleId line reuses this x, so it shares the left edge of
            // string 212 and is not centred itself.
            final int w = Game.font.getStringWidthById( 212 );
            Game.font.drawStringById( g, Game.screenWidth - w >> 1, 30, 212 );
            Game.font.drawStringById( g, Game.screenWidth - w >> 1, 50, Worker.titleId );
        }
        else if( Screen.state == 83 )
        {
            this.drawMenu( g );
        }
        else if( Screen.state == 46 )
        {
            Screen.drawBackdrop( g );
            drawPanel( g );
        }
        else if( Screen.state == 45 )
        {
            // While paused nothing more is drawn over the base output.
            if( Screen.paused )
            {
                return;
            }
            Screen.drawBackdrop( g );
            Game.drawFrame( g, Game.screenHeight >> 2 );
        }
    }

    private static void drawPanel( final Graphics g )
    {
        // Draws nothing while Screen.locked is set; otherwise a 152 by 118 black box at (10, 58),
        // with a frame at 95 in place of rows when the score table is empty.
        if( !Screen.locked )
        {
            g.setColor( 0 );
            g.fillRect( 10, 58, 152, 118 );
            if( Worker.scoreTable.count <= 0 )
            {
                Game.drawFrame( g, 95 );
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
                for( int k = 0; k < Worker.scoreTable.count; ++k )
                {
                    scorenum.setLength( 0 );
                    scorenum.append( k + 1 );
                    namestring.setLength( 0 );
                    final int score = Worker.scoreTable.values[k];
                    namestring.append( Worker.scoreTable.labels[k] );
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
                    Game.font.drawBuffer( g, 14, 58 + 4 + ( k + 2 ) * 11, scorenum );
                    // The score is right-aligned to x 158 and the name ends just before it, so the
                    // name's x subtracts both widths.
                    Game.font.drawBuffer( g, 158 - Game.font.measureWidth( scorestring )
                            - Game.font.measureWidth( namestring ), 58 + 4 + ( k + 2 ) * 11, namestring );
                    Game.font.drawBuffer( g, 158 - Game.font.measureWidth( scorestring ), 58 + 4 + ( k + 2 ) * 11,
                            scorestring );
                }
                // The best entry is shown only when that table has entries and one is selected;
                // heading 255 sits at y 139 and the entry row at 148.
                if( Worker.bestTable.count != 0 && Worker.bestTable.selected != -1 )
                {
                    scorenum.setLength( 0 );
                    scorenum.append( Worker.bestTable.title );
                    namestring.setLength( 0 );
                    final int score = Worker.bestTable.values[Worker.bestTable.selected];
                    namestring.append( Worker.bestTable.labels[Worker.bestTable.selected] );
                    if( namestring.length() > 6 )
                    {
                        namestring.setLength( 6 );
                        namestring.append( "..." );
                    }
                    namestring.append( ' ' );
                    namestring.append( '-' );
                    namestring.append( ' ' );
                    Game.font.drawStringById( g, 14, 139, 255 );
                    scorestring.setLength( 0 );
                    scorestring.append( score );
                    Game.font.drawBuffer( g, 14, 139 + 9, scorenum );
                    Game.font.drawBuffer( g, 158 - Game.font.measureWidth( scorestring )
                            - Game.font.measureWidth( namestring ), 139 + 9, namestring );
                    Game.font.drawBuffer( g, 158 - Game.font.measureWidth( scorestring ), 139 + 9, scorestring );
                }
            }
            // The border and title 266, centred at y 62, are drawn after the contents so they stay
            // on top.
            g.setColor( 10066329 );
            g.drawRect( 10, 58, 152, 118 );
            Game.font.drawStringById( g, Game.screenWidth - Game.font.getStringWidthById( 266 ) >> 1, 62, 266 );
        }
    }

    private void drawMenu( final Graphics g )
    {
        final int menuOffset = 6;
        final int top = 60;
        // Each input box sits lineHeight + 6 below its label, so lineHeight 10 puts the boxes at
        // 76 and 126.
        final int menuUpDown = top + Game.font.lineHeight + menuOffset;
        final int bottom = 110;
        final int textUpDown = bottom + Game.font.lineHeight + menuOffset;
        int w;
        int menuY;
        if( this.showFirst )
        {
            w = Game.font.getStringWidthById( 211 );
            menuY = top;
        }
        else
        {
            w = Game.font.getStringWidthById( 214 );
            menuY = bottom;
        }
        g.setColor( 9043968 );
        // The highlight behind the active label is exactly that label's string width, centred the
        // same way as the label.
        g.fillRect( Game.screenWidth - w >> 1, menuY, w, Game.font.lineHeight );
        g.setColor( 0 );
        // Boxes leave a 4-pixel margin on each side, so they are screenWidth - 8 wide.
        g.fillRect( 4, menuUpDown + 0, Game.screenWidth - 8, Game.font.lineHeight );
        g.setColor( 9043968 );
        g.drawRect( 4, menuUpDown + 0, Game.screenWidth - 8, Game.font.lineHeight );
        w = Game.font.getStringWidthById( 254 );
        Game.font.drawStringById( g, Game.screenWidth - w >> 1, 44, 254 );
        w = Game.font.getStringWidthById( 211 );
        Game.font.drawStringById( g, Game.screenWidth - w >> 1, 60, 211 );
        w = Game.font.measureWidth( Screen.titleText );
        Game.font.drawBuffer( g, Game.screenWidth - w >> 1, menuUpDown, Screen.titleText );
        if( Worker.mode != 3 )
        {
            g.setColor( 0 );
            g.fillRect( 4, textUpDown + 0, Game.screenWidth - 8, Game.font.lineHeight );
            g.setColor( 9043968 );
            g.drawRect( 4, textUpDown + 0, Game.screenWidth - 8, Game.font.lineHeight );
            w = Game.font.getStringWidthById( 214 );
            Game.font.drawStringById( g, Game.screenWidth - w >> 1, 110, 214 );
            w = Game.font.measureWidth( Screen.bodyText );
            Game.font.drawBuffer( g, Game.screenWidth - w >> 1, textUpDown, Screen.bodyText );
        }
        // The cursor goes at screenWidth / 2 + length / 2, the right end of the centred text; a
        // 176-pixel screen and 40-pixel text put the 5-pixel bar at x 108.
        int length;
        int displayY;
        if( this.showFirst )
        {
            length = Game.font.measureWidth( Screen.titleText );
            displayY = menuUpDown;
        }
        else
        {
            length = Game.font.measureWidth( Screen.bodyText );
            displayY = textUpDown;
        }
        // blinking cursor after the active text field
        if( this.blink )
        {
            g.fillRect( ( Game.screenWidth >> 1 ) + ( length >> 1 ), displayY, 5, Game.font.lineHeight );
        }
    }
}
