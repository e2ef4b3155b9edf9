/*
 * A stand-in for the Bluetooth UHF RFID reader device, for the tests and the example; no part of
 * the library. It holds the tags in its field, reads the AA len payload EE frames that RfidReader
 * sends and answers BB len code ... FF frames computed from the tags' memory, over the Robolectric
 * classic socket or GATT connection of the device it is attached to.
 */
package reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import hk.quadevan.bluetoothrfidreaderlib.HexByteKit;
import hk.quadevan.bluetoothrfidreaderlib.RfidReader;

public class StandInReader {

    static final String RENEW_DAY = "20161028";
    static final String VERSION = "01000102";

    /** A tag's four banks in words: reserved (kill, access password), EPC (CRC, PC, EPC), TID, USER. */
    static class Tag {
        final int[][] mem = new int[4][];
        final boolean[] locked = new boolean[4];
        boolean killed;

        Tag(String epc, int serial) {
            mem[0] = new int[4];
            mem[1] = new int[2 + epc.length() / 4];
            mem[1][1] = (epc.length() / 4) << 11;
            put(1, 2, epc);
            mem[2] = new int[] {0xE200, 0x3412, 0x0000, serial};
            mem[3] = new int[4];
        }

        String words(int bank, int offset, int count) {
            StringBuilder sb = new StringBuilder();
            for (int i = offset; i < offset + count; i++)
                sb.append(String.format("%04X", mem[bank][i]));
            return sb.toString();
        }

        void put(int bank, int offset, String data) {
            for (int i = 0; i < data.length() / 4; i++)
                mem[bank][offset + i] = Integer.parseInt(data.substring(i * 4, i * 4 + 4), 16);
        }

        String epc() {
            return words(1, 2, mem[1][1] >> 11);
        }
    }

    private final List<Tag> tags = new ArrayList<>();
    public volatile int power = -1;
    public volatile int frequency = -1;
    private volatile Thread pump;

    /** @param epcs the EPCs of the tags in the reader's field */
    public StandInReader(String... epcs) {
        for (String epc : epcs)
            tags.add(new Tag(epc, tags.size() + 1));
    }

    /** Answers on the device's classic socket, or on its GATT connections for an LE device. */
    public void attach(BluetoothDevice device) throws IOException {
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            shadowOf(device).setGattConnectionInterceptor(gatt -> serve(gatt, device.getAddress()));
            return;
        }
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(RfidReader.APP_UUID);
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        pump = new Thread(() -> {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            while (pump == Thread.currentThread()) {
                try {
                    int n = in.read(buffer);
                    if (n < 0)
                        return; // the library closed the link
                    pending.write(buffer, 0, n);
                    byte[] b = pending.toByteArray();
                    // one whole frame: its length byte counts AA, itself, the payload and EE
                    while (b.length >= 2 && b.length >= (b[1] & 0xFF)) {
                        int len = b[1] & 0xFF;
                        out.write(answer(b, len));
                        b = Arrays.copyOfRange(b, len, b.length);
                    }
                    pending.reset();
                    pending.write(b);
                } catch (IOException e) {
                    // A pipe reports "broken" once the thread that last wrote into it has ended;
                    // the next write comes from another thread.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        });
        pump.start();
    }

    /** The reader goes away: it stops answering. */
    public void detach() throws InterruptedException {
        Thread t = pump;
        pump = null;
        if (t != null) {
            t.interrupt();
            t.join();
        }
    }

    private void serve(BluetoothGatt gatt, String address) {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic replies = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        replies.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic commands = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(replies);
        service.addCharacteristic(commands);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(replies);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                app.onCharacteristicChanged(g, replies, answer(c.getValue(), c.getValue().length));
            }
        });
        shadow.notifyConnection(address);
    }

    private static String reply(String code, String body) {
        return String.format("BB%02X%s%sFF", body.length() / 2 + 4, code, body);
    }

    private static int num(String p, int at) {
        return Integer.parseInt(p.substring(at, at + 2), 16);
    }

    private Tag tag(String p, int maskAt) {
        String mask = p.substring(maskAt + 2, maskAt + 2 + num(p, maskAt) / 4);
        for (Tag t : tags)
            if (!t.killed && t.epc().startsWith(mask))
                return t;
        return null;
    }

    private byte[] answer(byte[] frame, int len) {
        return HexByteKit.Hex2Byte(answer(HexByteKit.Byte2Hex(frame, 0, len, "")));
    }

    /** @return the reply frame to the command frame, both hex */
    synchronized String answer(String frame) {
        String p = frame.substring(4, frame.length() - 2);
        String code = p.substring(0, 2);
        switch (code) {
            case "00":
                return reply(code, RENEW_DAY + VERSION);
            case "01": {
                StringBuilder found = new StringBuilder();
                int n = 0;
                for (Tag t : tags)
                    if (!t.killed) {
                        found.append(t.words(1, 1, 1 + t.epc().length() / 4));
                        n++;
                    }
                return reply(code, String.format("%02X", n) + found);
            }
            case "02":
            case "03":
            case "04":
            case "05": {
                int bank = num(p, 2), offset = num(p, 4), count = num(p, 6);
                boolean writes = code.equals("03") || code.equals("04");
                Tag t = tag(p, (writes ? 8 + count * 4 : 8) + 8);
                if (t == null)
                    return reply(code, "0110");
                if (bank > 3 || offset + count > t.mem[bank].length)
                    return reply(code, "0103");
                if (code.equals("02"))
                    return reply(code, String.format("%02X", count) + t.words(bank, offset, count));
                if (t.locked[bank])
                    return reply(code, "0104");
                t.put(bank, offset, writes ? p.substring(8, 8 + count * 4) : String.format("%0" + count * 4 + "d", 0));
                return reply(code, "0000");
            }
            case "06": {
                Tag t = tag(p, 14);
                if (t == null)
                    return reply(code, "0110");
                // RFID_LOCK: release, never-lock, lock, perm-lock
                t.locked[num(p, 2)] = num(p, 4) >= 2;
                return reply(code, "0000");
            }
            case "07": {
                Tag t = tag(p, 18);
                if (t == null)
                    return reply(code, "0110");
                if (!p.substring(2, 10).equals(t.words(0, 0, 2)))
                    return reply(code, "0100");
                // Any matching kill password kills here, all zeros included; an EPC Gen2 tag does
                // not kill with a zero kill password.
                t.killed = true;
                return reply(code, "0000");
            }
            case "08":
                frequency = num(p, 2);
                return reply(code, "0000");
            case "09":
                power = num(p, 2);
                return reply(code, "0000");
            default:
                return reply("64", "");
        }
    }
}
