/*
 * Defines how a host drives one card and PIN reader terminal: reading its card and PIN buffers,
 * switching the buzzer and LEDs, querying firmware and changing the terminal address. The nested
 * Configuration is obtained from getConfiguration(), changed through its getters and setters, and
 * written back with commit(). Each nested enum maps a setting to the small integer code that goes
 * on the wire, and getForData maps a code back, so every code must belong to exactly one constant.
 */
package pl.syledor.roger_epso2.api;

public interface Epso2Controller {

    /**
     * In the serial implementation an empty reply returns null rather than an empty string.
     */
    String getCardBuffer();

    String getPINBuffer();

    void buzzerOn();

    void buzzerOff();

    String getFirmwareVersion();

    int getTerminalId();

    /**
     * @param id change ID in the device
     */
    void setTerminalId(int id);

    /**
     * The serial implementation packs the flags as bits: system 1, open 2, armed 4, disarmed 8.
     */
    void configureLEDs(boolean armed, boolean disarmed, boolean open, boolean system);

    Configuration getConfiguration();

    public interface Configuration {
        /**
         * The serial implementation sends each code as one decimal digit, so every code must stay
         * below 10.
         */
        public enum BuzzerLoudness {
            PERCENT_0(0x0),
            PERCENT_20(0x1),
            PERCENT_40(0x2),
            PERCENT_60(0x3),
            PERCENT_80(0x4),
            PERCENT_100(0x5);

            private int data;

            BuzzerLoudness(int data) {
                this.data = data;
            }

            public int getData() {
                return data;
            }
            /**
             * Linear search over values(); any code without a constant, such as 6, throws
             * IllegalArgumentException, which is how a bad configuration reply surfaces.
             */
            public static BuzzerLoudness getForData(int data) {
                for (BuzzerLoudness loudness : BuzzerLoudness.values()) {
                    if (loudness.getData() == data) {
                        return loudness;
                    }
                }
                throw new IllegalArgumentException("Unknown buzzer loudness value");
            }
        }

        public enum KeypadBacklight {
            PERCENT_0(0x0),
            PERCENT_20(0x1),
            PERCENT_40(0x2),
            PERCENT_60(0x3),
            PERCENT_80(0x4),
            PERCENT_100(0x5);

            private int data;

            KeypadBacklight(int data) {
                this.data = data;
            }

            public int getData() {
                return data;
            }
            public static KeypadBacklight getForData(int data) {
                for (KeypadBacklight backlight : KeypadBacklight.values()) {
                    if (backlight.getData() == data) {
                        return backlight;
                    }
                }
                throw new IllegalArgumentException("Unknown keypad backlight value");
            }
        }

        /**
         * Codes start at 1, so getForData rejects a code of 0.
         */
        public enum Baudrate {
            BAUDS_1200(0x1),
            BAUDS_2400(0x2),
            BAUDS_4800(0x3),
            BAUDS_9600(0x4),
            BAUDS_19200(0x5),
            BAUDS_38400(0x6);

            private int data;

            Baudrate(int data) {
                this.data = data;
            }

            public int getData() {
                return data;
            }
            public static Baudrate getForData(int data) {
                for (Baudrate baudrate : Baudrate.values()) {
                    if (baudrate.getData() == data) {
                        return baudrate;
                    }
                }
                throw new IllegalArgumentException("Unknown baudrate value");
            }
        }

        /**
         * Has no wire code; the serial implementation maps HOST_CONTROLLED to bit 0 set in the
         * advanced options byte and BUFFER_NON_EMPTY to bit 0 clear.
         */
        public enum SystemLEDFunction {
            HOST_CONTROLLED,
            BUFFER_NON_EMPTY
        }

        BuzzerLoudness getBuzzerLoudness();

        void setBuzzerLoudness(BuzzerLoudness buzzerLoudness);

        KeypadBacklight getKeypadBacklight();

        void setKeypadBacklight(KeypadBacklight backlight);

        Baudrate getBaudrate();

        void setBaudrate(Baudrate baudrate);

        /**
         * Integer rather than int because a disabled timeout is returned as null.
         */
        Integer getCommunicationLostTimeout();

        void setCommunicationLostTimeout(int seconds);

        void disableCommunicationLostTimeout();

        Integer getCardPINBufferTimeout();

        void setCardPINBufferTimeout(int seconds);

        void disableCardPINBufferTimeout();

        SystemLEDFunction getSystemLEDFunction();

        void setSystemLEDFunction(SystemLEDFunction led);

        void enableReadingWhileBufferNonEmpty();

        void disableReadingWhileBufferNonEmpty();

        boolean isReadingWhileBufferNonEmptyEnabled();

        boolean isEncryptionAlgorithmEnabled();

        void enableEncryptionAlgorithm();

        void disableEncryptionAlgorithm();

        /**
         * Setters only change the local copy; nothing reaches the device until this call sends
         * every setting in one write.
         */
        void commit();
    }
}
