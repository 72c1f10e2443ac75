/*
 * Sends EPSO2-RS232 command frames over an RXTX serial port and blocks until a reply frame arrives
 * or a timeout passes. send builds a frame, hands a cleared ResponseContainer to the PortListener,
 * writes the bytes and waits on the serialPort monitor. The listener gets one byte per
 * data-available event, assembles the reply and notifies that monitor. send then checks the
 * checksum, marker bytes, terminal ID and function, and returns the payload between STX and ETX.
 */
package pl.syledor.roger_epso2.rxtx;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronousSerialPortCommunicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronousSerialPortCommunicator.class);

    private SerialPort serialPort;

    /**
     * Registered once in the constructor; it keeps frame-parsing state across events and delivers
     * each finished frame to whatever container send last attached.
     */
    private PortListener listener;

    /**
     * One instance is reused for every call: send clears it before writing and reads it only after
     * its wait on serialPort returns.
     */
    ResponseContainer responseContainer;

    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    /**
     * If addEventListener fails, for example because the port already has a listener, the failure
     * surfaces as a RuntimeException.
     */
    public SynchronousSerialPortCommunicator(SerialPort serialPort) {
        Validate.notNull(serialPort);
        this.responseContainer = new ResponseContainer();
        this.serialPort = serialPort;
        try {
            this.listener = new PortListener();
            serialPort.addEventListener(this.listener);
        } catch (Exception e) {
            throw new RuntimeException("Could not attach listener", e);
        }
        // Without this, RXTX delivers no DATA_AVAILABLE events, so the listener never runs and
        // every send times out.
        serialPort.notifyOnDataAvailable(true);
    }

    // XOR of all bytes, with bit 0x20 always set
    private byte calculateCheckSum(byte[] data) {
        byte checksum = 0;
        for (byte b : data) {
            checksum = (byte) (checksum ^ b);
        }
        // For input bytes 0x01 and 0x02 the XOR is 0x03, and setting 0x20 gives 0x23.
        checksum |= 0x20;
        return checksum;
    }

    /**
     * Frame layout: SOH, 'S', two-digit ID, function, STX, data, ETX, then a checksum over every
     * earlier byte including SOH.
     */
    private byte[] buildCommand(int id, String function, byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(SOH);
            out.write("S".getBytes());
            // %02d pads to two digits, so id 7 becomes "07"; only ids 0 to 99 give exactly the two
            // characters that send reads back from the reply.
            out.write(String.format("%02d", id).getBytes());
            out.write(function.getBytes());
            out.write(STX);
            // data must be non-null; a null array fails here and comes out as the RuntimeException
            // below.
            out.write(data);
            out.write(ETX);
            // The checksum is computed before it is appended, so it covers exactly the bytes
            // written so far.
            byte checksum = calculateCheckSum(out.toByteArray());
            out.write(checksum);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("Failed to build EPSO2-RS232 command frame", e);
        }
    }

    /**
     * Two locks are taken: the method lock keeps callers of this communicator apart, and the
     * serialPort lock pairs the wait with the listener's notifyAll.
     */
    public synchronized byte[] send(int id, String function, byte[] data, long timeoutMillis) throws MalformedResponse {
        Validate.notNull(function);
        byte[] response = null;
        synchronized (serialPort) {
            try {
                byte[] command = this.buildCommand(id, function, data);
                LOGGER.debug("Sending command: {}", command);
                // The container is cleared and attached before the write, so a reply to this
                // command cannot find the listener without a container or carry a flag from an
                // earlier exchange.
                this.responseContainer.clear();
                this.listener.setResponseContainer(this.responseContainer);
                serialPort.getOutputStream().write(command);
                // The serialPort monitor is held from before the write until wait releases it, and
                // the listener needs that monitor to notify, so a reply that arrives right away
                // cannot signal before send is waiting. A timeoutMillis of 0 waits without limit.
                serialPort.wait(timeoutMillis);
                // The flag is checked because wait also returns when the time runs out. The
                // timeout exception is caught just below and surfaces as a RuntimeException with
                // it as the cause.
                if (!this.responseContainer.isResponseReceived()) {
                    throw new CommunicationTimeoutException();
                }
                response = this.responseContainer.getResponse();
                LOGGER.debug("Received response: {}", response);
            } catch (Exception e) {
                throw new RuntimeException("Could not communicate via serial port", e);
            }
            byte recvChecksum = response[response.length - 1];
            // The checksum is recomputed over all bytes except the last one, which is the checksum
            // received.
            byte checksum = this.calculateCheckSum(Arrays.copyOf(response, response.length - 1));
            if (checksum != recvChecksum) {
                throw new MalformedResponse("Received checksum (" + recvChecksum + ") is different then the expected one (" + checksum + ")");
            }
            if (response[0] != SOH) {
                throw new MalformedResponse("First byte is not SOH byte (but: " + response[0] + ")");
            }
            // Replies carry a lowercase 's' where commands carry 'S'.
            if (response[1] != "s".getBytes()[0]) {
                throw new MalformedResponse("Expected 's' char in response, but " + response[1] + " was found");
            }
            // The ID is two ASCII digits at positions 2 and 3; "07" parses to 7.
            String recvIdStr = new String(new byte[]{response[2], response[3]});
            int recvId;
            try {
                recvId = Integer.parseInt(recvIdStr);
            } catch (Exception e) {
                throw new MalformedResponse("Could not parse terminal ID from received data: " + recvIdStr);
            }
            if (id != recvId) {
                throw new MalformedResponse("Expected to receive terminal ID that has been sent (" + id + ") but other (" + recvId + ") has been received instead");
            }
            // The function occupies positions 4 and 5 only, so only a two-character function can
            // match.
            String recvFunction = new String(new byte[]{response[4], response[5]});
            if (!function.equals(recvFunction)) {
                throw new MalformedResponse("Received function (" + recvFunction + ") is different then sent one (" + function + ")");
            }
            if (response[6] != STX) {
                throw new MalformedResponse("Expected STX byte, but " + response[6] + " byte occured");
            }
            // For SOH s 0 7 A B STX X ETX checksum (length 10), indexes 7 to 8 give just X; a
            // frame with nothing between STX and ETX gives an empty array.
            byte[] responseData = Arrays.copyOfRange(response, 7, response.length - 2);
            if (response[response.length - 2] != ETX) {
                throw new MalformedResponse("Expected ETX byte, but " + response[response.length - 2] + " byte occured");
            }
            return responseData;
        }
    }

    /**
     * Parses one frame from single-byte events. Three flags record that SOH, STX and ETX have been
     * seen in that order, and the byte after ETX is taken as the checksum that ends the frame.
     */
    private class PortListener implements SerialPortEventListener {

        private ByteArrayOutputStream received;
        private ResponseContainer container;

        /**
         * These have the same values as the outer constants, which they shadow inside the
         * listener.
         */
        private static final byte SOH = 0x01;
        private static final byte STX = 0x02;
        private static final byte ETX = 0x03;

        private boolean headerStartFound;
        private boolean transmissionStartFound;
        private boolean transmissionEndFound;

        public PortListener() {
            this.received = new ByteArrayOutputStream();
        }

        public synchronized void serialEvent(SerialPortEvent event) {
            switch (event.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE:
                    try {
                        InputStream is = serialPort.getInputStream();
                        int b = is.read();
                        LOGGER.debug("Received byte: {}", b);
                        // Bytes before the first SOH match no branch and are dropped. A marker
                        // byte counts only in its turn, so an SOH after the first one, or an ETX
                        // inside the header, is stored as an ordinary byte.
                        if (b == SOH && !headerStartFound) {
                            headerStartFound = true;
                            this.received.write(b);
                        } else if (b == STX && headerStartFound && !transmissionStartFound) {
                            transmissionStartFound = true;
                            this.received.write(b);
                        } else if (b == ETX && transmissionStartFound && !transmissionEndFound) {
                            transmissionEndFound = true;
                            this.received.write(b);
                        } else if (headerStartFound && !transmissionStartFound) {
                            this.received.write(b);
                        } else if (headerStartFound && transmissionStartFound && !transmissionEndFound) {
                            this.received.write(b);
                        } else if (headerStartFound && transmissionStartFound && transmissionEndFound) {
                            // byte after ETX is the checksum, frame is complete
                            this.received.write(b);
                            LOGGER.debug("Received data: {}", received);
                            try {
                                // The frame is handed over only while send has a container
                                // attached, and the parser is reset either way. The container
                                // is then detached, so each send receives at most one frame.
                                if (this.container != null) {
                                    this.container.setResponse(this.received.toByteArray());
                                    this.container.setResponseReceived(true);
                                    this.container = null;
                                    // notifyAll requires the serialPort monitor, which is free
                                    // only once send is inside wait or has left its synchronized
                                    // block.
                                    synchronized (serialPort) {
                                        serialPort.notifyAll();
                                    }
                                }
                                this.received.reset();
                                this.headerStartFound = false;
                                this.transmissionStartFound = false;
                                this.transmissionEndFound = false;

                            } catch (Exception e) {
                                // The parser is reset so that the next frame starts from a clean
                                // state, and the error is then rethrown.
                                String msg = MessageFormat.format("Failed to handle received data: {0}", this.received);
                                LOGGER.error(msg, e);
                                this.received.reset();
                                this.headerStartFound = false;
                                this.transmissionStartFound = false;
                                this.transmissionEndFound = false;
                                throw new RuntimeException("Failed to handle received data: " + this.received, e);
                            }
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to read data from serial port", e);
                    }

                    break;
            }
        }

        public void setResponseContainer(ResponseContainer responseContainer) {
            this.container = responseContainer;
        }
    }

    /**
     * Holds the reply between the event thread and send. The listener sets the bytes and then the
     * flag, and send reads both after it regains the serialPort monitor.
     */
    private static class ResponseContainer {

        private byte[] response;

        private boolean responseReceived;

        public byte[] getResponse() {
            return response;
        }

        public void setResponse(byte[] response) {
            this.response = response;
        }

        public boolean isResponseReceived() {
            return responseReceived;
        }

        public void setResponseReceived(boolean receiptConfirmed) {
            this.responseReceived = receiptConfirmed;
        }

        /**
         * Called before every command so that a flag left from an earlier exchange is not taken
         * for this reply.
         */
        public void clear() {
            this.response = null;
            this.responseReceived = false;
        }
    }

}
