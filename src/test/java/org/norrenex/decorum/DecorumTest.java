/*
 * Tests the decorum Ant task end to end, using fake jars and small sibling build projects written
 * under a temporary folder. load writes a one-file Ant project that declares the task and sets the
 * root and decorum.basedir user properties. run then executes a target and reads the path.x
 * reference back as paths relative to that folder. The assertions pin down the order of resolved
 * jars, which siblings are built and where, which properties reach them, and the exact failure
 * message. Each run uses a fresh Project, so only files on disk carry state between runs.
 */
package org.norrenex.decorum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecorumTest {
    // Under target/ so that a base relative to the working directory can reach it.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

    @Test
    public void findsLibraryJarsByNameAndVersion() throws IOException {
        // Empty files suffice because only file names are matched; lib2 holds the only
        // two-1.0.jar, so that entry can only come from the nested libdir.
        for (String jar : new String[] {"lib1/v-1.9.jar", "lib1/v-1.10.jar", "lib1/v-2.0.jar", "lib1/plain.jar",
                "lib1/two-api.jar", "lib2/two-1.0.jar", "lib1/parent-1.0.jar", "lib1/child-1.0.jar"}) {
            write(jar, "");
        }
        List<String> path = run("go", "<decorum id='x' libdir='${root}/lib1'><libdir path='${root}/lib2'/>"
                + "<dependency name='v' version='1.9+'/><dependency name='v' version='1.10-'/><dependency name='v' version='1.9'/>"
                + "<dependency name='plain' version='1.0' anyversion='true'/><dependency name='plain' version='1.0' required='false'/>"
                + "<dependency name='two'/><dependency name='parent'><dependency name='child'/></dependency></decorum>");
        // Expected order: 1.9+ takes v-2.0, the highest, because parts compare as numbers (2.0 >
        // 1.10 > 1.9). 1.10- takes 1.10 and 1.9 takes itself. Two plain dependencies yield a
        // single entry. The nested child is listed before its enclosing parent.
        assertEquals(Arrays.asList("lib1/v-2.0.jar", "lib1/v-1.10.jar", "lib1/v-1.9.jar", "lib1/plain.jar",
                "lib2/two-1.0.jar", "lib1/child-1.0.jar", "lib1/parent-1.0.jar"), path);
    }

    @Test
    public void buildsSiblingProjects() throws IOException {
        for (String dir : new String[] {"sibs/a", "sibs/b", "other/b", "sibs/c", "other/c", "rel/d"}) {
            sibling(dir);
        }
        // dest must already exist; reportsEachUnmetRequiredDependency shows that a missing
        // destination fails the dependency.
        new File(tmp.getRoot(), "dest").mkdir();
        // Sibling a has no base, so it resolves from decorum.basedir as sibs/a. The
        // decorum.c.basedir property wins over c's explicit base, so the expected path is sibs/c,
        // not other/c. b has no such property and keeps other/b.
        List<String> path = run("go", "<property name='c' value='copied'/><property name='secret' value='kept'/>"
                + "<property name='decorum.c.basedir' value='${root}/sibs/c'/><decorum id='x'>"
                + "<dependency name='a'><build dest='${root}/dest'><param name='p' value='given'/><copy property='c'/><copy property='unset'/></build></dependency>"
                + "<dependency name='b'><build base='${root}/other/b'/></dependency>"
                + "<dependency name='c'><build base='${root}/other/c'/></dependency>"
                + "<dependency name='d'><build base='" + tmp.getRoot().getPath() + "/rel/d'/></dependency></decorum>");
        assertEquals(Arrays.asList("dest/a-1.jar", "other/b/dist/b-1.jar", "sibs/c/dist/c-1.jar", "rel/d/dist/d-1.jar"), path);
        assertTrue(new File(tmp.getRoot(), "dest/a-1.jar").isFile());
        // p arrives as a param and c is copied. secret is neither passed nor copied, so the
        // child's echo leaves ${secret} unexpanded, and copying the unset property adds nothing.
        assertEquals("given|copied|${secret}", new String(Files.readAllBytes(new File(tmp.getRoot(), "sibs/a/seen.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void rebuildsSiblingOnlyWhenItsJarIsStale() throws IOException {
        sibling("sibs/u");
        String decorum = "<decorum id='x'><dependency name='u'><build/></dependency></decorum>";
        run("go", decorum);
        File jar = new File(tmp.getRoot(), "sibs/u/dist/u-1.jar");
        // Rounds down to whole seconds, then steps back 100 s, so coarse file-system timestamps
        // still order correctly: 250 500 ms becomes 250 s, then 150 s, then 150 000 ms.
        long old = (jar.lastModified() / 1000 - 100) * 1000;
        // Ages the whole sibling tree, including build.xml, so only the jar's own time decides
        // staleness below.
        Files.walk(new File(tmp.getRoot(), "sibs/u").toPath()).forEach(p -> p.toFile().setLastModified(old));
        // The jar is 50 s newer than its build file, so the unchanged time asserted next shows no
        // rebuild ran.
        jar.setLastModified(old + 50000);
        run("go", decorum);
        assertEquals(old + 50000, jar.lastModified());
        // The jar is now older than build.xml, so the next run rebuilds it and touch moves its
        // time past old.
        jar.setLastModified(old - 50000);
        run("go", decorum);
        assertTrue(jar.lastModified() > old);
    }

    @Test
    public void reportsEachUnmetRequiredDependency() throws IOException {
        write("lib/ver-1.0.jar", "");
        write("sibs/nobuild/readme.txt", "");
        // This build has a jar target that never creates dist, and the next sibling builds fine
        // but names a missing destination.
        write("sibs/nodist/build.xml", "<project><target name='jar'/></project>");
        sibling("sibs/nodest");
        try {
            run("go", "<decorum id='x' libdir='${root}/lib'><dependency name='ver' version='9.0'/>"
                    + "<dependency name='nobase'><build/></dependency><dependency name='nobuild'><build/></dependency>"
                    + "<dependency name='nodist'><build/></dependency><dependency name='nodest'><build dest='${root}/missing'/></dependency>"
                    + "<dependency name='outer'><dependency name='inner'/></dependency><dependency name='optional' required='false'/></decorum>");
            fail("unmet dependencies did not fail the build");
        } catch (BuildException e) {
            String sibs = root() + "/sibs/";
            // Failures appear in declaration order, with nested inner before outer. The dependency
            // marked required='false' is absent from the message.
            assertEquals("Dependencies Not Met:\n"
                    + "Dependency ver 9.0 not met.\n"
                    + "Dependency nobase failed: Base " + sibs + "nobase does not exist or is not a readable directory\n"
                    + "Dependency nobuild failed: Build file " + sibs + "nobuild/build.xml does not exist\n"
                    + "Dependency nodist failed: Distribution dir " + sibs + "nodist/dist does not exist or is not a readable directory\n"
                    + "Dependency nodest failed: Destination " + root() + "/missing does not exist or is not a readable directory\n"
                    + "Dependency inner  not met.\n"
                    + "Dependency outer  not met.\n", e.getMessage());
        }
    }

    @Test
    public void excludedTargetsSkipResolvingOrChecks() throws IOException {
        // The child build fails if it runs, and its jar is older than its build file.
        write("sibs/s/build.xml", "<project><target name='jar'><fail/></target></project>");
        // A time of 1000 ms makes the jar older than the freshly written build file, so it counts
        // as stale.
        write("sibs/s/dist/s-1.jar", "").setLastModified(1000);
        String decorum = "<decorum id='x' excludes='clean' excludeschecks='quick'><dependency name='s'><build/></dependency></decorum>";
        Project project = load(decorum);
        // clean is listed in excludes, so path.x is never set.
        project.executeTarget("clean");
        assertNull(project.getReference("path.x"));
        // quick is listed in excludeschecks, so the stale jar is used as is and the failing jar
        // target never runs.
        assertEquals(Arrays.asList("sibs/s/dist/s-1.jar"), run("quick", decorum));
    }

    private String root() {
        return tmp.getRoot().getAbsolutePath();
    }

    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Creates missing parent directories so callers can write nested paths such as
        // sibs/s/dist/s-1.jar in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A sibling project whose jar target records the properties it sees and writes dist/(dir name)-1.jar. */
    private void sibling(String dir) throws IOException {
        // echo and touch resolve against the sibling's own directory, so seen.txt and dist land
        // beside its build.xml.
        write(dir + "/build.xml", "<project><target name='jar'><echo file='seen.txt' message='${p}|${c}|${secret}'/>"
                + "<mkdir dir='dist'/><touch file='dist/" + new File(dir).getName() + "-1.jar'/></target></project>");
    }

    private Project load(String decorum) throws IOException {
        // The three targets are empty, so any work comes from the decorum element.
        File build = write("app/build.xml", "<project><taskdef name='decorum' classname='org.norrenex.decorum.Decorum'/>" + decorum
                + "<target name='go'/><target name='clean'/><target name='quick'/></project>");
        Project project = new Project();
        project.init();
        project.setUserProperty("root", root());
        // Gives siblings without a base the default location sibs/<name>, as the tests expect.
        project.setUserProperty("decorum.basedir", root() + "/sibs");
        ProjectHelper.configureProject(project, build);
        return project;
    }

    /** Runs the target in a new Project and gives path.x relative to the temporary folder. */
    private List<String> run(String target, String decorum) throws IOException {
        Project project = load(decorum);
        project.executeTarget(target);
        List<String> jars = new ArrayList<String>();
        for (String jar : ((Path) project.getReference("path.x")).list()) {
            // Strips root plus its separator: with root /t, /t/lib1/v-2.0.jar becomes
            // lib1/v-2.0.jar.
            jars.add(jar.substring(root().length() + 1));
        }
        return jars;
    }
}
