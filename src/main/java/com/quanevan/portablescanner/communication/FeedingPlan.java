/*
 * Holds a feeding plan's id and name, written by Gson under its SerializedName keys and built with
 * the id-name constructor when replies are parsed. Identity is the id alone: equals, hashCode and
 * compareTo ignore the name.
 */
package com.quanevan.portablescanner.communication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FeedingPlan implements Serializable, Comparable<FeedingPlan>
{

    @SerializedName("Name")
    private String mName;

    @SerializedName("Id")
    private int mId;

    public FeedingPlan()
    {
    }

    public FeedingPlan(int id, String name)
    {
        mId = id;
        mName = name;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        this.mId = id;
    }

    @Override
    public String toString()
    {
        // Returns the name, which is null until one is set.
        return mName;
    }

    @Override
    public int compareTo(FeedingPlan o)
    {
        // Sorts higher ids first: comparing plan 5 with plan 2 gives 2 - 5 = -3, so plan 5 comes
        // first.
        return o.getId() - this.mId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof FeedingPlan))
        {
            return false;
        }

        return ((FeedingPlan)obj).getId() == mId;
    }

    @Override
    public int hashCode()
    {
        return mId;
    }
}
