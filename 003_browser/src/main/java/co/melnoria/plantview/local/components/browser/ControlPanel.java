/*
 * Groups Windows control panel areas as inner-class objects, each created once per ControlPanel
 * and returned by its getter. Only FolderOptions does any work: it starts control.exe from the
 * Windows directory on the default programs page. The Windows directory values are read from the
 * environment once, when the class loads.
 */
package co.melnoria.plantview.local.components.browser;

import co.melnoria.components.sysprocess.SystemProcess;
import co.melnoria.components.sysprocess.wscript.WScriptShell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlPanel {
	protected static final Logger logger = LoggerFactory.getLogger(ControlPanel.class);
	protected SystemProcess systemProcess = new SystemProcess();

	// Environment variable names are matched case-insensitively
	static String expand(String envvar) {
		// The name is written out in full because the inner class System declared below hides
		// java.lang.System everywhere in this class body.
		for (String key : java.lang.System.getenv().keySet()) {
			if (key.equalsIgnoreCase(envvar)) {
				return java.lang.System.getenv().get(key);
			}
		}
		return null;
	}
	
	/**
	 * Both values are fixed at class load; each is null when no matching variable exists.
	 */
	public static final String WIN_DIR = expand("windir");
	public static final String SYSTEM_ROOT = expand("systemroot");

	public class System { 
	}
	private System _system = new System();
	public System system() { return _system; }
	
	public class ProgramsAndFeatures { 
	}
	private ProgramsAndFeatures _programsAndFeatures = new ProgramsAndFeatures();
	public ProgramsAndFeatures programsAndFeatures() { return _programsAndFeatures; }
	
	public class LanguageOptions {
	}
	private LanguageOptions _languageOptions = new LanguageOptions();
	public LanguageOptions languageOptions() { return _languageOptions; }

	public class FolderOptions {
		/**
		 * Runs "control.exe /name Microsoft.DefaultPrograms" under WIN_DIR\system32 through the
		 * WScriptShell executor.
		 */
		public void fileAssociations() {
			WScriptShell.executor(
					WIN_DIR + "\\system32\\control.exe")
					.run("/name", "Microsoft.DefaultPrograms");
		}
	}
	private FolderOptions _folderOptions = new FolderOptions();
	public FolderOptions folderOptions() { return _folderOptions; }
	
	public class PowerOptions {
	}
	private PowerOptions _powerOptions = new PowerOptions();
	public PowerOptions powerOptions() { return _powerOptions; }
	
	public class Personalization {
	}
	private Personalization _personalization = new Personalization();
	public Personalization personalization() { return _personalization; }
}
