/*
 * Value object for a proximity alert about a ticket or a road object, carrying a title, an id, a
 * type, radius text and a timestamp in milliseconds. Identity is id plus type, so sets and maps
 * treat two alerts for the same object as one.
 */
package bg.api.lima.classes;

public class ProximityNotification {

    String title;
    int id;
    private final long timestamp;
    private Type type;
    private String radius;

    public enum Type {
        TICKET_OBJECT,
        ROAD_OBJECT
    }

    public ProximityNotification(String title, int id, Type type, long timestampInMillis, String radius) {
        this.title = title;
        this.id = id;
        this.timestamp = timestampInMillis;
        this.type = type;
        this.radius = radius;
    }

    public String getRadius() {
        return radius;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    /**
     * Title, timestamp and radius are ignored: two alerts with id 7 and ROAD_OBJECT are equal
     * whatever their times, while id 7 with TICKET_OBJECT is a different alert.
     */
    @Override
    public boolean equals(Object that) {
        if (that instanceof ProximityNotification) {
            return (this.id == ((ProximityNotification) that).getId()) && this.type == ((ProximityNotification) that).getType();
        }
        return false;
    }

    /**
     * From id and type, as equals, so equal notifications hash alike.
     */
    @Override
    public int hashCode() {
        return 31 * id + (type == null ? 0 : type.hashCode());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " id: " + this.getId() + "\n title: " + this.title +
                "\n type: " + this.type + " radius: " + radius + " timestamp: " + timestamp;
    }
}
