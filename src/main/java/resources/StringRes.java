/*
 * Four distinct integer constants in ascending order, static but not final, so reads see the
 * current, reassignable value.
 */
package resources;

public abstract class StringRes {
    public static int stringA = 0x7f130004;
    public static int stringB = 0x7f130245;
    public static int stringC = 0x7f130251;
    public static int stringD = 0x7f130252;
}
