/*
 * Calls generateRandomId 200 times and checks that each id is 8, 4 and 2 lowercase letters or
 * digits joined by dashes.
 */
package cc.quicklogin.sdk.device;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomIdGeneratorTest {

	@Test
	public void idIsSixteenDigitsAndLowerCaseLettersWithDashesAtEightAndThirteen() {
		for (int i = 0; i < 200; i++) {
			String id = RandomIdGenerator.generateRandomId();
			assertTrue(id, id.matches("[0-9a-z]{8}-[0-9a-z]{4}-[0-9a-z]{2}"));
		}
	}
}
