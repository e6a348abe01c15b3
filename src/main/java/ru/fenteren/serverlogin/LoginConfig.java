/*
 * Declares the mod's whole configuration schema in a static initializer that builds one NeoForge
 * ModConfigSpec with general, login, gate, security, chat and diagnostics sections, and keeps
 * snapshots of the values read on hot paths. onConfigChanged is wired to the config load and
 * reload events and rebuilds those snapshots. It reloads message text for the configured language,
 * turns the command and payload-channel allow lists into lowercase immutable sets, and copies the
 * blocked-payload logging flag. Callers read the volatile caches through the accessors, so they
 * get the fallback sets and a false flag until the first load event fires, and the accessors
 * themselves never read a config value that might be unloaded.
 */
package ru.fenteren.serverlogin;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;

import ru.fenteren.serverlogin.i18n.Messages;

public final class LoginConfig {
    public static final ModConfigSpec SPEC;
    public static final ConfigValue<String> LANGUAGE;
    public static final IntValue MIN_PASSWORD_LENGTH, MAX_PASSWORD_LENGTH;
    public static final IntValue LOGIN_TIMEOUT_SECONDS;
    public static final IntValue LOGIN_TIMEOUT_WARNING_SECONDS, MAX_LOGIN_ATTEMPTS, LOGIN_LOCKOUT_SECONDS;
    public static final IntValue PBKDF2_ITERATIONS;
    public static final IntValue ADMIN_LOCAL_CHAT_RADIUS;
    public static final BooleanValue VERBOSE_LOGGING;
    public static final BooleanValue LOG_DISCONNECT_STACKS;
    public static final IntValue JOIN_WATCH_SECONDS;
    public static final ConfigValue<List<? extends String>> ALLOWED_COMMANDS;
    public static final ConfigValue<List<? extends String>> ALLOWED_PAYLOAD_CHANNELS;
    public static final IntValue MAX_CREDENTIAL_CHECKS_PER_SECOND;
    public static final IntValue MAX_CREDENTIAL_CHECKS_PER_ADDRESS_PER_MINUTE;
    public static final BooleanValue LOG_BLOCKED_PAYLOADS;
    /**
     * Used whenever the configured command list cannot be read, is empty, or has only blank
     * entries; it matches the allowedCommands default.
     */
    public static final Set<String> FALLBACK_COMMANDS = Set.of("login", "l");
    // Namespaces only: the exact channels a modpack needs differ per pack.
    // Operators narrow this once they know their pack.
    public static final Set<String> FALLBACK_PAYLOAD_CHANNELS = Set.of("minecraft", "forge", "fml", "voicechat");
    /**
     * Validators lowercase the candidate before matching, so "Login" passes here and is lowercased
     * again by normalize; a slash, space or argument fails the pattern.
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("[a-z0-9_.-]+");
    /**
     * Two or three letters, an underscore, then two to four letters or digits: "en_us" and "RU_RU"
     * (after lowercasing) match, "en-us" and "english" do not.
     */
    private static final Pattern LANGUAGE_PATTERN = Pattern.compile("[a-z]{2,3}_[a-z0-9]{2,4}");
    /**
     * A namespace alone, or a namespace, colon and path, e.g. "voicechat" or "voicechat:secret";
     * only the path part may contain slashes.
     */
    private static final Pattern CHANNEL_PATTERN =
            Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");
    /**
     * Volatile so a reload on one thread publishes a whole new set to readers on other threads;
     * the sets are swapped, never mutated, and start at the fallbacks so reads before the first
     * load still get a usable list.
     */
    private static volatile Set<String> allowedCommandsCache = FALLBACK_COMMANDS;
    private static volatile Set<String> allowedPayloadChannelsCache = FALLBACK_PAYLOAD_CHANNELS;
    /**
     * Starts false, so nothing is logged as blocked until a load event copies the setting.
     */
    private static volatile boolean logBlockedPayloadsCache;

    static {
        // Each push/pop pair forms a section, and a key's path is section.key, e.g.
        // gate.allowedPayloadChannels, the name the comment text tells operators to edit.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("general");
        LANGUAGE = b.comment(
                        "Language of the messages players see. Bundled: en_us, ru_ru.",
                        "The mod is installed on the server only, so these strings are resolved here",
                        "and sent as plain text; a vanilla client cannot translate them itself.",
                        "Any wording can be overridden without rebuilding the mod by creating",
                        "config/serverlogin/lang/<language>.json with only the keys you want to change.",
                        "Keys are listed in serverlogin/lang/en_us.json inside the mod JAR.")
                .define("language", "en_us", v -> v instanceof String s
                        && LANGUAGE_PATTERN.matcher(s.toLowerCase(Locale.ROOT)).matches());
        b.pop();
        b.push("login");
        // The two ranges meet only at 64: the minimum is at most 64 and the maximum at least 64,
        // so no valid config can put the minimum above the maximum.
        MIN_PASSWORD_LENGTH = b.comment("Minimum password length.").defineInRange("minPasswordLength", 6, 6, 64);
        MAX_PASSWORD_LENGTH = b.comment("Maximum password length.").defineInRange("maxPasswordLength", 64, 64, 128);
        // Upper bound is one day, 86,400 seconds; 0 is inside the range and means no timeout.
        LOGIN_TIMEOUT_SECONDS = b.comment("Authentication timeout in seconds.",
                        "Set to 0 to disable it; use /auth kick manually.")
                .defineInRange("timeoutSeconds", 900, 0, 24 * 60 * 60);
        // Capped at one hour, 3,600 seconds, independent of timeoutSeconds.
        LOGIN_TIMEOUT_WARNING_SECONDS = b.comment("Seconds before the timeout warning.",
                        "Set to 0 to disable the warning.")
                .defineInRange("timeoutWarningSeconds", 60, 0, 60 * 60);
        MAX_LOGIN_ATTEMPTS = b.comment("Incorrect passwords allowed before disconnect.").defineInRange("maxAttempts", 5, 1, 20);
        // Allowed range is 10 to 3,600 seconds, so a lockout always lasts at least ten seconds.
        LOGIN_LOCKOUT_SECONDS = b.comment("Account lockout duration in seconds.").defineInRange("lockoutSeconds", 60, 10, 60 * 60);
        b.pop();
        b.push("gate");
        // The predicate checks each element on its own, after lowercasing it, against
        // COMMAND_PATTERN.
        ALLOWED_COMMANDS = b.comment(
                        "Commands an unauthenticated player may run: the root only, no slash and no arguments.",
                        "Everything the player sends is denied by default, so this list is the whole",
                        "attack surface before login. Do not add commands unrelated to authentication.")
                .defineList("allowedCommands", List.of("login", "l"),
                        value -> value instanceof String command && COMMAND_PATTERN.matcher(command.toLowerCase(Locale.ROOT)).matches());
        ALLOWED_PAYLOAD_CHANNELS = b.comment(
                        "Plugin channels reachable before login.",
                        "Needed by mods that handshake exactly once on join and never retry:",
                        "Simple Voice Chat asks for its secret right after join, and dropping that",
                        "request leaves voice dead for the whole session even after /login.",
                        "",
                        "An entry is either a whole namespace (\"voicechat\") or one exact channel",
                        "(\"voicechat:secret\"). Prefer exact channels: a namespace opens every payload",
                        "the mod owns, including any that change player state, just because one of them",
                        "is needed for the handshake. The defaults are namespaces only because the exact",
                        "set differs per modpack. Set diagnostics.logBlockedPayloads=true, join once with",
                        "a real client, read which channels the log reports, then narrow this list to them.",
                        "",
                        "Opening a channel only permits the connection. Deny the actions themselves",
                        "with permissions via the serverlogin:authenticated context, not by closing the channel.")
                .defineList("allowedPayloadChannels", List.of("minecraft", "forge", "fml", "voicechat"),
                        value -> value instanceof String channel && CHANNEL_PATTERN.matcher(channel.toLowerCase(Locale.ROOT)).matches());
        // Range 1 to 200; the burst of twice the value described in the comment, 16 at the default
        // of 8, is applied where this value is read.
        MAX_CREDENTIAL_CHECKS_PER_SECOND = b.comment(
                        "Password hashes started per second across the whole server.",
                        "The per-player guard stops one account from queueing work; this stops a crowd.",
                        "On an offline-mode server, connecting under many names is cheap, and every",
                        "name can otherwise spend a slot of the account store's queue.",
                        "Bursts of twice this value are allowed before throttling begins.")
                .defineInRange("maxCredentialChecksPerSecond", 8, 1, 200);
        // Range 1 to 600 per minute, default 30.
        MAX_CREDENTIAL_CHECKS_PER_ADDRESS_PER_MINUTE = b.comment(
                        "Password hashes started per minute from one network address.",
                        "Behind a proxy this only works when IP forwarding is configured (Velocity",
                        "modern forwarding, or BungeeCord forwarding). Without it every connection",
                        "looks like it comes from the proxy and this becomes a second global limit,",
                        "which is why the default is generous and the per-second cap is the real defence.")
                .defineInRange("maxCredentialChecksPerAddressPerMinute", 30, 1, 600);
        b.pop();
        b.push("security");
        // The minimum equals the default, so operators can only raise the work factor, up to
        // 2,000,000.
        PBKDF2_ITERATIONS = b.comment("PBKDF2-HMAC-SHA256 work factor.").defineInRange("pbkdf2Iterations", 600_000, 600_000, 2_000_000);
        b.pop();
        b.push("chat");
        ADMIN_LOCAL_CHAT_RADIUS = b.comment("Administrator local chat radius in blocks.").defineInRange("adminLocalRadius", 100, 1, 1000);
        b.pop();
        b.push("diagnostics");
        VERBOSE_LOGGING = b.comment(
                        "Log every authentication step to the server log.",
                        "Useful while setting the mod up; noisy on a busy public server.",
                        "Kicks and connection errors are logged regardless of this setting.")
                .define("verboseLogging", false);
        LOG_DISCONNECT_STACKS = b.comment(
                        "Print the call chain behind every disconnect.",
                        "This is what names the mod that kicked the player, so turn it on while",
                        "investigating unexplained disconnects and off again afterwards.")
                .define("logDisconnectStacks", false);
        LOG_BLOCKED_PAYLOADS = b.comment(
                        "Log every plugin channel an unauthenticated player uses, allowed or denied.",
                        "Each channel is reported once per server run, so this is safe to leave on",
                        "for a session. This is how you find the exact channel list a modpack needs",
                        "before narrowing gate.allowedPayloadChannels from namespaces to exact channels.")
                .define("logBlockedPayloads", false);
        // 0 to 600 seconds, with 0 as the default that turns the watch off.
        JOIN_WATCH_SECONDS = b.comment(
                        "After a player joins, keep logging whether they are still connected for this many seconds.",
                        "A troubleshooting aid for sessions that die shortly after join.",
                        "0 disables the watchdog, which is the default.")
                .defineInRange("joinWatchSeconds", 0, 0, 600);
        b.pop();
        // Built last, after every value field above has been defined on the builder.
        SPEC = b.build();
    }

    /**
     * Both load and reload events reach here for every config of the mod, so the identity check
     * skips any spec other than this one; messages are reloaded first, then each cache is rebuilt
     * from current values.
     */
    public static void onConfigChanged(final ModConfigEvent event) {
        if (event.getConfig().getSpec() != SPEC) return;
        Messages.reload(language(), FMLPaths.CONFIGDIR.get());
        allowedCommandsCache = normalize(ALLOWED_COMMANDS, FALLBACK_COMMANDS);
        allowedPayloadChannelsCache = normalize(ALLOWED_PAYLOAD_CHANNELS, FALLBACK_PAYLOAD_CHANNELS);
        // If reading the flag throws, logging stays off instead of the exception escaping the
        // event handler.
        try {
            logBlockedPayloadsCache = LOG_BLOCKED_PAYLOADS.get();
        } catch (IllegalStateException | NullPointerException unloaded) {
            logBlockedPayloadsCache = false;
        }
    }

    public static boolean logBlockedPayloads() {
        return logBlockedPayloadsCache;
    }

    /**
     * Falls back to "en_us", the same as the configured default, when the value cannot be read
     * yet.
     */
    private static String language() {
        try {
            return LANGUAGE.get();
        } catch (IllegalStateException | NullPointerException unloaded) {
            return "en_us";
        }
    }

    public static Set<String> allowedCommands() { return allowedCommandsCache; }
    public static Set<String> allowedPayloadChannels() { return allowedPayloadChannelsCache; }

    /**
     * Drops null and blank entries, strips and lowercases the rest, and lets the LinkedHashSet
     * collapse duplicates before Set.copyOf makes the result immutable. Example: [" Login ", "l",
     * "", "LOGIN"] becomes {login, l}. A null or empty list, a list of only blanks, or a read
     * failure returns the fallback, so the result is never empty.
     */
    private static Set<String> normalize(final ConfigValue<List<? extends String>> value, final Set<String> fallback) {
        try {
            final var configured = value.get();
            if (configured == null || configured.isEmpty()) return fallback;
            final var result = new LinkedHashSet<String>();
            for (final String entry : configured) {
                if (entry != null && !entry.isBlank()) result.add(entry.strip().toLowerCase(Locale.ROOT));
            }
            return result.isEmpty() ? fallback : Set.copyOf(result);
        } catch (IllegalStateException | NullPointerException unloaded) {
            return fallback;
        }
    }

    /**
     * Only static members; the private constructor blocks instances.
     */
    private LoginConfig() {}
}
