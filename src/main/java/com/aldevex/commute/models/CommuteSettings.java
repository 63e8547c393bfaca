/*
 * Plain mutable holder that groups a CommuteType with a name, a label, a count, a limit and a
 * visibility flag. It has no logic, and each field stays null, zero or false until its setter
 * runs.
 */
package com.aldevex.commute.models;

import com.aldevex.commute.constants.CommuteType;

public class CommuteSettings
{
    /**
     * Null until setType runs; CommuteType's static helpers treat null as matching no mode.
     */
    private CommuteType type;
    private String name;
    private String label;
    private int count;
    private int limit;
    private boolean visible;

    public CommuteType getType()
    {
        return type;
    }

    public void setType(CommuteType type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
