/*
 * Runs the library as an app would, under Robolectric and against a StandInReader holding two
 * tags. All the work happens in the main-looper Handler: it answers SOCKET_CONNECTED by queueing
 * five commands and closes the reader after the fifth EXTRACTED_DATA. The test method only sets up
 * the device, starts the connection and pumps the main looper until five replies have arrived or
 * about ten seconds have passed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.quadevan.bluetoothrfidreaderlib.ReturnData;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader.READER_RESPONSE;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader.RFID_MEM_BANK;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader.RFID_OPERATION;
import reader.StandInReader;

/**
 * What an app does with the library: connect, ask the version, inventory the tags, read a tag's
 * TID, write its USER memory and read it back, then close. Robolectric is the Android host and
 * the stand-in reader holds two tags.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    static final String MAC = "00:11:22:33:44:55";
    static final String EPC = "E20030120000000000000001";

    RfidReader reader;
    /**
     * Counts EXTRACTED_DATA messages; the loop in run also stops once this reaches 5.
     */
    int replies = 0;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries a READER_RESPONSE ordinal, since every helper posts it that way; an
            // ordinal outside the enum would throw here.
            READER_RESPONSE response = READER_RESPONSE.values()[msg.what];
            if (response == READER_RESPONSE.EXTRACTED_DATA) {
                // Only EXTRACTED_DATA carries a ReturnData; the other responses may carry null, as
                // Bluetooth2Helper posts them.
                ReturnData data = (ReturnData) msg.obj;
                System.out.println(response + " " + data.RfidOp + " " + data.OpResult + " " + data.BodyMessageList);
            } else {
                System.out.println(response);
            }

            if (response == READER_RESPONSE.SOCKET_CONNECTED) {
                // each command waits for the reply to the one before
                reader.getVersionOp();
                reader.doOneTimeInventory(4, 1);
                reader.readTagMemOp(EPC, RFID_MEM_BANK.TID, 0, 4, null);
                // Two words of data take eight hex digits, so "CAFE0042" matches the word count of
                // 2.
                reader.writeTagMemOp(RFID_OPERATION.WRITE, EPC, RFID_MEM_BANK.USER, 0, 2, "CAFE0042", null);
                // Reads back the same two USER words that were just written.
                reader.readTagMemOp(EPC, RFID_MEM_BANK.USER, 0, 2, null);
            } else if (response == READER_RESPONSE.EXTRACTED_DATA && ++replies == 5) {
                // The fifth reply is the USER read-back, after version, inventory, TID read and
                // write, so close comes only after every command has been answered.
                reader.close();
            }
        }
    };

    @Test
    public void run() throws Exception {
        // the host's part: a paired classic reader with two tags in its field
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        new StandInReader(EPC, "E20030120000000000000002").attach(device);

        reader = new RfidReader(MAC, handler, RuntimeEnvironment.getApplication());
        reader.connect();

        // the app's main looper
        for (int i = 0; i < 1000 && replies < 5; i++) {
            // idle() runs the messages posted by helper threads, so handleMessage runs on this
            // test thread; 1000 rounds with a 10 ms sleep cap the wait at about ten seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
