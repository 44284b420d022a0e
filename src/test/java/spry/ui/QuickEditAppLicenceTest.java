package spry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static spry.ui.GuiDriver.answerInput;
import static spry.ui.GuiDriver.answerMessage;

import org.junit.Test;

/**
 * main keeps its licence check: the licence stand-in refuses every number, so main says so, offers the register
 * dialog, refuses the number given there and ends without opening the window.
 */
public class QuickEditAppLicenceTest {

	@Test
	public void mainShowsTheLicenceRefusal() throws Exception {
		Thread main = new Thread(() -> QuickEditApp.main(new String[0]), "main");
		main.start();

		assertEquals("You do not have a valid QuickEdit license installed.", answerMessage("the licence message"));
		assertEquals("Please enter your license number in the box below",
				answerInput("the register dialog", "123456789"));
		assertEquals("The license key you have provided is invalid for this version of QuickEdit",
				answerMessage("the refusal"));
		main.join(GuiDriver.TIMEOUT_MS);
		assertFalse("main ended", main.isAlive());
	}
}
