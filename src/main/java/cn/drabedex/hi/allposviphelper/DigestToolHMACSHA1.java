package cn.drabedex.hi.allposviphelper;

import android.util.Log;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1签名: data与key均按UTF-8取字节, 结果为小写十六进制串, 出错时返回空串。
 */
public class DigestToolHMACSHA1 extends DigestTool {

    private static final String ALGORITHM = "HmacSHA1";

    @Override
    public String generateDigest(String data, String key) {
        // An empty key is refused by SecretKeySpec, so it lands in the catch and gives "".
        if(data == null || key == null) return "";
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM));
            return toHex(mac.doFinal(data.getBytes("UTF-8")));
        } catch (Exception ex) {
            Log.e("DigestTool", "签名计算失败:" + ex.getMessage());
            return "";
        }
    }
}
