/*
 * Stand-in for an EPSO2 card and PIN reader terminal, a device we don't have. It is not part of
 * the library: it sits on the far end of a pseudo-terminal pair (made by socat) and speaks the
 * terminal's frame protocol, so that the library and its example can be run without the device.
 *
 * Run: java stubs/Epso2TerminalStub.java <device> [terminalId]   (terminal id 1 by default)
 * Type "card <digits>" or "pin <digits>" on its standard input to fill the card or PIN buffer.
 *
 * A command frame is SOH 'S' id(2 digits) function(2) STX data ETX checksum, the checksum being
 * the XOR of every earlier byte with 0x20 set; the reply is the same frame with 's'. Frames for
 * another terminal id are ignored; a bad checksum, an unknown function or data that cannot be
 * taken is answered with ERROR.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Epso2TerminalStub {

    private static final int SOH = 0x01;
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final String ERROR = "ERROR";
    private static final String FIRMWARE_VERSION = "EPSO2 terminal stand-in 1.0";

    private int id;
    private String cardBuffer = "";
    private String pinBuffer = "";
    /**
     * Buzzer loudness, keypad backlight and baud rate codes, then the communication lost timeout,
     * the buffers timeout (half seconds in hex) and the advanced options byte.
     */
    private String configuration = "534" + "3c" + "14" + "fe";

    public Epso2TerminalStub(int id) {
        this.id = id;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java stubs/Epso2TerminalStub.java <device> [terminalId]");
            System.exit(2);
        }
        Epso2TerminalStub terminal = new Epso2TerminalStub(args.length > 1 ? Integer.parseInt(args[1]) : 1);
        Thread keypad = new Thread(terminal::readKeypad);
        keypad.setDaemon(true);
        keypad.start();
        try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
            System.out.println("Terminal " + terminal.id + " listening on " + args[0]);
            terminal.serve(in, out);
        }
    }

    /**
     * Fills the card and PIN buffers from lines typed on standard input.
     */
    private void readKeypad() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 2 && words[1].matches("\\d+") && "card".equals(words[0])) {
                    synchronized (this) {
                        cardBuffer = words[1];
                    }
                    System.out.println("Card buffer: " + words[1]);
                } else if (words.length == 2 && words[1].matches("\\d+") && "pin".equals(words[0])) {
                    synchronized (this) {
                        pinBuffer = words[1];
                    }
                    System.out.println("PIN buffer: " + words[1]);
                } else if (!line.isBlank()) {
                    System.out.println("Type: card <digits> or pin <digits>");
                }
            }
        } catch (IOException e) {
            System.err.println("Standard input closed: " + e.getMessage());
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] frame = readFrame(in);
            if (frame == null) {
                return;
            }
            // header: SOH 'S' id(2) function(2) STX
            if (frame.length < 9 || frame[1] != 'S' || frame[6] != STX) {
                System.out.println("Ignoring malformed frame");
                continue;
            }
            String idText = new String(frame, 2, 2);
            String function = new String(frame, 4, 2);
            if (!idText.matches("\\d{2}") || Integer.parseInt(idText) != id) {
                continue;
            }
            String data = new String(frame, 7, frame.length - 9, "ISO-8859-1");
            String reply = checksum(frame, frame.length - 1) == frame[frame.length - 1] ? handle(function, data) : ERROR;
            out.write(buildReply(idText, function, reply));
            out.flush();
            if ("E3".equals(function) && !ERROR.equals(reply)) {
                id = Integer.parseInt(data);
                System.out.println("Terminal id changed to " + id);
            }
        }
    }

    /**
     * Reads one frame from SOH to the checksum byte after ETX, dropping bytes before SOH; returns
     * null at the end of input.
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean dataStarted = false;
        int b;
        while ((b = in.read()) != SOH) {
            if (b < 0) {
                return null;
            }
        }
        frame.write(b);
        while ((b = in.read()) >= 0) {
            frame.write(b);
            if (b == STX) {
                dataStarted = true;
            } else if (b == ETX && dataStarted) {
                b = in.read();
                if (b < 0) {
                    return null;
                }
                frame.write(b);
                return frame.toByteArray();
            }
        }
        return null;
    }

    private String handle(String function, String data) {
        switch (function) {
            case "A1":
                synchronized (this) {
                    String card = cardBuffer.isEmpty() ? "" : "R" + cardBuffer;
                    cardBuffer = "";
                    return card;
                }
            case "A2":
                synchronized (this) {
                    String pin = pinBuffer;
                    pinBuffer = "";
                    return pin;
                }
            case "B1":
            case "B0":
                System.out.println("Buzzer " + ("B1".equals(function) ? "on" : "off"));
                return "";
            case "E1":
                return FIRMWARE_VERSION;
            case "E3":
                return data.matches("\\d{2}") ? "" : ERROR;
            case "E8":
                if (!data.matches("0[0-9a-fA-F]")) {
                    return ERROR;
                }
                int leds = Integer.parseInt(data, 16);
                System.out.println("LEDs: system " + onOff(leds & 1) + ", open " + onOff(leds & 2)
                        + ", armed " + onOff(leds & 4) + ", disarmed " + onOff(leds & 8));
                return "";
            case "41":
                return configuration;
            case "40":
                if (!data.matches("[0-5][0-5][1-6][0-9a-fA-F]{6}")) {
                    return ERROR;
                }
                configuration = data;
                System.out.println("Configuration changed to " + configuration);
                return "";
            default:
                return ERROR;
        }
    }

    private static String onOff(int bit) {
        return bit != 0 ? "on" : "off";
    }

    private static byte[] buildReply(String idText, String function, String data) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(SOH);
        reply.write(('s' + idText + function).getBytes("US-ASCII"));
        reply.write(STX);
        reply.write(data.getBytes("ISO-8859-1"));
        reply.write(ETX);
        reply.write(checksum(reply.toByteArray(), reply.size()));
        return reply.toByteArray();
    }

    private static byte checksum(byte[] bytes, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum ^= bytes[i];
        }
        return (byte) (checksum | 0x20);
    }
}
