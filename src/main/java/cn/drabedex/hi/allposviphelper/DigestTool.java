/*
 * Holds the shared hashing helpers: an abstract keyed-signature method for subclasses, and static
 * MD5 of a UTF-8 string or of a file's bytes, both rendered by toHex.
 */
package cn.drabedex.hi.allposviphelper;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 摘要工具: 子类给出签名算法(generateDigest), 本类给出MD5。结果都是小写十六进制串,
 * 出错时返回空串。
 */
public abstract class DigestTool {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 方法描述: 用key对data生成签名摘要
     */
    public abstract String generateDigest(String data, String key);

    /**
     * 方法描述: 字符串(UTF-8)的MD5值
     */
    public static String getMD5(String data) {
        if(data == null) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(data.getBytes("UTF-8")));
        } catch (Exception ex) {
            Log.e("DigestTool", "MD5计算失败:" + ex.getMessage());
            return "";
        }
    }

    /**
     * 方法描述: 文件内容的MD5值; 文件不存在或读取失败时返回空串
     */
    public static String getFileMD5(File file) {
        // Directories and missing files give the empty string without opening anything; the file
        // is read in 8 KB blocks, so its size does not bound memory.
        if(file == null || !file.isFile()) return "";
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while((len = in.read(buffer)) != -1){
                md.update(buffer, 0, len);
            }
            return toHex(md.digest());
        } catch (Exception ex) {
            Log.e("DigestTool", "文件MD5计算失败:" + ex.getMessage());
            return "";
        } finally {
            if(in != null){
                try { in.close(); } catch (Exception ex) {}
            }
        }
    }

    //字节转小写十六进制串
    static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for(int i = 0; i < bytes.length; i++){
            // The mask after the shift is needed because bytes are signed: for 0xAB (-85) the
            // shift gives -6, masked to 10, 'a', and the low nibble gives 11, 'b', so the pair is
            // ab.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
