/*
 * Keeps at most one printer connection. connect() starts a ConnectThread that opens an SPP RFCOMM
 * socket off the caller's thread and posts the outcome to the handler, where connected() or
 * connectionFailed() settles the state; once connected, a ConnectedThread drains a queue of byte
 * arrays into the socket in order. write() is the entry for data: it queues to the ConnectedThread
 * when connected, parks data in mPending while connecting, and drops it otherwise. Each callback
 * checks its thread against the current field, so results from a cancelled thread are ignored.
 */
package cn.drabedex.hi.allposviphelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙打印服务: 以串口协议(SPP)的RFCOMM连接打印机, 连接和发送都在后台线程中进行。
 * Messages to the handler: 1 state change (arg1 = new state: 0 none, 2 connecting, 3 connected),
 * 4 the connected device's name under "device_name", 5 a text to show under "toast".
 * After connect() the state changes are made on the handler's thread, so code running there sees
 * one state for the whole of its own work: PrintData queues its text while the state is 2 and
 * sends it when message 4 arrives.
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    //串口服务(SPP)UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final int STATE_NONE = 0;       //未连接
    private static final int STATE_CONNECTING = 2; //正在连接
    static final int STATE_CONNECTED = 3;  //已连接

    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_TOAST = 5;

    //条码参数: GS h 高度80点, GS w 模块宽度2, GS H 可读字符印在条码下方
    private static final byte[] BARCODE_SETUP = {0x1d, 0x68, 80, 0x1d, 0x77, 0x02, 0x1d, 0x48, 0x02};

    /**
     * ESC/POS指令, PrintData按下标取用。All bytes are below 0x80, because PrintData turns them
     * into a String and back into GB2312 bytes before sending.
     */
    public byte[][] byteCommands = {
            {0x1b, 0x40},       // 0 复位 ESC @
            {0x1b, 0x4d, 0x00}, // 1 标准字体 ESC M 0
            {0x1b, 0x4d, 0x01}, // 2 小字体 ESC M 1
            {0x1d, 0x21, 0x00}, // 3 正常大小 GS ! 0
            {0x1d, 0x21, 0x01}, // 4 倍高 GS ! 0x01
            {0x1d, 0x21, 0x11}, // 5 倍宽倍高 GS ! 0x11
            {0x1b, 0x45, 0x01}, // 6 加粗 ESC E 1
            {0x1b, 0x45, 0x00}, // 7 取消加粗 ESC E 0
            {0x1b, 0x2d, 0x01}, // 8 下划线 ESC - 1
            {0x1b, 0x2d, 0x00}, // 9 取消下划线 ESC - 0
            {0x1d, 0x42, 0x01}, // 10 反白 GS B 1
            {0x1d, 0x42, 0x00}, // 11 取消反白 GS B 0
            {0x1b, 0x32},       // 12 默认行距 ESC 2
            {0x1b, 0x64, 0x03}, // 13 走纸3行 ESC d 3
            {0x1b, 0x61, 0x00}, // 14 居左 ESC a 0
            {0x1b, 0x61, 0x01}, // 15 居中 ESC a 1
            {0x1b, 0x61, 0x02}, // 16 居右 ESC a 2
    };

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Guarded by this object's lock, like the two thread fields and mPending; setState is the only
     * place it changes, so each change also posts message 1.
     */
    private int mState = STATE_NONE;
    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    //连接过程中直接写入的数据(如条码), 连接成功并补发完PrintData排队的内容后再发送
    private final ArrayList<byte[]> mPending = new ArrayList<byte[]>();

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null handler falls back to one on the main looper, so the result callbacks and the
        // state and toast messages then run on the main thread.
        mHandler = (handler != null) ? handler : new Handler(Looper.getMainLooper());
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg1 carries the new state and arg2 is unused; the message is queued, so the receiver
        // sees it after the current handler task ends.
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * 方法描述: 连接指定的打印机; 正在连接同一台设备时不重复连接
     */
    public synchronized void connect(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // A second connect() to the address already being dialled is ignored so its attempt is not
        // torn down and restarted; any other case, including reconnecting to the connected device,
        // cancels the old threads and drops data parked for the old connection.
        if (mState == STATE_CONNECTING && mConnectThread != null
                && mConnectThread.mDevice.getAddress().equals(device.getAddress())) {
            return;
        }
        cancelThreads();
        mPending.clear();
        mConnectThread = new ConnectThread(device);
        // The state message is queued before the thread starts, so the handler always sees state 2
        // before that thread's connected or failed callback.
        setState(STATE_CONNECTING);
        mConnectThread.start();
    }

    /**
     * 方法描述: 断开连接
     */
    public synchronized void stop() {
        cancelThreads();
        mPending.clear();
        setState(STATE_NONE);
    }

    /**
     * 方法描述: 发送数据; 未连接时丢弃, 正在连接时暂存到连接成功后发送
     */
    public void write(byte[] out) {
        if (out == null || out.length == 0) {
            return;
        }
        // The state test and the enqueue or park share the lock with connected() and
        // flushPending(). Example: a barcode written while the state is 2 goes into mPending and
        // is sent once the connection is up, after what PrintData queued.
        synchronized (this) {
            if (mState == STATE_CONNECTED && mConnectedThread != null) {
                mConnectedThread.write(out);
            } else if (mState == STATE_CONNECTING) {
                mPending.add(out);
            } else {
                Log.e(TAG, "打印机未连接,数据未发送");
            }
        }
    }

    /**
     * 方法描述: 打印CODE39条码
     */
    public void printBarcode(String code) {
        sendBarcode(69, "", code);
    }

    /**
     * 方法描述: 打印CODE128条码(字符集B)
     */
    public void printBarcode2(String code) {
        sendBarcode(73, "{B", code);
    }

    //GS k m n d1...dn, 其后换行
    private void sendBarcode(int type, String prefix, String code) {
        if (code == null || code.length() < 1) {
            return;
        }
        byte[] data;
        try {
            data = (prefix + code).getBytes("US-ASCII");
        } catch (Exception ex) {
            data = (prefix + code).getBytes();
        }
        // The length goes out as the single byte n of GS k, so 255 is the most that fits;
        // ByteArrayOutputStream.write keeps only the low 8 bits of an int.
        if (data.length > 255) {
            Log.e(TAG, "条码过长:" + code);
            return;
        }
        // Example: printBarcode2("12345") builds 9 setup bytes, then 1d 6b, type 73, length 7, the
        // 7 bytes of {B12345 and 0a, so 21 bytes go out in one write.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(BARCODE_SETUP, 0, BARCODE_SETUP.length);
        out.write(0x1d);
        out.write(0x6b);
        out.write(type);
        out.write(data.length);
        out.write(data, 0, data.length);
        out.write(0x0a);
        write(out.toByteArray());
    }

    /**
     * Called with the lock held. Cancelling the ConnectThread closes its socket so a blocked
     * connect() fails, and that failure is then ignored because the field is nulled here.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    //连接成功(在handler的线程中执行)
    private synchronized void connected(ConnectThread thread, BluetoothSocket socket) {
        if (thread != mConnectThread) {
            // stop() or a connect() to another device came first.
            closeSocket(socket);
            return;
        }
        mConnectThread = null;
        OutputStream out;
        try {
            // If the stream cannot be obtained the attempt ends like a failed connect: socket
            // closed, parked data dropped, state 0 and the same toast.
            out = socket.getOutputStream();
        } catch (IOException ex) {
            Log.e(TAG, "获取输出流失败:" + ex.getMessage());
            closeSocket(socket);
            mPending.clear();
            setState(STATE_NONE);
            sendToast("无法连接打印机,请检查打印机是否开启");
            return;
        }
        mConnectedThread = new ConnectedThread(socket, out);
        mConnectedThread.start();
        // The ConnectedThread is set and started before state 3 is published, so a write() that
        // sees state 3 always finds a thread to queue on.
        setState(STATE_CONNECTED);

        Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", deviceName(thread.mDevice));
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // Posted after message 4, so what PrintData queued while connecting goes out first.
        if (mPending.size() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    flushPending();
                }
            });
        }
    }

    private synchronized void flushPending() {
        if (mConnectedThread != null) {
            // Parked arrays keep their order; if the connection was dropped before this task ran,
            // mConnectedThread is null and the parked data is discarded.
            for (int i = 0; i < mPending.size(); i++) {
                mConnectedThread.write(mPending.get(i));
            }
        }
        mPending.clear();
    }

    //连接失败(在handler的线程中执行)
    private synchronized void connectionFailed(ConnectThread thread) {
        // A failure from a ConnectThread that was cancelled or replaced is dropped, so it cannot
        // reset the state of a newer attempt.
        if (thread != mConnectThread) {
            return;
        }
        mConnectThread = null;
        mPending.clear();
        setState(STATE_NONE);
        sendToast("无法连接打印机,请检查打印机是否开启");
    }

    //连接断开(在handler的线程中执行)
    private synchronized void connectionLost(ConnectedThread thread) {
        if (thread != mConnectedThread) {
            return;
        }
        mConnectedThread.cancel();
        mConnectedThread = null;
        setState(STATE_NONE);
        sendToast("打印机连接已断开");
    }

    private void sendToast(String text) {
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Falls back to the address when the name cannot be read or is empty, so message 4 always
     * carries some text.
     */
    private String deviceName(BluetoothDevice device) {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException ex) {
            Log.e(TAG, "读取设备名称失败:" + ex.getMessage());
        }
        if (name == null || name.length() < 1) {
            name = device.getAddress();
        }
        return name;
    }

    private static void closeSocket(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
                Log.e(TAG, "关闭连接失败:" + ex.getMessage());
            }
        }
    }

    /**
     * 连接线程: 建立RFCOMM连接, 结果交给handler的线程处理
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        /**
         * volatile because cancel() reads it on another thread; it stays null until the socket is
         * created, so an earlier cancel closes nothing, and the connect runs on until connected()
         * sees the stale thread and closes the socket.
         */
        private volatile BluetoothSocket mSocket = null;

        ConnectThread(BluetoothDevice device) {
            super("BluetoothConnect");
            mDevice = device;
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            try {
                socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket = socket;
                try {
                    //搜索设备会拖慢连接
                    if (mAdapter != null) mAdapter.cancelDiscovery();
                } catch (SecurityException ex) {
                    Log.e(TAG, "取消搜索失败:" + ex.getMessage());
                }
                socket.connect();
            } catch (Exception ex) {
                // IOException, or SecurityException without the Bluetooth permission.
                Log.e(TAG, "连接打印机失败:" + ex.getMessage());
                closeSocket(socket);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionFailed(ConnectThread.this);
                    }
                });
                return;
            }
            final BluetoothSocket connectedSocket = socket;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    connected(ConnectThread.this, connectedSocket);
                }
            });
        }

        void cancel() {
            closeSocket(mSocket);
        }
    }

    /**
     * 发送线程: 按顺序把数据写入连接, 写入失败即视为连接断开
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final OutputStream mOut;
        /**
         * Unbounded, so offer() in write() never blocks the caller or the handler thread; run()
         * sends each array whole and flushes before taking the next.
         */
        private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();
        private volatile boolean mCanceled = false;

        ConnectedThread(BluetoothSocket socket, OutputStream out) {
            super("BluetoothConnected");
            mSocket = socket;
            mOut = out;
        }

        @Override
        public void run() {
            try {
                // A cancel while waiting in take() ends the loop by interrupt; a cancel during a
                // write ends it through the closed socket's IOException, which mCanceled marks as
                // expected.
                while (!mCanceled) {
                    byte[] data = mQueue.take();
                    mOut.write(data);
                    mOut.flush();
                }
            } catch (InterruptedException ex) {
                // cancel()
            } catch (IOException ex) {
                if (!mCanceled) {
                    Log.e(TAG, "发送数据失败:" + ex.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionLost(ConnectedThread.this);
                        }
                    });
                }
            }
        }

        void write(byte[] data) {
            mQueue.offer(data);
        }

        void cancel() {
            // The flag is set before the interrupt and the close so that run() can tell this exit
            // from a real write failure and does not post connectionLost.
            mCanceled = true;
            interrupt();
            closeSocket(mSocket);
        }
    }
}
