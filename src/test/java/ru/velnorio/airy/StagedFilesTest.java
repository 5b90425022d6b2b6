/*
 * Plain JUnit tests of StagedFiles and Names, run with no app. Each staging folder comes from a
 * temporary folder. Each check feeds a helper input at or past its limits and reads back the
 * result: null for a refused read, or an IOException for a refused path.
 */
package ru.velnorio.airy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that staging, the byte channel and recovery rest on, and the names they use. */
public class StagedFilesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void resolveRefusesWhatIsOutsideTheStagingFolderOrGone() throws IOException {
        File dir = temp.newFolder("staged");
        StagedFiles files = new StagedFiles(dir);
        File staged = files.create();

        // resolve gives the canonical file, so the match is compared against staged's canonical
        // form.
        assertEquals(staged.getCanonicalFile(), files.resolve(staged.getPath()));
        assertThrows(IOException.class, () -> files.resolve(temp.newFile("outside").getPath()));
        // A path that climbs out through .. is refused just like one plainly outside.
        assertThrows(IOException.class, () -> files.resolve(dir + "/../outside"));
        assertThrows(IOException.class, () -> files.resolve(null));
        staged.delete();
        assertThrows(IOException.class, () -> files.resolve(staged.getPath()));
    }

    @Test
    public void readWholeKeepsToTheDeclaredSizeAndTheCap() throws IOException {
        byte[] four = { 1, 2, 3, 4 };
        assertArrayEquals(four, StagedFiles.readWhole(new ByteArrayInputStream(four), 4, 10));
        // A stream shorter than declared gives just its 2 bytes; one longer than declared, or
        // longer than the cap, gives null.
        assertArrayEquals(new byte[] { 1, 2 }, StagedFiles.readWhole(new ByteArrayInputStream(four, 0, 2), 4, 10));
        assertNull(StagedFiles.readWhole(new ByteArrayInputStream(four), 3, 10));
        assertNull(StagedFiles.readWhole(new ByteArrayInputStream(four), 4, 3));
        // A declared size of -1 leaves only the cap: 4 bytes fit a cap of 4 but not a cap of 3.
        assertArrayEquals(four, StagedFiles.readWhole(new ByteArrayInputStream(four), -1, 4));
        assertNull(StagedFiles.readWhole(new ByteArrayInputStream(four), -1, 3));

        // A 256 MiB size gives a 32 MiB cap; a 1 GiB size is held at READ_MAX.
        assertEquals(32L * 1024 * 1024, StagedFiles.readCap(256L * 1024 * 1024));
        assertEquals(StagedFiles.READ_MAX, StagedFiles.readCap(1024L * 1024 * 1024));
    }

    @Test
    public void interruptedDropsEmptyAndOrphanedRecords() throws IOException {
        File dir = temp.newFolder("backups");
        Files.writeString(new File(dir, "job.pending").toPath(), "content://doc/1");
        // job has a uri and a bytes file, empty as that file is, so it is the one record kept.
        new File(dir, "job.bytes").createNewFile();
        new File(dir, "empty.pending").createNewFile();
        new File(dir, "empty.bytes").createNewFile();
        Files.writeString(new File(dir, "orphan.pending").toPath(), "content://doc/2");

        List<StagedFiles.Interrupted> found = StagedFiles.interrupted(dir);

        assertEquals(1, found.size());
        assertEquals("content://doc/1", found.get(0).uri);
        // The empty pending record and the pending record with no bytes file are deleted, not just
        // skipped.
        assertFalse(new File(dir, "empty.pending").exists());
        assertFalse(new File(dir, "orphan.pending").exists());
    }

    @Test
    public void namesStayInTheirFolderAndOurOwnProviderIsRefused() {
        // Spaces are trimmed and both kinds of slash become underscores; a name that is just ..,
        // or no name at all, becomes document.
        assertEquals("a_b_c", Names.safeName(" a/b\\c "));
        assertEquals("document", Names.safeName(".."));
        assertEquals("document", Names.safeName(null));

        assertTrue(Names.refusedIncoming("content", "ru.velnorio.airy.fileprovider", "ru.velnorio.airy"));
        assertFalse(Names.refusedIncoming("content", "com.example.documents", "ru.velnorio.airy"));
        assertFalse(Names.refusedIncoming("file", "ru.velnorio.airy.fileprovider", "ru.velnorio.airy"));
    }
}
