/*
 * Checks FileMd5.md5OfFile against known digests. It covers a three-byte file and a 5000-byte
 * file, the second compared with MessageDigest over the same bytes. It also expects null for a
 * missing file and for a null argument.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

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
        // The expected value is the standard MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileMd5.md5OfFile(f));
        assertNull(FileMd5.md5OfFile(new File(tmp.getRoot(), "none")));
    }

    @Test
    public void digestsAFileLongerThanTheBufferAndRefusesNull() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // (byte) i wraps every 256 values, so the 5000 bytes repeat the 0 to 255 pattern about
            // 19.5 times.
            data[i] = (byte) i;
        }
        File big = tmp.newFile("big.bin");
        try (FileOutputStream out = new FileOutputStream(big)) {
            out.write(data);
        }
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))),
                FileMd5.md5OfFile(big));
        assertNull(FileMd5.md5OfFile(null));
    }
}
