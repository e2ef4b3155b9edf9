/*
 * Connects a classic RFCOMM socket to the given address on a fresh thread, because connect blocks.
 * On success it hands the socket to a ConnectionThread before posting SOCKET_CONNECTED; on an
 * IOException it posts SOCKET_CONNECT_FAIL with no object. write and disconnect do nothing until
 * that thread exists, so calls made before the link is up are dropped.
 */
package hk.quadevan.bluetoothrfidreaderlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;

/**
 * Classic Bluetooth link over the serial port profile. The socket is connected on a thread of its
 * own, since connect blocks, and is then read by a ConnectionThread.
 */
public class Bluetooth2Helper implements BluetoothHelper {

    private final Handler mHandler;
    /**
     * Set by the connect thread and read by callers of write and disconnect on other threads,
     * hence volatile; it stays null after a failed connect.
     */
    private volatile ConnectionThread mConnectionThread;

    // The classic link needs no Context, so it may be null.
    public Bluetooth2Helper(Context aContext, Handler aHandler) {
        mHandler = aHandler;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void connect(final String deviceId) {
        new Thread() {
            public void run() {
                BluetoothSocket socket;
                try {
                    socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceId)
                            .createRfcommSocketToServiceRecord(RfidReader.APP_UUID);
                    socket.connect();
                } catch (IOException e) {
                    mHandler.obtainMessage(RfidReader.READER_RESPONSE.SOCKET_CONNECT_FAIL.ordinal(), null).sendToTarget();
                    return;
                }
                // The field is set and the reading thread started before SOCKET_CONNECTED goes
                // out, so a command the handler sends in answer already finds the thread.
                mConnectionThread = new ConnectionThread(socket, mHandler);
                mConnectionThread.start();
                mHandler.obtainMessage(RfidReader.READER_RESPONSE.SOCKET_CONNECTED.ordinal(), null).sendToTarget();
            }
        }.start();
    }

    @Override
    public void disconnect() {
        if (mConnectionThread != null)
            mConnectionThread.cancel();
    }

    @Override
    public long write(String hexCommand) {
        if (mConnectionThread != null)
            mConnectionThread.write(hexCommand);
        // The time is returned even when nothing was written.
        return System.currentTimeMillis();
    }
}
