/*
 * Plain data holder for one adjustment entry: its own id, the ids of its feeding plan and its
 * strategy spread, an hour, an amount next to its original amount, and an enabled flag. Each
 * field's SerializedName gives the JSON key Gson uses to read or write it. The empty constructor
 * leaves every value at zero or false until set.
 */
package com.quanevan.portablescanner.communication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StrategySpreadAdjustment implements Serializable
{
    @SerializedName("Id")
    private int id;

    /**
     * Links to a feeding plan by id only; no FeedingPlan object is held.
     */
    @SerializedName("FeedingPlanId")
    private int feedingPlanId;

    @SerializedName("StrategySpreadId")
    private int strategySpreadId;

    @SerializedName("OriginalAmount")
    private int originalAmount;

    @SerializedName("Enabled")
    private boolean enabled;

    @SerializedName("Hour")
    private int hour;

    @SerializedName("Amount")
    private int amount;

    public StrategySpreadAdjustment()
    {
    }

    /**
     * Arguments follow the field order; since most are ints, swapping two of them still compiles.
     */
    public StrategySpreadAdjustment(int id, int feedingPlanId, int strategySpreadId, int originalAmount, boolean enabled, int hour, int amount)
    {
        this.id = id;
        this.feedingPlanId = feedingPlanId;
        this.strategySpreadId = strategySpreadId;
        this.originalAmount = originalAmount;
        this.enabled = enabled;
        this.hour = hour;
        this.amount = amount;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getFeedingPlanId()
    {
        return feedingPlanId;
    }

    public void setFeedingPlanId(int feedingPlanId)
    {
        this.feedingPlanId = feedingPlanId;
    }

    public int getStrategySpreadId()
    {
        return strategySpreadId;
    }

    public void setStrategySpreadId(int strategySpreadId)
    {
        this.strategySpreadId = strategySpreadId;
    }

    public int getOriginalAmount()
    {
        return originalAmount;
    }

    public void setOriginalAmount(int originalAmount)
    {
        this.originalAmount = originalAmount;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int getHour()
    {
        return hour;
    }

    public void setHour(int hour)
    {
        this.hour = hour;
    }

    public int getAmount()
    {
        return amount;
    }

    public void setAmount(int amount)
    {
        this.amount = amount;
    }
}
