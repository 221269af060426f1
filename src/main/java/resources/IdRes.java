/*
 * Integer constants, one per field, all distinct, in ascending order and sharing the upper 16 bits
 * 0x7f0a.
 */
package resources;

public abstract class IdRes {
    /**
     * The fields are static but not final, so they are not compile-time constants: each read loads
     * the current value, and any code may reassign it.
     */
    public static int viewIdA = 0x7f0a003d;
    public static int viewIdB = 0x7f0a003e;
    public static int viewIdC = 0x7f0a003f;
    public static int viewIdD = 0x7f0a0040;
    public static int viewIdE = 0x7f0a0042;
    public static int viewIdF = 0x7f0a0043;
    public static int viewIdG = 0x7f0a0045;
    public static int viewIdH = 0x7f0a0049;
    public static int viewIdI = 0x7f0a004b;
    public static int viewIdJ = 0x7f0a004c;
    public static int viewIdK = 0x7f0a0051;
    public static int viewIdL = 0x7f0a0070;
    public static int viewIdM = 0x7f0a0089;
    public static int viewIdN = 0x7f0a008a;
    public static int viewIdO = 0x7f0a0090;
    public static int viewIdP = 0x7f0a0091;
    /**
     * Gaps between values are irregular; viewIdP 0x7f0a0091 and viewIdQ 0x7f0a0096 differ by 5, so
     * the values cannot be derived from field order.
     */
    public static int viewIdQ = 0x7f0a0096;
    public static int viewIdR = 0x7f0a00b0;
    public static int viewIdS = 0x7f0a010d;
    public static int viewIdT = 0x7f0a014b;
    public static int viewIdU = 0x7f0a0193;
    public static int viewIdV = 0x7f0a01c0;
    public static int viewIdW = 0x7f0a01c1;
    public static int viewIdX = 0x7f0a01c2;
    public static int viewIdY = 0x7f0a01c6;
    public static int viewIdZ = 0x7f0a01c7;
    /**
     * viewIdExtA, 0x7f0a01c8, directly follows viewIdZ, 0x7f0a01c7; the Ext suffix continues the
     * same sequence.
     */
    public static int viewIdExtA = 0x7f0a01c8;
    public static int viewIdExtB = 0x7f0a01c9;
    public static int viewIdExtC = 0x7f0a01ca;
    public static int viewIdExtD = 0x7f0a01cb;
    public static int viewIdExtE = 0x7f0a01cc;
    public static int viewIdExtF = 0x7f0a01cd;
    public static int viewIdExtG = 0x7f0a01d1;
    public static int viewIdExtH = 0x7f0a01dc;
    public static int viewIdExtI = 0x7f0a01e1;
    public static int viewIdExtJ = 0x7f0a01f2;
    public static int viewIdExtK = 0x7f0a01f3;
    public static int viewIdExtL = 0x7f0a0209;
    public static int viewIdExtM = 0x7f0a020a;
    public static int viewIdExtN = 0x7f0a0219;
    public static int viewIdExtO = 0x7f0a021a;
    public static int viewIdExtP = 0x7f0a021b;
    /**
     * viewIdExtQ holds the largest value; all values are below 0x80000000, so each stays a
     * positive int.
     */
    public static int viewIdExtQ = 0x7f0a021e;
}
