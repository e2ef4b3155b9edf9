/*
 * Brings an LE link up in callback-driven steps: the connection comes up, services are discovered,
 * a reply and a command characteristic are chosen, and notifications are enabled through the
 * client configuration descriptor. Only after these steps is SOCKET_CONNECTED posted. Each
 * notification is posted as DATA_RECEIVED, with its bytes as one hex string, and write sends a hex
 * command as bytes on the chosen characteristic. bConnected tells a drop after connecting
 * (SOCKET_CONNECT_LOSS) from a connection that never came up (SOCKET_CONNECT_FAIL).
 * mWriteCharacteristic is null whenever there is no usable link, which makes write do nothing.
 */
package hk.quadevan.bluetoothrfidreaderlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

/**
 * Bluetooth LE link over GATT. The reader's service is the one with a characteristic that notifies
 * (its replies) and one that takes writes (its commands); each notification is one whole reply.
 */
@SuppressLint("MissingPermission")
public class Bluetooth4Helper implements BluetoothHelper {

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor (0x2902), whose value
     * switches a characteristic's notifications on at the peer.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final Handler mHandler;
    private BluetoothGatt mGatt;
    /**
     * Set on discovery and cleared on disconnection, both from GATT callbacks, and read by write
     * on the caller's thread.
     */
    private volatile BluetoothGattCharacteristic mWriteCharacteristic;
    private boolean bConnected = false;

    public Bluetooth4Helper(Context aContext, Handler aHandler) {
        mContext = aContext;
        mHandler = aHandler;
    }

    private void post(RfidReader.READER_RESPONSE response, Object obj) {
        mHandler.obtainMessage(response.ordinal(), obj).sendToTarget();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop at any stage lands here. If bConnected is still false, onConnected was
                // never reached and the attempt is reported as failed, for example after the
                // gatt.disconnect() for a device with no suitable service.
                gatt.close();
                mWriteCharacteristic = null;
                post(bConnected ? RfidReader.READER_RESPONSE.SOCKET_CONNECT_LOSS : RfidReader.READER_RESPONSE.SOCKET_CONNECT_FAIL, null);
                bConnected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Services are searched in the order getServices lists them, and the first one that
            // has both a notifying and a writable characteristic is used. Within that service, the
            // first characteristic of each kind is taken.
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic notify = null, write = null;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        notify = c;
                    // Either write property qualifies, with or without response.
                    if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                        write = c;
                }
                if (notify != null && write != null) {
                    // This only enables delivery on the Android side; the peer starts notifying
                    // once the descriptor below has been written.
                    gatt.setCharacteristicNotification(notify, true);
                    mWriteCharacteristic = write;
                    BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    // The link is up once the reader has taken the notification setting.
                    if (config == null) {
                        onConnected();
                    } else {
                        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // SOCKET_CONNECTED now waits for onDescriptorWrite.
                        gatt.writeDescriptor(config);
                    }
                    return;
                }
            }
            // not a reader: the connection never comes up
            gatt.disconnect();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only a write to the configuration descriptor, and only before the link is up, raises
            // SOCKET_CONNECTED, so it is posted once per connection.
            if (!bConnected && CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid()))
                onConnected();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // below API 33 the value comes on the characteristic
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The whole value becomes one string with no separator; for example, bytes BB 05 01 00
            // FF give "BB050100FF".
            post(RfidReader.READER_RESPONSE.DATA_RECEIVED, HexByteKit.Byte2Hex(value, 0, value.length, ""));
        }
    };

    private void onConnected() {
        bConnected = true;
        post(RfidReader.READER_RESPONSE.SOCKET_CONNECTED, null);
    }

    @Override
    public void connect(String deviceId) {
        // autoConnect false asks for a direct connection now; the outcome arrives only through
        // mGattCallback.
        mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceId).connectGatt(mContext, false, mGattCallback);
    }

    @Override
    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    @Override
    public long write(String hexCommand) {
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        if (mGatt != null && characteristic != null) {
            // Hex2Byte turns, for example, "AA0400EE" into four bytes; like the classic link,
            // write reports the send time whether or not the link is up.
            characteristic.setValue(HexByteKit.Hex2Byte(hexCommand));
            mGatt.writeCharacteristic(characteristic);
        }
        return System.currentTimeMillis();
    }
}
