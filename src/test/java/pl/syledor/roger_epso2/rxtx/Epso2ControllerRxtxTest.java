/*
 * Drives Epso2ControllerRxtx against a scripted mock port as terminal 1. For each controller call,
 * the tests check the exact command frame written and how the scripted reply becomes a result.
 * Each frame written takes the next scripted reply in order, so each test's reply chain must match
 * its order of calls. The configuration tests show how the nine-character configuration string
 * maps to Configuration values and back.
 */
package pl.syledor.roger_epso2.rxtx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.syledor.roger_epso2.rxtx.ScriptedSerialPort.frame;

import org.junit.jupiter.api.Test;

import pl.syledor.roger_epso2.api.Epso2Controller;
import pl.syledor.roger_epso2.api.Epso2Controller.Configuration;
import pl.syledor.roger_epso2.api.Epso2Controller.Configuration.Baudrate;
import pl.syledor.roger_epso2.api.Epso2Controller.Configuration.BuzzerLoudness;
import pl.syledor.roger_epso2.api.Epso2Controller.Configuration.KeypadBacklight;
import pl.syledor.roger_epso2.api.Epso2Controller.Configuration.SystemLEDFunction;

class Epso2ControllerRxtxTest {

    private final ScriptedSerialPort terminal = new ScriptedSerialPort();
    /**
     * Id 1 goes into every frame header until setTerminalId succeeds, and the timeout 2000 is
     * handed on with each request.
     */
    private final Epso2Controller controller = new Epso2ControllerRxtx(1, terminal.port, 2000);

    /**
     * Declared to throw because the field initialiser builds a ScriptedSerialPort, whose
     * constructor throws Exception.
     */
    Epso2ControllerRxtxTest() throws Exception {
    }

    @Test
    void readsCardBuffer() {
        // A card reply carries an R before the digits, which the controller strips, and an empty
        // reply means no card.
        terminal.reply(1, "A1", "R1234").reply(1, "A1", "");

        assertEquals("1234", controller.getCardBuffer());
        // Empty reply data comes back as null, not as an empty string.
        assertNull(controller.getCardBuffer());
        // Buffer reads send a single zero byte as data.
        assertArrayEquals(frame('S', 1, "A1", "\0"), terminal.sent.get(0));
    }

    @Test
    void readsPINBuffer() {
        terminal.reply(1, "A2", "5678");

        assertEquals("5678", controller.getPINBuffer());
        assertArrayEquals(frame('S', 1, "A2", "\0"), terminal.sent.get(0));
    }

    @Test
    void switchesBuzzerOnAndOff() {
        terminal.reply(1, "B1", "").reply(1, "B0", "");

        controller.buzzerOn();
        controller.buzzerOff();

        // B1 carries one 0xff byte as data, while B0 carries none.
        assertArrayEquals(frame('S', 1, "B1", "\u00ff"), terminal.sent.get(0));
        assertArrayEquals(frame('S', 1, "B0", ""), terminal.sent.get(1));
    }

    @Test
    void readsFirmwareVersion() {
        terminal.reply(1, "E1", "EPSO2 v1.2");

        assertEquals("EPSO2 v1.2", controller.getFirmwareVersion());
        assertArrayEquals(frame('S', 1, "E1", "\0"), terminal.sent.get(0));
    }

    @Test
    void changesTerminalIdOnlyWhenAccepted() {
        // After the first reply the replies use id 7, because the controller puts the new id in
        // the header from the next call on.
        terminal.reply(1, "E3", "").reply(7, "E1", "v1").reply(7, "E3", "ERROR");

        controller.setTerminalId(7);
        controller.getFirmwareVersion();
        // The terminal answers ERROR, so the call throws and the id stays at 7.
        assertThrows(RuntimeException.class, () -> controller.setTerminalId(9));

        // The new id goes out as two decimal digits.
        assertArrayEquals(frame('S', 1, "E3", "07"), terminal.sent.get(0));
        assertArrayEquals(frame('S', 7, "E1", "\0"), terminal.sent.get(1));
        assertEquals(7, controller.getTerminalId());
    }

    @Test
    void configuresLEDsAsLowercaseHex() {
        terminal.reply(1, "E8", "").reply(1, "E8", "");

        // The first and third flags set the bits worth 2 and 4, giving 06, and all four flags give
        // 15, written as lowercase 0f.
        controller.configureLEDs(true, false, true, false);
        controller.configureLEDs(true, true, true, true);

        assertArrayEquals(frame('S', 1, "E8", "06"), terminal.sent.get(0));
        assertArrayEquals(frame('S', 1, "E8", "0f"), terminal.sent.get(1));
    }

    @Test
    void readsChangesAndCommitsConfiguration() {
        // Buzzer, keypad and baud codes take one digit each, then come hex bytes for the two
        // timeouts and the options. Here 3c is 60 half seconds, hence 30, and ff means no timeout.
        terminal.reply(1, "41", "5343cfffe").reply(1, "40", "");

        Configuration cfg = controller.getConfiguration();
        // The configuration is read once and cached, and the size check below confirms no second
        // 41 frame is sent.
        assertSame(cfg, controller.getConfiguration());
        assertEquals(BuzzerLoudness.PERCENT_100, cfg.getBuzzerLoudness());
        assertEquals(KeypadBacklight.PERCENT_60, cfg.getKeypadBacklight());
        assertEquals(Baudrate.BAUDS_9600, cfg.getBaudrate());
        assertEquals(30, cfg.getCommunicationLostTimeout());
        assertNull(cfg.getCardPINBufferTimeout());
        assertEquals(SystemLEDFunction.BUFFER_NON_EMPTY, cfg.getSystemLEDFunction());
        assertTrue(cfg.isReadingWhileBufferNonEmptyEnabled());
        assertFalse(cfg.isEncryptionAlgorithmEnabled());

        cfg.setBuzzerLoudness(BuzzerLoudness.PERCENT_20);
        cfg.setKeypadBacklight(KeypadBacklight.PERCENT_0);
        cfg.setBaudrate(Baudrate.BAUDS_19200);
        cfg.disableCommunicationLostTimeout();
        cfg.setCardPINBufferTimeout(5);
        cfg.setSystemLEDFunction(SystemLEDFunction.HOST_CONTROLLED);
        cfg.disableReadingWhileBufferNonEmpty();
        cfg.enableEncryptionAlgorithm();
        // Setters change only the cached object, and commit alone writes the 40 frame.
        cfg.commit();

        assertArrayEquals(frame('S', 1, "41", ""), terminal.sent.get(0));
        // Traced from the setters: codes 1, 0 and 5, then ff for the disabled timeout and 0a for 5
        // s, while the three option changes flip the low three bits of fe to f9.
        assertArrayEquals(frame('S', 1, "40", "105ff0af9"), terminal.sent.get(1));
        assertEquals(2, terminal.sent.size());
    }

    @Test
    void rejectsCardReplyWithoutR() {
        terminal.reply(1, "A1", "1234");

        RuntimeException e = assertThrows(RuntimeException.class, controller::getCardBuffer);
        // The controller wraps the MalformedResponse for the missing R in a RuntimeException.
        assertInstanceOf(MalformedResponse.class, e.getCause());
    }

    @Test
    void rejectsUnknownConfigurationCodeAndTimeoutOutOfRange() {
        // Buzzer code 6 is unknown, so the first read fails and is not cached, and the second call
        // sends again and gets the good reply.
        terminal.reply(1, "41", "6343cfffe").reply(1, "41", "5343cfffe");

        assertThrows(IllegalArgumentException.class, controller::getConfiguration);
        Configuration cfg = controller.getConfiguration();
        // 121 is above the accepted range, and a negative buffer timeout is refused.
        assertThrows(IllegalArgumentException.class, () -> cfg.setCommunicationLostTimeout(121));
        assertThrows(IllegalArgumentException.class, () -> cfg.setCardPINBufferTimeout(-1));
    }
}
