/*
 * Lets the user pick one value for a TextBar from its fixed list of items on an exclusive choice
 * form. The constructor fills the group from setting.items, preselects the entry equal to the
 * bar's current text and shows the form at once. commandAction writes the choice back only on Ok,
 * then on either command returns to AppMain.instance and raises the repaint flag.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

public final class ChoiceForm extends Form implements CommandListener {


	private final ChoiceGroup choiceGroup = new ChoiceGroup("", Choice.EXCLUSIVE);

	private final Command cancelCommand = new Command("Отмена", Command.CANCEL, 0);

	private final Command okCommand = new Command("Ок", Command.OK, 0);

                private final TextBar setting;
    

	
	public ChoiceForm(TextBar setting) {
		super("");
		append(choiceGroup);
		this.setting = setting;
		for (int i = 0; i < setting.items.length; i++) {
			choiceGroup.append(setting.items[i], null);
			// When several items equal the current text, each match re-selects, so the last one
			// wins; with no match nothing is selected here.
			if (setting.getText().equals(choiceGroup.getString(i))) {
				choiceGroup.setSelectedIndex(i, true);
			}
		}
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		Yapp.display
				.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.equals(okCommand)) {
			setting.setText(choiceGroup.getString(choiceGroup.getSelectedIndex()));
		}
		Yapp.display.setCurrent(AppMain.instance);
                		// The flag is raised on Cancel as well as on Ok.
                		BaseScreen2.repaintNeeded = true;
                                
	}

}
