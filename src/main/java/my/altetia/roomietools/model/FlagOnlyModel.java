/*
 * Holds a single flag; isFlag returns false when it was never set.
 */
package my.altetia.roomietools.model;

public class FlagOnlyModel {

    private boolean flag;

    public boolean isFlag() {
        return flag;
    }
}
