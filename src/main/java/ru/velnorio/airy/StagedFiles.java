package ru.velnorio.airy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Files staged in a directory for the webview, and the backups that let an
 * overwritten document be restored after a failed write or a crash.
 */
final class StagedFiles {

    /** The most a whole file is ever read into memory. */
    static final long READ_MAX = 64L * 1024 * 1024;

    /**
     * A 64 KiB buffer is used for every copy.
     */
    private static final int BUFFER = 64 * 1024;

    private final File dir;

    StagedFiles(File dir) {
        this.dir = dir;

        // Whatever a previous run staged is no longer referenced.
        clear(dir);

        // Best effort: the result is not checked here.
        dir.mkdirs();
    }

    /** Deletes everything a directory holds, leaving the directory itself standing. */
    static void clear(File dir) {
        // This is null when the directory is missing or is not a directory, and then there is
        // nothing to clear. Entries go one level deep, so a non-empty subdirectory stays.
        File[] leftover = dir.listFiles();

        if (leftover != null) {
            for (File entry : leftover) entry.delete();
        }
    }

    /** The most to hold in memory: an eighth of the given memory, and never past {@link #READ_MAX}. */
    static long readCap(long maxMemory) {
        // For example, 256 MiB gives 32 MiB, while 1 GiB gives 128 MiB, which is capped to 64 MiB.
        return Math.min(READ_MAX, maxMemory / 8);
    }

    /** A new, empty staged file under a random name. */
    File create() throws IOException {
        File file = new File(dir, UUID.randomUUID().toString());

        // createNewFile fails on an existing name, so a collision is reported rather than
        // overwritten.
        if (!file.createNewFile()) throw new IOException("cannot stage");

        return file;
    }

    /**
     * The staged file a path names; anything outside the staging directory,
     * or no longer there, is refused.
     */
    File resolve(String path) throws IOException {
        if (path == null) throw new IOException("path is required");

        // The canonical form resolves ".." and symbolic links before the check. The parent must
        // equal the directory exactly, so files in its subdirectories are refused too.
        File file = new File(path).getCanonicalFile();

        if (!dir.getCanonicalFile().equals(file.getParentFile()))
            throw new IOException("not a staged file");

        // This also refuses a directory.
        if (!file.isFile()) throw new IOException("staged file is gone");

        return file;
    }

    /**
     * Writes another piece at the end of a staged file, creating a new one
     * when no path is given.
     */
    File append(String path, byte[] piece) throws IOException {
        // A null path starts a new file. Later pieces pass back the returned file's path.
        File file = path == null ? create() : resolve(path);

        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(piece);
        }

        return file;
    }

    /** Streams another source's bytes into a new staged file. */
    File copyIn(InputStream in) throws IOException {
        File staged = create();

        try (OutputStream out = new FileOutputStream(staged)) {
            copy(in, out);
        }

        return staged;
    }

    /** Deletes a staged file; a path that is gone or was never staged is ignored. */
    void discard(String path) {
        try {
            resolve(path).delete();
        } catch (IOException e) {
            // Already gone, or never staged: nothing is held either way.
        }
    }

    /**
     * Reads a stream whole, or returns null when it is larger than the cap,
     * longer than the expected size, or cannot be held in memory. A negative
     * expected size means the size is unknown.
     */
    static byte[] readWhole(InputStream in, long expected, long cap) throws IOException {
        // A size known to be over the cap is refused before anything is read.
        if (expected > cap) return null;

        try {
            if (expected >= 0) {
                // A single read may return less than asked, so keep reading
                // until the expected size or the end of the stream.
                byte[] data = new byte[(int) expected];
                int read = 0;

                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }

                if (read < data.length) {
                    // The stream ended early: keep what arrived.
                    byte[] trimmed = new byte[read];
                    System.arraycopy(data, 0, trimmed, 0, read);
                    return trimmed;
                }

                // More bytes than expected means the read was not whole.
                return in.read() < 0 ? data : null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER];
            int n;

            // The cap is checked before each write, so the result never passes it.
            while ((n = in.read(buffer)) > 0) {
                if (out.size() + (long) n > cap) return null;
                out.write(buffer, 0, n);
            }

            return out.toByteArray();
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Writes a file's whole content into a sink, flushes and syncs it, checks
     * it for errors and always closes it.
     */
    static void writeInto(File file, Sink out) throws IOException {
        try {
            OutputStream stream = out.stream();

            try (InputStream in = new FileInputStream(file)) {
                copy(in, stream);
            }

            // Flushing first lets buffered bytes reach the target before the sync.
            stream.flush();

            try {
                out.sync();
            } catch (SyncFailedException e) {
                // Not every target can be synced; the writes still stand.
            }

            // This runs after the sync, so errors the stream swallowed are still reported.
            out.checkError();
        } finally {
            // This runs in finally, so the sink is closed even when the copy throws.
            out.close();
        }
    }

    /** A document that can be overwritten and whose current content can be read. */
    interface Target extends Overwrite {
        /** The document's current content. */
        InputStream original() throws IOException;
    }

    /** A document that can be opened for overwriting. */
    interface Overwrite {
        /** A sink that replaces the document's content. */
        Sink overwrite() throws IOException;
    }

    /** Where {@link #writeInto} writes a file's content. */
    interface Sink {
        OutputStream stream() throws IOException;
        void sync() throws IOException;
        /** Reports an error the writes did not throw. */
        void checkError() throws IOException;
        /** Called once, whatever the writes answered. */
        void close() throws IOException;
    }

    /**
     * Overwrites a document with a file's content. The original is first
     * copied durably into {@code dir}, beside a ".pending" record holding the
     * document's uri, so a failed write is rolled back and a crash can be
     * repaired by {@link #interrupted} and {@link #repair}. If that backup
     * cannot be made, the write goes ahead without one.
     */
    static void replace(File dir, File source, String pending, Target target) throws IOException {
        // A fresh random name keeps this backup apart from any left by an earlier run.
        String name = UUID.randomUUID().toString();
        File keep = new File(dir, name + ".bytes");
        File declared = new File(dir, name + ".pending");

        boolean staged;
        try {
            // Any failure here deletes the partial backup and record. staged then stays false, and
            // no rollback is possible.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot open " + dir);

            // The backup is synced before its record, and both before the
            // document is written.
            try (InputStream original = target.original()) {
                copyDurable(original, keep);
            }

            // The record is written only after the backup is synced, so a record on disk always
            // has a full backup beside it. A crash in between leaves a lone .bytes file, which
            // sweep removes.
            copyDurable(
                new ByteArrayInputStream(pending.getBytes(StandardCharsets.UTF_8)),
                declared
            );
            staged = true;
        } catch (IOException e) {
            keep.delete();
            declared.delete();
            staged = false;
        }

        try {
            writeInto(source, target.overwrite());
        } catch (IOException e) {
            // Without a staged backup, the write's failure is thrown as it is.
            if (staged) try {
                // Put the original back, then drop the backup and its record.
                writeInto(keep, target.overwrite());
                declared.delete();
                keep.delete();
            } catch (IOException restored) {
                // The restore failure is attached to the write's error. The record then stays, so
                // interrupted finds it later.
                e.addSuppressed(restored);
            }
            throw e;
        }

        // The record goes before the backup, so a crash in between leaves only a lone backup for
        // sweep.
        declared.delete();
        keep.delete();
    }

    /**
     * The overwrites a crash interrupted, found by their ".pending" records.
     * A record that is empty, unreadable or without its backup is deleted.
     */
    static List<Interrupted> interrupted(File dir) {
        List<Interrupted> found = new ArrayList<>();
        File[] staged = dir.listFiles();

        if (staged != null) for (File file : staged) {
            if (!file.getName().endsWith(".pending")) continue;

            String content = readText(file);
            File backup = sibling(dir, file, ".pending", ".bytes");
            // readText returns null for an unreadable record or one over 4096 bytes, so both are
            // dropped.
            String uri = content == null || content.isEmpty() ? null : content;

            if (uri == null || !backup.isFile()) {
                file.delete();

                continue;
            }

            found.add(new Interrupted(backup, file, uri));
        }

        return found;
    }

    /** A backup left by an unfinished overwrite, its record, and the uri of the document. */
    static final class Interrupted {
        final File backup;
        final File pending;
        final String uri;

        Interrupted(File backup, File pending, String uri) {
            this.backup = backup;
            this.pending = pending;
            this.uri = uri;
        }
    }

    static void repair(Interrupted interrupted, Overwrite target) throws IOException {
        // The record and the backup go only after the original is restored.
        writeInto(interrupted.backup, target.overwrite());
        // The record goes before the backup, the same order as in replace.
        interrupted.pending.delete();
        interrupted.backup.delete();
    }

    /**
     * Deletes every backup that has no ".pending" record beside it.
     */
    static void sweep(File dir) {
        File[] staged = dir.listFiles();

        if (staged != null) for (File file : staged) {
            if (!file.getName().endsWith(".bytes")) continue;
            // A backup that still has its record is kept for repair.
            if (sibling(dir, file, ".bytes", ".pending").isFile()) continue;

            file.delete();
        }
    }

    private static File sibling(File dir, File file, String from, String to) {
        String name = file.getName();
        // For example, "abc.pending" with from ".pending" and to ".bytes" gives "abc.bytes".
        return new File(dir, name.substring(0, name.length() - from.length()) + to);
    }

    /**
     * Copies a stream into a file and syncs it to storage.
     */
    private static void copyDurable(InputStream in, File target) throws IOException {
        try (FileOutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            out.flush();
            // The sync puts the bytes on storage before replace writes the next file.
            out.getFD().sync();
        }
    }

    /** The most a ".pending" record may hold. */
    private static final int PENDING_MAX = 4096;

    private static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;

            while ((n = in.read(buffer)) > 0) {
                // A record longer than 4096 bytes reads as null.
                if (out.size() + n > PENDING_MAX) return null;
                out.write(buffer, 0, n);
            }

            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Closing the streams is the caller's. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The copy stops when read returns 0 or -1.
        byte[] buffer = new byte[BUFFER];
        int n;

        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }
}
