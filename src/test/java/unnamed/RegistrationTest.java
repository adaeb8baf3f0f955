package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 8, job 2: registering an account from the main menu; the game then logs in with it. */
public class RegistrationTest {
	@Test
	public void takenNameShowsTheErrorPageThenANewAccountIsCreatedAndLoggedIn() throws Exception {
		int port = StandIn.start();
		Emulator.boot("SNAP-Mobile-Port", String.valueOf(port));
		// "dave" is taken already, through the game's own client.
		new SnapClient("127.0.0.1", port, "HTTP", 1, true).registerAccount("dave", "pw", null, null, null, null, null,
				null, null);
		Emulator.waitForMainMenu();
		MainCanvas game = (MainCanvas) Emulator.current();
		RegistrationScreen form = game.registrationScreen;

		Emulator.choose(242); // Account registration
		Emulator.await("the registration form", 10000, () -> MainCanvas.screenId == 144);
		// The email and birth date given as such reach the server: one without '@' is refused.
		game.connection.createAccount("gus", "adgj", "gus.example", "2/2/1985", "", "", "", "");
		Emulator.await("the bad-email error page", 60000, () -> form.stage == 242);
		assertEquals(13, form.errorCode);
		Emulator.press(Emulator.SOFT_RIGHT); // Back: the email page
		Emulator.press(Emulator.SOFT_RIGHT); // Back: the credentials page
		assertEquals(0, form.stage);
		enterCredentials("3 2 888 33"); // dave
		assertEquals("dave", form.usernameField.text);
		Emulator.typeKeys("2 1111 22 11 222"); // email a@b.c (focus starts there)
		Emulator.press(Emulator.DOWN);
		Emulator.typeKeys("2 11 2 11 1 9 8 5"); // birthdate 2/2/1985 (letters map back to digits)
		assertEquals("a@b.c", form.emailInput.text);
		assertEquals("2/2/1985", form.birthdateInput.text);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(2, form.stage); // the terms
		Emulator.press(Emulator.SOFT_LEFT); // Accept
		Emulator.await("the name-taken error page", 60000, () -> form.stage == 242);
		assertEquals(6, form.errorCode);
		Emulator.press(Emulator.SOFT_RIGHT); // Back
		assertEquals(0, form.stage);
		assertEquals(144, MainCanvas.screenId);

		enterCredentials("33 777 444 66"); // erin; email and birthdate are kept
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.press(Emulator.SOFT_LEFT); // Accept
		Emulator.await("the online menu", 60000, () -> MainCanvas.screenId == 3);
		assertEquals(0, game.connection.connectionState);
		assertEquals("erin", Emulator.field(game, "userId")); // the server's user id for the login

		// The form's rules, called directly: an email long enough to scroll is refused, then typed afresh.
		form.reset();
		form.usernameField.setText("fred");
		form.passwordInput.setText("pass");
		form.confirmInput.setText("pass");
		form.prepare();
		assertEquals(1, form.stage);
		for (int i = 0; i < 40; i++) {
			form.handleKey('w');
		}
		form.prepare();
		assertEquals(14, form.errorCode);
		form.dismissError();
		form.handleKey('a');
		assertEquals("a", form.emailInput.text);
		// Birthdates: an empty part and February 29 of 1900 are invalid (error 11); of 2000 it is a date.
		form.emailInput.setText("a@b.c");
		for (String date : new String[] { "1//1990", "2/29/1900" }) {
			form.stage = 1;
			form.birthdateInput.setText(date);
			form.prepare();
			assertEquals(date, 242, form.stage);
			assertEquals(date, 11, form.errorCode);
		}
		form.stage = 1;
		form.birthdateInput.setText("2/29/2000");
		form.prepare();
		assertEquals(2, form.stage);
	}

	/** Stage 0: user name, password and confirm ("adgj"), then Submit. */
	private static void enterCredentials(String nameKeys) throws Exception {
		Emulator.typeKeys(nameKeys);
		Emulator.press(Emulator.DOWN);
		Emulator.typeKeys("2 3 4 5");
		Emulator.press(Emulator.DOWN);
		Emulator.typeKeys("2 3 4 5");
		Emulator.press(Emulator.SOFT_LEFT); // Submit
		Emulator.await("the email and birthdate page", 5000, () -> ((MainCanvas) Emulator.current()).registrationScreen.stage == 1);
	}
}
