/*
 * Test entry point started by LauncherTest in a child JVM. It boots the launcher, then polls the
 * click file every 100 ms. Each label found there is matched against the tray popup menu, and that
 * item's listeners are called on the event thread. The loop has no end of its own; the process
 * ends only when a chosen item ends it.
 */
package co.melnoria.plantview.local.boot.main;

import co.melnoria.plantview.swingx.JFrameTray;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;

/**
 * Starts the launcher as LocalBootMain does; each time the file named by the click property
 * appears, it chooses the tray menu item that the file names, as a user would.
 */
public class LauncherTestMain {

	public static void main(String[] args) throws Exception {
		LocalBootMain.main(args);
		Path click = Paths.get(System.getProperty("click"));
		while (true) {
			Thread.sleep(100);
			if (Files.exists(click)) {
				String label = new String(Files.readAllBytes(click), "UTF-8");
				// The file is deleted before the click runs, which is the signal LauncherTest
				// waits for.
				Files.delete(click);
				// invokeAndWait runs the click on the event thread and finishes it before polling
				// resumes.
				SwingUtilities.invokeAndWait(() -> click(label));
			}
		}
	}

	private static void click(String label) {
		{
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof JFrameTray) {
					PopupMenu menu = ((JFrameTray) frame).getTrayPopupMenu();
					for (int i = 0; i < menu.getItemCount(); i++) {
						MenuItem item = menu.getItem(i);
						// Labels must match exactly, case included. A label with no matching item
						// does nothing.
						if (label.equals(item.getLabel())) {
							for (ActionListener listener : item.getActionListeners()) {
								listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "exit"));
							}
						}
					}
				}
			}
		}
	}
}
