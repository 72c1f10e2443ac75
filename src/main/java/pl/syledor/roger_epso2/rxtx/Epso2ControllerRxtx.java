/*
 * Implements the controller over a serial port: each operation sends a two-character command code
 * and a data block through one SynchronousSerialPortCommunicator, addressed by the current
 * terminal id, and turns the reply into a value or an exception. Every failure, including an ERROR
 * reply or a malformed one, is rethrown as RuntimeException with the cause kept. The inner
 * ConfigurationRxtx reads the whole device configuration once, when first requested, and keeps it
 * in fields that the setters change. It writes every field back in a single command on commit().
 */
package pl.syledor.roger_epso2.rxtx;

import gnu.io.SerialPort;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.syledor.roger_epso2.api.Epso2Controller;

public class Epso2ControllerRxtx implements Epso2Controller {

    private static final Logger LOGGER = LoggerFactory.getLogger(Epso2ControllerRxtx.class);
    /**
     * Shared by every command and by ConfigurationRxtx; every exchange goes through its send(id,
     * command, data, timeout).
     */
    private SynchronousSerialPortCommunicator communicator;
    /**
     * Address put on every command; it changes only after the device accepts setTerminalId.
     */
    private int id;
    /**
     * Created lazily by getConfiguration and then reused, so the device configuration is read at
     * most once per controller.
     */
    private ConfigurationRxtx cfg;

    /**
     * Holds the constructor's timeoutMillis argument as given and is passed unchanged to every
     * send call.
     */
    private long communicationTimeoutMillis;

    /**
     * One zero byte, sent as the data block of the read commands.
     */
    private static final byte[] byte00 = new byte[]{0x0};
    /**
     * Zero-length data block for commands that carry no argument.
     */
    private static final byte[] emptyData = new byte[0];

    public Epso2ControllerRxtx(int terminalId, SerialPort port, long timeoutMillis) {
        this.communicator = new SynchronousSerialPortCommunicator(port);
        this.id = terminalId;
        this.communicationTimeoutMillis = timeoutMillis;
    }

    /**
     * Decodes the whole reply with the platform charset and rejects it only if it is exactly
     * ERROR; the callers' catch blocks wrap this RuntimeException once more.
     */
    private void validateResponseForError(byte[] response) {
        if ("ERROR".equals(new String(response))) {
            throw new RuntimeException("Command sent caused ERROR response");
        }
    }

    @Override
    public String getCardBuffer() {
        try {
            byte[] response = this.communicator.send(id, "A1", byte00, this.communicationTimeoutMillis);
            LOGGER.debug("Received card buffer data: {}", response);
            // An empty reply means no card data and returns null before the ERROR check.
            if (response.length == 0) {
                return null;
            }
            this.validateResponseForError(response);
            // Checks the first byte against 'R' and strips it, so a reply R1234 returns 1234; the
            // MalformedResponse is caught below and wrapped.
            if (response[0] != "R".getBytes()[0]) {
                throw new MalformedResponse("Card buffer data does not start with 'R' character");
            }
            return new String(Arrays.copyOfRange(response, 1, response.length));
        } catch (Exception e) {
            throw new RuntimeException("Could not get card buffer", e);
        }
    }

    @Override
    public String getPINBuffer() {
        try {
            byte[] response = this.communicator.send(id, "A2", byte00, this.communicationTimeoutMillis);
            LOGGER.debug("Received PIN buffer data: {}", response);
            // Unlike the card buffer, the PIN reply gets no prefix check and is returned whole.
            if (response.length == 0) {
                return null;
            }
            this.validateResponseForError(response);
            return new String(response);
        }  catch (Exception e) {
            throw new RuntimeException("Could not get PIN buffer", e);
        }
    }

    @Override
    public void buzzerOn() {
        try {
            // Sends one 0xFF byte as data, while buzzerOff sends none.
            byte[] response = this.communicator.send(id, "B1", new byte[]{(byte) 0xFF}, this.communicationTimeoutMillis);
            this.validateResponseForError(response);
            LOGGER.debug("Received buzzer on data: {}", response);
        } catch (Exception e) {
            throw new RuntimeException("Could not turn on buzzer", e);
        }
    }

    @Override
    public void buzzerOff() {
        try {
            byte[] response = this.communicator.send(id, "B0", emptyData, this.communicationTimeoutMillis);
            this.validateResponseForError(response);
            LOGGER.debug("Received buzzer off data: {}", response);
        } catch (Exception e) {
            throw new RuntimeException("Could not turn off buzzer", e);
        }
    }

    @Override
    public String getFirmwareVersion() {
        try {
            // Returns the whole reply as text, with no check for an empty reply.
            byte[] response = this.communicator.send(id, "E1", byte00, this.communicationTimeoutMillis);
            this.validateResponseForError(response);
            LOGGER.debug("Received firmware version data: {}", response);
            return new String(response);
        }  catch (Exception e) {
            throw new RuntimeException("Could not get firmware version", e);
        }
    }

    @Override
    public int getTerminalId() {
        return this.id;
    }

    @Override
    public void setTerminalId(int id) {
        // The data is the new id as decimal text padded to two digits: 7 goes out as 07, while 123
        // stays 123 because leftPad never truncates.
        try {
            // address the device by its current ID, the new ID goes in the data
            byte[] response = this.communicator.send(this.id, "E3", StringUtils.leftPad(Integer.toString(id), 2, '0').getBytes(), this.communicationTimeoutMillis);
            this.validateResponseForError(response);
            // Updated only after a reply that is not ERROR, so after a failure later commands
            // still use the old address.
            this.id = id;
        }  catch (Exception e) {
            throw new RuntimeException("Could not change terminal ID", e);
        }
    }

    @Override
    public void configureLEDs(boolean armed, boolean disarmed, boolean open, boolean system) {
        // With armed and open set the result is 4+2=6; with all four set it is 15.
        int ledsConf = 1*(system?1:0)+2*(open?1:0)+4*(armed?1:0)+8*(disarmed?1:0);

        try {
            LOGGER.debug("Configuring LEDs: {}", ledsConf);
            // Lowercase hex padded to two characters: 6 becomes 06 and 15 becomes 0f.
            byte[] response = this.communicator.send(id, "E8", StringUtils.leftPad(Integer.toHexString(ledsConf), 2, '0').getBytes(), this.communicationTimeoutMillis);
            this.validateResponseForError(response);
            LOGGER.debug("LEDs configured: {}. Response: {}", ledsConf, new String(response));
        } catch (Exception e) {
            throw new RuntimeException("Could not configure LEDs", e);
        }
    }

    @Override
    public Configuration getConfiguration() {
        // Only the first call reads the device; later calls return the same object without reading
        // again, so changes made on the device in other ways are not seen.
        if (cfg == null) {
            cfg = new ConfigurationRxtx();
        }
        return cfg;
    }

    /**
     * Timeouts are held as whole seconds, and any value above 120 means disabled.
     */
    private class ConfigurationRxtx implements Configuration {

        private BuzzerLoudness buzzerLoudness;

        private KeypadBacklight keypadBacklight;

        private Baudrate baudrate;

        /**
         * Seconds, 0 to 120, or above 120 when disabled (255 after
         * disableCommunicationLostTimeout).
         */
        private int communicationLostTimeout;

        /**
         * Same rule as communicationLostTimeout, for the card and PIN buffers.
         */
        private int buffersTimeout;

        private SystemLEDFunction systemLEDFunction;

        private boolean readingWhileBufferNonEmptyEnabled;

        /**
         * True when encryption is on, which the advanced options byte encodes with bit 2 clear.
         */
        private boolean communicationEncryptionEnabled;

        public ConfigurationRxtx() {
            // read the current config
            byte[] response;
            try {
                // The reply is ASCII text: one decimal digit each for loudness, backlight and baud
                // rate, then three two-digit hex fields for the two timeouts and the advanced
                // options byte, nine characters in all.
                response = Epso2ControllerRxtx.this.communicator.send(id, "41", emptyData, communicationTimeoutMillis);
                Epso2ControllerRxtx.this.validateResponseForError(response);
                LOGGER.debug("Received configuration data: {}", response);
            } catch (Exception e) {
                throw new RuntimeException("Could not read configuration", e);
            }

            LOGGER.debug("Card reader current configuration is following:");
            // Buzzer loudness
            buzzerLoudness = BuzzerLoudness.getForData(Integer.parseInt(new String(Arrays.copyOfRange(response, 0, 1))));
            LOGGER.debug("Buzzer Loudness: {}", buzzerLoudness.name());
            // Keypad backlight
            this.keypadBacklight = KeypadBacklight.getForData(Integer.parseInt(new String(Arrays.copyOfRange(response, 1, 2))));
            LOGGER.debug("Keypad Backlight: {}", keypadBacklight.name());
            // Baudrate
            this.baudrate = Baudrate.getForData(Integer.parseInt(new String(Arrays.copyOfRange(response, 2, 3))));
            LOGGER.debug("Baudrate: {}", this.baudrate.name());
            // Communication lost timeout
            this.communicationLostTimeout = (int) Math.round(Integer.parseInt(new String(Arrays.copyOfRange(response, 3, 5)), 16) * 0.5);
            LOGGER.debug("Communication lost timeout: {} seconds", this.communicationLostTimeout);
            // buffers timeout
            this.buffersTimeout = (int) Math.round(Integer.parseInt(new String(Arrays.copyOfRange(response, 5, 7)), 16) * 0.5);
            LOGGER.debug("Buffers timeout: {} seconds", this.buffersTimeout);
            // advanced options
            int advancedOptions = Integer.parseInt(new String(Arrays.copyOfRange(response, 7, 9)), 16);
            LOGGER.debug("Advanced options byte: {}", advancedOptions);

            // bit 0 - system LED
            if ((advancedOptions & 0x01) == 0x01) {
                this.systemLEDFunction = SystemLEDFunction.HOST_CONTROLLED;
            } else {
                this.systemLEDFunction = SystemLEDFunction.BUFFER_NON_EMPTY;
            }
            LOGGER.debug("System LED function: {}", this.systemLEDFunction.name());
            // bit 1 - reading while buffer non empty
            if ((advancedOptions & 0x02) == 0x02) {
                this.readingWhileBufferNonEmptyEnabled = true;
            } else {
                this.readingWhileBufferNonEmptyEnabled = false;
            }
            LOGGER.debug("Reading while buffer is not empty is: {}", this.readingWhileBufferNonEmptyEnabled?"enabled":"disabled");
            // bit 2 - encryption
            if ((advancedOptions & 0x04) == 0x04) {
                this.communicationEncryptionEnabled = false;
            } else {
                this.communicationEncryptionEnabled = true;
            }
            LOGGER.debug("Communication encryption is: {}", this.communicationEncryptionEnabled ? "enabled" : "disabled");
        }

        @Override
        public BuzzerLoudness getBuzzerLoudness() {
            return this.buzzerLoudness;
        }

        @Override
        public void setBuzzerLoudness(BuzzerLoudness loudness) {
            Validate.notNull(loudness);
            this.buzzerLoudness = loudness;
        }

        @Override
        public KeypadBacklight getKeypadBacklight() {
            return this.keypadBacklight;
        }

        @Override
        public void setKeypadBacklight(KeypadBacklight backlight) {
            Validate.notNull(backlight);
            this.keypadBacklight = backlight;
        }

        @Override
        public Baudrate getBaudrate() {
            return this.baudrate;
        }

        @Override
        public void setBaudrate(Baudrate baudrate) {
            Validate.notNull(baudrate);
            this.baudrate = baudrate;
        }

        @Override
        public Integer getCommunicationLostTimeout() {
            // Any value above 120, whether read from the device or set by disable, is reported as
            // null.
            if (this.communicationLostTimeout > 120) {
                return null;
            }
            return this.communicationLostTimeout;
        }

        @Override
        public void setCommunicationLostTimeout(int timeoutSecs) {
            // Accepts 0 to 120 inclusive; Validate.isTrue throws IllegalArgumentException outside
            // that range.
            Validate.isTrue(timeoutSecs >= 0, "Tiemout must be greater or equal to 0 seconds");
            Validate.isTrue(timeoutSecs <= 120, "Tiemout must be less or equal to 120 seconds");
            this.communicationLostTimeout = timeoutSecs;
        }

        @Override
        public void disableCommunicationLostTimeout() {
            // 255 is above the 120 limit, so the getter returns null and commit() sends ff.
            this.communicationLostTimeout = 255;
        }

        @Override
        public Integer getCardPINBufferTimeout() {
            if (this.buffersTimeout > 120) {
                return null;
            }
            return this.buffersTimeout;
        }

        @Override
        public void setCardPINBufferTimeout(int timeoutSecs) {
            Validate.isTrue(timeoutSecs >= 0, "Tiemout must be greater or equal to 0 seconds");
            Validate.isTrue(timeoutSecs <= 120, "Tiemout must be less or equal to 120 seconds");
            this.buffersTimeout = timeoutSecs;
        }

        @Override
        public void disableCardPINBufferTimeout() {
            this.buffersTimeout = 255;
        }

        @Override
        public SystemLEDFunction getSystemLEDFunction() {
            return this.systemLEDFunction;
        }

        @Override
        public void setSystemLEDFunction(SystemLEDFunction f) {
            Validate.notNull(f);
            this.systemLEDFunction = f;
        }

        @Override
        public void enableReadingWhileBufferNonEmpty() {
            this.readingWhileBufferNonEmptyEnabled = true;
        }

        @Override
        public void disableReadingWhileBufferNonEmpty() {
            this.readingWhileBufferNonEmptyEnabled = false;
        }

        @Override
        public boolean isReadingWhileBufferNonEmptyEnabled() {
            return this.readingWhileBufferNonEmptyEnabled;
        }

        @Override
        public boolean isEncryptionAlgorithmEnabled() {
            return this.communicationEncryptionEnabled;
        }

        @Override
        public void enableEncryptionAlgorithm() {
            this.communicationEncryptionEnabled = true;
        }

        @Override
        public void disableEncryptionAlgorithm() {
            this.communicationEncryptionEnabled = false;
        }

        /**
         * Builds the same nine-character layout the constructor parses, with each timeout as two
         * lowercase hex digits of half seconds: 30 s becomes 60, sent as 3c, and a disabled
         * timeout sends ff. Seconds are kept whole, so a timeout read as 3F (32 s) is written back
         * as 40.
         */
        @Override
        public void commit() {
            // create data block to send
            StringBuilder sb = new StringBuilder();

            // buzzer loudness
            sb.append(Integer.toString(this.buzzerLoudness.getData()));
            // keypad backlight
            sb.append(Integer.toString(this.keypadBacklight.getData()));
            // baudrate
            sb.append(Integer.toString(this.baudrate.getData()));
            // timeouts above 120 seconds mean disabled and are sent as 0xFF
            //  communication lost timeout
            sb.append(StringUtils.leftPad(Integer.toString(this.communicationLostTimeout > 120 ? 0xFF : (int) (this.communicationLostTimeout / 0.5), 16), 2, '0'));
            // buffersTimeout
            sb.append(StringUtils.leftPad(Integer.toString(this.buffersTimeout > 120 ? 0xFF : (int) (this.buffersTimeout / 0.5), 16), 2, '0'));
            // advanced options
            int advancedOptions = 0xFF;
            // Starts from 0xFF and clears bits: BUFFER_NON_EMPTY clears bit 0, disabled reading
            // clears bit 1 and enabled encryption clears bit 2, matching the constructor's
            // parsing.
            if (SystemLEDFunction.BUFFER_NON_EMPTY.equals(this.systemLEDFunction)) advancedOptions = advancedOptions ^ 0x01;
            if (!this.readingWhileBufferNonEmptyEnabled) advancedOptions = advancedOptions ^ 0x02;
            if (this.communicationEncryptionEnabled) advancedOptions = advancedOptions ^ 0x04;

            // With a host-controlled LED, reading enabled and encryption enabled this gives 0xFF ^
            // 0x04 = 0xFB, sent as fb.
            sb.append(StringUtils.leftPad(Integer.toString(advancedOptions, 16), 2, '0'));

            try {
                // The local fields keep their new values even when this write fails.
                byte[] response = communicator.send(id, "40", sb.toString().getBytes(), communicationTimeoutMillis);
                validateResponseForError(response);
            } catch (Exception e) {
                throw new RuntimeException("Could not write configuration to the reader", e);
            }
        }
    }
}
