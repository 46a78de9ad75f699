package javax.comm;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for Sun's javax.comm.CommPortIdentifier (Java Communications API for Windows), which
 * no registry serves. It hands the listing on to RXTX's gnu.io.CommPortIdentifier.
 */
public class CommPortIdentifier {

	private String name;

	CommPortIdentifier(String name, Object port, int type, Object driver){
		this.name = name;
	}

	public static Enumeration getPortIdentifiers() throws Exception {

		Class rxtx = Class.forName("gnu.io.CommPortIdentifier");
		Method getName = rxtx.getMethod("getName");

		Vector ports = new Vector();
		Enumeration enn = (Enumeration) rxtx.getMethod("getPortIdentifiers").invoke(null);
		while (enn.hasMoreElements())
			ports.add(new CommPortIdentifier((String) getName.invoke(enn.nextElement()), null, 0, null));

		return ports.elements();
	}

	public String getName(){
		return name;
	}
}
