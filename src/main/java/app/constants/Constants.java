/*
 * Holds a shared integer constant, NONE, whose value is zero.
 */
package app.constants;

public final class Constants {
    public static final int NONE = 0;
}
