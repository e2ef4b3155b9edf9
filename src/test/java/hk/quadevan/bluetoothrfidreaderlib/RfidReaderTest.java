/*
 * Drives RfidReader end to end under Robolectric, either against the StandInReader or by playing
 * the reader by hand on the classic socket. A main-looper Handler records every message as a pair
 * of READER_RESPONSE and object in got. await idles the looper and walks got from seen onward, so
 * each await consumes every message it passes, and tests must await replies in the order they
 * arrive. Socket tests read the library's frames from the shadow socket's output sink and push
 * replies into its input feeder, as hex text through HexByteKit. setUp makes the device classic
 * unless a test changes its type before connecting.
 */
package hk.quadevan.bluetoothrfidreaderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hk.quadevan.bluetoothrfidreaderlib.RfidReader.OPERATION_RESULT;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader.READER_RESPONSE;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader.RFID_LOCK;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader.RFID_MEM_BANK;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader.RFID_OPERATION;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader.WRONG_INPUT_HINT;
import reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class RfidReaderTest {

    static final String MAC = "00:11:22:33:44:55";
    static final String EPC1 = "E20030120000000000000001";
    static final String EPC2 = "E20030120000000000000002";

    /**
     * Every message the app handler got, in arrival order, filled only while the main looper is
     * idled.
     */
    final List<Object[]> got = new ArrayList<>();
    /**
     * Index of the first entry in got that await has not yet looked at.
     */
    int seen = 0;
    // Copies what it gets: the reader reuses its ReturnData for the next reply.
    final Handler app = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Object obj = msg.obj;
            if (obj instanceof ReturnData) {
                ReturnData copy = new ReturnData();
                copy.RfidOp = ((ReturnData) obj).RfidOp;
                copy.OpResult = ((ReturnData) obj).OpResult;
                copy.BodyMessageList.addAll(((ReturnData) obj).BodyMessageList);
                obj = copy;
            }
            got.add(new Object[] {READER_RESPONSE.values()[msg.what], obj});
        }
    };

    /**
     * Two tags with serials 1 and 2, in that order, which puts those serials into the last word of
     * their TIDs.
     */
    final StandInReader standIn = new StandInReader(EPC1, EPC2);
    BluetoothDevice device;
    RfidReader reader;

    @Before
    public void setUp() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // The reader is created but not connected; each test picks how it connects.
        reader = new RfidReader(MAC, app, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Inventory is stopped and the reader closed even when a test never connected, as in
        // checksForBluetooth. detach then joins the pump thread so that it does not outlive the
        // test.
        reader.stopInventory();
        reader.close();
        standIn.detach();
    }

    Object await(READER_RESPONSE response) throws InterruptedException {
        // Each await allows six seconds.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            // Runs the messages that the connection threads have posted to the app handler.
            shadowOf(Looper.getMainLooper()).idle();
            // Messages that do not match are skipped for good; an INVENTORY reply that arrives
            // before the awaited response cannot be awaited later.
            while (seen < got.size()) {
                Object[] m = got.get(seen++);
                if (m[0] == response)
                    return m[1];
            }
            Thread.sleep(5);
        }
        // fail throws, so the null is never returned.
        fail("no " + response);
        return null;
    }

    /**
     * Awaits the next EXTRACTED_DATA and checks its operation and result, returning it for more
     * asserts.
     */
    ReturnData reply(RFID_OPERATION op, OPERATION_RESULT result) throws InterruptedException {
        ReturnData data = (ReturnData) await(READER_RESPONSE.EXTRACTED_DATA);
        assertEquals(op, data.RfidOp);
        assertEquals(result, data.OpResult);
        return data;
    }

    void connectToStandIn() throws Exception {
        // Attached before connect, so the classic pump is already running, or the GATT interceptor
        // is already set for an LE device.
        standIn.attach(device);
        reader.connect();
        await(READER_RESPONSE.SOCKET_CONNECTED);
    }

    // The test plays the reader on the socket itself.
    BluetoothSocket connectToSocket() throws Exception {
        // The test relies on the device handing the library this same socket when it connects, so
        // both ends share its streams.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(RfidReader.APP_UUID);
        reader.connect();
        await(READER_RESPONSE.SOCKET_CONNECTED);
        return socket;
    }

    static String sent(BluetoothSocket socket) throws Exception {
        // Waits up to three seconds (300 rounds of 10 ms) for the first bytes, then takes
        // everything that has arrived. Two frames written close together therefore come back as
        // one string, and nothing written within three seconds gives "".
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        for (int i = 0; i < 300 && sink.available() == 0; i++)
            Thread.sleep(10);
        byte[] b = new byte[sink.available()];
        sink.read(b);
        return HexByteKit.Byte2Hex(b, 0, b.length, "");
    }

    static void feed(BluetoothSocket socket, String hex) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(HexByteKit.Hex2Byte(hex));
    }

    @Test
    public void checksForBluetooth() {
        assertTrue(reader.checkDeviceHasBt());
        // With Bluetooth reported as unsupported, checkDeviceHasBt turns false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(reader.checkDeviceHasBt());
    }

    /**
     * The version reply carries eight bytes of body, so its length byte is 12: BB, the length, the
     * code, the eight bytes and FF.
     */
    @Test
    public void connectsToClassicReaderAndGetsVersion() throws Exception {
        // a dual-mode reader is reached over its serial port
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        connectToStandIn();
        assertTrue(reader.isConnected());
        reader.getVersionOp();
        ReturnData data = reply(RFID_OPERATION.VERSION, OPERATION_RESULT.SUCCESS);
        assertEquals(Arrays.asList("20161028", "01000102"), data.BodyMessageList);
    }

    /**
     * Closing the socket first makes the library's connect fail; the test expects 1 as the object
     * of the SOCKET_CONNECT_FAIL message.
     */
    @Test
    public void reportsFailedConnectionWithCount() throws Exception {
        device.createRfcommSocketToServiceRecord(RfidReader.APP_UUID).close();
        reader.connect();
        assertEquals(1, await(READER_RESPONSE.SOCKET_CONNECT_FAIL));
        assertFalse(reader.isConnected());
    }

    @Test
    public void readerGoingAwayStopsInventory() throws Exception {
        connectToStandIn();
        // An interval of 0 is the continuous inventory, as in continuousInventoryRunsUntilStopped.
        reader.startInventory(4, 1, 0);
        reply(RFID_OPERATION.INVENTORY, OPERATION_RESULT.SUCCESS);
        standIn.detach();
        await(READER_RESPONSE.SOCKET_CONNECT_LOSS);
        assertFalse(reader.isConnected());
        assertFalse(reader.IsInventory());
    }

    @Test
    public void closeShutsTheConnection() throws Exception {
        connectToStandIn();
        // Periodic inventory every 150 is still running when close is called.
        reader.startInventory(4, 1, 150);
        reply(RFID_OPERATION.INVENTORY, OPERATION_RESULT.SUCCESS);
        reader.close();
        // Inventory is already off right after close, before the loss message is awaited.
        assertFalse(reader.IsInventory());
        await(READER_RESPONSE.SOCKET_CONNECT_LOSS);
        assertFalse(reader.isConnected());
    }

    @Test
    public void connectsToLeReaderAndReadsTid() throws Exception {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        connectToStandIn();
        reader.readTagMemOp(EPC2, RFID_MEM_BANK.TID, 0, 4, null);
        assertEquals("E200341200000002", reply(RFID_OPERATION.READ, OPERATION_RESULT.SUCCESS).getMessage());
    }

    @Test
    public void inventoriesTwoTagsOnce() throws Exception {
        connectToStandIn();
        reader.doOneTimeInventory(4, 1);
        ReturnData data = reply(RFID_OPERATION.INVENTORY, OPERATION_RESULT.SUCCESS);
        // Each entry is the PC word and then the EPC. A 24-digit EPC is 6 words, and 6 << 11 gives
        // the PC 0x3000.
        assertEquals(Arrays.asList("3000" + EPC1, "3000" + EPC2), data.BodyMessageList);
    }

    @Test
    public void continuousInventoryRunsUntilStopped() throws Exception {
        inventoryRunsUntilStopped(0);
    }

    @Test
    public void periodicInventoryRunsUntilStopped() throws Exception {
        inventoryRunsUntilStopped(150);
    }

    // at most the reply already on its way comes after stopInventory
    void inventoryRunsUntilStopped(int interval) throws Exception {
        connectToStandIn();
        reader.startInventory(4, 1, interval);
        // Three inventory replies show that it keeps going without further calls.
        for (int i = 0; i < 3; i++)
            reply(RFID_OPERATION.INVENTORY, OPERATION_RESULT.SUCCESS);
        reader.stopInventory();
        assertFalse(reader.IsInventory());
        // The first pause lets a reply already under way land and be counted; the second pause
        // must add nothing.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        int after = got.size();
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(after, got.size());
    }

    /**
     * Starting twice must leave one schedule. One frame goes out; after stopInventory and the
     * reply to that frame, three seconds pass with nothing written.
     */
    @Test
    public void periodicInventoryStartedTwiceStopsWhole() throws Exception {
        BluetoothSocket socket = connectToSocket();
        reader.startInventory(4, 1, 100);
        reader.startInventory(4, 1, 100);
        assertEquals("AA06010401EE", sent(socket));
        reader.stopInventory();
        // An inventory reply (code 01) with a count of 00 tags, 5 bytes long.
        feed(socket, "BB050100FF");
        reply(RFID_OPERATION.INVENTORY, OPERATION_RESULT.SUCCESS);
        assertEquals("", sent(socket));
    }

    /**
     * Word 0 is written, words 1 and 2 are block-written, and word 1 is then erased, so the
     * four-word read gives 1111, 0000, ABCD and 0000.
     */
    @Test
    public void writesBlockWritesAndErasesUserMemory() throws Exception {
        connectToStandIn();
        reader.writeTagMemOp(RFID_OPERATION.WRITE, EPC1, RFID_MEM_BANK.USER, 0, 1, "1111", null);
        assertEquals("0000", reply(RFID_OPERATION.WRITE, OPERATION_RESULT.SUCCESS).getMessage());
        reader.writeTagMemOp(RFID_OPERATION.BLOCK_WRITE, EPC1, RFID_MEM_BANK.USER, 1, 2, "2222ABCD", null);
        reply(RFID_OPERATION.BLOCK_WRITE, OPERATION_RESULT.SUCCESS);
        reader.eraseTagMemOp(EPC1, RFID_MEM_BANK.USER, 1, 1, null);
        reply(RFID_OPERATION.ERASE, OPERATION_RESULT.SUCCESS);
        reader.readTagMemOp(EPC1, RFID_MEM_BANK.USER, 0, 4, null);
        assertEquals("11110000ABCD0000", reply(RFID_OPERATION.READ, OPERATION_RESULT.SUCCESS).getMessage());
    }

    @Test
    public void readsPastTheBankOrAMissingTagAsErrors() throws Exception {
        connectToStandIn();
        reader.readTagMemOp(EPC1, RFID_MEM_BANK.TID, 2, 4, null);
        assertEquals("0103", reply(RFID_OPERATION.READ, OPERATION_RESULT.ERROR).getMessage());
        // No tag has this EPC, which gives 0110.
        reader.readTagMemOp("E2003012000000000000FFFF", RFID_MEM_BANK.TID, 0, 1, null);
        assertEquals("0110", reply(RFID_OPERATION.READ, OPERATION_RESULT.ERROR).getMessage());
    }

    @Test
    public void changesEpc() throws Exception {
        connectToStandIn();
        String newEpc = "300833B2DDD9014000000000";
        reader.changeEpcOp(EPC1, newEpc, null);
        reply(RFID_OPERATION.WRITE, OPERATION_RESULT.SUCCESS);
        reader.doOneTimeInventory(4, 1);
        // The new EPC has the same length, so the PC stays 0x3000.
        assertEquals("3000" + newEpc, reply(RFID_OPERATION.INVENTORY, OPERATION_RESULT.SUCCESS).getMessage());
    }

    @Test
    public void lockedBankRefusesWrites() throws Exception {
        connectToStandIn();
        // The bank is passed as a number, here the USER ordinal.
        reader.lockTagOp(EPC1, RFID_LOCK.LOCK, RFID_MEM_BANK.USER.ordinal(), null);
        reply(RFID_OPERATION.LOCK, OPERATION_RESULT.SUCCESS);
        reader.writeTagMemOp(RFID_OPERATION.WRITE, EPC1, RFID_MEM_BANK.USER, 0, 1, "1234", null);
        String code = reply(RFID_OPERATION.WRITE, OPERATION_RESULT.ERROR).getMessage();
        assertEquals("0104", code);
        assertTrue(reader.lookupError(code).startsWith("Memery locked"));
    }

    @Test
    public void killsTag() throws Exception {
        connectToStandIn();
        // Reserved words 0 and 1 hold the kill password, which the kill below must match.
        reader.writeTagMemOp(RFID_OPERATION.WRITE, EPC2, RFID_MEM_BANK.RESERVED, 0, 2, "12345678", null);
        reply(RFID_OPERATION.WRITE, OPERATION_RESULT.SUCCESS);
        reader.killTagOp(EPC2, "12345678", null);
        reply(RFID_OPERATION.KILL, OPERATION_RESULT.SUCCESS);
        reader.doOneTimeInventory(4, 1);
        // The killed tag no longer answers the inventory.
        assertEquals(Arrays.asList("3000" + EPC1), reply(RFID_OPERATION.INVENTORY, OPERATION_RESULT.SUCCESS).BodyMessageList);
    }

    @Test
    public void setsPowerFrequencyAndHoppingChannel() throws Exception {
        connectToStandIn();
        reader.setReaderPowerOp(5);
        reply(RFID_OPERATION.POWER, OPERATION_RESULT.SUCCESS);
        assertEquals(5, standIn.power);
        reader.setReaderFreqOp(915.25f);
        reply(RFID_OPERATION.FREQUENCY, OPERATION_RESULT.SUCCESS);
        assertEquals(77, standIn.frequency);
        reader.setReaderHoppingChannel();
        reply(RFID_OPERATION.FREQUENCY, OPERATION_RESULT.SUCCESS);
        assertEquals(0, standIn.frequency);
    }

    /**
     * Each refused call returns false and sets a hint; the socket is checked once at the end,
     * since sent waits three seconds.
     */
    @Test
    public void refusesWrongInputWithHintAndSendsNothing() throws Exception {
        BluetoothSocket socket = connectToSocket();
        assertFalse(reader.readTagMemOp("E2003012000000000000000g", RFID_MEM_BANK.TID, 0, 1, null));
        assertEquals(WRONG_INPUT_HINT.WrongCharacterEpc, reader.getWrongInputHint());
        assertFalse(reader.writeTagMemOp(RFID_OPERATION.WRITE, EPC1, RFID_MEM_BANK.USER, 0, 1, "12G4", null));
        assertEquals(WRONG_INPUT_HINT.WrongCharacterData, reader.getWrongInputHint());
        assertFalse(reader.writeTagMemOp(RFID_OPERATION.WRITE, EPC1, RFID_MEM_BANK.USER, 0, 2, "1234", null));
        assertEquals(WRONG_INPUT_HINT.DataLenNoMatchMemWordCnt, reader.getWrongInputHint());
        assertFalse(reader.readTagMemOp(EPC1, RFID_MEM_BANK.TID, 0, 1, "1234"));
        assertEquals(WRONG_INPUT_HINT.WrongAccessPW, reader.getWrongInputHint());
        assertFalse(reader.killTagOp(EPC1, "1234", null));
        assertEquals(WRONG_INPUT_HINT.WrongKillPW, reader.getWrongInputHint());
        assertFalse(reader.eraseTagMemOp(EPC1, RFID_MEM_BANK.USER, 0, 0, null));
        assertEquals(WRONG_INPUT_HINT.WrongMemRange, reader.getWrongInputHint());
        assertFalse(reader.setReaderPowerOp(10));
        assertEquals(WRONG_INPUT_HINT.WrongPowerRange, reader.getWrongInputHint());
        assertFalse(reader.setReaderFreqOp(928f));
        assertEquals(WRONG_INPUT_HINT.WrongFrequencyRange, reader.getWrongInputHint());
        assertFalse(reader.setReaderFreqOp(902.5f));
        assertEquals(WRONG_INPUT_HINT.WrongFrequencyStepping, reader.getWrongInputHint());
        assertEquals("", sent(socket));
    }

    @Test
    public void joinsClassicReplyFragments() throws Exception {
        BluetoothSocket socket = connectToSocket();
        reader.getVersionOp();
        assertEquals("AA0400EE", sent(socket));
        // Only the first five bytes of the 12-byte version reply are fed; the pause and idle let
        // the library read that fragment alone before the rest arrives.
        feed(socket, "BB0C002016");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        feed(socket, "102801000102FF");
        ReturnData data = reply(RFID_OPERATION.VERSION, OPERATION_RESULT.SUCCESS);
        assertEquals(Arrays.asList("20161028", "01000102"), data.BodyMessageList);
    }

    @Test
    public void sendsOneCommandAtATimeInOrderPastGarbledReply() throws Exception {
        BluetoothSocket socket = connectToSocket();
        // Three commands are queued, and only the first goes out until it is answered.
        reader.getVersionOp();
        reader.setReaderPowerOp(5);
        reader.setReaderFreqOp(902.75f);
        assertEquals("AA0400EE", sent(socket));
        // This reply carries a code matching no command sent; the test expects a parse error,
        // after which the next queued command is sent.
        feed(socket, "BB061A0000FF");
        await(READER_RESPONSE.READER_MESSAGE_PARSE_ERROR);
        // The power command (code 09) with 5.
        assertEquals("AA050905EE", sent(socket));
        feed(socket, "BB06090000FF");
        reply(RFID_OPERATION.POWER, OPERATION_RESULT.SUCCESS);
        // The frequency command (code 08) with 0x1B for 902.75.
        assertEquals("AA05081BEE", sent(socket));
    }

    @Test
    public void watchdogResendsUnansweredCommand() throws Exception {
        BluetoothSocket socket = connectToSocket();
        // Shortened to 500, so the unanswered version frame is sent again within sent's
        // three-second wait.
        reader.maxTime = 500;
        reader.getVersionOp();
        assertEquals("AA0400EE", sent(socket));
        assertEquals("AA0400EE", sent(socket));
    }
}
