/*
 * Contract for screens: per-frame update and paint, state access, a finish check and a show hook.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface Screen
{
	public abstract void update();
	public abstract void paint(Graphics g);
	public abstract int getState();
	public abstract void setState(int state);
	public abstract boolean isFinished();
	public abstract void onShow();
}
