/*
 * Integer constants, one per field, all distinct, in ascending order and sharing the upper 16 bits
 * 0x7f04.
 */
package resources;

public abstract class AttrRes {
    /**
     * The fields are static but not final, so they are not compile-time constants: readers load
     * the current value at runtime, and any code may assign a new one.
     */
    public static int attrA = 0x7f040002;
    public static int attrB = 0x7f040003;
    public static int attrC = 0x7f040005;
    public static int attrD = 0x7f040009;
    public static int attrE = 0x7f04000a;
    public static int attrF = 0x7f040018;
    public static int attrG = 0x7f04001c;
    public static int attrH = 0x7f04001f;
    public static int attrI = 0x7f040020;
    public static int attrJ = 0x7f04002d;
    public static int attrK = 0x7f04002e;
    public static int attrL = 0x7f04002f;
    public static int attrM = 0x7f040041;
    public static int attrN = 0x7f0400a1;
    public static int attrO = 0x7f0400b3;
    public static int attrP = 0x7f0400be;
    public static int attrQ = 0x7f0400ee;
    public static int attrR = 0x7f0400f0;
    public static int attrS = 0x7f0400f2;
    public static int attrT = 0x7f0400f3;
    public static int attrU = 0x7f0400f4;
    public static int attrV = 0x7f04010e;
    public static int attrW = 0x7f040125;
    public static int attrX = 0x7f040175;
    public static int attrY = 0x7f040190;
    public static int attrZ = 0x7f040196;
    /**
     * The attrExt fields continue the same ascending sequence after attrZ; the suffix does not
     * mark a separate range.
     */
    public static int attrExtA = 0x7f040231;
    public static int attrExtB = 0x7f0402ba;
    public static int attrExtC = 0x7f0402bb;
    public static int attrExtD = 0x7f04035a;
    public static int attrExtE = 0x7f040388;
    public static int attrExtF = 0x7f04038a;
    public static int attrExtG = 0x7f0403b9;
    public static int attrExtH = 0x7f0403ba;
    public static int attrExtI = 0x7f0403f3;
    public static int attrExtJ = 0x7f040424;
    public static int attrExtK = 0x7f04046e;
    public static int attrExtL = 0x7f0404aa;
    /**
     * Every value is below 0x80000000, so all of them stay positive as Java ints.
     */
    public static int attrExtM = 0x7f0404ab;
}
