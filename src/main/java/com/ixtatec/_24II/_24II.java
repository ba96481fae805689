/*
 * Entry point for the platform: on the first start it builds one GameMidlet canvas and starts it,
 * then shows it on every start. Pausing forwards hideNotify to the canvas, and destroying releases
 * the game before notifying the platform.
 */
package com.ixtatec._24II;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMidlet;
import unnamed.RequestThread;

public class _24II extends MIDlet{
	public static GameMidlet gameCanvas = null;
	public static MIDlet app = null;
	
	public _24II() {		
		this.app = this;
		RequestThread.init(this);
	}

	public void startApp() {
	    		
	// startApp runs again after each pause, so the guard keeps a single canvas.
	if(gameCanvas == null){
			gameCanvas = new GameMidlet(this);
			gameCanvas.start();
			gameCanvas.showNotify();
	    }
		
		Display.getDisplay(this).setCurrent(gameCanvas);                
	}
	
	public void destroyApp(boolean unconditional) 
	{
		shutdown();
	}

	public void pauseApp() 
	{
		gameCanvas.hideNotify();
	}
	
	public final void shutdown() 
	{
        if(gameCanvas != null ){
        	GameMidlet.release();    	
        }
        notifyDestroyed();
	}
}
