package org.norrenex.decorum;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.DataType;

/**
 * Data Type to store information necessary to find a project, build it, and find the resulting .jar
 */
public class Build extends DataType {
    /**
     * Path of a directory that found jars are copied into before being put on the output path;
     * when null the jar is used where it lies in the dist dir.
     */
    private String dest;
    private String base;
    private String dist;


    private List<Property> params = new ArrayList<Property>();
    private List<Copy> copies = new ArrayList<Copy>();

    public void setDest(String dest) {
        this.dest = dest;
    }

    /**
     * Set the base of the other project (defaults to dep name)
     *
     * @param base
     */
    public void setBase(String base) {
        this.base = base;
    }

    /**
     * Name of the dist dir in the target (defaults to 'dist')
     *
     * @param dist
     */
    public void setDistdir(String dist) {
        this.dist = dist;
    }

    /**
     * Each param is passed to the child build as a property with the same name and value.
     */
    public void addParam(Property param) {
        params.add(param);
    }

    /**
     * Each copy names a property of this project whose current value is handed to the child build
     * under the same name.
     */
    public void addCopy(Copy copy) {
        copies.add(copy);
    }

    protected String getDest() {
        return dest;
    }

    protected String getBase() {
        return base;
    }

    protected String getDistdir() {
        return dist;
    }

    protected List<Property> getParams() {
        return params;
    }

    protected List<Copy> getCopies() {
        return copies;
    }
}
