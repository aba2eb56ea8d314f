package com.brinotor.android.nms;

import java.util.Date;

/**
 * Model that delivers information about products. Possibly the most interesting information of it is {@link #getDaysLeft()}.
 */    
public final class NMSBrinotorProduct {

    /**
     * Nothing in this class assigns these fields. getExpirationDate hands out the stored Date
     * itself.
     */
    private int daysLeft;
    private Date expirationDate;
    private boolean isTrial;
    private String name;
    
    public int getDaysLeft() {
        return daysLeft;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getName() {
        return name;
    }

    public boolean isTrial() {
        return isTrial;
    }	
}
