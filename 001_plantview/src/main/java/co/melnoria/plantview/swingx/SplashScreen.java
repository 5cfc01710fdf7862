/*
 * Undecorated startup window, built once with a centred image. Show and close requests are posted
 * to the event thread, so any thread may call them.
 */
package co.melnoria.plantview.swingx;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Undecorated window that shows the splash image, with an optional message under it, while the
 * application starts.
 */
@SuppressWarnings("serial")
public class SplashScreen extends JWindow {

	/**
	 * A space rather than empty text gives the label a line of height when the window is first
	 * packed.
	 */
	private final JLabel messageLabel = new JLabel(" ", SwingConstants.CENTER);

	public SplashScreen(String imagePath) {
		JLabel image = new JLabel(new ImageIcon(SplashScreen.class.getResource(imagePath)));
		getContentPane().add(image, BorderLayout.CENTER);
		messageLabel.setForeground(Color.DARK_GRAY);
		getContentPane().add(messageLabel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	public void showSplash() {
		showSplash(" ");
	}

	public void showSplash(String message) {
		SwingUtilities.invokeLater(() -> {
			messageLabel.setText(message);
			// The new message can change the label's size, so the window is packed and centred
			// again before it is shown.
			pack();
			setLocationRelativeTo(null);
			setVisible(true);
		});
	}

	public void closeSplash() {
		SwingUtilities.invokeLater(() -> {
			setVisible(false);
			dispose();
		});
	}
}
