package com.quanevan.portablescanner.communication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Pig group identified by Id. equals compares Id only, and toString gives the name for display.
 * A pig without a group holds a Group whose Id and name are null.
 */
public class Group implements Serializable
{
    @SerializedName("Name")
    private String mName;

    @SerializedName("Id")
    private Integer mId;

    public Group(Integer id, String name)
    {
        mId = id;
        mName = name;
    }

    public String getName()
    {
        return mName;
    }

    public Integer getId()
    {
        return mId;
    }

    @Override
    public String toString()
    {
        return mName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Group))
        {
            return false;
        }

        // Integer ids are compared by value, so ids past 127 match too.
        final Integer id = ((Group)obj).getId();
        return id == null ? mId == null : id.equals(mId);
    }

    @Override
    public int hashCode()
    {
        return mId == null ? 0 : mId;
    }
}
