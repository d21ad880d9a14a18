import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class InputBox extends TextBox implements CommandListener {

	private Command cancelCommand;
	private Command okCommand;
	public MenuCanvas owner;
	public int mode;

	public InputBox(MenuCanvas owner, String title, String text, int max, int mode) {
		super(title, text, max, TextField.ANY);
		this.owner = owner;
		this.mode = mode;
		cancelCommand =new Command("取消", Command.CANCEL, 1);
		okCommand = new  Command("确定",  Command.OK, 1);
		addCommand(cancelCommand);
		addCommand(okCommand);
		setCommandListener(this);

	}

	/**
	 * Only OK stores a name, and only if it is 1 to 4 characters long; a failed check returns
	 * early so the box stays open. Mode is the picker row, and the name goes to the
	 * playerNames slot that row shows.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			if (mode == 0) {
				if( getString().length()<=0 || getString().length()>4 ){
					owner.game.showInfo("请输入4个以内的字！");
					return;
				}
				owner.game.playerNames[owner.seatPlayers[mode]] = getString();
			}
			if (mode == 1) {
				if ( getString().length() <= 0 || getString().length() > 4 ) {
					owner.game.showInfo("请输入4个以内的字！");
					return;
				}
				owner.game.playerNames[owner.seatPlayers[mode]] = getString();
			}
			if (mode == 2) {
				if( getString().length()<=0 || getString().length()>4 ){
					owner.game.showInfo("请输入4个以内的字！");
					return;
				}
				owner.game.playerNames[owner.seatPlayers[mode]] = getString();
			}
			if (mode == 3) {
				if( getString().length()<=0 || getString().length()>4 ){
					owner.game.showInfo("请输入4个以内的字！");
					return;
				}
				owner.game.playerNames[owner.seatPlayers[mode]] = getString();
			}
		}

		// Cancel, and OK with any other mode, return to the menu without storing anything.
		owner.game.display.setCurrent(owner);
	}
}
