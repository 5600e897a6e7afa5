package IxteNix;

/**
 * Texts of the error and status messages read by key from the language bundle.
 */
public class ErrorMessages {

    public static class Error {

        /**
         * The bundle text as it is, so that a caller can still fill its placeholders.
         */
        public static String fromMessage(String key) {
            return Main.messages.getString(key);
        }

        /**
         * The bundle text with {0} filled by arg.
         */
        public static String fromMessage(String key, Object arg) {
            return Globals.Stringformat(Main.messages.getString(key), arg);
        }
    }
}
