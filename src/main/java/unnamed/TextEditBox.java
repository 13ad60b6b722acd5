package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

/**
 * Native editor for a TextField. It makes itself the current display when built and returns to the
 * main canvas on OK or Cancel.
 */
public final class TextEditBox extends TextBox
    implements CommandListener
{

    public TextEditBox(TextField textfield)
    {
        super(textfield.hint, "", textfield.maxLength, textfield.inputMode);
        owner = textfield;
        if(textfield.getText() != null)
            setString(textfield.getText());
        else
            setString("");
        addCommand(cancelCommand);
        addCommand(okCommand);
        // Smileys are offered only for input mode 0 (TextField.ANY).
        if(textfield.inputMode == 0)
            addCommand(smileysCommand);
        setCommandListener(this);
        Yapp.display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command.equals(okCommand))
        {
            owner.setText(getString());
            Yapp.display.setCurrent(AppMain.instance);
        } else
        if(command.equals(cancelCommand))
        {
            // Cancel leaves the owner's text unchanged and clears only this box.
            setString("");
            Yapp.display.setCurrent(AppMain.instance);
        } else
        if(command.equals(smileysCommand))
            AppMain.pushScreen(new CellPickerScreen(this, AppMain.currentScreen));
        NavigationScreen.repaintNeeded = true;
    }

    private final TextField owner;
    public static final Command smileysCommand = new Command("Смайлики", 7, 1);
    public static final Command cancelCommand = new Command("Отмена", 2, 1);
    public static final Command okCommand = new Command("Ок", 4, 1);

}
