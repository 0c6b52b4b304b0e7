/*
 * Stand-in for the label printer's SDK class (com.example.tscdll.TSCActivity), outside code for a
 * device that is not rebuilt here. It has only the calls PrintData.printLabel makes. It does not
 * reach a printer: each call adds its TSPL command to a buffer, openport starts a job and
 * closeport ends it (logging its size). No method throws a checked exception; openport refuses an
 * empty address and sendcommand refuses a closed port with IllegalStateException, which
 * printLabel's catch blocks show as a print failure.
 */
package com.example.tscdll;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class TSCActivity {

    private static final String TAG = "TSCActivity";

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private String port = null;

    public void openport(String address) {
        if (address == null || address.trim().length() < 1) {
            throw new IllegalArgumentException("打印机地址无效");
        }
        port = address;
        buffer.reset();
    }

    //标签宽高(mm), 速度, 浓度, 感应方式(0间隙,1黑标), 间隙/黑标高度(mm), 偏移(mm)
    public void setup(int width, int height, int speed, int density, int sensor, int vertical, int offset) {
        sendcommand("SIZE " + width + " mm, " + height + " mm\n");
        sendcommand("SPEED " + speed + "\n");
        sendcommand("DENSITY " + density + "\n");
        if (sensor == 1) {
            sendcommand("BLINE " + vertical + " mm, " + offset + " mm\n");
        } else {
            sendcommand("GAP " + vertical + " mm, " + offset + " mm\n");
        }
    }

    public void clearbuffer() {
        if (port != null) {
            sendcommand("CLS\n");
        }
    }

    public void sendcommand(String command) {
        try {
            sendcommand(command.getBytes("GB2312"));
        } catch (UnsupportedEncodingException ex) {
            sendcommand(command.getBytes());
        }
    }

    public void sendcommand(byte[] command) {
        if (port == null) {
            throw new IllegalStateException("打印机端口未打开");
        }
        buffer.write(command, 0, command.length);
    }

    //x, y, 条码类型, 高度, 可读字符(0不打印,1打印), 旋转角度, 窄条宽, 宽条宽, 内容
    public void barcode(int x, int y, String type, int height, int readable, int rotation,
                        int narrow, int wide, String content) {
        sendcommand("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + readable + ","
                + rotation + "," + narrow + "," + wide + ",\"" + content + "\"\n");
    }

    public void printlabel(int sets, int copies) {
        if (port != null) {
            sendcommand("PRINT " + sets + "," + copies + "\n");
        }
    }

    public void closeport() {
        if (port != null) {
            Log.d(TAG, "标签打印任务结束:" + port + ", " + buffer.size() + "字节");
        }
        port = null;
        buffer.reset();
    }
}
