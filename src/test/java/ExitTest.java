import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, and with it this JVM's emulator, so it runs on its own. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Harness h = Harness.start();
        h.toMenu();
        h.menuTo(6);
        h.down(53);
        assertNull(MIDletBridge.getMIDletContext(h.midlet));
    }
}
