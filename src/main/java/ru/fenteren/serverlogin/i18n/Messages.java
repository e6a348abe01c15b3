package ru.fenteren.serverlogin.i18n;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;

/**
 * Translation of every player-facing string.
 *
 * <p>Two languages ship in the jar ({@code en_us} and {@code ru_ru}). An operator can add or
 * replace any of them, or translate one of their own, by dropping a JSON file with the same name
 * into {@code config/serverlogin/lang/}.
 *
 * <p>Lookup proceeds active language, then built-in {@code en_us}, then the key itself.
 *
 * <p>Placeholders are positional: {@code text("msg.x", a, b)} fills {@code {0}} and {@code {1}}.
 */
public final class Messages {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Where the built-in translation files live inside the jar. */
	private static final String BUILTIN_DIRECTORY = "/serverlogin/lang/";

	public static final String FALLBACK_LANGUAGE = "en_us";

	/** Languages this jar ships. */
	public static final Set<String> BUILTIN_LANGUAGES = Set.of(FALLBACK_LANGUAGE, "ru_ru");

	/**
	 * FALLBACK must be declared before `active`: static fields initialise in textual order, so
	 * moving it below would leave `active` null.
	 */
	private static final Map<String, String> FALLBACK = loadBuiltin(FALLBACK_LANGUAGE);

	/** Keys already reported, so a missing one is logged only once. */
	private static final Set<String> REPORTED_MISSING = ConcurrentHashMap.newKeySet();

	private static volatile Map<String, String> active = FALLBACK;
	private static volatile String activeLanguage = FALLBACK_LANGUAGE;

	private Messages() {}

	/**
	 * Selects {@code language} and overlays {@code config/serverlogin/lang/<language>.json} from
	 * {@code configDirectory} on top of the built-in text.
	 *
	 * <p>Overrides are resolved <em>per key</em>: a file containing only one corrected line still
	 * leaves the rest of that language's bundled translation visible rather than degrading the
	 * whole of it to English.
	 */
	public static synchronized void reload(String language, Path configDirectory) {
		// Null or blank means English. Trimming and lower-casing make " RU_RU" find ru_ru.json.
		String requested = language == null || language.isBlank()
				? FALLBACK_LANGUAGE
				: language.trim().toLowerCase(Locale.ROOT);

		// Start from full English so any key that the chosen language and the override both lack
		// still resolves.
		Map<String, String> merged = new HashMap<>(FALLBACK);

		if (!FALLBACK_LANGUAGE.equals(requested)) {
			Map<String, String> selected = loadBuiltin(requested);
			// A language shipped only as an override file is valid, so warn only when neither
			// source exists.
			if (selected.isEmpty() && !hasOverrideFile(configDirectory, requested)) {
				LOGGER.warn("[ServerLogin] language \"{}\" is not bundled and config/serverlogin/lang/{}.json "
						+ "does not exist, falling back to {}", requested, requested, FALLBACK_LANGUAGE);
			}
			merged.putAll(selected);
		}

		// Applied last so the operator's file wins per key. For en_us it overlays English
		// directly.
		merged.putAll(loadOverride(configDirectory, requested));

		// An immutable copy published through the volatile field, so text() never sees a map still
		// being filled.
		active = Map.copyOf(merged);
		activeLanguage = requested;
		// Cleared so keys missing under the new language are logged again.
		REPORTED_MISSING.clear();
	}

	public static String language() {
		return activeLanguage;
	}

	/** Translated string for {@code key} with positional {@code {n}} placeholders filled in. */
	public static String text(String key, Object... args) {
		String raw = active.get(key);
		if (raw == null) {
			raw = FALLBACK.get(key);
		}
		if (raw == null) {
			if (REPORTED_MISSING.add(key)) {
				LOGGER.warn("[ServerLogin] missing message for key \"{}\"", key);
			}
			// An absent key renders as the key itself rather than failing.
			return key;
		}
		return format(raw, args);
	}

	public static MutableComponent raw(String key, Object... args) {
		return Component.literal(text(key, args));
	}

	public static MutableComponent error(String key, Object... args) {
		return raw(key, args).withStyle(ChatFormatting.RED);
	}

	public static MutableComponent ok(String key, Object... args) {
		return raw(key, args).withStyle(ChatFormatting.GREEN);
	}

	public static MutableComponent info(String key, Object... args) {
		return raw(key, args).withStyle(ChatFormatting.YELLOW);
	}

	public static MutableComponent gray(String key, Object... args) {
		return raw(key, args).withStyle(ChatFormatting.GRAY);
	}

	/** Replaces {@code {0}}-style placeholders; unknown or out-of-range ones are left untouched. */
	private static String format(String template, Object... args) {
		// With no arguments the template is returned untouched, so a literal "{0}" survives.
		if (args.length == 0 || template.indexOf('{') < 0) {
			return template;
		}
		StringBuilder out = new StringBuilder(template.length() + 16);
		for (int i = 0; i < template.length(); i++) {
			char c = template.charAt(i);
			if (c != '{') {
				out.append(c);
				continue;
			}
			// Example: "Hi {0}, {x}" with ("Bob") gives "Hi Bob, {x}". For a rejected placeholder
			// only the '{' is copied, and scanning resumes at the next character.
			int close = template.indexOf('}', i);
			int index = close < 0 ? -1 : parseIndex(template.substring(i + 1, close));
			if (index < 0 || index >= args.length) {
				out.append(c);
				continue;
			}
			out.append(args[index]);
			// Jump to the closing brace; the loop increment steps past it.
			i = close;
		}
		return out.toString();
	}

	private static int parseIndex(String digits) {
		// Only one or two digits are accepted, so indices run 0..99 and parseInt cannot overflow.
		if (digits.isEmpty() || digits.length() > 2) {
			return -1;
		}
		for (int i = 0; i < digits.length(); i++) {
			if (!Character.isDigit(digits.charAt(i))) {
				return -1;
			}
		}
		return Integer.parseInt(digits);
	}

	private static Map<String, String> loadBuiltin(String language) {
		// A leading slash makes the path absolute from the jar root, e.g.
		// "/serverlogin/lang/ru_ru.json".
		try (InputStream in = Messages.class.getResourceAsStream(BUILTIN_DIRECTORY + language + ".json")) {
			if (in == null) {
				return Map.of();
			}
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				return parse(reader);
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.error("[ServerLogin] could not read the bundled \"{}\" messages", language, e);
			return Map.of();
		}
	}

	private static boolean hasOverrideFile(Path configDirectory, String language) {
		return configDirectory != null && Files.isRegularFile(overridePath(configDirectory, language));
	}

	private static Map<String, String> loadOverride(Path configDirectory, String language) {
		if (!hasOverrideFile(configDirectory, language)) {
			return Map.of();
		}
		Path file = overridePath(configDirectory, language);
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			Map<String, String> override = parse(reader);
			LOGGER.info("[ServerLogin] loaded {} message overrides from {}", override.size(), file);
			return override;
		} catch (IOException | RuntimeException e) {
			// An unreadable override contributes nothing, so the already merged built-in text
			// stays in effect.
			LOGGER.error("[ServerLogin] could not read {}, keeping the bundled messages", file, e);
			return Map.of();
		}
	}

	private static Path overridePath(Path configDirectory, String language) {
		return configDirectory.resolve("serverlogin").resolve("lang").resolve(language + ".json");
	}

	/** Only string-valued entries are kept; anything else is ignored. */
	private static Map<String, String> parse(Reader reader) {
		JsonElement parsed = JsonParser.parseReader(reader);
		if (!parsed.isJsonObject()) {
			return Map.of();
		}

		Map<String, String> out = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : parsed.getAsJsonObject().entrySet()) {
			JsonElement value = entry.getValue();
			// Non-string values such as numbers or nested objects are dropped, not converted.
			if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
				out.put(entry.getKey(), value.getAsString());
			}
		}
		return out;
	}
}
