/*
 * Shows a system text box for editing a TextField. The box is filled with the field's current
 * text, and the field supplies its hint, length limit and input mode. The box becomes the current
 * display as soon as it is built. OK copies the text into the field, Cancel leaves the field
 * unchanged, and both return to the main canvas. Smileys opens a CellPickerScreen that receives
 * this box.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

public final class TextEditBox extends TextBox
    implements CommandListener
{

    public TextEditBox(TextField field)
    {
        // The arguments are the title, the starting text, the maximum length and the input
        // constraints.
        super(field.hint, "", field.maxLength, field.inputMode);
        owner = field;
        if(field.getText() != null)
            setString(field.getText());
        else
            setString("");
        addCommand(cancelCommand);
        addCommand(okCommand);
        // Smileys are offered only for the input mode TextField.ANY.
        if(field.inputMode == javax.microedition.lcdui.TextField.ANY)
            addCommand(smileysCommand);
        setCommandListener(this);
        Yapp.display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command.equals(okCommand))
        {
            // The field gets the text only on OK.
            owner.setText(getString());
            Yapp.display.setCurrent(AppMain.instance);
        } else
        if(command.equals(cancelCommand))
        {
            // Cancel clears only the box, and the field keeps its old text.
            setString("");
            Yapp.display.setCurrent(AppMain.instance);
        } else
        if(command.equals(smileysCommand))
            AppMain.pushScreen(new CellPickerScreen(this, AppMain.currentScreen));
        // Set after every command, so the canvas is redrawn with any new text.
        BaseScreen2.repaintNeeded = true;
    }

    private final TextField owner;
    /**
     * The commands are shared by all boxes. The types Command.EXIT, Command.BACK and Command.OK
     * only guide where the device places them.
     */
    public static final Command smileysCommand = new Command("Смайлики", Command.EXIT, 1);
    public static final Command cancelCommand = new Command("Отмена", Command.BACK, 1);
    public static final Command okCommand = new Command("Ок", Command.OK, 1);

}
