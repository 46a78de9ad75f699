/*
 * Picks a serial-port library by platform: javax.comm on 32-bit Windows, gnu.io on 64-bit Windows
 * and Linux. fixSerialLibraryPath copies that library's native file and jar from classpath
 * resources into the running JRE's folders. getPortIdentifiers and testSerialPortSystem then load
 * the chosen class by name and list ports through reflection, so those files must be reachable
 * first. Each method works out the platform again from system properties, and the singleton holds
 * no state.
 */
package com.daldevex.serialport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SerialPortLibraryManager {

	/**
	 * Returned by get(); the class has no instance fields, so every caller sees the same
	 * behaviour.
	 */
	private static final SerialPortLibraryManager INSTANCE =  new SerialPortLibraryManager();



	/**
	 * Prints whether every copy succeeded, then waits five seconds. Exceptions from copying or
	 * sleeping are dropped, and the port listing runs either way.
	 */
	public static void main(String[] args){


		try {
			boolean ok = get().fixSerialLibraryPath();
			System.out.println(ok);

			Thread.sleep(5000);
		} catch (Exception e) {
		}


		get().testSerialPortSystem();

	}


	public static SerialPortLibraryManager get(){
		return INSTANCE;
	}


	/**
	 * Returns null when no branch matches, for example when getOSName gives "mac", or when loading
	 * throws, since the exception is swallowed.
	 */
	public Class<?> loadPortClass(){

		try {
			Class portItentifiers = null;

			String plat = getOSName();
			String arch = getOSArch();

			if(plat.equalsIgnoreCase("windows"))
				if(arch.equalsIgnoreCase("x86"))
					portItentifiers = this.getClass().getClassLoader().loadClass("javax.comm.CommPortIdentifier");

			if(plat.equalsIgnoreCase("windows"))
				if(arch.equalsIgnoreCase("amd64"))
					portItentifiers = this.getClass().getClassLoader().loadClass("gnu.io.CommPortIdentifier");

			if(plat.equalsIgnoreCase("linux"))
				portItentifiers = this.getClass().getClassLoader().loadClass("gnu.io.CommPortIdentifier");

			return portItentifiers;

		} catch (Exception e) {

		}
		return null;
	}


	/**
	 * Returns an empty list when no branch matches or any reflective step fails: the exception is
	 * caught and printed, and the list is returned as it stands.
	 */
	public List getPortIdentifiers(){

		List ports = new ArrayList();

		try{


		Class portItentifiers = null;

		String plat = getOSName();
		String arch = getOSArch();

		if(plat.equalsIgnoreCase("windows"))
			if(arch.equalsIgnoreCase("x86"))
				portItentifiers = this.getClass().getClassLoader().loadClass("javax.comm.CommPortIdentifier");

		if(plat.equalsIgnoreCase("windows"))
			if(arch.equalsIgnoreCase("amd64"))
				portItentifiers = this.getClass().getClassLoader().loadClass("gnu.io.CommPortIdentifier");

		if(plat.equalsIgnoreCase("linux"))
			portItentifiers = this.getClass().getClassLoader().loadClass("gnu.io.CommPortIdentifier");






		// instantiate through the non-public constructor to call getPortIdentifiers reflectively
		Constructor privateContructor = portItentifiers.getDeclaredConstructors()[0];

		privateContructor.setAccessible(true);

		// These four arguments must fit the parameter list of the first declared constructor; a
		// mismatch throws and lands in the catch below.
		Object objCom = privateContructor.newInstance("", null, 9600, null);

		Method callMethod = objCom.getClass().getMethod("getPortIdentifiers");

		callMethod.setAccessible(true);

		Enumeration enn = (Enumeration) callMethod.invoke(objCom);

		if (enn != null) {
			while (enn.hasMoreElements()) {

				Object comPort = enn.nextElement();

				ports.add(comPort);

			}
		}

		}catch (Exception e) {

			e.printStackTrace();
		}

		return ports;

	}

	/**
	 * Wraps the path in a File and passes it on to addURL.
	 */
	public static void addToClassPath(final String s) throws IOException {

	    final File f = new File(s);
	    addFile(f);
	}

	public static void addFile(final File f) throws IOException {
	    addURL(f.toURL());
	}

	/**
	 * Signature used to look up URLClassLoader.addURL reflectively.
	 */
	private static final Class[] parameters = new Class[]{URL.class};

	public static void addURL(final URL u) throws IOException {

	    // This cast sits outside the try, so a system loader that is not a URLClassLoader throws
	    // ClassCastException instead of the IOException below.
	    final URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
	    final Class sysclass = URLClassLoader.class;

	    try {
	        // addURL is protected, so it must be made accessible. Any failure is printed and
	        // rethrown as an IOException.
	        final Method method = sysclass.getDeclaredMethod("addURL",parameters);
	        method.setAccessible(true);
	        method.invoke(sysloader,new Object[]{ u });
	    } catch (final Throwable t) {
	        t.printStackTrace();
	        throw new IOException("Error, could not add URL to system classloader");
	    }

	}


	/**
	 * Returns true once an enumeration is obtained, even an empty one. Returns false when it is
	 * null or any reflective call throws.
	 */
	public boolean testSerialPortSystem(){

		try {


			Class portItentifiers = null;

			String plat = getOSName();
			String arch = getOSArch();

			if(plat.equalsIgnoreCase("windows"))
				if(arch.equalsIgnoreCase("x86"))
					portItentifiers = this.getClass().getClassLoader().loadClass("javax.comm.CommPortIdentifier");

			if(plat.equalsIgnoreCase("windows"))
				if(arch.equalsIgnoreCase("amd64"))
					portItentifiers = this.getClass().getClassLoader().loadClass("gnu.io.CommPortIdentifier");

			if(plat.equalsIgnoreCase("linux"))
				portItentifiers = this.getClass().getClassLoader().loadClass("gnu.io.CommPortIdentifier");





			Constructor privateContructor = portItentifiers.getDeclaredConstructors()[0];

			privateContructor.setAccessible(true);

			Object objCom = privateContructor.newInstance("", null, 9600, null);

			Method callMethod = objCom.getClass().getMethod("getPortIdentifiers");

			callMethod.setAccessible(true);

			Enumeration enn = (Enumeration) callMethod.invoke(objCom);

			if (enn == null) {
				return false;
			}

			while (enn.hasMoreElements()) {

				Object comPort = enn.nextElement();

				// first get port name

				Method callgetPortMethod = comPort.getClass().getMethod("getName");

				callgetPortMethod.setAccessible(true);

				Object objget = callgetPortMethod.invoke(comPort);

				System.out.println("Port: " + objget);

			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}




	/**
	 * Matches os.name by lower-case substring, and any other name falls back to "windows". For
	 * example, "Mac OS X" gives "mac" and "FreeBSD" gives "windows".
	 */
	public String getOSName(){
		String osname =  System.getProperties().get("os.name").toString();
		if(osname.toLowerCase().contains("windows"))
			return  "windows";

		if(osname.toLowerCase().contains("linux"))
			return  "linux";


		if(osname.toLowerCase().contains("mac"))
			return  "mac";


		return "windows";
	}

	/**
	 * The order of checks matters. "x86_64" contains "x86" and also "64", so it skips the x86
	 * branch and returns "amd64"; "aarch64" also returns "amd64". Names such as "arm" come back
	 * unchanged.
	 */
	public String getOSArch(){

		String arch = System.getProperties().get("os.arch").toString();

		if(arch.toLowerCase().contains("amd64"))
			return "amd64";


		if(arch.toLowerCase().contains("i386"))
			return "x86";

		if(arch.toLowerCase().contains("x86") && !arch.contains("64"))
					return "x86";

		if(arch.toLowerCase().contains("64"))
					return "amd64";

		return arch;
	}



	/**
	 * Returns true only when every copy for the platform succeeds. Returns false for "mac", or for
	 * a Windows arch other than x86 or amd64.
	 */
	public boolean fixSerialLibraryPath(){

		boolean ok = false;

		String plat = getOSName();
		String arch = getOSArch();

		String fs = System.getProperties().get("file.separator").toString();

		if(plat.equalsIgnoreCase("windows"))
			if(arch.equalsIgnoreCase("x86")){

				// Resource paths use the normalised names, e.g. "/windows/x86/win32com.dll".
				// Targets are paths relative to java.home that start with a separator.
				String resourcePathdllPath1 = "/"+plat+"/"+arch +"/win32com.dll";
				String resourcePathpropPath2 = "/"+plat+"/"+arch +"/javax.comm.properties";
				String resourcePathjarPath = "/common/jars/comm.jar";

				String newFileName1 = fs+"bin"+fs+"win32com.dll";
				String newFileName2 = fs+"lib"+fs+"javax.comm.properties";
				String newFileName3 = fs+"lib"+fs+"ext"+fs+"comm.jar";

				ok = copyLibraryFiles(resourcePathdllPath1, newFileName1);
				// The non-short-circuit &= still tries the remaining copies after one fails.
				ok &= copyLibraryFiles(resourcePathpropPath2, newFileName2);
				ok &= copyLibraryFiles(resourcePathjarPath, newFileName3);

				return ok;

			}

		if(plat.equalsIgnoreCase("windows"))
			if(arch.equalsIgnoreCase("amd64")){

				// On 64-bit Windows only the DLL and the jar are copied; no properties file is
				// needed.
				String resourcePathdllPath1 = "/"+plat+"/"+arch +"/rxtxSerial.dll";
				String resourcePathjarPath = "/common/jars/RXTXcomm.jar";

				String newFileName1 = fs+"bin"+fs+"rxtxSerial.dll";
				String newFileName3 = fs+"lib"+fs+"ext"+fs+"RXTXcomm.jar";

				ok = copyLibraryFiles(resourcePathdllPath1, newFileName1);
				ok &= copyLibraryFiles(resourcePathjarPath, newFileName3);

				return ok;

			}


		if(plat.equalsIgnoreCase("linux")){

			// The Linux resource keeps the .dll name; the target is librxtxSerial.so in lib/<os.arch>,
			// the JRE's own library folder, where System.loadLibrary finds it.
			String resourcePathdllPath1 = "/"+plat+"/"+arch +"/rxtxSerial.dll";
			String resourcePathjarPath = "/common/jars/RXTXcomm.jar";

			String newFileName1 = fs+"lib"+fs+System.getProperties().get("os.arch").toString()+fs+"librxtxSerial.so";
			String newFileName3 = fs+"lib"+fs+"ext"+fs+"RXTXcomm.jar";

			ok = copyLibraryFiles(resourcePathdllPath1, newFileName1);
			ok &= copyLibraryFiles(resourcePathjarPath, newFileName3);

			return ok;

		}


		return false;

	}


	/**
	 * Prints the resource path and the target. Returns false when creating or writing the target
	 * throws, for example when the JRE folder cannot be written.
	 */
	private boolean copyLibraryFiles(String resourcePath, File dllout){

		try {

			System.out.println(resourcePath);

			InputStream archLib = null;

			archLib = SerialPortLibraryManager.class.getResourceAsStream(resourcePath);

			System.out.println(dllout);

			// An existing target is never overwritten, and true is returned whether the file was
			// copied now or was already there. A copy that fails, or finds no resource, leaves no
			// target behind, so the next run copies again.
			if(!dllout.exists()){
				dllout.createNewFile();
				try {
					copyFile(archLib, dllout);
				} catch (Exception e) {
					dllout.delete();
					throw e;
				}
			}
			else if(archLib != null)
				archLib.close();

			return true;

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * Joins the names by plain concatenation, so newFileName must begin with a separator.
	 */
	private boolean copyLibraryFiles(String resourcePath, String newFileName){

		String javahome = System.getProperties().get("java.home").toString();

		File dllout = new File(javahome+newFileName);

		return copyLibraryFiles(resourcePath, dllout);
	}


	/**
	 * Copies under user.home/.java and then adds the file to the system class path. A failure to
	 * add it is only printed: the result reflects the copy alone.
	 */
	private boolean copyLibraryFilesToHome(String resourcePath, String newFileName){

		String foldername = System.getProperties().get("user.home").toString();

		File dir = new File(foldername+"/.java/");
		dir.mkdirs();

		// File.toString has no trailing separator, so newFileName must start with one.
		File dllout = new File(dir+newFileName);

		dllout.getParentFile().mkdirs();
		boolean ok = copyLibraryFiles(resourcePath, dllout);

		if(ok){

			System.out.println("Adding To Classpath...");

			try {
				addFile(dllout);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ok;
	}

/**
 * Copies in 1024-byte chunks until read returns no bytes. The finally block closes the caller's
 * input stream as well as the output. A null input throws at the first read.
 */
private void copyFile(InputStream sIn, File fDest) throws IOException {

    OutputStream sOut = null;
    try {
        int nLen = 0;
        sOut = new FileOutputStream(fDest);
        byte[] bBuffer = new byte[1024];
        while ((nLen = sIn.read(bBuffer)) > 0) {
            sOut.write(bBuffer, 0, nLen);
        }
        sOut.flush();
    } finally {
        // close both streams, reporting rather than throwing close failures
        try {
            if(sIn != null)
                sIn.close();

            if(sOut != null)
                sOut.close();
        } catch (IOException e) {
		e.printStackTrace();
	}
    }

	}


	/**
	 * Prints the separator and all system properties. Creates an empty rxtxSerial.dll under
	 * java.home/bin if none exists; no content is written to it.
	 */
	public static void load3(){

			try{

				String javahome = System.getProperties().get("java.home").toString();

				String arch = System.getProperties().get("os.arch").toString();
				String properties = System.getProperties().toString();

				String fs = System.getProperties().get("file.separator").toString();

				System.out.println(fs);

				System.out.println(properties);





				File dll32 = new File(arch+"/rxtxSerial.dll");
				File dllout = new File(javahome+ fs+"bin"+fs+"rxtxSerial.dll");
				if(!dllout.exists())
					dllout.createNewFile();

			}
			catch (Exception e) {
			e.printStackTrace();
		}

	}
}
