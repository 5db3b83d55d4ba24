/*
 * Checks that on the main menu, pressing -1 and then -5 destroys the MIDlet, by reading MIDlet's
 * private destroyed flag.
 */
package iec.pokercardpair;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest
{

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.mainMenu();
		Phone.press(-1);
		Phone.press(-5);
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertEquals(Boolean.TRUE, destroyed.get(GameMID.instance));
	}
}
