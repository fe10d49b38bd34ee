/*
 * Carries everything the server reports about one pig, and is the object sent back by updatePig
 * and addPig. Each field's SerializedName matches the JSON key CommunicationManager reads when
 * parsing a reply and the key Gson writes when sending one. The related feeding plan, pen and
 * group are held as their own objects, and the dates stay null when the server gives none. IsNew
 * treats a zero id as a pig not yet stored.
 */
package com.quanevan.portablescanner.communication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class PigInformation implements Serializable
{
    @SerializedName("Id")
    private int id;

    /**
     * Starts empty rather than null; addPig refuses a pig whose transponder is still empty.
     */
    @SerializedName("Transponder")
    private String transponder = "";

    @SerializedName("BoxNumber")
    private String boxNumber;

    @SerializedName("Number")
    private int number;

    /**
     * Stay null on a fresh object; a pig parsed from a reply always has a feeding plan and a pen,
     * and a Group object even when the server sent none.
     */
    @SerializedName("Group")
    private Group group = null;

    @SerializedName("Pen")
    private Pen pen = null;

    @SerializedName("FeedingPlan")
    private FeedingPlan feedingPlan = null;

    /**
     * Parsed from yyyy-MM-dd text; left null when the reply gives an empty or "null" value.
     */
    @SerializedName("InseminationDate")
    private Date inseminationDate = null;

    @SerializedName("FarrowingDate")
    private Date farrowingDate = null;

    @SerializedName("WeaningDate")
    private Date weaningDate = null;

    @SerializedName("DaysPregnant")
    private int daysPregnant;

    @SerializedName("FeedRemaining")
    private double feedRemaining;

    @SerializedName("FeedRemainingAllocated")
    private double feedRemainingAllocated;

    @SerializedName("FeedRemainingYesterday")
    private double feedRemainingYesterday;

    @SerializedName("FeedRemainingYesterdayAllocated")
    private double feedRemainingYesterdayAllocated;

    /**
     * Starts empty; a parsed pig takes the server's unit text.
     */
    @SerializedName("Unit")
    private String unit = "";

    /**
     * Always shows exactly two decimals with the device locale's separators: 3.5 becomes "3.50" in
     * a US locale and "3,50" in a German one.
     */
    public static String formatFeed(double feed)
    {
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        return format.format(feed);
    }

    public FeedingPlan getFeedingPlan()
    {
        return feedingPlan;
    }

    public void setFeedingPlan(FeedingPlan feedingPlan)
    {
        this.feedingPlan = feedingPlan;
    }

    public Group getGroup()
    {
        return group;
    }

    public void setGroup(Group group)
    {
        this.group = group;
    }

    public Pen getPen()
    {
        return pen;
    }

    public void setPen(Pen pen)
    {
        this.pen = pen;
    }

    public Date getInseminationDate()
    {
        return inseminationDate;
    }

    public void setInseminationDate(Date inseminationDate)
    {
        this.inseminationDate = inseminationDate;
    }

    public Date getFarrowingDate()
    {
        return farrowingDate;
    }

    public void setFarrowingDate(Date farrowingDate)
    {
        this.farrowingDate = farrowingDate;
    }

    public Date getWeaningDate()
    {
        return weaningDate;
    }

    public void setWeaningDate(Date weaningDate)
    {
        this.weaningDate = weaningDate;
    }

    public int getDaysPregnant()
    {
        return daysPregnant;
    }

    public void setDaysPregnant(int daysPregnant)
    {
        this.daysPregnant = daysPregnant;
    }

    public double getFeedRemaining()
    {
        return feedRemaining;
    }

    public void setFeedRemaining(double feedRemaining)
    {
        this.feedRemaining = feedRemaining;
    }

    public double getFeedRemainingAllocated()
    {
        return feedRemainingAllocated;
    }

    public void setFeedRemainingAllocated(double feedRemainingAllocated)
    {
        this.feedRemainingAllocated = feedRemainingAllocated;
    }

    public double getFeedRemainingYesterday()
    {
        return feedRemainingYesterday;
    }

    public void setFeedRemainingYesterday(double feedRemainingYesterday)
    {
        this.feedRemainingYesterday = feedRemainingYesterday;
    }

    public double getFeedRemainingYesterdayAllocated()
    {
        return feedRemainingYesterdayAllocated;
    }

    public void setFeedRemainingYesterdayAllocated(double feedRemainingYesterdayAllocated)
    {
        this.feedRemainingYesterdayAllocated = feedRemainingYesterdayAllocated;
    }

    public String getUnit()
    {
        return unit;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getTransponder()
    {
        return transponder;
    }

    public void setTransponder(String transponder)
    {
        this.transponder = transponder;
    }

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public String getBoxNumber()
    {
        return boxNumber;
    }

    public void setBoxNumber(String boxNumber)
    {
        this.boxNumber = boxNumber;
    }

    /**
     * True for a zero id; pigFromJson never returns such a pig, so a pig taken from a reply never
     * reports new.
     */
    public boolean IsNew()
    {
        return id == 0;
    }
}
