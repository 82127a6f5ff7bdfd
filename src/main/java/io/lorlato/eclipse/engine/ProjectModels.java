/*
 * Turns an Eclipse project into the parameters of the engine's project/open request. openParams
 * sets the id and root, takes the descriptor from describe, and then passes it through
 * Preferences.applyTo, so preference values are layered over what the project reports. describe
 * walks the resolved classpath once. Libraries and the output folders of dependency projects go
 * into an insertion-ordered set, and the project's own source folders become project-relative
 * source or test roots. absolute maps workspace paths to filesystem paths.
 */
package io.lorlato.eclipse.engine;

import io.lorlato.api.ReviewRequest;
import io.lorlato.api.protocol.Messages;
import io.lorlato.eclipse.Preferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Builds the engine {@code ProjectDescriptor} from a Java project: JDK home, source/test roots and
 * the full resolved classpath.
 */
public final class ProjectModels {

    private ProjectModels() {
    }

    /** The {@code project/open} request for a project, with preferences applied. */
    public static Messages.ProjectOpenParams openParams(IProject project) throws CoreException {
        Messages.ProjectOpenParams p = new Messages.ProjectOpenParams();
        p.projectId = project.getName();
        p.root = project.getLocation().toOSString();
        p.project = describe(project);
        // This runs after describe has filled the descriptor, so whatever applyTo sets replaces
        // the values taken from the project.
        Preferences.applyTo(p.project);
        p.watchRules = true;
        // Projects are always opened as trusted.
        p.trusted = true;
        return p;
    }

    /** Describes a Java project; for non-Java projects only the root, encoding and origin are set. */
    public static ReviewRequest.ProjectDescriptor describe(IProject project) throws CoreException {
        ReviewRequest.ProjectDescriptor d = new ReviewRequest.ProjectDescriptor();
        d.root = project.getLocation().toOSString();
        d.encoding = project.getDefaultCharset();
        d.origin = "eclipse-jdt";
        // A project without the Java nature keeps the descriptor's defaults for source level,
        // classpath, source roots and jdkHome.
        if (!project.hasNature(JavaCore.NATURE_ID)) {
            return d;
        }
        IJavaProject jp = JavaCore.create(project);
        // With inheritance enabled, a project that has no compiler source setting of its own
        // reports the workspace-wide value.
        d.sourceLevel = jp.getOption(JavaCore.COMPILER_SOURCE, true);

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // A LinkedHashSet keeps classpath order and drops repeats, so a jar reached through two
        // entries appears once, at its first position.
        Set<String> classpath = new LinkedHashSet<>();
        for (IClasspathEntry e : jp.getResolvedClasspath(true)) {
            switch (e.getEntryKind()) {
                case IClasspathEntry.CPE_LIBRARY -> classpath.add(absolute(root, e.getPath()));
                case IClasspathEntry.CPE_PROJECT -> {
                    IResource r = root.findMember(e.getPath());
                    // A dependency that is missing, closed or not a Java project adds nothing to
                    // the classpath.
                    if (r instanceof IProject dep && dep.isOpen() && dep.hasNature(JavaCore.NATURE_ID)) {
                        IJavaProject other = JavaCore.create(dep);
                        // This is the dependency's default output folder. Source folders that
                        // declare their own output folder are added by the loop below.
                        classpath.add(absolute(root, other.getOutputLocation()));
                        // Also add the dependency's per-source-folder output locations.
                        for (IClasspathEntry oe : other.getRawClasspath()) {
                            if (oe.getEntryKind() == IClasspathEntry.CPE_SOURCE
                                    && oe.getOutputLocation() != null) {
                                classpath.add(absolute(root, oe.getOutputLocation()));
                            }
                        }
                    }
                }
                case IClasspathEntry.CPE_SOURCE -> {
                    IResource r = root.findMember(e.getPath());
                    // Source entries that belong to another project are skipped, so only this
                    // project's folders become roots.
                    if (r != null && r.getProject().equals(project)) {
                        String rel = r.getProjectRelativePath().toString();
                        if (e.isTest()) {
                            // A source folder at the project root has an empty relative path,
                            // which is sent as ".".
                            d.testSourceRoots.add(rel.isEmpty() ? "." : rel);
                        } else {
                            d.sourceRoots.add(rel.isEmpty() ? "." : rel);
                        }
                    }
                }
                default -> { // CPE_VARIABLE/CONTAINER never survive getResolvedClasspath
                }
            }
        }
        d.classpath = new ArrayList<>(classpath);
        IVMInstall vm = JavaRuntime.getVMInstall(jp);
        if (vm != null && vm.getInstallLocation() != null) {
            d.jdkHome = vm.getInstallLocation().getAbsolutePath();
        }
        return d;
    }

    /**
     * Maps a workspace path such as /other/lib/x.jar to its location on disk. A path that is not a
     * workspace member, such as an external jar, is used as its own absolute file path.
     */
    private static String absolute(IWorkspaceRoot root, IPath path) {
        // A path that is not an existing workspace resource falls back to the raw path.
        IResource r = root.findMember(path);
        if (r != null && r.getLocation() != null) {
            return r.getLocation().toOSString();
        }
        return path.toFile().getAbsolutePath();
    }

    /** Project-relative path of a resource with {@code /} separators. */
    public static String relativePath(IResource r) {
        return r.getProjectRelativePath().toString();
    }

    static List<String> list(Set<String> s) {
        // Copies the set into a new list in its iteration order.
        return new ArrayList<>(s);
    }
}
