package org.norrenex.decorum;

import org.apache.tools.ant.types.DataType;

/**
 * Names one property to forward from the calling project into a dependency's child build.
 */
public class Copy extends DataType {
    private String property;

    public void setProperty(String property) {
        this.property = property;
    }

    /**
     * The value is read at build time, so an unset property is not forwarded.
     */
    protected String getProperty() {
        return property;
    }
}
