// Stand-in for ro.svt.comsmartcardio.jSerialComm, the serial-port lookup of the serial smart card reader
// library (no registry serves it). The "serial devices" here are the simulated readers: one card image file
// each, named by the system property comsmartcardio.card (paths joined by the path separator, ':' on Linux).
package ro.svt.comsmartcardio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class jSerialComm {

    static final String PROPERTY = "comsmartcardio.card";

    /** The first configured device, or null when no simulated reader is configured. */
    public static String getFirstDevice() {
        List<File> devices = getDevices();
        return devices.isEmpty() ? null : devices.get(0).getPath();
    }

    static List<File> getDevices() {
        List<File> devices = new ArrayList<>();
        String value = System.getProperty(PROPERTY, "");
        for (String path : value.split(File.pathSeparator))
            if (!path.trim().isEmpty())
                devices.add(new File(path.trim()));
        return devices;
    }
}
