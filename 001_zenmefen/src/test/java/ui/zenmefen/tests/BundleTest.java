package ui.zenmefen.tests;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

import ui.zenmefen.core.ZenmefenPlugin;

public class BundleTest {

	/** Started by the workbench, the bundle is ACTIVE, its runtime jars are real files, the log holds no error of it. */
	public void testActiveWithoutLoggedError() throws Exception {
		TestRunner.check(Platform.getBundle("ui.zenmefen").getState() == Bundle.ACTIVE, "not ACTIVE");
		for (String jar : new String[] {ZenmefenPlugin.getZenmeFenJarFile(), ZenmefenPlugin.getJavassistJarFile(), ZenmefenPlugin.getRegExpJarFile()})
			TestRunner.check(new File(jar).isFile(), jar);
		File log = Platform.getLogFileLocation().toFile();
		String text = log.exists() ? new String(Files.readAllBytes(log.toPath()), 0, (int)TestRunner.logLength) : "";
		for (String entry : text.split("!ENTRY "))
			TestRunner.check(!entry.matches("(?s)\\S+ 4 .*ui\\.zenmefen.*"), "logged error: " + entry);
	}
}
