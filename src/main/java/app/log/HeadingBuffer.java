/*
 * Keeps a sliding window of the most recent headings, stored as radians, together with running
 * sine and cosine sums whose atan2 gives a circular mean that copes with the wrap at 360.
 * addSample updates the sums and evicts the oldest sample once the window exceeds capacity; reset
 * empties everything; the other methods read the window or the stored mean.
 */
package app.log;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HeadingBuffer{
    public final CopyOnWriteArrayList samples = new CopyOnWriteArrayList();
    public double meanRadians;
    public double sinSum;
    public double cosSum;
    public double lastValue; // 361 marks that no value has been added yet
    public final int capacity;
    public HeadingBuffer(int size)
    {
        if(size < 1) throw new IllegalArgumentException("The buffer size must be positive.");
        capacity = size;
        reset();
    }

    public final double getMeanDegrees(){
        double degrees = Math.toDegrees(meanRadians);
        return degrees < 0.0 ? degrees + 360.0 : degrees;
    }

    /**
     * Recomputes from the list, measuring each sample against the first one, so the result is an
     * offset from the first sample in (-180, 180]: samples 10 and 30 give 10.
     */
    public final double getCircularMeanDegrees(){
        double mean = 0d;
        if(samples.size() == 0) return 0d;
            else{
                double x = 0.0;
                double y = 0.0;
                double angleRef =(Double) samples.get(0);
                Iterator iterator = samples.iterator();
                while(iterator.hasNext()){
                    double angleSample = (Double) iterator.next();
                    double angleDiff = angleSample - angleRef;
                    double angleCos = Math.cos(angleDiff);
                    double angleSin = Math.sin(angleDiff);
                    x += angleCos;
                    y += angleSin;
                }
                mean = Math.atan2(y, x);
        }
        return Math.toDegrees(mean);
    }

    // Returns the mean heading and the smallest and largest deviation from it, in degrees.
    public final double[] getHeadingRange( ){
        if(samples.size()==0) return new double[] {
                0.0, 0.0, 0.0
        };
        // min and max start at zero, so min is never above 0 and max never below 0.
        double min = 0.0,max = 0.0;
        double mean = Math.toRadians(getMeanDegrees());
        synchronized(samples)
        {
            for(Iterator iterator = samples.iterator(); iterator.hasNext();)
            {
                double sample = (Double) iterator.next();
                double diff = sample - mean;
                double cos = Math.cos(diff);
                double sin = Math.sin(diff);
                // atan2 of sin and cos wraps each deviation into [-180, 180]; samples 350 and 10
                // have mean 0 and give {0, -10, 10}.
                double degrees = Math.toDegrees(Math.atan2(sin, cos));
                if(min > degrees) min = degrees;
                if(max < degrees) max = degrees;
            }

        }
        return (new double[] {
                Math.toDegrees(mean), min, max
        });
    }
    public final void reset(){
        samples.clear();
        sinSum = cosSum = 0.0d ;
        meanRadians = 0.0d;
        lastValue = 361.0d;
    }
    public final void addSample(double degrees){
        double radians = Math.toRadians( degrees);
        // The sums change incrementally, so the mean needs no pass over the list.
        sinSum += Math.sin(radians);
        cosSum += Math.cos(radians);
        meanRadians = Math.atan2(sinSum, cosSum);
        if (lastValue != 361d) GeoFormat.angleDifference(degrees, 0d);
        lastValue = GeoFormat.angleDifference(degrees, 0d);
        samples.add(radians);
        // Once the window exceeds capacity the oldest sample is dropped and its sine and cosine
        // are taken back out, keeping the sums equal to the window's contents.
        if(samples.size() > capacity)
        {
            double removedSample = (Double) samples.get(0);
            samples.remove(0);
            sinSum -= Math.sin(removedSample);
            cosSum -= Math.cos(removedSample);
            Math.toDegrees(removedSample);
        }
    }

    @Override
    public final String toString() {
        // Prints size, capacity and each sample in degrees as a float.
        java.lang.StringBuffer stringbuffer= new java.lang.StringBuffer().append("Size ").append(samples.size()).append(" max ").append(capacity).append(" [ ");
        for(Iterator iterator = samples.iterator(); iterator.hasNext(); stringbuffer.append(" "))
        {
            double d = ((Double)iterator.next()).doubleValue();
            stringbuffer.append((float)Math.toDegrees(d));
        }

        return stringbuffer.append(" ]").toString();
    }
}
