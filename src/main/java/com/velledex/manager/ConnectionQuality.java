/*
 * Buckets a speed into the first level whose value it does not exceed, checking levels from lowest
 * to highest, with negative speeds reported as UNKNOWN.
 */
package com.velledex.manager;

  /**
  *   Classifies speeds into categories by bandwidth thresholds.
  */
public enum ConnectionQuality {
    POOR(250),
    MODERATE(400),
    GOOD(650),
    EXCELLENT(1000),
    BLAZING(2200),
    FASTEST(Integer.MAX_VALUE),
    UNKNOWN(-1);

    private int value=0;
    ConnectionQuality(int value) {
        this.value = value;
    }

    /**
      * Map bandwidth to ConnectionQuality
      * @return ConnectionQuality
    */

    public static ConnectionQuality mapBandwidthQuality(double speed)
    {
        // Each bound is inclusive: 250 gives POOR, 250.5 gives MODERATE, and anything above 2200
        // gives FASTEST. NaN fails every comparison and so also ends as FASTEST.
        if(speed<0){
            return UNKNOWN;
        }if(speed<=POOR.getValue()){
            return POOR;
        }else if(speed <= MODERATE.getValue()){
            return MODERATE;
        }else if(speed <= GOOD.getValue()){
            return GOOD;
        }else if(speed <= EXCELLENT.getValue()){
            return EXCELLENT;
        }else if(speed <= BLAZING.getValue()){
            return BLAZING;
        }else{
            return FASTEST;
        }
    }

    public int getValue() {
        return value;
    }
}
