/*
 * Runs a background thread that reads raw bytes from a connected Bluetooth socket and passes each
 * chunk to a Handler as a hex string, while other threads send hex commands through write(). The
 * read loop, write() and the two shutdown methods share the stream and socket fields. Shutdown
 * sets these fields to null, which stops the loop and makes later writes send nothing. Construct
 * the object with an open socket and then start() it; cancel() closes everything, and only its
 * first call has an effect.
 */
package hk.quadevan.bluetoothrfidreaderlib;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectionThread extends Thread {

    BluetoothSocket mBluetoothSocket;

    private InputStream mInStream;
    private OutputStream mOutStream;
    private final Handler mHandler;

    /**
     * This is volatile because cancel() clears it from another thread while run() polls it. The
     * loop checks it only between reads, so clearing it does not by itself end a read that is
     * blocked.
     */
    volatile boolean bReading = false;

    /**
     * Holds the hex text of the latest write(String) call so rewrite() can send it again. It is
     * stored even when that call passed null.
     */
    String lastCommand;

    private static final String TAG = "btrfidlib";
    //for debug
    boolean bLogcat = false;

    /**
     * Field initializers, including bCallCancel, run before this body. If getting a stream throws,
     * the exception is dropped and any stream not yet set stays null. A null input makes run()
     * stop at once, and a null output makes write() send nothing.
     */
    ConnectionThread(BluetoothSocket socket, Handler uihandler)
    {
        mBluetoothSocket = socket;
        mHandler = uihandler;

        bCallCancel = false;


        try {
            mInStream = mBluetoothSocket.getInputStream();
            mOutStream = mBluetoothSocket.getOutputStream();
        } catch (IOException e) {

        }


    }


    @Override
    public void run() {
        // One read returns whatever bytes are available, up to 1024. So a single message may hold
        // part of a reader response, or more than one.
        byte[] buffer = new byte[1024];
        int bytes;

        bReading = true;

        // Keep listening to the InputStream while connected
        while (bReading) {
            try {


                // The stream is null when it was never obtained or after cancel() cleared it, so
                // the loop stops. It is read once, as cancel() may clear the field meanwhile.
                InputStream in = mInStream;
                if(in != null) {

                    if(bLogcat)
                        Log.d(TAG,"keep reading and forwards");

                    // Read from the InputStream
                    bytes = in.read(buffer);

                    // Send the obtained bytes to the handler as a hex string
                    String s = HexByteKit.Byte2Hex(buffer, 0, bytes, "");

                    // what is the enum ordinal and obj is the hex text, so the receiving Handler
                    // must match msg.what against READER_RESPONSE ordinals.
                    mHandler.obtainMessage(RfidReader.READER_RESPONSE.DATA_RECEIVED.ordinal(), s).sendToTarget();
                }
                else
                    break;
            } catch (IOException e) {
                // Any read failure is reported as a lost connection with no payload, and then the
                // loop ends.
                mHandler.obtainMessage(RfidReader.READER_RESPONSE.SOCKET_CONNECT_LOSS.ordinal(), null).sendToTarget();
                if(bLogcat)
                    Log.d(TAG,"reading and forwards failed");
                break;
            }
        }
        if(bLogcat)
            Log.d(TAG,"alway come here before break");
        // Every exit from the loop closes the streams and socket here. If cancel() already ran,
        // its bCallCancel guard makes this call return at once.
        cancel();

    }

    /**
     * Write to the connected OutStream.
     * @param bytes  The bytes to write
     */
    public void write(byte[] bytes) {
        try {
            // The field is read once, so a cancel() that clears it between the check and the write
            // cannot cause a null dereference.
            OutputStream out = mOutStream;
            if( out != null) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // A failed write sends the same lost-connection message as a failed read, but it does
            // not close anything itself.
            mHandler.obtainMessage(RfidReader.READER_RESPONSE.SOCKET_CONNECT_LOSS.ordinal(), null).sendToTarget();
        }
    }

    /**
     * Write to the connected OutStream.
     * @param command  The hex bytes to write
     */
    public void write(String command) {
        // This is stored before the null check, so write(null) also makes a later rewrite() send
        // nothing.
        lastCommand = command;

        if(command == null)
            return;

        byte[] b = HexByteKit.Hex2Byte(command);
        write(b);
    }


    /**
     * rewrite the last command
     */
    public void rewrite(){
        // Sends the stored hex again through the same conversion. Before any write(String) call,
        // lastCommand is null and nothing is sent.
        write(lastCommand);
    }


    boolean bLoopstopped = false;
    boolean bCallCancel = false;

    /* Shut down the connection; only the first call has an effect */
    synchronized public void cancel() {
        // bCallCancel is never reset, so the final call from run() and any call from the user
        // cannot close the resources twice.
        if(bCallCancel)
            return;

        bCallCancel = true;

            // This is cleared first so the loop stops at its next check, even if closing the
            // streams below fails.
            bReading = false;


        if (mInStream != null) {

            try {
                                if(bLogcat)
                                        Log.d(TAG,"mInStream.close() call 1 only..");

                                mInStream.close();

                                                                if(bLogcat)
                                                                        Log.d(TAG,"mInStream close - OK");

            } catch (Exception e) {
                                                                if(bLogcat)
                                                                        Log.d(TAG,"mInStream printStackTrace");
                                e.printStackTrace();

            }
            // The field is set to null even when close failed, so run() and write() both treat the
            // connection as gone.
            mInStream = null;
        }

        if (mOutStream != null) {

            try {
                mOutStream.close();
                                                                if(bLogcat)
                                                                        Log.d(TAG,"mOutStream close - OK");

            } catch (Exception e) {
                                                                if(bLogcat)
                                                                        Log.d(TAG,"mOutStream printStackTrace");
                e.printStackTrace();

            }
            mOutStream = null;
        }

        if (mBluetoothSocket != null) {

            try {
                mBluetoothSocket.close();
                                                                if(bLogcat)
                                                                        Log.d(TAG,"mBluetoothSocket close - OK");

            } catch (Exception e) {
                                                                if(bLogcat)
                                                                        Log.d(TAG,"mBluetoothSocket printStackTrace");
                e.printStackTrace();

            }
            mBluetoothSocket = null;
        }

        if(bLogcat)
            Log.d(TAG,"closed done");

    }




    /**
     * Closes the same resources as cancel(), but it neither checks nor sets bCallCancel and is not
     * synchronized. So it repeats on every call, and a later cancel() still runs, finding the
     * fields already null.
     */
    public void cancel2() {
        bReading = false;


        if (mInStream != null) {

            try {

                                if(bLogcat)
                                        Log.d(TAG,"mInStream.close() call 1 only..");

                                mInStream.close();

            } catch (Exception e) {

                if(bLogcat)
                    Log.d(TAG,"mInStream close fail");


                e.printStackTrace();

            }
            mInStream = null;
        }

        if (mOutStream != null) {

            try {
                mOutStream.close();
            } catch (Exception e) {

                if(bLogcat)
                    Log.d(TAG,"mOutStream  close fail");


                e.printStackTrace();

            }
            mOutStream = null;
        }

        if (mBluetoothSocket != null) {

            try {
                mBluetoothSocket.close();
            } catch (Exception e) {

                if(bLogcat)
                    Log.d(TAG,"mBluetoothSocket close fail");


                e.printStackTrace();

            }
            mBluetoothSocket = null;
        }

        if(bLogcat)
            Log.d(TAG,"closed done");

    }
}
