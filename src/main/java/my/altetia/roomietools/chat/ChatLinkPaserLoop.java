/*
 * Immutable pair of a bold flag and an index, set once in the constructor and read through two
 * getters.
 */
package my.altetia.roomietools.chat;

public class ChatLinkPaserLoop {

    private boolean bold;
    private int index;

    public ChatLinkPaserLoop(boolean bold, int index) {
        this.bold = bold;
        this.index = index;
    }

    public boolean isBold() {
        return bold;
    }

    public int getIndex() {
        return index;
    }
}
