/*
 * Holds static final constants: seven single-letter boolean flags, all false, a SERVER selector
 * set to 1, and two endpoint strings.
 */
package my.altetia.roomietools.utils;

public class D {
    public static final boolean D = false;
    public static final boolean V = false;
    public static final boolean H = false;
    public static final boolean T = false;
    public static final boolean N = false;

    public static final int SERVER = 1;
    public static final String SERVER_URL = "service.example/api";

    public static final String REPORT_URL = "https://service.example/api/crashreport?report=this";
    public static final boolean B = false;
    public static final boolean F = false;
}
