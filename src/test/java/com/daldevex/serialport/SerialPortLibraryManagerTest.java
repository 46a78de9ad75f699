/*
 * Tests the serial-port library manager by faking the host through system properties: each test
 * sets os.name and os.arch, builds an empty JRE folder in a temporary folder, points java.home at
 * it, then checks which files the manager copies in and which port class it loads. One socat
 * process per class links two pseudo-terminals, and RXTX is told their paths so port listings can
 * be compared with them. After each test the three changed properties are restored from a snapshot
 * taken when the class loads.
 */
package com.daldevex.serialport;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program's jobs against Debian's RXTX, with a socat pty pair as the serial ports.
 */
public class SerialPortLibraryManagerTest {

	/**
	 * Cloned at class load, before any test changes a property, so later setProperty calls do not
	 * reach this copy.
	 */
	private static final Properties SAVED = (Properties) System.getProperties().clone();

	private static Process socat;
	private static String portA;
	private static String portB;

	private final SerialPortLibraryManager manager = SerialPortLibraryManager.get();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startPorts() throws Exception {
		File dir = Files.createTempDirectory("ports").toFile();
		dir.deleteOnExit();
		portA = dir + "/ttyA";
		portB = dir + "/ttyB";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA, "pty,raw,echo=0,link=" + portB).inheritIO().start();
		// Waits at most 100 × 50 ms, about five seconds, for both links; if they never appear,
		// setup goes on and the port tests fail later.
		for (int i = 0; i < 100 && !(new File(portA).exists() && new File(portB).exists()); i++)
			Thread.sleep(50);
		// RXTX reads this once, when gnu.io first loads
		System.setProperty("gnu.io.rxtx.SerialPorts", portA + ":" + portB);
	}

	@AfterClass
	public static void stopPorts(){
		socat.destroy();
	}

	@After
	public void restore(){
		// Only these three keys are put back; the port list set in startPorts stays for the whole
		// class.
		for (String key : new String[]{"os.name", "os.arch", "java.home"})
			System.setProperty(key, SAVED.getProperty(key));
	}

	@Test
	public void mainInstallsOnLinuxAndListsPorts() throws Exception {
		platform("Linux", "amd64");
		File jre = jre(true);

		String out = out(() -> SerialPortLibraryManager.main(new String[0]));

		// The output is passed as the failure message, and "true" must stand on a line of its own.
		assertTrue(out, out.contains(System.lineSeparator() + "true" + System.lineSeparator()));
		assertPorts(out);
		assertCopied("/linux/amd64/rxtxSerial.dll", jre, "lib/amd64/librxtxSerial.so");
		assertCopied("/common/jars/RXTXcomm.jar", jre, "lib/ext/RXTXcomm.jar");
	}

	@Test
	public void fixSerialLibraryPathKeepsTargetsAndFailsWithoutFolder() throws Exception {
		platform("Linux", "amd64");
		File so = new File(jre(true), "lib/amd64/librxtxSerial.so");
		Files.write(so.toPath(), "kept".getBytes());

		assertTrue(manager.fixSerialLibraryPath());
		assertEquals("kept", new String(Files.readAllBytes(so.toPath())));

		// Without lib/ext, the jar has no folder to land in, so the fix reports false.
		jre(false);
		assertFalse(manager.fixSerialLibraryPath());

		// no library is served for i386: the failed copy leaves no empty file, so the next run fails too
		platform("Linux", "i386");
		jre(true);
		assertFalse(manager.fixSerialLibraryPath());
		assertFalse(manager.fixSerialLibraryPath());
	}

	@Test
	public void getPortIdentifiersReturnsPorts() throws Exception {
		platform("Linux", "amd64");
		List names = new ArrayList();
		// Elements come back as plain Objects, so getName is called by reflection; the order
		// asserted below follows the order of the port list property.
		for (Object port : manager.getPortIdentifiers())
			names.add(port.getClass().getMethod("getName").invoke(port));
		assertEquals(Arrays.asList(portA, portB), names);
	}

	@Test
	public void platformRules(){
		// Each row holds os.name, os.arch, then the expected OS and arch names; for example,
		// Windows 7 on aarch64 must report windows and amd64.
		String[][] cases = {
				{"Linux", "amd64", "linux", "amd64"},
				{"Mac OS X", "i386", "mac", "x86"},
				{"SunOS", "x86", "windows", "x86"},
				{"Windows 7", "aarch64", "windows", "amd64"},
				{"Windows 7", "sparc", "windows", "sparc"}};
		for (String[] c : cases) {
			platform(c[0], c[1]);
			assertEquals(c[2], manager.getOSName());
			assertEquals(c[3], manager.getOSArch());
		}
	}

	@Test
	public void macHasNoSerialLibrary() throws Exception {
		platform("Mac OS X", "x86_64");
		jre(true);
		assertNull(manager.loadPortClass());
		assertTrue(manager.getPortIdentifiers().isEmpty());
		assertFalse(manager.testSerialPortSystem());
		assertFalse(manager.fixSerialLibraryPath());
	}

	@Test
	public void windowsX86UsesJavaxComm() throws Exception {
		platform("Windows 7", "x86");
		File jre = jre(true);

		assertTrue(manager.fixSerialLibraryPath());
		assertCopied("/windows/x86/win32com.dll", jre, "bin/win32com.dll");
		assertCopied("/windows/x86/javax.comm.properties", jre, "lib/javax.comm.properties");
		assertCopied("/common/jars/comm.jar", jre, "lib/ext/comm.jar");
		assertEquals("javax.comm.CommPortIdentifier", manager.loadPortClass().getName());
		// The javax.comm path must still list both pty links in what testSerialPortSystem prints.
		assertPorts(out(() -> assertTrue(manager.testSerialPortSystem())));
	}

	@Test
	public void windowsAmd64UsesRxtx() throws Exception {
		platform("Windows 7", "amd64");
		File jre = jre(true);

		assertTrue(manager.fixSerialLibraryPath());
		assertCopied("/windows/amd64/rxtxSerial.dll", jre, "bin/rxtxSerial.dll");
		assertCopied("/common/jars/RXTXcomm.jar", jre, "lib/ext/RXTXcomm.jar");
		assertEquals("gnu.io.CommPortIdentifier", manager.loadPortClass().getName());
	}

	@Test
	public void addToClassPathReachesSystemClassLoader() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "added.txt").createNewFile();
		SerialPortLibraryManager.addToClassPath(dir.getPath());
		// Finding the file through the system class loader shows the folder reached that loader
		// itself.
		assertNotNull(ClassLoader.getSystemClassLoader().getResource("added.txt"));
	}

	@Test
	public void load3CreatesLibraryInBin() throws Exception {
		File jre = jre(true);
		// No platform is set here, so the host's own os.name and os.arch apply, yet only
		// bin/rxtxSerial.dll is checked.
		SerialPortLibraryManager.load3();
		assertTrue(new File(jre, "bin/rxtxSerial.dll").isFile());
	}

	private static void platform(String name, String arch){
		System.setProperty("os.name", name);
		System.setProperty("os.arch", arch);
	}

	/**
	 * Call platform first: the arch folder takes its name from the current os.arch, so amd64
	 * yields lib/amd64, where the Linux library is expected.
	 */
	private File jre(boolean ext) throws Exception {
		File jre = tmp.newFolder();
		new File(jre, "bin").mkdir();
		new File(jre, ext ? "lib/ext" : "lib").mkdirs();
		new File(jre, "lib/" + System.getProperty("os.arch")).mkdirs();
		System.setProperty("java.home", jre.getPath());
		return jre;
	}

	private static String out(Runnable run){
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush keeps every println in the buffer by the time it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			run.run();
		} finally {
			// Restored in finally so a failed assertion inside run, as in the Windows x86 test,
			// does not leave System.out pointing at the buffer.
			System.setOut(old);
		}
		return buf.toString();
	}

	private static void assertPorts(String out){
		// The trailing line separator stops a path that is only a prefix of the printed one from
		// passing.
		assertTrue(out, out.contains("Port: " + portA + System.lineSeparator()));
		assertTrue(out, out.contains("Port: " + portB + System.lineSeparator()));
	}

	private static void assertCopied(String resource, File jre, String target) throws Exception {
		// Paths.get on the resource URI needs the resources as plain files rather than inside a
		// jar.
		byte[] expected = Files.readAllBytes(Paths.get(SerialPortLibraryManager.class.getResource(resource).toURI()));
		assertArrayEquals(expected, Files.readAllBytes(new File(jre, target).toPath()));
	}
}
