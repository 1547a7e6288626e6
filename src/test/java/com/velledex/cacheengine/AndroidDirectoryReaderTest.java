package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cache directory listed through the native helper (stubs/native), entry by entry. In Robolectric's sandbox, where
 * the engine's own start loads the library too (a JVM loads it in one class loader only).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidDirectoryReaderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static Set<String> list(AndroidDirectoryReader reader, long[] times) {
        Set<String> names = new HashSet<>();
        try {
            for (String name = reader.readNext(times); name != null; name = reader.readNext(times)) {
                // each entry comes with its last use time, in milliseconds
                assertTrue(times == null || times[0] > 1000000000000L);
                names.add(name);
            }
        } finally {
            AndroidDirectoryReader.closeDirectory(reader.handle);
        }
        return names;
    }

    @Test
    public void listsEntriesAndSkipsOnesNotUsedWithinMaxAge() throws Exception {
        File dir = tmp.newFolder("cache");
        new File(dir, "a").createNewFile();
        new File(dir, "sub").mkdir();
        File old = new File(dir, "old");
        old.createNewFile();
        FileTime twoDaysAgo = FileTime.fromMillis(System.currentTimeMillis() - 2 * 86400000L);
        Files.setAttribute(old.toPath(), "lastModifiedTime", twoDaysAgo);
        Files.setAttribute(old.toPath(), "lastAccessTime", twoDaysAgo);

        assertEquals(new HashSet<>(java.util.Arrays.asList("a", "sub", "old")),
                list(new AndroidDirectoryReader(dir, null), new long[1]));
        assertEquals(new HashSet<>(java.util.Arrays.asList("a", "sub")),
                list(new AndroidDirectoryReader(dir, 3600L), null));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingDirectoryIsNotFound() throws Exception {
        new AndroidDirectoryReader(new File(tmp.getRoot(), "missing"), null);
    }
}
