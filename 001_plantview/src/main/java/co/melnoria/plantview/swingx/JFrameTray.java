package co.melnoria.plantview.swingx;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * JFrame that intercepts the minimize window event and sends the
 * window to tray.  Clicking on the icon in the systray shows the
 * tray popup menu.
 */
@SuppressWarnings("serial")
public class JFrameTray extends JFrame
{
	/**
	 * All tray fields stay null when SystemTray is unsupported.
	 */
	private TrayIcon _trayIcon;
	private SystemTray _tray;
	private PopupMenu _trayMenu;
	private Image _trayImage;
	private String baseTooltip;
	private JDialog _dialog;

	public PopupMenu getTrayPopupMenu(){
		return _trayMenu;
	}
	/**
	 * Sets a customized icon to be displayed in the system tray.
	 * @param newIcon is the Image to use as the Icon
	 */
	public void setTrayIcon(Image newIcon)
	{
		_trayIcon.setImage(newIcon);
	}
	
	/**
	 * Restores the icon supplied at construction time.
	 */
	public void restoreTrayIcon()
	{
		_trayIcon.setImage(_trayImage);
	}
	
	/**
	 * Sets the tooltip to be displayed in the system tray.
	 */
	public void setTrayTooltip(String tooltip)
	{
		_trayIcon.setToolTip(tooltip);
	}
	
	/**
	 * Restores the tooltip supplied at construction time.
	 */
	public void restoreTrayTooltip()
	{
		_trayIcon.setToolTip(baseTooltip);
	}
	
	/**
	 * Displays a message of the given type to the system tray.
	 */
	public void showTrayMessage(String caption, String text, TrayIcon.MessageType messageType)
	{
		if (_trayIcon != null)
			_trayIcon.displayMessage(caption, text, messageType);
	}
	
	/**
	 * Displays an error message to the system tray.  May do nothing
	 * if this system does not support a system tray.
	 */
	public void showTrayErrorMessage(String caption, String text)
	{
		showTrayMessage(caption, text, TrayIcon.MessageType.ERROR);
	}
	
	/**
	 * Displays a warning message to the system tray.  May do nothing
	 * if this system does not support a system tray.
	 */
	public void showTrayWarningMessage(String caption, String text)
	{
		showTrayMessage(caption, text, TrayIcon.MessageType.WARNING);
	}
	
	/**
	 * Displays an informative message to the system tray.  May do nothing
	 * if this system does not support a system tray.
	 */
	public void showTrayInfoMessage(String caption, String text)
	{
		showTrayMessage(caption, text, TrayIcon.MessageType.INFO);
	}
	
	/**
	 * Displays a non-descript message to the system tray.  May do nothing
	 * if this system does not support a system tray.
	 */
	public void showTrayMessage(String caption, String text)
	{
		showTrayMessage(caption, text, TrayIcon.MessageType.NONE);
	}
	
	/**
	 * If the frame does not exist in the system tray, put it there.
	 * If the frame already is in the system tray, restore it.
	 */
	public void toggleTray()
	{
		// The tray icon count stands in for the state. No icons means the frame is not in the
		// tray. The count covers every icon this application has in the tray, not only this one.
		if (_tray.getTrayIcons().length == 0)
			trayActive();
		else
			trayDeActive();
	}
	
	/**
	 * Creates a JFrameTray will a tooltip and an icon.
	 * @param baseTooletip
	 * @param trayIcon
	 */
	public JFrameTray(String baseTooletip, Image trayIcon)
	{
		super();
		
		// Asserts only run when the JVM is started with -ea.
		assert baseTooletip != null;
		assert trayIcon != null;
		
		baseTooltip = baseTooletip;
		
		if (SystemTray.isSupported())
		{
			_tray = SystemTray.getSystemTray();
            _trayImage = trayIcon;
            _trayMenu = new PopupMenu();
            _trayIcon = new TrayIcon(_trayImage, baseTooletip, _trayMenu);
            // Scales the image to fit the tray slot.
            _trayIcon.setImageAutoSize(true);

            // PopupMenu.show needs a showing component as its origin. This undecorated, zero-size
            // dialog at 0,0 serves for that, so screen coordinates can be passed as they are.
            _dialog = new JDialog();
            _dialog.setUndecorated(true);
            _dialog.setResizable(false);
            _dialog.setVisible(true);
            _dialog.setBounds(0, 0, 0, 0);
            
            _trayIcon.addMouseListener(new MouseAdapter() {
            	public void mouseClicked(MouseEvent e)
            	{
            		// Only a left click is handled here.
            		if (e.getButton() == MouseEvent.BUTTON1)
            		{
                    	_dialog.add(_trayMenu);
                    	_trayMenu.show(_dialog, e.getXOnScreen(), e.getYOnScreen());
            		}
            	}
            });
            
            addWindowStateListener(new WindowStateListener() {
				public void windowStateChanged(WindowEvent e) {
					//WindowEvent.WINDOW_STATE_ICONIFIED
					if(e.getNewState()==1 //Minimize normal state
						|| e.getNewState()==7){ //Maximize maximized state
						trayActive();
					}
					if( e.getNewState()==6 //Normal maximized state
						|| e.getNewState()==0){ //Normal normal state
						trayDeActive();
					}
				}
			});
		}
		
	}
	
	/**
	 * Puts the icon in the system tray and hides the frame.
	 */
	public void trayActive(){
        try 
        {
            // On AWTException the icon is not added and the frame stays visible.
            _tray.add(_trayIcon);
            setVisible(false);
        } 
        catch (AWTException ex) 
        {
            ex.printStackTrace();
        }
	}
	
	/**
	 * If the frame was removed from the system tray, restore it 
	 * from the system tray.
	 */
	public void trayDeActive(){
		setVisible(true);
		// Removing an icon that is not in the tray does nothing.
		_tray.remove(_trayIcon);
	}
	

}
