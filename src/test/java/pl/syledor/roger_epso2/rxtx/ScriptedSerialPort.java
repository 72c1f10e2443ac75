/*
 * Test helper: a Mockito mock of gnu.io.SerialPort standing for the terminal's end of the line. It
 * records each frame the library writes and answers it with the next scripted reply (none when the
 * script is empty), fed to the registered listener one byte per DATA_AVAILABLE event from another
 * thread, as RXTX does.
 */
package pl.syledor.roger_epso2.rxtx;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

class ScriptedSerialPort {

    final SerialPort port = mock(SerialPort.class);
    final List<byte[]> sent = new CopyOnWriteArrayList<>();
    private final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();
    private volatile SerialPortEventListener listener;
    private volatile int nextByte;

    ScriptedSerialPort() throws Exception {
        doAnswer(call -> listener = call.getArgument(0)).when(port).addEventListener(any());
        when(port.getInputStream()).thenReturn(new InputStream() {
            @Override
            public int read() {
                return nextByte;
            }
        });
        when(port.getOutputStream()).thenReturn(new OutputStream() {
            @Override
            public void write(int b) {
                throw new UnsupportedOperationException("frames are written whole");
            }

            @Override
            public void write(byte[] b, int off, int len) {
                sent.add(Arrays.copyOfRange(b, off, off + len));
                byte[] reply = replies.poll();
                if (reply != null) {
                    new Thread(() -> feed(reply)).start();
                }
            }
        });
    }

    ScriptedSerialPort reply(byte[] frame) {
        replies.add(frame);
        return this;
    }

    ScriptedSerialPort reply(int id, String function, String data) {
        return reply(frame('s', id, function, data));
    }

    private void feed(byte[] reply) {
        for (byte b : reply) {
            nextByte = b & 0xFF;
            listener.serialEvent(new SerialPortEvent(port, SerialPortEvent.DATA_AVAILABLE, false, true));
        }
    }

    /**
     * SOH marker id(2) function STX data ETX checksum, data taken as ISO-8859-1 so that "\0" and
     * "\u00ff" stand for single bytes.
     */
    static byte[] frame(char marker, int id, String function, String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.writeBytes(String.format("%c%02d%s", marker, id, function).getBytes(StandardCharsets.ISO_8859_1));
        out.write(0x02);
        out.writeBytes(data.getBytes(StandardCharsets.ISO_8859_1));
        out.write(0x03);
        int checksum = 0;
        for (byte b : out.toByteArray()) {
            checksum ^= b;
        }
        out.write(checksum | 0x20);
        return out.toByteArray();
    }
}
