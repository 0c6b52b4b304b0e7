/*
 * Checks DigestTool's MD5 of strings and files and the HMAC-SHA1 digest of DigestToolHMACSHA1
 * against fixed lowercase hex values. Non-ASCII inputs are included, so a change of text encoding
 * or of hex formatting changes a result and fails the test.
 */
package cn.drabedex.hi.allposviphelper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DigestToolTest {

    @Test
    public void digestsGiveKnownValues() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestTool.getMD5("abc"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", DigestTool.getMD5("中文")); // UTF-8
        DigestTool hmac = new DigestToolHMACSHA1();
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                hmac.generateDigest("The quick brown fox jumps over the lazy dog", "key"));
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", // RFC 2202 case 2
                hmac.generateDigest("what do ya want for nothing?", "Jefe"));
        assertEquals("4e450126aa95e6a7a4888342ace1e90294dd9088", hmac.generateDigest("数据", "密钥"));
        File file = File.createTempFile("digest", ".bin");
        file.deleteOnExit();
        byte[] data = new byte[10000]; // more than one read buffer
        Arrays.fill(data, (byte) 'a');
        Files.write(file.toPath(), data);
        assertEquals("0d0c9c4db6953fee9e03f528cafd7d3e", DigestTool.getFileMD5(file));
        // A file that does not exist gives an empty string instead of throwing.
        assertEquals("", DigestTool.getFileMD5(new File(file.getPath() + ".missing")));
    }
}
