/*
 * Keeps a fixed-size ring buffer of values with a running sum, so the average of the latest values
 * needs no loop; until the buffer has wrapped once, only the written slots count.
 */
package app.log;

public final class RollingAverage {
    public final double[] cyclebufferwithsumlastword;
    public int position;
    public double sum;

    public boolean full;
    public RollingAverage(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("The buffer size must be positive.");
        } else {
            cyclebufferwithsumlastword = new double[size];
            this.clear();
        }
    }

    public final double getAverage() {
        int count;
        if (this.full) {
            count = this.cyclebufferwithsumlastword.length;
        } else {
            count = this.position;
        }

        // With size 3, adding 1 and 2 gives 3/2 = 1.5; adding 3 wraps position to 0, sets full and
        // gives 2; adding 4 then overwrites the 1, so the sum becomes 9 and the average 3.
        return count == 0 ? 0.0 : this.sum / (double)count;
    }

    public final void clear() {
        this.position = 0;
        this.sum = 0.0;
        this.full = false;

        for(int i = 0; i < this.cyclebufferwithsumlastword.length; ++i) {
            this.cyclebufferwithsumlastword[i] = 0.0;
        }

    }

    public final void add(double value) {
        if (this.position >= this.cyclebufferwithsumlastword.length) {
            this.position = 0;
        }

        // Subtracting the value being overwritten keeps sum equal to the buffer's total; slots not
        // yet written hold zero from clear.
        this.sum = this.sum - this.cyclebufferwithsumlastword[this.position] + value;
        this.cyclebufferwithsumlastword[this.position] = value;
        ++this.position;
        if (this.position == this.cyclebufferwithsumlastword.length) {
            this.position = 0;
            this.full = true;
        }

    }

    @Override
    public final String toString() {
        java.lang.StringBuffer buffer = (new java.lang.StringBuffer("Full: ")).append(this.full).append("\n");

        for(int i = 0; i < this.cyclebufferwithsumlastword.length; ++i) {
            String marker;
            // The slot at position is the next one to be overwritten and is wrapped in << >>
            // instead of brackets.
            if (i == this.position) {
                marker = "<<";
            } else {
                marker = "[";
            }

            buffer.append(marker).append(this.cyclebufferwithsumlastword[i]);
            if (i == this.position) {
                marker = ">> ";
            } else {
                marker = "] ";
            }

            buffer.append(marker);
        }

        return buffer.toString();
    }
}
