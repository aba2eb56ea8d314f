package app.log;

/**
 * One-dimensional constant-velocity Kalman filter tracking one value and its rate of change.
 */
public final class KalmanFilter {
    public double position_accuracy;
    public double position;
    public double velocity;
    public double positionVariance; // variance in position
    public double positionAndVelocityCovariance;  // covariance in position and velocity
    public double velocityVariance; // variance in velocity
    public KalmanFilter(double accuracy)
    {
        position_accuracy = accuracy;
        position = 0.0d;
        velocity = 0.0d;
        // A very large starting variance makes the first update's gain nearly 1, so the first
        // measurement is taken almost as is.
        positionVariance = 10000000000d;
        positionAndVelocityCovariance = 0.0;
        velocityVariance = accuracy;
    }

    public final void update( double positionValue, double positionAccuracy)
    {   //Update the last position. This function is called when new location data is available
        //positionAccuracy is expected as a variance
        double interval = 0.2;// since last update
        double Position1 = position + (interval * velocity);
        // Process noise scales with the step squared: accuracy 4 gives 4 × 0.04 = 0.16.
        double noiseTerm = position_accuracy * interval * interval;
        // Predicted covariance, F P Fᵀ + Q, for the constant-velocity model.
        double KalUpVarPosition1 = noiseTerm * interval * interval / 4.0 +
                (interval * interval * velocityVariance + 2 * interval * positionAndVelocityCovariance) + positionVariance;
        double KalUpCovPosVel1 = noiseTerm * interval / 2.0 +
                (interval * velocityVariance) + positionAndVelocityCovariance;
        //Calculate gain and mix predicted position and new position value
        double positionDifferenceEstimate = positionValue - Position1; // innovation
        double inverseDifferenceVariance = 1.0 / (KalUpVarPosition1 + positionAccuracy);
        double k0 = KalUpVarPosition1 * inverseDifferenceVariance;// Kalman gain
        double k1 = inverseDifferenceVariance * KalUpCovPosVel1;
        position = Position1 + (k0 * positionDifferenceEstimate);
        velocity = velocity + (k1 * positionDifferenceEstimate);
        velocityVariance = noiseTerm + velocityVariance
                - (k1 * KalUpCovPosVel1);
        // The position variance shrinks by the factor (1 - k0).
        positionVariance = KalUpVarPosition1 - (k0 * KalUpVarPosition1);
        positionAndVelocityCovariance = KalUpCovPosVel1 - (KalUpCovPosVel1 * k0);
    }
}
