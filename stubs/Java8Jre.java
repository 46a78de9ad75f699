import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import com.daldevex.serialport.SerialPortLibraryManager;

/**
 * Stand-in for a Java 8 JRE, which this machine lacks.
 * As the main class it makes a folder with bin, lib/ext and lib/<os.arch>, points java.home at it
 * and starts the program, which installs into that folder. Named by -Djava.system.class.loader, it
 * is the system class loader, a URLClassLoader as Java 8's was.
 */
public class Java8Jre extends URLClassLoader {

	public Java8Jre(ClassLoader parent){
		super(new URL[0], parent);
	}

	public static void main(String[] args){

		// The JDK reads the real java.home on its first resource look-up, so make it before
		// java.home changes.
		ClassLoader.getSystemResource("java/lang/Object.class");

		File jre = new File(args[0]).getAbsoluteFile();
		new File(jre, "bin").mkdirs();
		new File(jre, "lib/ext").mkdirs();
		new File(jre, "lib/" + System.getProperty("os.arch")).mkdirs();
		System.setProperty("java.home", jre.toString());

		SerialPortLibraryManager.main(args);
	}
}
