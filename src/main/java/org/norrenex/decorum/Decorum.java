/*
 * Resolves each declared dependency to one or more jar files and publishes them as an Ant path
 * reference named "path." plus the task id. init registers a DepBuildListener, and the listener
 * runs processDependencies once, at the first target that is not excluded. For each dependency,
 * its nested dependencies are handled first. Then a versioned jar is looked for in the libdirs;
 * failing that, the dependency's own project is built with its "jar" target when its tree has
 * changed, and jars are collected from its dist dir. Each jar found is added to outPath, and unmet
 * required dependencies are reported together as one BuildException.
 */
package org.norrenex.decorum;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.Path;

public class Decorum extends Task {
    /**
     * Library directories, searched in the order they were appended by setLibdir and addLibdir.
     */
    private Path searchPath;
    /**
     * Accumulates every resolved jar across all dependencies; exposed under "path." plus id by
     * processDependencies.
     */
    private Path outPath;
    private String id;
    private List<Dependency> dependencies = new ArrayList<Dependency>();
    /**
     * Shared by every VersionFilter, which orders version strings through it.
     */
    private static Comparator versionComparator = new VersionComparator();
    /**
     * Set by the listener so dependency processing runs at most once per build, even though
     * targetStarted fires for every target.
     */
    private boolean done;
    private String excludes;
    /**
     * Set by the listener when a target named in excludesChecks starts; once true, no later target
     * clears it.
     */
    private boolean skipBuild;
    private String excludesChecks;

    @Override
    public void init(){

        Project proj = getProject();
        searchPath = new Path(proj);
        outPath = new Path(proj);

        //The way dependencies get enforced is when ant knows about any BuildListeners work
        //so, we need to try to add ourselves once, and only once
        for(Object o : proj.getBuildListeners()){
            if(o.getClass().getName().equals("org.norrenex.decorum.Decorum$DepBuildListener")){
                try{
                    // The listener's base directory and id are read by reflection, so only the
                    // class name has to match.
                    File path = (File)o.getClass().getMethod("getPath").invoke(o);
                    String name = (String)o.getClass().getMethod("getId").invoke(o);
                    if(!path.equals(proj.getBaseDir()) || name.equals(name)) continue;
                    //We've found ourself as a build listener already, so exit
                    return;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        proj.addBuildListener(new DepBuildListener());
    }

    public void setId(String id){
        this.id = id;
    }

    public void setLibdir(Path libdir){
        searchPath.append(libdir);
    }

    public void setExcludes(String excludes){
        this.excludes = excludes;
    }

    public void setExcludeschecks(String excludesChecks){
        this.excludesChecks = excludesChecks;
    }

    public void addLibdir(Path libdir){
        searchPath.append(libdir);
    }

    public void addDependency(Dependency dep){
        dependencies.add(dep);
    }

    /**
     * Returns error messages instead of throwing, so every unmet dependency in the tree is
     * reported at once. Sub-dependencies are resolved first and their jars enter outPath before
     * this one's.
     */
    private List<String> processDependency(Dependency dep){
        List<String> errors = new ArrayList<String>();

        for(Dependency subdep : dep.getDependencies()){
            errors.addAll(processDependency(subdep));
        }

        // Each call gets a new filter, because VersionFilter keeps the highest version it has
        // accepted so far.
        VersionFilter filter = new VersionFilter(dep.getName(),dep.getVersion(),dep.getAllowNonVersion());

        // The first library directory holding any matching jar wins; in that case no build of the
        // other project is attempted.
        for(String lib : searchPath.list()){
            File libpath = new File(lib);
            File[] liblist = libpath.listFiles(filter);

            //listFiles returns null instead of a zero length array if IO errors happen or this is not a dir
            if(liblist == null || liblist.length == 0) continue;

            // Only the last accepted file is taken. The filter accepts a file only when its
            // version beats every one accepted before it, so the last is the highest. Example:
            // listing order foo-1.2.jar, foo-1.10.jar, foo-1.5.jar accepts 1.2, then 1.10, and
            // rejects 1.5, giving foo-1.10.jar.
            File dep_jar = liblist[liblist.length-1];
            Path p = new Path(getProject());
            p.setPath(dep_jar.getPath());
            outPath.add(p);

            return errors;
        }

        Build build = dep.getBuild();
        if(null != build){

            String otherBase = build.getBase();
            // Base directory precedence: property decorum.<name>.basedir, then the build's base
            // attribute, then decorum.basedir joined with the dependency name. Example: dependency
            // "logging" with neither property set and no base resolves to ../logging.
            String baseOverride = getProject().getProperty("decorum."+dep.getName()+".basedir");
            String depBase = getProject().getProperty("decorum.basedir");


            if(null == depBase){
                depBase = "..";
            }


            File _otherBase;

            if(null != baseOverride){
                _otherBase = new File(baseOverride);
            }else if(null != otherBase){
                _otherBase = new File(otherBase);
            }else{
                _otherBase = new File(new File(depBase), dep.getName());
            }

            // For an optional dependency, a missing base or build file ends processing silently
            // with no jar added.
            if(!_otherBase.isDirectory()){
                if(dep.isRequired()){
                    errors.add("Dependency "+dep.getName()+" failed: Base "+_otherBase.getPath()+" does not exist or is not a readable directory");
                }
                return errors;
            }

            File buildFile = new File(_otherBase, "build.xml");

            if(!buildFile.exists()){
                if(dep.isRequired()){
                    errors.add("Dependency "+dep.getName()+" failed: Build file "+buildFile.getPath()+" does not exist");
                }
                return errors;
            }

            // -1 stands for an unknown time; either time being negative makes the check at 273
            // choose to build.
            long libTime = -1;

            long outputTime = -1;


            // With checks skipped, no build runs and no timestamps are read, but jars already in
            // the dist dir are still collected below.
            if(skipBuild){
                System.out.println("*** Skipping checks for "+dep.getName()+" ***");
            }else{

                Ant ant = (Ant)getProject().createTask("ant");

                // Copy entries forward this project's current value of the named property to the
                // child build.
                for(Copy p : build.getCopies()){
                    // A property unset here stays unset in the child build.
                    if(null == getProject().getProperty(p.getProperty())) continue;
                    Property newProp = ant.createProperty();
                    newProp.setName(p.getProperty());
                    newProp.setValue(getProject().getProperty(p.getProperty()));
                }

                for(Property p : build.getParams()){
                    Property newProp = ant.createProperty();
                    newProp.setName(p.getName());
                    newProp.setValue(p.getValue());
                }

                // Only the forwarded Copy values and the explicit params reach the child build,
                // because inheritance of this project's properties is turned off.
                ant.setInheritAll(false);
                ant.setDir(_otherBase);
                ant.setAntfile(buildFile.getAbsolutePath());
                ant.setTarget("jar");

                // libTime is the modification time of the first jar listed in the dist dir;
                // outputTime is only computed when such a jar exists.
                libTime = getJarModificationTime(build.getDistdir(),_otherBase,dep.getName());

                if(libTime >= 0){
                    outputTime = getMaxModificationTime(_otherBase,libTime);
                }


                // Up to date means nothing under the base directory is newer than the jar. The jar
                // lies inside that tree, but its own time equals libTime, so it does not count as
                // newer.
                if(outputTime >= 0 && libTime >= 0 && outputTime <= libTime ){
                    System.out.println("*** "+dep.getName()+" is up-to-date ***");
                }else{
                    System.out.println("+++ ["+dep.getName()+"] +++");
                    System.out.println("*** Building "+dep.getName()+" using "+buildFile.getPath()+" ***");

                    ant.execute();
                }
            }

            String distdirName = build.getDistdir();

            File distdir = new File(_otherBase,distdirName == null ? "dist" : distdirName);

            ProjectFilter projFilter = new ProjectFilter(dep.getName());

            // The dist dir is checked again after a possible build, since the build may have just
            // created it.
            if(!distdir.isDirectory() || !distdir.canRead()){
                if(dep.isRequired()){
                    errors.add("Dependency "+dep.getName()+" failed: Distribution dir "+distdir.getPath()+" does not exist or is not a readable directory");
                }

                return errors;
            }

            boolean gotIt = false;

            // ProjectFilter accepts every jar whose name starts with the dependency name, so
            // several files may be added here. Example: "foo" accepts both foo.jar and
            // foo-1.0.jar.
            for(File proj : distdir.listFiles(projFilter)){
                gotIt = true;

                if(build.getDest() != null){
                    // A relative dest is resolved by java.io.File against the JVM working
                    // directory, not the project base directory.
                    File dest = new File(build.getDest());
                    if(!dest.isDirectory()){
                        if(dep.isRequired()){
                            errors.add("Dependency "+dep.getName()+" failed: Destination "+dest.getPath()+" does not exist or is not a readable directory");
                        }
                        return errors;
                    }

                    // The jar is copied into dest, and the path entry points at the copy rather
                    // than at the dist dir.
                    org.apache.tools.ant.taskdefs.Copy copyTask = (org.apache.tools.ant.taskdefs.Copy)getProject().createTask("copy");

                    copyTask.setFile(proj);
                    copyTask.setTodir(dest);
                    copyTask.execute();

                    Path p = new Path(getProject());
                    p.setPath(new File(dest, proj.getName()).getPath());

                    outPath.add(p);

                }else{
                    Path p = new Path(getProject());
                    p.setPath(proj.getPath());
                    outPath.add(p);
                }
            }

            if(!skipBuild){
                // The closing marker is printed only when the build branch ran, since this
                // condition is the negation of the up-to-date test at 273.
                if(outputTime < 0 || libTime < 0 || outputTime > libTime ){
                    System.out.println("--- ["+dep.getName()+"] ---");
                }
            }

            // If the dist dir held no matching jar, control falls through to the not-met error
            // below.
            if(gotIt) return errors;
        }

        if(dep.isRequired()){
            errors.add("Dependency "+dep.getName()+" "+(dep.getVersion() == null ? "" : dep.getVersionString())+" not met.");
        }

        return errors;
    }

    /**
     * Returns the time of the first matching jar in the listing order of the dist dir, or -1 when
     * the dir is unreadable or holds no match.
     */
    private long getJarModificationTime(String distdirName, File _otherBase, String projectName) {
        File distdir = new File(_otherBase,distdirName == null ? "dist" : distdirName);

        ProjectFilter projFilter = new ProjectFilter(projectName);

        if(!distdir.isDirectory() || !distdir.canRead()){
            //No readable dist dir, return negative
            return -1;
        }

        for(File proj : distdir.listFiles(projFilter)){
            return proj.lastModified();
        }

        return -1;
    }

    /**
     * Returns the first modification time found that is newer than libTime, without walking the
     * rest of the tree. Otherwise it returns the largest time seen, which is at most libTime, or
     * -1 if nothing was visited.
     */
    private long getMaxModificationTime(File _otherBase, long libTime) {
        // A breadth-first search
        Queue<File> q = new LinkedList<File>();
        q.add(_otherBase);
        long max = -1;
        File f;

        // while q is not empty
        while(null != ( f = q.poll()) ){
            long t = f.lastModified(); // get the time of the current file

            // if the time is bigger than the library time
            // return.
            if(t > libTime){
                return t;
            }

            // maintain the max time
            if(t > max){
                max = t;
            }

            //We found a dir, search it
            if(f.isDirectory()){
                // listFiles returns null on an unreadable directory, whose contents are then skipped.
                File[] children = f.listFiles();
                if(null != children) q.addAll(Arrays.asList(children));
            }
        }

        return max;
    }

    /**
     * Must run after all dependencies and libdirs are configured. The reference is registered even
     * when errors are returned, holding whatever jars were resolved.
     */
    public List<String> processDependencies() throws BuildException{
        List<String> errors = new ArrayList<String>();
        for(Dependency dep : dependencies){
            errors.addAll(processDependency(dep));
        }

        getProject().addReference("path."+id,outPath);

        return errors;
    }

    /**
     * Stateful: maxFoundVersion makes accept return true only for versions strictly above every
     * earlier accepted one. One instance must therefore serve a single dependency lookup.
     */
    protected static class VersionFilter implements FileFilter{
        private String name;
        private Version version;
        private boolean allowNonVersion;
        private String maxFoundVersion;

        public VersionFilter(String name, Version version, boolean allowNonVersion) {
            this.name  = name;
            this.version  = version;
            this.allowNonVersion  = allowNonVersion;
        }


        public boolean accept(File file) {
            String ver = doAccept(file);
            if(null == ver) return false;
            // A jar whose version ties the current best is rejected, so the earlier-listed file of
            // two equal versions is kept.
            if(maxFoundVersion != null && versionComparator.compare(ver,maxFoundVersion) <= 0) return false;
            maxFoundVersion = ver;
            return true;
        }

        /**
         * Returns the version part of a matching jar name, or null when the file does not match.
         * The bare jar yields the empty string, which the comparator ranks equal to "0".
         */
        public String doAccept(File file) {
            if(file.isDirectory()) return null;

            String fileName = file.getName();

            if(null == fileName) return null;

            if(fileName.equals(name+".jar")) return allowNonVersion ? "" : null;

            if(!fileName.startsWith(name+"-")) return null;
            // Needs a digit right after the dash, so "foo-api.jar" is not taken as a version of
            // "foo". A name of exactly "foo-" would pass the startsWith check and index past
            // the dash.
            if(!Character.isDigit(fileName.charAt(name.length()+1))) return null;
            if(!fileName.endsWith(".jar")) return null;

            // Strips the name, the dash and ".jar". Example: name "foo" and file "foo-1.2.3.jar"
            // give "1.2.3".
            String nVer = fileName.substring(name.length()+1,fileName.length()-4);

            if(null == version) return nVer;

            // A spec ending in "-" sets only the highest version, giving an inclusive upper bound;
            // one ending in "+" gives an inclusive lower bound.
            if(null == version.getLowestVersion()){
                return versionComparator.compare(nVer,version.getHighestVersion()) <= 0 ? nVer : null;
            }
            if(null == version.getHighestVersion()){
                return versionComparator.compare(nVer,version.getLowestVersion()) >= 0 ? nVer : null;
            }

            // A plain spec sets both bounds to the same string, so this is an exact match under
            // the comparator. Example: "1.2" also matches "1.2.0".
            return versionComparator.compare(nVer,version.getLowestVersion()) == 0 ? nVer : null;
        }
    }

    protected static class ProjectFilter implements FileFilter{
        private String name;

        public ProjectFilter(String name) {
            this.name = name;
        }

        public boolean accept(File file) {
            if(file.isDirectory()) return false;
            String fileName = file.getName();
            if(null == fileName)return false;
            return fileName.startsWith(name) && fileName.endsWith(".jar");
        }
    }

    /**
     * An inner class, so it reads the enclosing task's id, excludes, excludesChecks and done, and
     * sets its skipBuild.
     */
    public class DepBuildListener implements BuildListener{

        public File getPath(){
            return getProject().getBaseDir();
        }

        public String getId(){
            return id;
        }

        public void buildStarted(BuildEvent buildEvent) {
        }

        public void buildFinished(BuildEvent buildEvent) {

        }

        /**
         * An excluded target returns before done is set, so dependencies are still processed at
         * the next target that is not excluded.
         */
        public void targetStarted(BuildEvent buildEvent) {

            String targetName = buildEvent.getTarget().getName();

            if(excludes != null){
                // The list is split on commas without trimming, so "a, b" yields " b", which never
                // equals a target named "b".
                String[] excludedTargets = excludes.split(",");

                for (String excludedTarget : excludedTargets) {
                    if (targetName.equals(excludedTarget)) {
                        //If we've been excluded, exit early
                        return;
                    }
                }
            }

            if(excludesChecks != null){
                String[] excludedCheckTargets = excludesChecks.split(",");

                for (String excludedCheckTarget : excludedCheckTargets) {
                    if (targetName.equals(excludedCheckTarget)) {
                        skipBuild = true;
                    }
                }
            }

                    if(!done){
                        done = true;
                        List<String> errors = processDependencies();
                        if(!errors.isEmpty()){
                            StringBuffer sb = new StringBuffer();

                            for(String e : errors){
                                sb.append(e);
                                sb.append("\n");
                            }

                            // Throwing from the listener aborts the build before the starting
                            // target runs.
                            throw new BuildException("Dependencies Not Met:\n"+sb);
                        }
                    }
        }

        public void targetFinished(BuildEvent buildEvent) {

        }

        public void taskStarted(BuildEvent buildEvent) {

        }

        public void taskFinished(BuildEvent buildEvent) {

        }

        public void messageLogged(BuildEvent buildEvent) {

        }
    }
}
