/*
 * Tests the static Messages tables. reload picks a language and a config folder, whose
 * serverlogin/lang/<language>.json can override single keys of the bundled table. text fills
 * numbered placeholders. Because this state is static, reset restores English without overrides
 * after each test, so one test's language cannot leak into the next.
 */
package ru.fenteren.serverlogin.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {
	@TempDir
	Path config;

	@AfterEach
	void reset() {
		Messages.reload("en_us", null);
	}

	@Test
	void fillsPlaceholdersInOrderAndLeavesUnknownOnes() throws Exception {
		override("en_us", "{\"login.wrong_password\": \"{1} then {0}, {2} and {x}\"}");
		Messages.reload("en_us", this.config);
		// {1} gets "b" and {0} gets "a"; {2} has no argument and {x} is not a number, so both stay
		// as written.
		assertEquals("b then a, {2} and {x}", Messages.text("login.wrong_password", "a", "b"));
	}

	@Test
	void overridesSingleKeysOverTheBundledLanguage() throws Exception {
		Messages.reload("ru_ru", this.config);
		String bundledRussian = Messages.text("title.login");
		// The test expects loading to succeed even though this file also holds a key with a
		// non-string value.
		override("ru_ru", "{\"title.register\": \"Custom\", \"ignored\": 1}");
		// The upper-case name still picks up ru_ru.json and the bundled Russian table.
		Messages.reload("RU_RU", this.config);
		assertEquals("Custom", Messages.text("title.register"));
		// Keys not in the override keep their bundled Russian text, which the next line confirms
		// is Cyrillic.
		assertEquals(bundledRussian, Messages.text("title.login"));
		assertTrue(bundledRussian.chars().anyMatch(c -> Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CYRILLIC));
	}

	@Test
	void fallsBackToEnglishThenToTheKey() throws Exception {
		override("de_de", "{\"title.login\": \"Anmelden\"}");
		Messages.reload("de_de", this.config);
		assertEquals("Anmelden", Messages.text("title.login"));
		Messages.reload("en_us", null);
		String english = Messages.text("title.register");
		Messages.reload("de_de", this.config);
		// German has only the override file here, so a key missing from it falls back to the
		// English text.
		assertEquals(english, Messages.text("title.register"));
		Messages.reload("xx_yy", this.config);
		assertEquals(english, Messages.text("title.register"));
		// A key found in no table comes back unchanged.
		assertEquals("no.such.key", Messages.text("no.such.key"));
	}

	private void override(String language, String json) throws Exception {
		Path file = this.config.resolve("serverlogin/lang/" + language + ".json");
		Files.createDirectories(file.getParent());
		Files.writeString(file, json);
	}
}
