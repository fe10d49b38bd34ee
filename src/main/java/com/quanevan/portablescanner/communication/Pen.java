/*
 * Holds a pen's id, name and box count, written by Gson under its SerializedName keys and built by
 * CommunicationManager from pen lists and pig replies. Equality, hash and order use only the id,
 * so two pens with the same id but different names or box counts count as equal.
 */
package com.quanevan.portablescanner.communication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Pen implements Serializable, Comparable<Pen>
{
    @SerializedName("Name")
    private String mName;

    @SerializedName("Id")
    private int mId;

    @SerializedName("NumBoxes")
    private int mNumBoxes;

    public Pen()
    {
    }

    public Pen(int id, String name, int numBoxes)
    {
        mId = id;
        mName = name;
        mNumBoxes = numBoxes;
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
        return mName;
    }

    @Override
    public int compareTo(Pen o)
    {
        // Sorts higher ids first: comparing pen 8 with pen 3 gives 3 - 8 = -5, so pen 8 comes
        // first.
        return o.getId() - this.mId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Pen))
        {
            return false;
        }

        return ((Pen)obj).getId() == mId;
    }

    @Override
    public int hashCode()
    {
        return mId;
    }

    /**
     * CommunicationManager drops pens whose count is zero or below when asked to remove empty
     * ones.
     */
    public int getNumBoxes()
    {
        return mNumBoxes;
    }

    public void setNumBoxes(int numBoxes)
    {
        this.mNumBoxes = numBoxes;
    }
}
