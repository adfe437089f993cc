/*
 * Holds one chat message: the sender, the sender info, the text, the time and which side it shows
 * on. The natural ordering is by timestamp, oldest first.
 */
package bg.api.lima.classes;

public class ChatMessage implements Comparable {
    private String sender;
    private String senderInfo;
    private String text;
    /**
     * Boxed from the long constructor argument, so it is never null and compareTo can call it
     * directly.
     */
    private Long timestamp;
    private boolean left;

    public ChatMessage(String sender, String senderInfo, String text, long timestamp, boolean left) {

        this.sender = sender;
        this.senderInfo = senderInfo;
        this.text = text;
        this.timestamp = timestamp;
        this.left = left;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderInfo() {
        return senderInfo;
    }

    public String getText() {
        return this.text;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isLeft() {
        return this.left;
    }

    @Override
    public String toString() {
        return "Text: " + text +
                "\ntimestamp: " + timestamp +
                "\nsender: " + sender +
                "\nsenderInfo: " + senderInfo + "\n";
    }

    @Override
    public int compareTo(Object that) {
        // Compares timestamps in ascending order. Comparing with anything that is not a
        // ChatMessage throws a ClassCastException.
        return timestamp.compareTo(((ChatMessage) that).getTimestamp());
    }
}
