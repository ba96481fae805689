package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public Image fontImage;
    public int imageWidth;

    public String charset;
    public byte spaceWidth;
    public short[] glyphX;
    public short[] glyphY;
    public byte[] glyphAdvance;
    public StringBuffer[] macros;
    public int lineHeight;

    public static String[] strings = null;

    public int index;
    public int maxWidth = GameMidlet.screenWidth;
    public int maxLines = 1;

    public int letterSpacing = 0;
    public boolean centered = false;

    public StringBuffer scratch = new StringBuffer(0);

    public BitmapFont( int imageIndex, String charsetFile )
    {
        this.macros = new StringBuffer[10];
        for( int i = 0; i < 10; i++ )
        {
            this.macros[i] = new StringBuffer();
        }
        DataInputStream in = null;
        try
        {
            this.fontImage = GameMidlet.loadImage( imageIndex );
            this.imageWidth = this.fontImage.getWidth();
            in = new DataInputStream( this.getClass().getResourceAsStream( charsetFile ) );
            in.readByte(); // skip 1
            final int k = in.readByte() & 0xFF; // number of chars
            this.lineHeight = in.readByte() & 0xFF; // line height
            this.spaceWidth = in.readByte(); // space width
            this.letterSpacing = in.readByte(); // letter spacing
            this.glyphX = new short[ k + 1 ];
            this.glyphY = new short[ k + 1 ];
            this.glyphAdvance = new byte[ k + 1 ];
            for( int charIndex = 0; charIndex < k; charIndex++ )
            {
                this.glyphAdvance[charIndex] = in.readByte();
                this.glyphX[charIndex] = in.readShort();
                // glyphs are stored in rows of the image; wrap the x offset into rows
                while( this.glyphX[charIndex] >= this.imageWidth )
                {
                    this.glyphX[charIndex] -= this.imageWidth;
                    this.glyphY[charIndex] += this.lineHeight;
                }
            }
            this.glyphX[k] = this.glyphY[k] = 0;
            this.glyphAdvance[k] = this.spaceWidth;
        }
        catch( final IOException ex )
        {
        }
        finally
        {
            try
            {
                if( in != null )
                {
                    in.close();
                    System.gc();
                }
            }
            catch( final IOException ex2 )
            {
            }
        }
    }

    public final void loadStrings( final String stringFile )
    {
        this.loadStringsAt( stringFile, 259 );
    }

    private void loadStringsAt( final String stringFile, final int defaultIndex )
    {
        DataInputStream din = null;
        BitmapFont.strings = null;
        try
        {
            final DataInputStream in = din = new DataInputStream( this.getClass().getResourceAsStream( stringFile ) );
            final short k = in.readShort();
            BitmapFont.strings = new String[k];
            for( short i = 0; i < k; ++i )
            {
                final String temp = in.readUTF();
                BitmapFont.strings[i] = temp;
            }
            this.index = defaultIndex;
            this.charset = BitmapFont.strings[this.index];
        }
        catch( final IOException ex )
        {
        }
        finally
        {
            try
            {
                if( din != null )
                {
                    din.close();
                    System.gc();
                }
            }
            catch( final IOException ex2 )
            {
            }
        }
    }

    public static String getString( final int index )
    {
        return BitmapFont.strings[index];
    }

    public final int lineStartOffset( int drawX, final int drawY, final StringBuffer text, final int wantedLine )
    {
        int lineAdvance = 0;
        int currentLine = 0;
        int startPos = 0;
        if( wantedLine == 0 )
        {
            return 0;
        }
        while( startPos < text.length() )
        {
            final int pos = startPos;
            int end = 0;
            int wrapPos = -1;
            if( currentLine >= this.maxLines )
            {
                ++lineAdvance;
                currentLine = 0;
                if( lineAdvance == wantedLine )
                {
                    return pos;
                }
            }
            while( drawX + end < this.maxWidth && startPos < text.length() )
            {
                if( text.charAt( startPos ) == ' ' )
                {
                    wrapPos = startPos + 1;
                }
                else if( text.charAt( startPos ) == '\u001f' || text.charAt( startPos ) == '\n' )
                {
                    end = this.maxWidth;
                    wrapPos = ++startPos;
                    continue;
                }
                if( text.charAt( startPos ) == '\u00a0' )
                {
                    end += this.spaceWidth;
                }
                else
                {
                    final int cindex = this.glyphIndex( text.charAt( startPos ) );
                    if( cindex >= 0 )
                    {
                        end += this.glyphAdvance[cindex] + this.letterSpacing;
                    }
                }
                ++startPos;
            }
            if( wrapPos == -1 )
            {
                wrapPos = startPos - 1;
            }
            if( wrapPos >= text.length() || startPos >= text.length() )
            {
                wrapPos = text.length();
            }
            startPos = wrapPos;
            ++currentLine;
        }
        return -1;
    }

    public final void drawStringById( final Graphics g, final int x, final int y, final int strIndex )
    {
        this.drawText( g, x, y, BitmapFont.strings[strIndex], 0 );
    }

    public final void drawStringById( final Graphics g, final int x, final int y, final int strIndex, final int oldX )
    {
        this.drawText( g, x, y, BitmapFont.strings[strIndex], oldX );
    }

    private void drawText( final Graphics g, final int x, final int y, final String text, final int drawLineY )
    {
        this.scratch.setLength( 0 );
        this.scratch.append( text );
        this.drawBuffer( g, x, y, this.scratch, drawLineY );
    }

    public final void drawBuffer( final Graphics g, final int x, final int y, final StringBuffer text )
    {
        this.drawBuffer( g, x, y, text, 0 );
    }

    public final void drawBuffer( final Graphics g, final int drawX, final int drawY, final StringBuffer text,
            final int drawLineY )
    {
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipW = g.getClipWidth();
        final int oldClipH = g.getClipHeight();
        int startPos = drawLineY;
        int currentLine = 0;
        int k = 0;
        int advance = drawY;
        while( startPos < text.length() )
        {
            if( currentLine >= this.maxLines )
            {
                break;
            }
            final int x = startPos;
            k = 0;
            int a = x;
            int newStart = -1;
            while( drawX + k < this.maxWidth && a < text.length() )
            {
                if( text.charAt( a ) == ' ' )
                {
                    newStart = a + 1;
                }
                if( text.charAt( a ) == '\u001f' || text.charAt( a ) == '\n' )
                {
                    k = this.maxWidth;
                    newStart = ++a;
                }
                else if( text.charAt( a ) == '\u0001' )
                {
                    final int index = text.charAt( a + 1 );
                    a += 2;
                    int b = 0;
                    while( drawX + k < this.maxWidth && b < this.macros[index].length() )
                    {
                        final int c = this.glyphIndex( this.macros[index].charAt( b ) );
                        if( c < 0 )
                        {
                            ++b;
                        }
                        else
                        {
                            k += this.glyphAdvance[c] + this.letterSpacing;
                            ++b;
                        }
                    }
                    if( drawX + k >= this.maxWidth && b < this.macros[index].length() )
                    {
                        if( newStart == -1 && a - 2 == x )
                        {
                            newStart = a;
                        }
                        else
                        {
                            newStart = a - 2;
                        }
                    }
                    else
                    {
                        newStart = a;
                    }
                }
                else if( text.charAt( a ) == 160 )
                {
                    k += this.spaceWidth;
                    ++a;
                }
                else
                {
                    final int cindex = this.glyphIndex( text.charAt( a ) );
                    if( cindex < 0 )
                    {
                        ++a;
                    }
                    else
                    {
                        k += this.glyphAdvance[cindex] + this.letterSpacing;
                        ++a;
                    }
                }
            }
            if( newStart == -1 )
            {
                newStart = a - 1;
            }
            if( newStart >= text.length() || a >= text.length() )
            {
                newStart = text.length();
            }
            int drawntext = drawX + 0;
            if( this.centered )
            {
                drawntext = drawX - ( k >> 1 );
            }
            for( int n = x; n < newStart; ++n )
            {
                final char ch = text.charAt( n );
                if( ch == '\n' )
                {
                    break;
                }
                if( ch == '\u0001' )
                {
                    ++n;
                    final char index = text.charAt( n );
                    for( int j = 0; j < this.macros[index].length(); ++j )
                    {
                        final char glyph = this.macros[index].charAt( j );
                        final int gIndex;
                        if( ( gIndex = this.glyphIndex( glyph ) ) < 0 )
                        {
                        }
                        else
                        {
                            if( glyph != ' ' )
                            {
                                GameMidlet.drawSprite( g, this.fontImage, drawntext, advance, this.glyphAdvance[gIndex],
                                        this.lineHeight, this.glyphX[gIndex], this.glyphY[gIndex] );
                            }
                            drawntext += this.glyphAdvance[gIndex] + this.letterSpacing;
                        }
                    }
                }
                else if( ch == '\u00a0' )
                {
                    drawntext += this.spaceWidth;
                }
                else if( ch == ' ' )
                {
                    final int n2 = this.glyphIndex( ch );
                    drawntext += this.glyphAdvance[n2];
                }
                else
                {
                    final int glyphIndex = this.glyphIndex( ch );
                    if( glyphIndex < 0 )
                    {
                        continue;
                    }
                    GameMidlet.drawSprite( g, this.fontImage, drawntext, advance, this.glyphAdvance[glyphIndex],
                            this.lineHeight, this.glyphX[glyphIndex], this.glyphY[glyphIndex] );
                    drawntext += this.glyphAdvance[glyphIndex] + this.letterSpacing;
                }
            }
            startPos = newStart;
            advance += this.lineHeight;
            ++currentLine;
            if( drawY > GameMidlet.screenHeight )
            {
                startPos = text.length();
            }
        }
        g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
    }

    public final int getStringWidthById( final int index )
    {
        return this.measureString( BitmapFont.strings[index] );
    }

    private int measureString( final String text )
    {
        this.scratch.setLength( 0 );
        this.scratch.append( text );
        return this.measureWidth( this.scratch );
    }

    public final int measureWidth( final StringBuffer b )
    {
        int w = 0;
        for( int k = 0; k < b.length(); ++k )
        {
            if( b.charAt( k ) == '\u0001' )
            {
                final int index = b.charAt( k + 1 );
                for( int j = 0; j < this.macros[index].length(); ++j )
                {
                    final int gIndex = this.glyphIndex( this.macros[index].charAt( j ) );
                    if( gIndex >= 0 )
                    {
                        w += this.glyphAdvance[gIndex] + this.letterSpacing;
                    }
                }
                ++k;
            }
            else if( b.charAt( k ) == '\u00a0' )
            {
                w += this.spaceWidth;
            }
            else if( b.charAt( k ) == '\u001f' || b.charAt( k ) == '\n' )
            {
                return w;
            }
            else
            {
                final int gIndex = this.glyphIndex( b.charAt( k ) );
                if( gIndex >= 0 )
                {
                    w += this.glyphAdvance[gIndex] + this.letterSpacing;
                }
            }
        }
        return w;
    }

    public static void appendTime( final int mins, final int secs, final StringBuffer b )
    {
        if( mins < 10 )
        {
            b.append( '0' );
        }
        b.append( mins );
        b.append( ':' );
        if( secs < 10 )
        {
            b.append( '0' );
        }
        b.append( secs );
    }

    public final void appendTimeFull( final int hours, final int mins, final int secs, final StringBuffer b )
    {
        if( hours < 10 )
        {
            b.append( '0' );
        }
        b.append( hours );
        b.append( ':' );
        BitmapFont.appendTime( mins, secs, b );
    }

    private int glyphIndex( int c )
    {
        int glyph = 0;
        if( c <= 10 )
        {
            return -1;
        }
        if( c == 8217 ) // right single quotation mark
            c = 39; // '
        if( c == 8221 ) // right double quotation mark
            c = '"';
        if( c != 32 && c != 160 )
        {
            glyph = this.charset.indexOf( (char) c );
        }
        else
        {
            glyph = this.glyphAdvance.length - 1;
        }
        return glyph;
    }
}
