/*
 * Starts a server through ServerRun in a temporary folder, optionally with config text, drives it
 * with console lines and waits for expected output lines, one test for each behaviour of the login
 * gate. Several tests also read the text that await returns, which includes lines printed before
 * the awaited one, and seen, which holds all output so far. Tests that start two servers in the
 * same folder share one world, so accounts written by the first run are loaded by the second.
 */
package ru.fenteren.serverlogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job in JOBS.md, through the stand-in server's console. */
class JobsTest {
    /**
     * A fresh folder for each test, so accounts never leak between tests.
     */
    @TempDir
    Path folder;

    @Test
    void startReadsTheConfigAndStopGivesBackTheSpeed() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, "[general]\nlanguage = \"ru_ru\"\n")) {
            server.send("join Alice", "lp Alice");
            server.await("[Alice title] Регистрация");
            server.await("[server] lp Alice: serverlogin:authenticated=false");
            server.send("stop");
            // The speeds are zeroed at join, and these values show that stopping hands the saved
            // ones back.
            server.await("[Alice abilities] walk=0.1 fly=0.05");
            server.await("[server] Stopped");
        }
    }

    @Test
    void aJoiningPlayerIsLockedInPlace() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, null)) {
            server.send("join Alice");
            String prompt = server.await("[Alice] Choose a password and register: /login <password> <password>");
            // This text comes from await, so the zeroed speeds, the title and the length rule must
            // all have printed before the prompt.
            assertTrue(prompt.contains("[Alice abilities] walk=0.0 fly=0.0") && prompt.contains("[Alice title] Register")
                    && prompt.contains("[Alice] Length: 6 to 64 characters."));
            server.await("[Alice actionbar] /login <password> <password>");
            // Item moves and a teleport into another dimension while locked; the next lines expect
            // the player pulled back to the overworld spawn point with the speeds still zero.
            server.send("give Alice 0 stone 3", "give Alice craft1 dirt", "give Alice carried dirt",
                    "tp Alice 30 70 30 minecraft:the_nether");
            server.await("[Alice teleport] 0.0 64.0 0.0");
            server.send("look Alice");
            assertTrue(server.await("[server] Alice at").endsWith(
                    "[server] Alice at 0.0 64.0 0.0 in minecraft:overworld walk=0.0 fly=0.0\n"));
            server.await("[Alice actionbar] /login <password> <password>");
        }
    }

    @Test
    void registrationChecksThePasswordAndKeepsAHashedAccount() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, null)) {
            // The rejections are tried in turn: a short password, a mismatch, the player's own
            // name in another case, a common password, and a non-breaking space.
            server.send("join Robert", "Robert /login short short");
            server.await("[Robert] The password is too short (at least 6 characters).");
            server.send("Robert /login secret1 secret2");
            server.await("[Robert] The passwords do not match.");
            server.send("Robert /login ROBERT robert");
            server.await("[Robert] This password is too easy to guess.");
            server.send("Robert /login password123 password123");
            server.await("[Robert] This password is too easy to guess.");
            // A non-breaking space is not split as whitespace, so the whole password arrives as
            // one word and the space rule must reject it.
            server.send("Robert /login sec\u00a0ret1 sec\u00a0ret1");
            server.await("[Robert] The password must not contain spaces.");
            server.send("Robert /login secret1");
            server.await("[Robert] You are new here: type the password twice.");
            // The short alias takes the same path as /login.
            server.send("Robert /l secret1 secret1");
            server.await("[Robert] Registration complete. You are logged in.");
        }
        String accounts = Files.readString(this.folder.resolve("world/serverlogin/accounts.json"));
        // The expected default count is stored, and the plain password must not appear anywhere in
        // the file.
        assertTrue(accounts.contains("\"iterations\": 600000") && !accounts.contains("secret1"));
        try (ServerRun server = ServerRun.start(this.folder, null)) {
            // Same folder, so the account from the first run is loaded, and the lower-case name
            // must log into it because names are matched without case.
            server.send("join robert", "robert /login secret1");
            server.await("[robert title] Log in");
            server.await("[robert] You are logged in.");
        }
    }

    @Test
    void loginCountsWrongPasswordsThenKicksAndLocksTheNameOut() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, "[login]\nmaxAttempts = 2\n")) {
            server.register("Alice");
            // A bare /login from a registered player gets the usage line for a single password.
            server.send("leave Alice", "join Alice", "Alice /login");
            server.await("[Alice title] Log in");
            server.await("[Alice] Use /login <password>");
            server.send("Alice /login secret1 secret1");
            server.await("[Alice] You are already registered: type your password once.");
            server.send("Alice /login wrong12");
            server.await("[Alice] Wrong password. Tries left: 1.");
            server.send("Alice /login secret1");
            server.await("[Alice] You are logged in.");
            // After the earlier success, the count starts again at one try left, so a correct
            // login resets it.
            server.send("Alice /logout", "Alice /login wrong12");
            server.await("[Alice] Wrong password. Tries left: 1.");
            server.send("Alice /login wrong12");
            server.await("[Alice kicked] Too many wrong passwords.");
            // After the kick, rejoining under the same name is refused for a while, even with the
            // correct password.
            server.send("join Alice", "Alice /login secret1");
            server.await("[Alice] Too many wrong passwords. Try again in ");
        }
    }

    @Test
    void logoutLocksThePlayerAgain() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, null)) {
            server.register("Alice");
            // Mounting and items placed in the crafting and carried slots before logout; the
            // expected look line shows the speeds restored and those items at inventory slots 0
            // and 1.
            server.send("Alice do mount", "give Alice craft1 dirt 2", "give Alice carried stone 3", "Alice /logout");
            server.await("[Alice title] Log in");
            server.await("[Alice abilities] walk=0.0 fly=0.0");
            server.send("Alice /login secret1");
            server.await("[Alice] You are logged in.");
            server.send("look Alice");
            assertTrue(server.await("[server] Alice at").endsWith(" walk=0.1 fly=0.05 0=2 dirt 1=3 stone\n"));
        }
    }

    @Test
    void changePasswordTakesChatLinesThatNobodyElseSees() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, null)) {
            server.register("Bob");
            server.register("Alice");
            // After /changepassword, the next plain chat lines are taken as current, new and
            // repeated password.
            server.send("Alice /changepassword", "Alice secret1", "Alice newpass1", "Alice newpass2");
            server.await("[Alice] The passwords do not match. Try again.");
            server.send("Alice wrong12", "Alice newpass1", "Alice newpass1");
            // A wrong current password is reported only after all three lines have been given.
            server.await("[Alice] The current password is wrong.");
            server.send("Alice secret1", "Alice abc");
            // A new password that is too short is rejected right after the second line.
            server.await("[Alice] The password is too short (at least 6 characters).");
            server.send("Alice secret1", "Alice newpass1", "Alice newpass1");
            server.await("[Alice] Password changed.");
            server.send("Alice /logout", "Alice /login newpass1");
            server.await("[Alice] You are logged in.");
            // None of the answers may appear as ordinary chat.
            assertFalse(server.seen().contains("<Alice>"));
        }
    }

    @Test
    void aPlayerWhoDoesNotLogInIsWarnedThenKicked() throws Exception {
        // A three-second limit with the warning two seconds before the end.
        try (ServerRun server = ServerRun.start(this.folder, "[login]\ntimeoutSeconds = 3\ntimeoutWarningSeconds = 2\n")) {
            server.send("join Alice");
            server.await("[Alice] 2 seconds left to log in.");
            server.await("[Alice kicked] You took too long to log in.");
        }
    }

    @Test
    void thePacketGateLetsOnlyTheAllowListThrough() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, "[gate]\nallowedCommands = [\"l\"]\n"
                + "allowedPayloadChannels = [\"voicechat:secret\", \"fml\"]\n"
                + "[diagnostics]\nlogBlockedPayloads = true\n")) {
            // Payloads on an allowed exact channel, a blocked channel sent twice, and a
            // namespace-allowed channel, then chat, a command not on the list and a move, all
            // while locked.
            server.send("join Alice", "Alice payload voicechat:secret", "Alice payload voicechat:state",
                    "Alice payload voicechat:state", "Alice payload fml:handshake", "Alice hello",
                    "Alice /login secret1 secret1", "Alice move 5 64 5");
            server.await("[Alice teleport] 0.0 64.0 0.0");
            server.send("look Alice", "Alice /l secret1 secret1");
            server.await("[server] Alice at 0.0 64.0 0.0");
            server.await("[Alice] Registration complete.");
            server.send("Alice payload voicechat:state", "Alice move 5 64 5", "look Alice");
            server.await("[server] Alice at 5.0 64.0 5.0");
            String output = server.seen();
            // The blocked channel was sent twice while locked and once after login, yet only the
            // last reaches the server, and the two blocked sends must give exactly one DENIED
            // line.
            assertTrue(output.contains("Alice sent a payload on voicechat:secret") && output.contains("payload on fml:handshake"));
            assertEquals(1, count(output, "Alice sent a payload on voicechat:state"));
            assertEquals(1, count(output, "[LoginDebug] pre-auth plugin channel DENIED voicechat:state"));
            // /login is not on this allow list, so only the /l attempt registers.
            assertEquals(1, count(output, "[Alice] Registration complete."));
            assertFalse(output.contains("<Alice> hello"));
        }
    }

    @Test
    void theEventGateCancelsALockedPlayersActions() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, null)) {
            server.register("Bob");
            server.send("join Alice");
            for (String action : List.of("use-item", "use-block", "use-entity", "interact-entity", "hit-block",
                    "break", "place", "pickup", "toss", "mount", "attack Bob")) {
                server.send("Alice do " + action);
                // Waits on the first word only, since attack Bob reports as attack.
                server.await("[server] " + action.split(" ")[0] + " cancelled");
            }
            server.send("Bob do attack Alice");
            // Attacking a locked player is cancelled as well.
            server.await("[server] attack cancelled");
            server.send("Bob do use-item");
            // A logged-in player's actions go through.
            server.await("[server] use-item done");
        }
    }

    @Test
    void passwordChecksPastTheLimitsAreRefused() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, "[gate]\nmaxCredentialChecksPerSecond = 1\n")) {
            // Four checks in a row against a limit of one per second must refuse at least one.
            server.send("join Alice", "Alice /login secret1 secret1", "Alice /login secret1 secret1",
                    "Alice /login secret1 secret1", "Alice /login secret1 secret1");
            server.await("[Alice] Too many password checks right now. Try again shortly.");
        }
        try (ServerRun server = ServerRun.start(this.folder.resolve("address"),
                "[gate]\nmaxCredentialChecksPerSecond = 1\nmaxCredentialChecksPerAddressPerMinute = 1\n")) {
            // Two players share one address and a third uses another.
            server.send("join Alice 10.0.0.1", "join Bob 10.0.0.1", "join Carol 10.0.0.2");
            Thread.sleep(2_100L); // the bucket fills to its burst of two
            // Bob's refused attempt must not spend the token left for Carol.
            server.send("Alice /login secret1 secret1", "Bob /login secret1 secret1", "Carol /login secret1 secret1");
            server.await("[Bob] Too many password checks right now.");
            server.await("[Carol] Registration complete.");
            // The first player's line may already be in the output, so await runs only when it is
            // not yet there.
            if (!server.seen().contains("[Alice] Registration complete.")) {
                server.await("[Alice] Registration complete."); // the two hashes finish in either order
            }
        }
    }

    @Test
    void administratorsManageAccountsAndTheQueue() throws Exception {
        // A timeout of zero is expected to show as no time limit in the queue listing.
        try (ServerRun server = ServerRun.start(this.folder, "[login]\ntimeoutSeconds = 0\n")) {
            server.register("Alice");
            server.send("join Bob", "join Carol", "/auth count", "/auth status alice", "/auth status Bob",
                    "suggest /auth status A", "suggest /auth kick ", "/auth queue");
            String answers = server.await(", no time limit");
            // Status lookup ignores case, status suggestions come from registered names, and kick
            // suggestions from players waiting to log in.
            assertTrue(answers.contains("[server] Registered accounts: 1\n[server] alice is registered.\n"
                    + "[server] Bob is not registered.\n[server] suggestions: Alice\n[server] suggestions: Bob Carol\n"
                    + "[server] Waiting to log in: 2\n[server] Bob: registration, waiting "), answers);
            // Kicking a logged-in player is refused because they are not waiting, a
            // non-administrator cannot use /auth, and removing an account sends the player back to
            // registration.
            server.send("/auth kick Bob spam", "/auth kick Alice", "Alice /auth count", "/auth remove Alice");
            server.await("[Bob kicked] spam");
            server.await("[server] Kicked Bob: spam");
            server.await("[server] Alice is not waiting to log in.");
            server.await("[Alice] Unknown or incomplete command");
            server.await("[Alice title] Register");
            server.await("[server] Account Alice removed.");
        }
    }

    @Test
    void administratorsChatGloballyAndLocally() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, null)) {
            server.register("Alice");
            server.register("Bob");
            server.register("Carol");
            // Level 2 passes the game-master check in AdminChatManager; one player stays 50 blocks
            // away in the same dimension and another goes to the Nether.
            server.send("op Alice 2", "tp Bob 50 64 0", "tp Carol 0 64 0 minecraft:the_nether", "Alice hello near");
            server.await("[Bob] [Local] Alice: hello near");
            // At 500 blocks the local line must not arrive, /local chat is expected to reach
            // everyone, and a non-administrator gets neither /ac nor local chat, so their plain
            // line reaches everyone.
            server.send("tp Bob 500 64 0", "Alice hello far", "Alice /local chat hello all", "Bob /ac hi", "Bob hi");
            server.await("[Carol] [Admin] Alice: hello all");
            server.await("[Bob] Unknown or incomplete command");
            server.await("[Carol] <Bob> hi");
            String output = server.seen();
            // The sender is at distance zero, so they always hear their own local line.
            assertTrue(output.contains("[Alice] [Local] Alice: hello far"));
            assertFalse(output.contains("[Carol] [Local]") || output.contains("[Bob] [Local] Alice: hello far"));
        }
    }

    @Test
    void languagesComeFromTheConfigAndPerKeyOverrides() throws Exception {
        Files.createDirectories(this.folder.resolve("config/serverlogin/lang"));
        // An override for a single key in the Russian file.
        Files.writeString(this.folder.resolve("config/serverlogin/lang/ru_ru.json"), "{\"title.register\": \"Welcome\"}");
        try (ServerRun server = ServerRun.start(this.folder, null)) {
            server.send("join Alice");
            // Under the default language the override file is not used.
            server.await("[Alice title] Register");
            Files.writeString(this.folder.resolve("config/serverlogin-common.toml"), "[general]\nlanguage = \"ru_ru\"\n");
            server.send("reload", "leave Alice", "join Alice");
            server.await("[Alice title] Welcome");
            // After switching language and reloading, the overridden key wins and the other lines
            // come from the built-in Russian text.
            server.await("[Alice] Требования к паролю:");
        }
    }

    @Test
    void diagnosticsWatchTheJoinAndReportNetworkErrors() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, "[diagnostics]\nverboseLogging = true\njoinWatchSeconds = 2\n")) {
            server.send("join Alice");
            server.await("[LoginDebug] playerJoined registered=false online=1 player=Alice");
            // Twenty ticks are expected to be reported as one second.
            server.await("[LoginDebug] JOIN WATCH +20 ticks (+1s) still online: player=Alice");
            server.await("[LoginDebug] JOIN WATCH Alice survived 2s");
            // Raises a network error on the connection, which must be logged and end it.
            server.send("Alice error boom");
            server.await("[LoginDebug] NETWORK EXCEPTION on /127.0.0.1:50000 - this ends the connection");
            server.await("Alice lost connection: Internal Exception: java.io.IOException: boom");
        }
    }

    @Test
    void everyKickAndClosedConnectionIsLoggedWithItsCallers() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, "[login]\ntimeoutSeconds = 2\n[diagnostics]\nlogDisconnectStacks = true\n")) {
            server.send("join Alice", "join Bob", "join Carol", "/auth kick Alice why", "leave Bob");
            server.await("[LoginDebug] SERVER KICK reason=\"why\" player=Alice");
            // The stack printed for a kick must name the method that issued it.
            assertTrue(server.await("[LoginDebug] SERVER KICK called from: ").contains("LoginManager.kickPending"));
            server.await("[LoginDebug] CONNECTION CLOSED reason=\"why\" player=Alice");
            server.await("[LoginDebug] CONNECTION CLOSED called from: ");
            // A client that leaves gives only a CONNECTION CLOSED line, with no SERVER KICK.
            server.await("[LoginDebug] CONNECTION CLOSED reason=\"Disconnected\" player=Bob");
            // The third player never logs in, so the two-second timeout kick is logged by both
            // hooks.
            server.await("[LoginDebug] SERVER KICK reason=\"You took too long to log in.\" player=Carol");
            server.await("[LoginDebug] CONNECTION CLOSED reason=\"You took too long to log in.\" player=Carol");
        }
    }

    @Test
    void theLuckPermsContextFollowsTheLock() throws Exception {
        try (ServerRun server = ServerRun.start(this.folder, null)) {
            server.send("join Alice", "lp Alice");
            server.await("[server] lp Alice: serverlogin:authenticated=false");
            server.send("Alice /login secret1 secret1");
            server.await("[Alice] Registration complete.");
            server.send("lp Alice", "Alice /logout", "lp Alice");
            // Awaited in order, so the context must read true after login and false again after
            // logout.
            server.await("[server] lp Alice: serverlogin:authenticated=true");
            server.await("[server] lp Alice: serverlogin:authenticated=false");
        }
    }

    @Test
    void theSelfTestChecksTheGateAtStart() throws Exception {
        // The system property turns on GateSelfTests at start.
        try (ServerRun server = ServerRun.start(this.folder, null, "-Dserverlogin.selfTest=true")) {
            Matcher summary = Pattern.compile("self-test: (\\d+) of (\\d+) gate checks passed").matcher(server.seen());
            // Passes only when every check passed and no FAILED line was logged.
            assertTrue(summary.find() && summary.group(1).equals(summary.group(2)) && !server.seen().contains("FAILED"));
        }
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty strings, so a match at the end still counts: abab
        // split on b gives a, a and an empty string, which is 3 parts and 2 matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
