/*
 * Keeps the accounts of one world in a JSON file and in a concurrent map keyed by the lower-cased
 * name, storing each password only as a salted PBKDF2-HMAC-SHA256 hash. Every operation that
 * hashes or writes goes through submit to a single worker thread and returns a future, so account
 * changes run one at a time and a check followed by a commit never sees another commit in between.
 * commit writes the whole account set to a temporary file and moves it over the old one before it
 * touches the map, so the map holds only what reached the file. size, contains and playerNames
 * read the map directly from the calling thread, and stored accounts appear there only after load.
 */
package ru.fenteren.serverlogin.auth;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * Accounts of one world, kept in {@code serverlogin/accounts.json}.
 * Hashing and writes run on one worker thread behind a bounded queue;
 * password arrays handed in are wiped once the worker is done with them.
 */
public final class UserDatabase {
    /**
     * At most this many tasks wait behind the running one: with one running and 64 queued, a 66th
     * submit fails its future at once through AbortPolicy.
     */
    private static final int QUEUE_CAPACITY = 64;
    private static final int SALT_BYTES = 16;
    /**
     * Stored hashes are compared whole by MessageDigest.isEqual, which is false for arrays of
     * different length, so changing this size would stop every existing account from matching.
     */
    private static final int HASH_BITS = 256;
    /**
     * With HTML escaping off, characters such as < or = in names are written as they are, not as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Names that differ only in case share one entry; the value keeps the name with the case it
     * was stored with.
     */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * One thread and one core slot, so tasks run strictly in submit order. The thread is a daemon,
     * so work still running does not keep the JVM alive.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(QUEUE_CAPACITY), task -> {
                Thread thread = new Thread(task, "ServerLogin-accounts");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    private final Path file;

    public UserDatabase(Path worldRoot) {
        this.file = worldRoot.resolve("serverlogin").resolve("accounts.json");
    }

    /**
     * Reads the stored accounts; a missing file means none yet. An unreadable
     * file fails the start rather than letting anyone register over its names.
     */
    public void load() {
        if (!Files.exists(this.file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(this.file)) {
            // Gson gives null for an empty file, which the next line treats as no accounts.
            Account[] stored = GSON.fromJson(reader, Account[].class);
            if (stored != null) {
                for (Account account : stored) {
                    // Entries whose names differ only in case overwrite one another, and the last
                    // one in the file wins.
                    this.accounts.put(key(account.name()), account);
                }
            }
        } catch (IOException | JsonParseException failure) {
            throw new IllegalStateException("Could not read " + this.file, failure);
        }
    }

    public int size() {
        return this.accounts.size();
    }

    public boolean contains(String name) {
        return this.accounts.containsKey(key(name));
    }

    /** Names as first registered. */
    public List<String> playerNames() {
        // The order follows the map, not registration, and the list is a snapshot.
        return this.accounts.values().stream().map(Account::name).toList();
    }

    /** Completes with false when the name is taken. */
    public CompletableFuture<Boolean> register(String name, char[] password, int iterations) {
        return this.submit(() -> {
            // Runs on the worker, so when two registrations race under one name in any case, the
            // second sees the first's commit and completes with false.
            if (this.contains(name)) {
                return false;
            }
            this.commit(name, this.hashed(name, password, iterations));
            return true;
        }, password);
    }

    /** Like verify; a match on a weaker or raw-only hash is rehashed at {@code iterations}. */
    public CompletableFuture<Boolean> authenticate(String name, char[] password, char[] rawPassword, int iterations) {
        return this.submit(() -> this.check(name, password, rawPassword, iterations), password, rawPassword);
    }

    /** Either the normalized or, when given, the raw password may match. */
    public CompletableFuture<Boolean> verify(String name, char[] password, char[] rawPassword) {
        // An iteration count of zero makes check match without ever rehashing.
        return this.submit(() -> this.check(name, password, rawPassword, 0), password, rawPassword);
    }

    public CompletableFuture<Boolean> changePassword(String name, char[] newPassword, int iterations) {
        return this.submit(() -> {
            Account account = this.accounts.get(key(name));
            if (account == null) {
                return false;
            }
            // Uses the stored name, so the case the account first had is kept.
            this.commit(name, this.hashed(account.name(), newPassword, iterations));
            return true;
        }, newPassword);
    }

    public CompletableFuture<Boolean> remove(String name) {
        return this.submit(() -> {
            if (!this.contains(name)) {
                return false;
            }
            this.commit(name, null);
            return true;
        });
    }

    /** Finishes the queued work, then stops the worker. */
    public void shutdown() {
        this.worker.shutdown();
        try {
            // After this, new submits are rejected and their futures fail. Tasks still running
            // after 30 seconds are left on the daemon thread.
            this.worker.awaitTermination(30L, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** A positive iteration count rehashes a weaker or raw-only match. */
    private boolean check(String name, char[] password, char[] rawPassword, int iterations) throws Exception {
        Account account = this.accounts.get(key(name));
        if (account == null) {
            return false;
        }
        boolean normalized = matches(account, password);
        // The raw form is tried only when it was given and differs from the normalized one, since
        // equal arrays would just repeat a hash that already failed.
        if (!normalized && (rawPassword == null || Arrays.equals(password, rawPassword)
                || !matches(account, rawPassword))) {
            return false;
        }
        // A rehash always stores the normalized password, so a raw-only match moves the account to
        // the normalized form. It also raises a weaker count: for example, stored 100000 with
        // 600000 requested is rewritten, but stored 600000 is not. A stored count above the
        // requested one is left as it is. The arrays are still intact here because they are wiped
        // only after the task returns.
        if (iterations > 0 && (!normalized || account.iterations() < iterations)) {
            this.commit(name, this.hashed(account.name(), password, iterations));
        }
        return true;
    }

    /** Runs a task on the worker, failing at once when the queue is full. */
    private CompletableFuture<Boolean> submit(Callable<Boolean> task, char[]... secrets) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        try {
            this.worker.execute(() -> {
                try {
                    Boolean result;
                    try {
                        result = task.call();
                    } finally {
                        // The caller's arrays are wiped even when the task throws, so callers must
                        // not reuse them after submitting.
                        wipe(secrets);
                    }
                    future.complete(result);
                } catch (Throwable failure) {
                    future.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException rejected) {
            // The queue was full or the worker had shut down, so the task never runs and the
            // secrets are wiped here instead.
            wipe(secrets);
            future.completeExceptionally(rejected);
        }
        return future;
    }

    private Account hashed(String name, char[] password, int iterations) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_BYTES];
        // Each hash gets a fresh salt, so rehashing the same password stores a different hash.
        this.random.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        return new Account(name, encoder.encodeToString(salt),
                encoder.encodeToString(hash(password, salt, iterations)), iterations);
    }

    /** Saves the accounts with one change applied (null removes), then applies it in memory. */
    private void commit(String name, Account account) throws IOException {
        Map<String, Account> next = new HashMap<>(this.accounts);
        // Map.compute with a null result removes the key, which is how remove deletes an account.
        next.compute(key(name), (key, previous) -> account);
        Files.createDirectories(this.file.getParent());
        // The temporary file sits in the target directory so the atomic move stays on one file
        // system; where atomic moves are not supported, the move throws and the old file stays.
        Path temporary = Files.createTempFile(this.file.getParent(), "accounts", ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                GSON.toJson(next.values().toArray(Account[]::new), writer);
            }
            Files.move(temporary, this.file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move this finds nothing; after a failed write it removes the
            // partial file.
            Files.deleteIfExists(temporary);
        }
        // Reached only when the file was replaced, so a failed write leaves memory unchanged.
        this.accounts.compute(key(name), (key, previous) -> account);
    }

    private static boolean matches(Account account, char[] password) throws GeneralSecurityException {
        Base64.Decoder decoder = Base64.getDecoder();
        return MessageDigest.isEqual(decoder.decode(account.hash()),
                hash(password, decoder.decode(account.salt()), account.iterations()));
    }

    private static byte[] hash(char[] password, byte[] salt, int iterations) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // Clears only the spec's internal copy; the caller's array is wiped by submit.
            spec.clearPassword();
        }
    }

    private static void wipe(char[]... secrets) {
        for (char[] secret : secrets) {
            CredentialArguments.wipe(secret);
        }
    }

    private static String key(String name) {
        // Locale.ROOT keeps the key the same whatever the server's default locale, avoiding rules
        // such as the Turkish dotless i.
        return name.toLowerCase(Locale.ROOT);
    }

    /** One stored account: Base64 salt and PBKDF2 hash with its iteration count. */
    private record Account(String name, String salt, String hash, int iterations) {}
}
