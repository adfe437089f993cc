/*
 * Holds one chat-style comment in public mutable fields, sorted by its time value.
 */
package bg.api.lima.classes;

public class TicketComment implements Comparable {
    public boolean left = false;
    public String message;
    public String sender;
    public String senderInfo;
    public Long time;
    public int color;

    public TicketComment(boolean left, String sender, String senderInfo, String message, Long time, int color) {
        // Stores the inverse of its argument, so new TicketComment(true, ...) gives left false;
        // toString prints !left as isOwnComment.
        this.left = !left;
        this.message = message;
        this.sender = sender;
        this.senderInfo = senderInfo;
        this.time = time;
        this.color = color;
    }

    @Override
    public String toString() {
        return " message: " + this.message + "\n sender: " + this.sender + "\n senderInfo: " + this.senderInfo +
                "\n time: "
                + this.time + "\n color: " + this.color
                + "\n isOwnComment: " + !this.left;
    }

    @Override
    public int compareTo(Object o) {
        int compareTimeStamp = 0;
        if (o instanceof TicketComment) {
            compareTimeStamp = this.time.compareTo(((TicketComment) o).time);
        }
        return compareTimeStamp;
    }
}
