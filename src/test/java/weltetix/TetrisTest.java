/*
 * Starts the Tetris MIDlet in MicroEmulator's headless runtime before each test and plays it from
 * the test thread. Menu commands go straight to the MIDlet's commandAction, keys go to the
 * canvas's keyPressed, and the level tick is a direct call to CalculateNext. Piece, score and
 * board fields of TetrisCanvas are read and overwritten through reflection. Most tests first
 * cancel the canvas's own timer so that only their own calls move a piece. The board array has one
 * wall column on each side, so board column c is table column c + 1.
 */
package weltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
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
    // indexes into TetrisCanvas.elements
    private static final int BAR = 0, O = 2;

    /**
     * Set again by each startMIDlet, including the second start inside the exit test.
     */
    private Tetris midlet;

    @Before
    public void startMIDlet() throws Exception
    {
        // The system class loader flag makes the emulator load the test's own Tetris class, which
        // the cast below and the field access need.
        Headless.main(new String[]{"--usesystemclassloader", "weltetix.Tetris"});
        // The emulator shows the first screen on its own thread, so the MIDlet is only taken once
        // something is current on its display.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Tetris && current(MIDletBridge.getCurrentMIDlet()) != null);
        midlet = (Tetris) MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void exitMIDlet() throws Exception
    {
        // Skipped when a test has already exited, since the current MIDlet is then another one or
        // none.
        if (MIDletBridge.getCurrentMIDlet() == midlet)
            command("exitCommand", current(midlet));
    }

    @Test
    public void startShowsOptionsForm() throws Exception
    {
        Form form = (Form) current(midlet);
        assertEquals("Tetris", form.getTitle());
        // The two text fields are the board width in boxes and the starting level.
        assertEquals("12", ((TextField) form.get(0)).getString());
        assertEquals("3", ((TextField) form.get(1)).getString());
    }

    @Test
    public void newGameTakesTheFormsOptionsAndMendsMistakes() throws Exception
    {
        TetrisCanvas canvas = newGame("15", "5");
        assertEquals(15, field(canvas, "iNumBoxesWidth"));
        assertEquals(15 + 2, table(canvas)[0].length);
        assertEquals(5, field(canvas, "iCurrentLevel"));
        // The level speed falls by 40 for each level: 270 at level 4 and 230 at level 5.
        assertEquals(230, field(canvas, "iLevelSpeed"));

        // Back to the menu first, because newGame waits until the form is shown again.
        command("returnCommand", canvas);
        // An empty width and level 0 fall back to 12 boxes and level 1.
        canvas = newGame("", "0");
        assertEquals(12, field(canvas, "iNumBoxesWidth"));
        assertEquals(1, field(canvas, "iCurrentLevel"));
    }

    @Test
    public void tickMovesDownThenSettlesScoresAndSpawnsInTheMiddle() throws Exception
    {
        TetrisCanvas canvas = newGame("20", "3");
        // With 20 boxes the piece starts at column 10, half the width.
        assertEquals(10, field(canvas, "iCurrentPosX"));
        canvas.tetTimer.cancel();
        piece(canvas, O, 0, 3, 0);
        canvas.CalculateNext();
        assertEquals(1, field(canvas, "iCurrentPosY"));

        int floor = field(canvas, "iNumBoxesHeight");
        piece(canvas, O, 0, 3, floor - 2);
        canvas.CalculateNext();
        int[][] table = table(canvas);
        // The O takes frame rows 0–1 and columns 0–1, so at x 3 it settles into table columns 4
        // and 5 of the bottom two rows.
        assertEquals(4, table[floor - 2][4] + table[floor - 2][5] + table[floor - 1][4] + table[floor - 1][5]);
        assertEquals(4, field(canvas, "iScore"));
        assertEquals(0, field(canvas, "iCurrentPosY"));
        assertEquals(10, field(canvas, "iCurrentPosX"));
    }

    @Test
    public void leftAndRightMoveOneColumnUntilTheWalls() throws Exception
    {
        TetrisCanvas canvas = game();
        piece(canvas, O, 0, 1, 5);
        key(canvas, Canvas.LEFT);
        assertEquals(0, field(canvas, "iCurrentPosX"));
        key(canvas, Canvas.LEFT);
        assertEquals(0, field(canvas, "iCurrentPosX"));

        piece(canvas, O, 0, 9, 5);
        key(canvas, Canvas.RIGHT);
        assertEquals(10, field(canvas, "iCurrentPosX"));
        key(canvas, Canvas.RIGHT);
        assertEquals(10, field(canvas, "iCurrentPosX"));

        // left pressed while a tick moves the piece down waits for it, and is then blocked below-left
        piece(canvas, O, 0, 3, 5);
        // The O at 3,5 covers table rows 5–6, columns 4–5. This block lies left of row 7, so a
        // left move is free before the drop and refused after it.
        table(canvas)[7][3] = 1;
        Thread[] press = new Thread[1];
        canvas.mainGraphics = new Graphics()
        {
            public void setColor(int red, int green, int blue)
            {
            }

            // fillRect is reached while the tick is drawing. The first call starts the left press
            // on its own thread and spins until that thread blocks on the lock the tick holds, or
            // ends.
            public void fillRect(int x, int y, int width, int height)
            {
                if (press[0] != null)
                    return;
                press[0] = new Thread(() -> key(canvas, Canvas.LEFT));
                press[0].start();
                while (press[0].isAlive() && press[0].getState() != Thread.State.BLOCKED)
                    Thread.yield();
            }
        };
        canvas.CalculateNext();
        press[0].join();
        // The press went through only after the drop to row 6, where the block refused it.
        assertEquals(3, field(canvas, "iCurrentPosX"));
        assertEquals(6, field(canvas, "iCurrentPosY"));
    }

    @Test
    public void upTurnsToTheNextRotationShiftingTheBarAndWraps() throws Exception
    {
        TetrisCanvas canvas = game();
        piece(canvas, BAR, 0, 5, 5);
        key(canvas, Canvas.UP);
        assertEquals(1, field(canvas, "iCurrentObjectRotation"));
        // Turning the bar shifts it by the rotation's offset: from 5,5 to 3,7, and back to 5,5 on
        // the next turn.
        assertEquals(3, field(canvas, "iCurrentPosX"));
        assertEquals(7, field(canvas, "iCurrentPosY"));
        key(canvas, Canvas.UP);
        assertEquals(0, field(canvas, "iCurrentObjectRotation"));
        assertEquals(5, field(canvas, "iCurrentPosX"));
        assertEquals(5, field(canvas, "iCurrentPosY"));
    }

    /** Puts a settled block on each cell that a move, drop step or turn would take, in turn. */
    @Test
    public void everyPieceIsStoppedByEachBlockBesideBelowOrInItsTurn() throws Exception
    {
        TetrisCanvas canvas = game();
        TetElements[] elements = (TetElements[]) get(canvas, "elements");
        // Only read from here on. blocked gives each case its own copy, so a piece settled by a
        // drop case never reaches the next case.
        int[][] empty = table(canvas);
        int x = 5, y = 5;
        // row and column step of each move, and its key; 0 for the timer's drop step
        int[][] moves = {{1, 0, 0}, {0, -1, Canvas.LEFT}, {0, 1, Canvas.RIGHT}};
        for (int e = 0; e < elements.length; e++)
        {
            TetElements tet = elements[e];
            for (int r = 0; r < tet.iNumRotations; r++)
            {
                // Cells of the 5×5 frame that the piece takes in this rotation. GetPosition packs
                // a cell as row * 5 + column.
                boolean[][] own = new boolean[5][5];
                for (int b = 0; b < tet.iNumBlocs; b++)
                    own[tet.GetPosition(r, b) / 5][tet.GetPosition(r, b) % 5] = true;
                for (int b = 0; b < tet.iNumBlocs; b++)
                {
                    int row = tet.GetPosition(r, b) / 5, col = tet.GetPosition(r, b) % 5;
                    for (int[] m : moves)
                    {
                        // A target cell inside the frame that the piece already takes can't hold a
                        // settled block. Cells below row 4 or outside columns 0–4 are still on the
                        // board, because the piece stands at 5,5.
                        if (row + m[0] < 5 && col + m[1] >= 0 && col + m[1] < 5 && own[row + m[0]][col + m[1]])
                            continue;
                        String where = "piece " + e + " rotation " + r + " cell " + (row + m[0]) + "," + (col + m[1]);
                        blocked(canvas, empty, e, r, x, y, row + m[0], col + m[1]);
                        if (m[2] == 0)
                        {
                            // a refused drop step settles the piece and the next one starts at the top
                            canvas.CalculateNext();
                            assertEquals(where, 0, field(canvas, "iCurrentPosY"));
                        }
                        else
                        {
                            key(canvas, m[2]);
                            assertEquals(where, x, field(canvas, "iCurrentPosX"));
                        }
                    }
                }
                if (tet.iNumRotations == 1)
                    continue;
                int next = (r + 1) % tet.iNumRotations;
                // The turn's shift comes from rotMove. An entry of -10 is taken here as no shift
                // in either direction.
                int moveX = tet.rotMove[r][0] == -10 ? 0 : tet.rotMove[r][0];
                int moveY = tet.rotMove[r][0] == -10 ? 0 : tet.rotMove[r][1];
                for (int b = 0; b < tet.iNumBlocs; b++)
                {
                    int row = tet.GetPosition(next, b) / 5 + moveY, col = tet.GetPosition(next, b) % 5 + moveX;
                    // Each cell of the next rotation, after the shift, that the current rotation
                    // doesn't already take must refuse the turn when a block stands on it.
                    if (row >= 0 && row < 5 && col >= 0 && col < 5 && own[row][col])
                        continue;
                    blocked(canvas, empty, e, r, x, y, row, col);
                    key(canvas, Canvas.UP);
                    assertEquals("piece " + e + " rotation " + r + " turn into " + row + "," + col,
                                 r, field(canvas, "iCurrentObjectRotation"));
                }
            }
        }
    }

    @Test
    public void downDropsToTheFloorThenReturnsToLevelSpeed() throws Exception
    {
        TetrisCanvas canvas = game();
        int floor = field(canvas, "iNumBoxesHeight");
        piece(canvas, O, 0, 3, 0);
        key(canvas, Canvas.DOWN);
        // Kept to show that the second press builds a new drop timer rather than reusing this one.
        Timer firstDrop = canvas.dropTimer;
        // iTimerSem drops back to 0 when the drop has ended. The tick timer is cancelled after
        // that, once the drop has restored the level speed.
        waitUntil(() -> field(canvas, "iTimerSem") == 0);
        canvas.tetTimer.cancel();
        assertEquals(1, table(canvas)[floor - 1][4]);
        assertEquals(field(canvas, "iLevelSpeed"), field(canvas, "iCurrentSpeed"));

        key(canvas, Canvas.DOWN);
        canvas.dropTimer.cancel();
        assertTrue(canvas.dropTimer != firstDrop);
        // The semaphore is 1 while a drop runs. The new timer is cancelled at once so it doesn't
        // play on.
        assertEquals(1, field(canvas, "iTimerSem"));
    }

    @Test
    public void fullRowsAreRemovedScoredAndRaiseTheLevel() throws Exception
    {
        TetrisCanvas canvas = game();
        int floor = field(canvas, "iNumBoxesHeight");
        // two rows, filled but for the O's two columns, at 50 each: passing 3000 at level 3 raises it
        fill(canvas, floor - 2, 2);
        fill(canvas, floor - 1, 2);
        set(canvas, "iScore", 2950);
        // The O fills board columns 0 and 1, which the two rows leave open, so settling it
        // completes both rows.
        piece(canvas, O, 0, 0, floor - 2);
        canvas.CalculateNext();
        canvas.tetTimer.cancel();
        assertEquals(3050, field(canvas, "iScore"));
        assertEquals(4, field(canvas, "iCurrentLevel"));
        // Level 4 gives a speed 40 below level 3's 310.
        assertEquals(310 - 40, field(canvas, "iLevelSpeed"));
        assertEquals("000000000000", row(canvas, floor - 2));
        assertEquals("000000000000", row(canvas, floor - 1));

        // three rows beside the upright bar at 200 each; the rows above move down three
        for (int row = floor - 3; row < floor; row++)
            fill(canvas, row, 1);
        // A lone block three rows above the three full rows, used to see the rows above fall by
        // three.
        table(canvas)[floor - 6][5] = 1;
        piece(canvas, BAR, 0, 0, floor - 5);
        canvas.CalculateNext();
        assertEquals(3050 + 600, field(canvas, "iScore"));
        assertEquals(4, field(canvas, "iCurrentLevel"));
        assertEquals("000000000000", row(canvas, floor - 6));
        assertEquals("000000000000", row(canvas, floor - 4));
        // The lone block from row floor - 6 now sits three rows lower.
        assertEquals("000010000000", row(canvas, floor - 3));
        assertEquals("100000000000", row(canvas, floor - 2));
        assertEquals("100000000000", row(canvas, floor - 1));
    }

    @Test
    public void aNewPieceOnSettledBlocksEndsTheGame() throws Exception
    {
        TetrisCanvas canvas = game();
        // Both blocks lie inside the O's cells at 3,0, so the piece already overlaps settled
        // blocks.
        table(canvas)[1][4] = 1;
        table(canvas)[2][5] = 1;
        piece(canvas, O, 0, 3, 0);
        // down pressed before the tick: the drop stops there
        key(canvas, Canvas.DOWN);
        // The drop cancels its own timer when it can't move the piece.
        waitUntil(() -> cancelled(canvas.dropTimer));
        Timer drop = canvas.dropTimer;

        // the level tick stops its timer and leaves the piece as it is, neither settled nor scored
        canvas.tetTimer = new Timer();
        canvas.CalculateNext();
        assertTrue(cancelled(canvas.tetTimer));
        assertEquals(0, field(canvas, "iScore"));
        assertEquals(3, field(canvas, "iCurrentPosX"));
        key(canvas, Canvas.DOWN);
        // After game over, down starts no new drop and the same timer stays.
        assertSame(drop, canvas.dropTimer);
    }

    @Test
    public void menuStopsTheGameAndNewStartsAFreshOne() throws Exception
    {
        TetrisCanvas first = newGame("12", "3");
        command("returnCommand", first);
        // The menu command cancels the old game's tick timer. The next game is a new canvas with a
        // running timer.
        assertTrue(cancelled(first.tetTimer));
        TetrisCanvas second = newGame("12", "3");
        assertNotSame(first, second);
        assertFalse(cancelled(second.tetTimer));
    }

    @Test
    public void exitDestroysTheMIDletFromTheFormAndFromAGame() throws Exception
    {
        command("exitCommand", current(midlet));
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);

        // The MIDlet was destroyed, so the emulator is started again before playing a game.
        startMIDlet();
        TetrisCanvas canvas = newGame("12", "3");
        command("exitCommand", canvas);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(cancelled(canvas.tetTimer));
    }

    /** Starts a game from the options form, the way New does, and waits until it is shown. */
    private TetrisCanvas newGame(String boxes, String level) throws Exception
    {
        // The same form is reused, so waiting for it also covers a return from an earlier game.
        Form form = (Form) get(midlet, "form");
        waitUntil(() -> current(midlet) == form);
        ((TextField) form.get(0)).setString(boxes);
        ((TextField) form.get(1)).setString(level);
        // Sent on the test thread, and the canvas is read back from the MIDlet's screen field
        // afterwards.
        command("newGameCommand", form);
        TetrisCanvas canvas = (TetrisCanvas) get(midlet, "screen");
        waitUntil(() -> current(midlet) == canvas);
        return canvas;
    }

    /** A 12-box game at level 3 whose timer is stopped, so that the test makes each tick. */
    private TetrisCanvas game() throws Exception
    {
        TetrisCanvas canvas = newGame("12", "3");
        canvas.tetTimer.cancel();
        return canvas;
    }

    private void command(String name, Displayable on) throws Exception
    {
        // The Command is taken from the MIDlet's field of that name, so it is the same object that
        // the MIDlet compares against.
        midlet.commandAction((Command) get(midlet, name), on);
    }

    static void key(TetrisCanvas canvas, int gameAction)
    {
        // Turns a game action into the canvas's key code, so keyPressed gets what a real key press
        // would send.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /**
     * Sets only the four fields. Nothing checks the piece against settled blocks or walls.
     */
    static void piece(TetrisCanvas canvas, int element, int rotation, int x, int y) throws Exception
    {
        set(canvas, "iCurrentObject", element);
        set(canvas, "iCurrentObjectRotation", rotation);
        set(canvas, "iCurrentPosX", x);
        set(canvas, "iCurrentPosY", y);
    }

    /** A fresh copy of the empty board with one settled block at frame cell row, col of a piece at x, y. */
    static void blocked(TetrisCanvas canvas, int[][] empty, int element, int rotation, int x, int y, int row, int col)
        throws Exception
    {
        // Copying row by row keeps the caller's empty board untouched when the canvas settles
        // pieces into the copy.
        int[][] table = new int[empty.length][];
        for (int i = 0; i < empty.length; i++)
            table[i] = empty[i].clone();
        // The table has no top row offset but one left wall column, hence the +1 on the column
        // only.
        table[y + row][x + 1 + col] = 1;
        set(canvas, "table", table);
        piece(canvas, element, rotation, x, y);
    }

    /** Settles blocks across a row of the 12-box board, from board column from to the right wall. */
    static void fill(TetrisCanvas canvas, int row, int from) throws Exception
    {
        // Board columns from to 11 are table columns from + 1 to 12.
        for (int col = from; col < 12; col++)
            table(canvas)[row][col + 1] = 1;
    }

    /** The settled blocks of a row of the 12-box board, walls left out. */
    static String row(TetrisCanvas canvas, int row) throws Exception
    {
        String blocks = "";
        // Table columns 1 to 12 are the board. Columns 0 and 13 are the walls.
        for (int col = 1; col <= 12; col++)
            blocks += table(canvas)[row][col];
        return blocks;
    }

    static boolean cancelled(Timer timer)
    {
        try
        {
            // Timer.schedule throws IllegalStateException once a timer is cancelled. On a live
            // timer it only adds a task that does nothing.
            timer.schedule(new TimerTask() { public void run() { } }, 0);
            return false;
        }
        catch (IllegalStateException e)
        {
            return true;
        }
    }

    static int[][] table(TetrisCanvas canvas) throws Exception
    {
        return (int[][]) get(canvas, "table");
    }

    static int field(Object o, String name) throws Exception
    {
        // Unboxes the field's Integer value, so it works only on int fields.
        return (Integer) get(o, name);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        // getDeclaredField looks in the object's own class only, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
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
        // Polls up to 200 times at 25 ms, about five seconds, then checks a last time so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++)
            Thread.sleep(25);
        assertTrue("timed out", condition.call());
    }
}
