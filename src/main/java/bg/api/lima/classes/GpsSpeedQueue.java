/*
 * A bounded queue of GPS speeds that can report their average. offer and put only pass through to
 * the queue, so adding a speed never updates the average. getAvgSpeed(true) recomputes it from the
 * current contents, and getAvgSpeed(false) returns the last result, which starts at 0.
 */
package bg.api.lima.classes;

import java.util.concurrent.LinkedBlockingQueue;

public class GpsSpeedQueue extends LinkedBlockingQueue<Float> {
    private Float avgSpeed = 0f;

    public GpsSpeedQueue(int capacity) {
        super(capacity);
    }

    @Override
    public boolean offer(Float speed) {
        // Returns false without adding when the queue is already at its capacity.
        return super.offer(speed);
    }

    /**
     * Sums a copy, so the queue keeps its elements. For example, speeds 2, 4 and 6 give 12 / 3 =
     * 4. On an empty queue the result is 0f / 0, which is NaN.
     */
    private void calculateAverageSpeed() {
        int size = this.size();
        float sum = 0f;
        LinkedBlockingQueue<Float> copy = this.getCopy();
        for (int i = 0; i < size; i++) {
            float n = copy.remove();
            sum = sum + n;
        }
        avgSpeed = sum / size;
    }

    @Override
    public void put(Float speed) throws InterruptedException {
        super.put(speed);
    }

    public Float getAvgSpeed(boolean forceRecalculate) {
        if (forceRecalculate) {
            calculateAverageSpeed();
        }
        return avgSpeed;
    }

    private LinkedBlockingQueue getCopy() {
        return new LinkedBlockingQueue(this);
    }
}
