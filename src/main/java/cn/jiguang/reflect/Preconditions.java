package cn.jiguang.reflect;

/**
 * Argument checks of the reflection helpers.
 */
final class Preconditions {

    private Preconditions() {
    }

    // refuses the call with an IllegalArgumentException whose message is the formatted message
    static void checkArgument(boolean expression, String message, Object... values) {
        if (!expression) {
            // A null message formats as ""; values fill the String.format placeholders.
            throw new IllegalArgumentException(String.format(message == null ? "" : message, values));
        }
    }
}
