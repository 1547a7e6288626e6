package app.cache;

import static org.junit.Assert.assertArrayEquals;

import com.velledex.utilities.paths.MoboPaths;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A body written to its data file is read back from there. */
@RunWith(RobolectricTestRunner.class)
public class CachedBodyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bodyIsReadBackAfterWriteBody() throws Exception {
        MoboPaths.CACHE_DIR.setValue(tmp.getRoot().getPath() + File.separator);
        CachedBody cached = new CachedBody(-1, "name=old".getBytes(), 3);
        cached.writeBody("name=new".getBytes());
        assertArrayEquals("name=new".getBytes(), cached.getBody());
        cached.releaseDataFile();
    }
}
