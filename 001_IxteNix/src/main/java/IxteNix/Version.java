package IxteNix;

/**
 * A program version "VERSION.BUILD", e.g. "2.1.45"; parts are compared as numbers from the left.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String version) {
        String[] s = version.trim().split("\\.");
        parts = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            try {
                parts[i] = Integer.parseInt(s[i].trim());
            } catch (NumberFormatException ex) {
                parts[i] = 0;
            }
        }
    }

    /**
     * -1 when this version is older than the other one, 0 when equal, 1 when newer.
     */
    @Override
    public int compareTo(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            b.append(i == 0 ? "" : ".").append(parts[i]);
        }
        return b.toString();
    }
}
