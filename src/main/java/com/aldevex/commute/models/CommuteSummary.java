/*
 * Plain mutable holder for a name, an address, an integer rank and a category string, read and
 * written only through its getters and setters with no checks. The rank starts at zero and the
 * strings at null.
 */
package com.aldevex.commute.models;

public class CommuteSummary
{
    private String name;
    private String address;
    private int rank;
    private String category;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public int getRank()
    {
        return rank;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }
}
