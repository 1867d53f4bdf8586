package weltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless runtime and drives it as the host does.
 */
public class TetrisTest
{
    private Tetris midlet;

    @Before
    public void startMIDlet() throws Exception
    {
        Headless.main(new String[]{"--usesystemclassloader", "weltetix.Tetris"});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Tetris && current(MIDletBridge.getCurrentMIDlet()) != null);
        midlet = (Tetris) MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void exitMIDlet() throws Exception
    {
        if (MIDletBridge.getCurrentMIDlet() == midlet)
            midlet.commandAction((Command) get(midlet, "exitCommand"), current(midlet));
    }

    @Test
    public void startShowsOptionsForm() throws Exception
    {
        Form form = (Form) current(midlet);
        assertEquals("Tetris", form.getTitle());
        assertEquals("12", ((TextField) form.get(0)).getString());
        assertEquals("3", ((TextField) form.get(1)).getString());
    }

    static Displayable current(MIDlet midlet)
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Object get(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** MicroEmulator changes the current screen on its own event thread, a moment later. */
    static void waitUntil(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200 && !condition.call(); i++)
            Thread.sleep(25);
        assertTrue("timed out", condition.call());
    }
}
