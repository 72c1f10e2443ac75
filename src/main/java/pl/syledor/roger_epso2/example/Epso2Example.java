/*
 * Short example of a host program: opens the serial port the terminal is on, prints its firmware
 * version and configuration, sounds the buzzer, sets the LEDs, and waits for a card and a PIN.
 * Arguments: port name and terminal id.
 */
package pl.syledor.roger_epso2.example;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.util.function.Supplier;

import pl.syledor.roger_epso2.api.Epso2Controller;
import pl.syledor.roger_epso2.api.Epso2Controller.Configuration;
import pl.syledor.roger_epso2.rxtx.Epso2ControllerRxtx;

public class Epso2Example {

    private static final int READ_TRIES = 60;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: Epso2Example <port name> <terminal id>");
            System.exit(2);
        }
        SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(args[0]).open("Epso2Example", 2000);
        try {
            port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            Epso2Controller controller = new Epso2ControllerRxtx(Integer.parseInt(args[1]), port, 2000);

            System.out.println("Firmware version: " + controller.getFirmwareVersion());
            Configuration cfg = controller.getConfiguration();
            System.out.println("Configuration: buzzer " + cfg.getBuzzerLoudness() + ", keypad " + cfg.getKeypadBacklight()
                    + ", " + cfg.getBaudrate() + ", communication lost timeout " + cfg.getCommunicationLostTimeout()
                    + " s, buffers timeout " + cfg.getCardPINBufferTimeout() + " s, system LED " + cfg.getSystemLEDFunction()
                    + ", reading while buffer non-empty " + cfg.isReadingWhileBufferNonEmptyEnabled()
                    + ", encryption " + cfg.isEncryptionAlgorithmEnabled());

            controller.buzzerOn();
            Thread.sleep(500);
            controller.buzzerOff();
            controller.configureLEDs(true, false, false, true);

            System.out.println("Waiting for a card...");
            System.out.println("Card: " + readUntilGiven(controller::getCardBuffer));
            System.out.println("Waiting for a PIN...");
            System.out.println("PIN: " + readUntilGiven(controller::getPINBuffer));
        } finally {
            port.close();
        }
    }

    /**
     * Reads a buffer once a second until it gives something, or null after READ_TRIES reads.
     */
    private static String readUntilGiven(Supplier<String> buffer) throws InterruptedException {
        for (int i = 0; i < READ_TRIES; i++) {
            String value = buffer.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(1000);
        }
        return null;
    }
}
