package weltetix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The Tetris class extends MIDlet,
 * asks the user for the game options
 * and starts the game canvas.
 */
public class Tetris extends MIDlet implements CommandListener
{
    private Command exitCommand;     // The exit command
    private Command newGameCommand;     // The new game command
    private Command returnCommand;   // The return to the menu command
    private Display display = Display.getDisplay(this);
    private TetrisCanvas screen;
    private Form form;
    private TextField numBoxes;
    private TextField level;
    /**
     * Create window to get options from user
     */
    public Tetris()    
    { 
       exitCommand = new Command("Exit", Command.EXIT, 2);
       newGameCommand = new Command("New", Command.OK, 2);
         returnCommand = new Command("Menu", Command.OK, 2);
         form = new Form("Tetris");
         // The field accepts at most two digits, so the typed value is never above 99.
         numBoxes = new TextField("Number of boxes:", "12", 2, TextField.NUMERIC);
     // The field accepts a single digit, so only 0 needs correcting at the low end.
     level =  new TextField("Starting level(1-9):", "3", 1, TextField.NUMERIC);
           form.append(numBoxes);
         form.append(level);
         form.addCommand(exitCommand);
       form.addCommand(newGameCommand);
       form.setCommandListener(this);
    }

    public void startApp() throws MIDletStateChangeException 
    {
        display.setCurrent(form);
    }

    public void pauseApp() 
     { 
     }
    
    public void destroyApp(boolean unconditional)
     {
     // no game is running while the options form is shown
     if (screen != null)
     {
     // The timer must be cancelled here, because it would otherwise keep the game running after
     // the MIDlet ends.
     screen.tetTimer.cancel();
     }
     }
    
    /**
     * Respond to commands, including exit
     * @param c The command invoked
     * @param s The <code>Displayable</code> where the command was issued
     */
    public void commandAction(Command c, Displayable s)
    {
        if (c == exitCommand)
    {
             // notifyDestroyed does not call destroyApp, so the timer is stopped first.
             destroyApp(false);
           notifyDestroyed();
        }
    else if (c == newGameCommand)
    {
        // Start a new game
        int iNum;
        try
        {
            iNum = Integer.parseInt(numBoxes.getString());
        }
        catch (NumberFormatException e)
        {
            // An empty or non-numeric entry becomes 0 and is then replaced by the default below.
            iNum = 0;
        }

           // Set a valid number of blocks between 20 - 10
           if ((iNum > 20) || (iNum < 10))
       {
        // Out-of-range sizes fall back to 12, the form's initial value.
        iNum = 12;
       }
        // Get the start level
        int iLevel;
        try
        {
            iLevel = Integer.parseInt(level.getString());
        }
        catch (NumberFormatException e)
        {
            iLevel = 0;
        }

          // Set a valid start level between 1 - 9
          if ((iLevel > 9) || (iLevel < 1))
          {
           // Out-of-range levels fall back to 1, not to the form's initial value of 3.
           iLevel = 1;
          }
        // Each new game creates a fresh canvas and replaces any earlier reference.
        screen = new TetrisCanvas(iNum, iLevel);
        screen.addCommand(exitCommand);
        screen.addCommand(returnCommand);
        screen.setCommandListener(this);
        display.setCurrent(screen);
    }
    else if (c == returnCommand)
    {
        // stop this game
        screen.tetTimer.cancel();
        screen = null;
        display.setCurrent(form);  
    }
    }
}
