/*
 * Both implementations return from connect at once and report the outcome later through the
 * Handler, as SOCKET_CONNECTED or SOCKET_CONNECT_FAIL.
 */
package hk.quadevan.bluetoothrfidreaderlib;

/**
 * The link to the reader that RfidReader talks through: classic serial port or Bluetooth LE.
 * Each helper reports to the Handler it was given with READER_RESPONSE ordinals as what.
 */
public interface BluetoothHelper {

    void connect(String deviceId);

    void disconnect();

    /**
     * Sends a packed hex frame.
     * @return the time it was sent, in milliseconds
     */
    long write(String hexCommand);
}
