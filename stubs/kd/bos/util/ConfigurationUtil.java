package kd.bos.util;

/* Stand-in for the host platform (kd.bos): configuration read from the system properties. */
public class ConfigurationUtil {
    public static String getString(String key) {
        return System.getProperty(key);
    }
}
