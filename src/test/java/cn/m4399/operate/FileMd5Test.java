package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileMd5Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void digestsAFileAndRefusesAMissingOne() throws Exception {
        File f = tmp.newFile("a.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("abc".getBytes("UTF-8"));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileMd5.md5OfFile(f));
        assertNull(FileMd5.md5OfFile(new File(tmp.getRoot(), "none")));
    }
}
