/*
 * Holds one static, program-wide stage value; instances carry no state.
 */
package unnamed;

public final class GameFlags 
{
	public static int stage = 0;
	
	public GameFlags(){}
}
