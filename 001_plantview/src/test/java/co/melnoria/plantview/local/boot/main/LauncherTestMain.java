package co.melnoria.plantview.local.boot.main;

import co.melnoria.plantview.swingx.JFrameTray;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;

/**
 * Starts the launcher as LocalBootMain does; once the file named by the exit.trigger property
 * appears, it chooses Exit in the tray menu, as a user would.
 */
public class LauncherTestMain {

	public static void main(String[] args) throws Exception {
		LocalBootMain.main(args);
		while (!Files.exists(Paths.get(System.getProperty("exit.trigger")))) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeLater(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof JFrameTray) {
					PopupMenu menu = ((JFrameTray) frame).getTrayPopupMenu();
					for (int i = 0; i < menu.getItemCount(); i++) {
						MenuItem item = menu.getItem(i);
						if ("Exit".equals(item.getLabel())) {
							for (ActionListener listener : item.getActionListeners()) {
								listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "exit"));
							}
						}
					}
				}
			}
		});
	}
}
