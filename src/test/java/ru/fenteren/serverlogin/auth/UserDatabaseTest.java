/*
 * Exercises UserDatabase on a fresh temporary world folder: open creates and loads a database
 * before each test, and close shuts it down afterwards. Each operation returns a
 * CompletableFuture, and the helpers join it. The tests cover case-insensitive names, wiping of
 * passed-in passwords, rehashing on authenticate, persistence in serverlogin/accounts.json across
 * a reload, and rejection once the work queue is full.
 */
package ru.fenteren.serverlogin.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserDatabaseTest {
    @TempDir
    Path world;
    private UserDatabase database;

    @BeforeEach
    void open() {
        this.database = new UserDatabase(this.world);
        this.database.load();
    }

    @AfterEach
    void close() {
        // open() replaces the field, so this shuts down whichever database is current, including
        // the one reopened by the reload test.
        this.database.shutdown();
    }

    @Test
    void verifiesCaseInsensitiveNamesAndWipesPasswords() {
        char[] password = "secret1".toCharArray();
        // The last argument is the iteration count that the reload test reads back as
        // "iterations". register zeroes the passed array, as the next line checks.
        assertTrue(this.database.register("Alice", password, 1000).join());
        assertArrayEquals(new char[7], password);
        // Names compare ignoring case, so "ALICE" collides with the existing "Alice" and
        // registration returns false.
        assertFalse(this.register("ALICE", "secret2"));
        assertTrue(this.verify("alice", "secret1"));
        assertFalse(this.verify("Alice", "secret2"));
        assertFalse(this.verify("Bob", "secret1"));
        // The first password is wrong, but a match on the third argument alone is enough for
        // verify.
        assertTrue(this.database.verify("Alice", "wrong".toCharArray(), "secret1".toCharArray()).join());
        // The name is listed as first registered, not in the case used by later lookups.
        assertEquals(List.of("Alice"), this.database.playerNames());
    }

    @Test
    void authenticateRehashesWeakerAndRawOnlyHashes() throws Exception {
        this.register("Alice", "secret1");
        Path file = this.world.resolve("serverlogin/accounts.json");
        // Authenticating with 2000 iterations, more than the stored 1000, rewrites the entry, and
        // the file then records 2000.
        assertTrue(this.database.authenticate("Alice", "secret1".toCharArray(), null, 2000).join());
        assertEquals(2000, JsonParser.parseString(Files.readString(file)).getAsJsonArray()
                .get(0).getAsJsonObject().get("iterations").getAsInt());

        String typed = "\uff50\uff41\uff53\uff53";
        // Registered with the fullwidth form as given, so the stored hash is of those characters
        // and "pass" alone does not verify.
        this.register("Bob", typed);
        assertFalse(this.verify("Bob", "pass"));
        // authenticate matches through the raw typed password and stores a new hash of the
        // normalized one, after which "pass" alone verifies.
        assertTrue(this.database.authenticate("Bob", "pass".toCharArray(), typed.toCharArray(), 1000).join());
        assertTrue(this.verify("Bob", "pass"));
    }

    @Test
    void changesAndRemovalsSurviveReload() {
        this.register("Alice", "secret1");
        this.register("Bob", "secret1");
        assertTrue(this.database.changePassword("alice", "secret2".toCharArray(), 1000).join());
        // Removal ignores case; the second removal finds no account and returns false.
        assertTrue(this.database.remove("BOB").join());
        assertFalse(this.database.remove("bob").join());
        // Shutting down and reopening reads accounts.json again, so the assertions below prove the
        // change and the removal reached disk.
        this.database.shutdown();
        this.open();
        assertEquals(List.of("Alice"), this.database.playerNames());
        assertTrue(this.verify("Alice", "secret2"));
        assertFalse(this.verify("Alice", "secret1"));
    }

    @Test
    void failsInsteadOfQueueingPastCapacity() {
        // The test relies on 2,000,000 iterations keeping this task running while the 100 removals
        // below fill the pending queue up to its capacity.
        CompletableFuture<Boolean> slow = this.database.register("Slow", "secret1".toCharArray(), 2_000_000);
        for (int index = 0; index < 100; index++) {
            this.database.remove("nobody");
        }
        char[] password = "secret1".toCharArray();
        CompletableFuture<Boolean> late = this.database.register("Late", password, 1000);
        // getNow is used instead of join because a rejected task fails its future at once; getNow
        // then throws a CompletionException whose cause is the RejectedExecutionException.
        assertInstanceOf(RejectedExecutionException.class,
                assertThrows(CompletionException.class, () -> late.getNow(null)).getCause());
        // A rejected register still zeroes the password it was given.
        assertArrayEquals(new char[7], password);
        // The slow task was accepted before the queue filled, so it still completes with true.
        assertTrue(slow.join());
    }

    private boolean register(String name, String password) {
        return this.database.register(name, password.toCharArray(), 1000).join();
    }

    private boolean verify(String name, String password) {
        return this.database.verify(name, password.toCharArray(), null).join();
    }
}
