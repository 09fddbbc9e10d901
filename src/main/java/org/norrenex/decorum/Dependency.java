package org.norrenex.decorum;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.DataType;

//Maybe it would make shorter code if this and Build were the same base class
public class Dependency extends DataType {
    private String name;
    private Version version;
    private String versionString;
    private boolean allowNonVersion;
    private boolean required = true;
    private Build build;

    /**
     * Nested dependencies are resolved before this one.
     */
    private List<Dependency> dependencies = new ArrayList<Dependency>();

    public void setName(String name){
        this.name = name;
    }

    /***
     * Version string (EX: 5.0 or 5.0+ or 5.0-)
     * @param version    version string
     */
    public void setVersion(String version){
        this.versionString = version;

        // A null version string would throw inside Version.
        this.version = new Version(version);
    }

    /***
     * Allows non version postfixed versions of the dependent jar to be used (EX: logging.jar)
     * (default false)
     */
    public void setAnyVersion(boolean allowNonVersion){
        this.allowNonVersion = allowNonVersion;
    }

    /***
     * Whether the dependency is required (default true)
     */
    public void setRequired(boolean required){
        this.required = required;
    }

    public void addBuild(Build build){
        this.build = build;
    }

    public void addDependency(Dependency d){
        dependencies.add(d);
    }


    protected String getName(){
        return name;
    }

    protected Version getVersion(){
        return version;
    }

    protected String getVersionString(){
        return versionString;
    }

    protected Build getBuild() {
        return build;
    }

    /**
     * Unversioned jars are accepted when anyVersion is set or no version was given at all.
     */
    protected boolean getAllowNonVersion(){
        if(allowNonVersion == true) return true;
        if(versionString == null) return true;
        return false;
    }

    protected boolean isRequired(){
        return required;
    }

    protected List<Dependency> getDependencies(){
        return dependencies;
    }
}
