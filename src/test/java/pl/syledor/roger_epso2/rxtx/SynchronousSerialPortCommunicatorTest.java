/*
 * Tests the frame layer alone: the bytes and checksum of a sent frame, that only the reply's data
 * is returned, and that a bad checksum, a wrong id, a wrong function or a missing reply each fail.
 */
package pl.syledor.roger_epso2.rxtx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SynchronousSerialPortCommunicatorTest {

    @Test
    void sendsFrameWithChecksumAndReturnsReplyData() throws Exception {
        ScriptedSerialPort terminal = new ScriptedSerialPort().reply(7, "41", "5343cfffe");
        SynchronousSerialPortCommunicator communicator = new SynchronousSerialPortCommunicator(terminal.port);

        // Empty data leaves STX followed directly by ETX.
        byte[] data = communicator.send(7, "41", new byte[0], 2000);

        // XOR of the bytes is 0x51; the checksum always has 0x20 set
        assertArrayEquals(new byte[]{0x01, 'S', '0', '7', '4', '1', 0x02, 0x03, 0x71}, terminal.sent.get(0));
        // Only the bytes between STX and ETX are returned.
        assertArrayEquals("5343cfffe".getBytes(), data);
    }

    @Test
    void rejectsBadChecksumOtherTerminalAndOtherFunction() throws Exception {
        byte[] badChecksum = ScriptedSerialPort.frame('s', 7, "E1", "1.0");
        // Flipping bit 0 keeps the 0x20 bit set, so only the XOR check catches it.
        badChecksum[badChecksum.length - 1] ^= 0x01;
        // Each send takes one reply in order: the bad checksum, then id 8 instead of 7, then
        // function E3 instead of E1.
        ScriptedSerialPort terminal = new ScriptedSerialPort()
                .reply(badChecksum)
                .reply(8, "E1", "1.0")
                .reply(7, "E3", "");
        SynchronousSerialPortCommunicator communicator = new SynchronousSerialPortCommunicator(terminal.port);

        assertThrows(MalformedResponse.class, () -> communicator.send(7, "E1", new byte[]{0}, 2000));
        assertThrows(MalformedResponse.class, () -> communicator.send(7, "E1", new byte[]{0}, 2000));
        assertThrows(MalformedResponse.class, () -> communicator.send(7, "E1", new byte[]{0}, 2000));
    }

    @Test
    void failsWhenNoReplyComesWithinTimeout() throws Exception {
        SynchronousSerialPortCommunicator communicator = new SynchronousSerialPortCommunicator(new ScriptedSerialPort().port);

        // With an empty script no reply comes, so send waits out the timeout of 200. The timeout
        // arrives wrapped in a RuntimeException, while MalformedResponse is thrown unwrapped.
        RuntimeException e = assertThrows(RuntimeException.class, () -> communicator.send(7, "E1", new byte[]{0}, 200));
        assertInstanceOf(CommunicationTimeoutException.class, e.getCause());
    }
}
