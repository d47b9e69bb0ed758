package kd.bos.dataentity.resource;

/* Stand-in for the host platform (kd.bos): resource texts; returns the given text with {n} args filled in. */
public class ResManager {
    public static String loadKDString(String text, String id, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
