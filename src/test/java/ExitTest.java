import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet; in a JVM of its own, as nothing runs after it. */
public class ExitTest extends Phone {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        choose("Exit");
        // After quit, the emulator's current MIDlet is no longer this one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000);
    }
}
