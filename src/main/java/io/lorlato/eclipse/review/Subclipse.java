package io.lorlato.eclipse.review;

import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewableFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;

/**
 * Subclipse, reached reflectively: its classes are loaded by name from the Subclipse core bundle
 * at runtime.
 *
 * <p>The plugin's client is borrowed from its pool and returned on close.
 */
public final class Subclipse implements AutoCloseable {

  private static final String CORE = "org.tigris.subversion.subclipse.core";
  private static final String API = "org.tigris.subversion.svnclientadapter.";

  private static final List<String> CODE = List.of(".java", ".xhtml");
  private static final Pattern MISSING = Pattern.compile(
      "E160013|E195012|E160006|E200009|path not found|file not found|unable to find repository location",
      Pattern.CASE_INSENSITIVE);
  /** The names of the depth values reported by ISVNInfo, by index. */
  private static final List<String> DEPTHS = Arrays.asList(null, "exclude", "empty", "files", "immediates", "infinity");
  /** The status kinds that have no BASE version. */
  private static final List<String> UNVERSIONED = List.of("unversioned", "none", "ignored", "external");
  /** The budget for the BASE contents of a whole set of local changes. */
  static final long BASE_BUDGET = 40L << 20;

  /** Whether the Subclipse core bundle is resolved, starting or active. */
  public static boolean installed() {
    Bundle b = Platform.getBundle(CORE);
    // The state is a single bit, so the mask accepts any of the three states.
    return b != null && (b.getState() & (Bundle.ACTIVE | Bundle.STARTING | Bundle.RESOLVED)) != 0;
  }

  /** Starts the Subclipse UI bundle transiently when the workbench runs and the bundle is not active yet. */
  public static void prepareUi() {
    Bundle ui = Platform.getBundle("org.tigris.subversion.subclipse.ui");
    // The bundle is started only while the workbench runs and the bundle is not already active.
    if (ui == null || ui.getState() == Bundle.ACTIVE || !PlatformUI.isWorkbenchRunning()) {
      return;
    }
    try {
      ui.start(Bundle.START_TRANSIENT);
    } catch (BundleException | RuntimeException e) {
      // best-effort
    }
  }

  /** Opens Subclipse over a project. */
  public static Subclipse open(IProject project) throws CoreException {
    if (!installed()) {
      throw error("Subclipse is not installed", null);
    }
    if (project.getLocation() == null) {
      throw error(project.getName() + " has no folder on disk", null);
    }
    return new Subclipse(project.getLocation().toFile());
  }

  private final Object plugin;
  private final Object client;
  private final Class<?> clientType;
  private final Class<?> infoType;
  private final Class<?> revisionType;
  private final Class<?> numberType;
  private final Class<?> urlType;
  private final Class<?> statusCallbackType;
  private final File root;
  private final Object rootUrl;
  private final Object rootRevision;
  private final String rootDepth;
  private final String prefix;

  private Subclipse(File root) throws CoreException {
    this.root = root;
    Bundle core = Platform.getBundle(CORE); // present ACTIVE, STARTING or RESOLVED - installed() says so
    try {
      Class<?> pluginType = core.loadClass(CORE + ".SVNProviderPlugin");
      clientType = core.loadClass(API + "ISVNClientAdapter");
      infoType = core.loadClass(API + "ISVNInfo");
      revisionType = core.loadClass(API + "SVNRevision");
      numberType = core.loadClass(API + "SVNRevision$Number");
      urlType = core.loadClass(API + "SVNUrl");
      statusCallbackType = core.loadClass(API + "ISVNStatusCallback");
      // getPlugin is static, so it is invoked without a target.
      plugin = pluginType.getMethod("getPlugin").invoke(null);
      client = invoke(plugin, pluginType.getMethod("getSVNClient"));
    } catch (ReflectiveOperationException | LinkageError e) {
      throw error("Subclipse cannot be used: " + e, e);
    }
    try {
      Object info = invoke(client, clientType.getMethod("getInfoFromWorkingCopy", File.class), root);
      rootUrl = invoke(info, infoType.getMethod("getUrl"));
      rootRevision = invoke(info, infoType.getMethod("getRevision"));
      int depth = (Integer) invoke(info, infoType.getMethod("getDepth"));
      // Index 0 and any index outside the list both give a null depth.
      rootDepth = depth >= 0 && depth < DEPTHS.size() ? DEPTHS.get(depth) : null;
      Object repository = invoke(info, infoType.getMethod("getRepository"));
      if (rootUrl == null || repository == null) {
        throw error(root + " is not in an SVN working copy", null);
      }
      // The rest of the root URL after the repository root gives the project's repository path,
      // such as "/trunk/p". Math.min keeps substring in range should the repository string be the
      // longer one, which then leaves an empty prefix.
      String rel = rootUrl.toString().substring(Math.min(repository.toString().length(), rootUrl.toString().length()));
      // URLDecoder turns '+' into a space, so a literal plus is escaped first and survives
      // decoding: "a+b" stays "a+b" rather than becoming "a b".
      rel = URLDecoder.decode(rel.replace("+", "%2B"), StandardCharsets.UTF_8);
      // A trailing slash is dropped so that relative() can append exactly one "/" to the prefix.
      prefix = rel.endsWith("/") ? rel.substring(0, rel.length() - 1) : rel;
    } catch (CoreException e) {
      close();
      throw e;
    } catch (ReflectiveOperationException e) {
      close();
      throw error("Subclipse cannot be used: " + e, e);
    }
  }

  /**
   * The local changes of the working copy, from its status. A changed reviewable file comes with
   * its BASE contents, as does each of the given unchanged paths that the status does not list,
   * as long as the budget for BASE contents lasts.
   */
  public ReviewRequest.SvnStatus localChanges(Collection<String> unchanged, IProgressMonitor monitor)
      throws CoreException {
    ReviewRequest.SvnStatus out = new ReviewRequest.SvnStatus();
    out.client = description();
    out.depth = rootDepth;
    Object[] statuses;
    try {
      statuses = (Object[]) invoke(client,
          clientType.getMethod("getStatus", File.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, statusCallbackType),
          root, true, false, false, true, false, null);
    } catch (ReflectiveOperationException e) {
      throw error("Subclipse cannot read the status: " + e, e);
    }
    // A one-element array lets every readBase call draw down the same budget. 40L << 20 is
    // 41,943,040 bytes, the 40 MB named in the error text.
    long[] budget = {BASE_BUDGET};
    Set<String> listed = new HashSet<>();
    try {
      // A null status array is treated as no changes.
      for (Object s : statuses == null ? new Object[0] : statuses) {
        ReviewRequest.SvnStatusEntry e = entry(s);
        if (e == null) {
          continue;
        }
        // an unchanged or unversioned item whose properties alone changed or conflict
        boolean propsOnly = ("normal".equals(e.item) || "none".equals(e.item))
            && ("modified".equals(e.props) || "conflicted".equals(e.props));
        // of the additions only a copy has a BASE
        if (List.of("modified", "merged", "replaced", "conflicted").contains(e.item) || propsOnly
            || "added".equals(e.item) && e.copied) {
          readBase(e, budget, monitor);
        }
        listed.add(e.path);
        out.entries.add(e);
      }
      // Unchanged paths already listed by the status are skipped so that no path appears twice.
      // The rest are read under the same budget.
      for (String path : unchanged) {
        if (!listed.contains(path)) {
          ReviewRequest.SvnStatusEntry e = new ReviewRequest.SvnStatusEntry();
          e.path = path;
          e.item = "normal";
          e.props = "none";
          readBase(e, budget, monitor);
          out.entries.add(e);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw error("Subclipse cannot read the status: " + e, e);
    }
    return out;
  }

  /** The entry of one status, or null for a path outside of the project. */
  private ReviewRequest.SvnStatusEntry entry(Object status) throws CoreException, ReflectiveOperationException {
    Class<?> type = status.getClass();
    String path = projectPath((File) invoke(status, method(type, "getFile")));
    if (path == null) {
      return null;
    }
    ReviewRequest.SvnStatusEntry e = new ReviewRequest.SvnStatusEntry();
    e.path = path;
    e.item = kind(invoke(status, method(type, "getTextStatus")));
    // A deleted item's property status is always recorded as "none".
    e.props = "deleted".equals(e.item) ? "none" : kind(invoke(status, method(type, "getPropStatus")));
    e.copied = (Boolean) invoke(status, method(type, "isCopied"));
    e.switched = (Boolean) invoke(status, method(type, "isSwitched"));
    e.treeConflicted = (Boolean) invoke(status, method(type, "hasTreeConflict"));
    // Unversioned items have no revision, and a copied item's BASE comes from its copy source, so
    // neither gets one.
    if (UNVERSIONED.contains(e.item) || e.copied) {
      return e;
    }
    long revision = numberOf(invoke(status, method(type, "getRevision")));
    // A deleted or replaced item may report no revision (-1), so its BASE revision is looked up
    // instead.
    if (revision < 0 && ("deleted".equals(e.item) || "replaced".equals(e.item))) {
      revision = baseRevision(new File(root, path));
    }
    e.revision = String.valueOf(revision);
    return e;
  }

  /** The BASE revision of a file, from its info or else from the version info of its folder; -1 if unknown. */
  private long baseRevision(File file) {
    try {
      Object info = invoke(client, clientType.getMethod("getInfoFromWorkingCopy", File.class), file);
      long revision = numberOf(invoke(info, infoType.getMethod("getRevision")));
      if (revision >= 0) {
        return revision;
      }
      Method getVersionInfo = javahlMethod("getVersionInfo", String.class, String.class, boolean.class);
      Object summary = getVersionInfo == null ? null
          : invoke(javahl(), getVersionInfo, file.getParentFile().getPath().replace('\\', '/'), null, false);
      // a single revision only; a mixed range such as "2:5" gives -1
      Matcher single = Pattern.compile("^(\\d+)(?![\\d:])").matcher(String.valueOf(summary));
      return single.find() ? Long.parseLong(single.group(1)) : -1;
    } catch (CoreException | ReflectiveOperationException | RuntimeException e) {
      return -1;
    }
  }

  private static String kind(Object statusKind) {
    String name = statusKind == null ? "none" : statusKind.toString();
    // "non-svn" is reported the same way as "none".
    return name.equals("non-svn") ? "none" : name;
  }

  /** Reads the BASE contents of a reviewable file into the entry, or records why they are not read. */
  private void readBase(ReviewRequest.SvnStatusEntry e, long[] budget, IProgressMonitor monitor)
      throws ReflectiveOperationException {
    File file = e.path.equals(".") ? root : new File(root, e.path);
    if (!file.isFile()
        || !ReviewableFiles.byName(e.path)
            && !(ReviewableFiles.isXml(e.path) && ReviewableFiles.isReviewable(e.path, ReviewService.head(file)))) {
      return; // not a reviewable file
    }
    if (monitor.isCanceled()) {
      throw new OperationCanceledException();
    }
    // A replaced item counts as an addition: only when it was copied does it have a pristine
    // version to read.
    boolean added = "added".equals(e.item) || "replaced".equals(e.item);
    if (added && !e.copied) {
      e.baseError = "'" + file + "' has no pristine version until it is committed";
      return;
    }
    try {
      // Only a copied addition or replacement reads its BASE through javahl.
      byte[] base = base(file, added && e.copied);
      // A file larger than what is left is skipped without using up the budget, so smaller files
      // after it can still fit.
      if (base.length > budget[0]) {
        e.baseError = "not read: the BASE contents of the local changes exceed 40 MB";
      } else {
        budget[0] -= base.length;
        e.base = base;
      }
    } catch (CoreException ex) {
      e.baseError = ex.getStatus().getMessage();
    }
  }

  /** The BASE contents of a file; those of a copied addition are read through the javahl client. */
  private byte[] base(File file, boolean copy) throws CoreException, ReflectiveOperationException {
    if (copy) {
      return addedBase(file);
    }
    Object in = invoke(client, clientType.getMethod("getContent", File.class, revisionType),
        file, revisionType.getField("BASE").get(null));
    try (InputStream stream = (InputStream) in) {
      return stream.readAllBytes();
    } catch (IOException e) {
      throw error("Subclipse cannot read the BASE of " + file + ": " + e.getMessage(), e);
    }
  }

  /** The field holding the javahl client inside the adapter, or {@code null} where the adapter has none. */
  private Field javahlField() {
    for (Class<?> c = client.getClass(); c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals("svnClient")) {
          return f;
        }
      }
    }
    return null;
  }

  /**
   * Call this only after javahlMethod returned non-null; without the field, field would be null
   * here.
   */
  private Object javahl() throws ReflectiveOperationException {
    Field field = javahlField();
    // The field is made accessible because it need not be public.
    field.setAccessible(true);
    return field.get(client);
  }

  /** A public method of the javahl client type, matched by name and parameter count, the parameter types
      by identity where given; a null type matches any. Null where the adapter has no javahl field. */
  private Method javahlMethod(String name, Class<?>... parameters) {
    Field field = javahlField();
    return field == null ? null : Arrays.stream(field.getType().getMethods())
        .filter(m -> m.getName().equals(name) && m.getParameterCount() == parameters.length
            && IntStream.range(0, parameters.length)
                .allMatch(i -> parameters[i] == null || parameters[i] == m.getParameterTypes()[i]))
        .findFirst().orElse(null);
  }

  private byte[] addedBase(File file) throws CoreException, ReflectiveOperationException {
    // The revision parameters are left open and BASE is read from the second parameter's own type,
    // so the call works with whichever revision class this method declares.
    Method fileContent = javahlMethod("fileContent", String.class, null, null);
    if (fileContent == null) {
      throw error("this Subclipse cannot read the BASE of a copied file", null);
    }
    Object base = fileContent.getParameterTypes()[1].getField("BASE").get(null);
    // The same BASE value serves as both revision arguments.
    return (byte[]) invoke(javahl(), fileContent, file.getPath().replace('\\', '/'), base, base);
  }

  private String projectPath(File file) {
    Path folder = root.toPath().toAbsolutePath().normalize();
    Path path = file.toPath().toAbsolutePath().normalize();
    // Normalized absolute paths are compared first. Canonical paths, which resolve symbolic links,
    // are tried only on a mismatch. An IOException counts the file as outside the project.
    if (!path.startsWith(folder)) {
      try {
        folder = root.getCanonicalFile().toPath();
        path = file.getCanonicalFile().toPath();
      } catch (IOException e) {
        return null;
      }
    }
    if (!path.startsWith(folder)) {
      return null;
    }
    String rel = folder.relativize(path).toString().replace('\\', '/');
    // The root itself becomes ".", which readBase maps back to root.
    return rel.isEmpty() ? "." : rel;
  }

  private String description() {
    Version v = Platform.getBundle(CORE).getVersion();
    String clientInterface = "?";
    try {
      Object manager = plugin.getClass().getMethod("getSVNClientManager").invoke(plugin);
      clientInterface = String.valueOf(manager.getClass().getMethod("getSvnClientInterface").invoke(manager));
    } catch (ReflectiveOperationException | RuntimeException e) {
      // the client interface is a nicety
    }
    return "Subclipse " + v.getMajor() + "." + v.getMinor() + "." + v.getMicro() + " (" + clientInterface + ")";
  }

  /** The log of a file, or of the working copy for no path, starting at its own revision where it has one.
      Each entry lists the changed code files inside the project that were not deleted. */
  public List<Map<String, Object>> log(String path, int limit) throws CoreException {
    File target = path == null || path.isEmpty() ? root : new File(root, path);
    List<Map<String, Object>> out = new ArrayList<>();
    try {
      Object start = rootRevision;
      // Identity comparison holds because a null or empty path yields the root object itself.
      if (target != root) {
        Object info = invoke(client, clientType.getMethod("getInfoFromWorkingCopy", File.class), target);
        Object own = invoke(info, infoType.getMethod("getRevision"));
        // Where the file has no known revision of its own, the log starts at the root revision.
        start = own == null || numberOf(own) < 0 ? rootRevision : own;
      }
      Object[] messages = (Object[]) invoke(client,
          clientType.getMethod("getLogMessages", File.class, revisionType, revisionType, boolean.class, boolean.class, long.class),
          target, start, number(1), false, true, (long) Math.max(1, Math.min(limit, 500)));
      for (Object m : messages == null ? new Object[0] : messages) {
        Class<?> type = m.getClass();
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("revision", String.valueOf(numberOf(invoke(m, method(type, "getRevision")))));
        e.put("author", String.valueOf(invoke(m, method(type, "getAuthor"))));
        Object date = invoke(m, method(type, "getDate"));
        e.put("date", date instanceof Date ? ((Date) date).toInstant().toString() : "");
        Object message = invoke(m, method(type, "getMessage"));
        e.put("message", message == null ? "" : message.toString());
        List<String> files = new ArrayList<>();
        Object[] paths = (Object[]) invoke(m, method(type, "getChangedPaths"));
        for (Object p : paths == null ? new Object[0] : paths) {
          String repoPath = String.valueOf(invoke(p, method(p.getClass(), "getPath"))); // a repository path
          // The action is unboxed from a Character, and 'D' marks a deletion.
          char action = (Character) invoke(p, method(p.getClass(), "getAction"));
          String rel = relative(repoPath);
          // Lowercasing with Locale.ROOT lets "A.JAVA" match ".java" whatever the default locale
          // is.
          if (rel != null && action != 'D' && CODE.stream().anyMatch(ext -> rel.toLowerCase(Locale.ROOT).endsWith(ext))) {
            files.add(rel); // a deleted file has no content to read
          }
        }
        e.put("files", files);
        out.add(e);
      }
    } catch (ReflectiveOperationException e) {
      throw error("Subclipse cannot read the log: " + e, e);
    }
    return out;
  }

  /** {before at N-1, after at N} of a file, pegged at its working copy revision; a side is null where the
      file does not exist, the before side also for revision 1. */
  public String[] texts(String path, long revision, Charset charset) throws CoreException {
    Object url;
    Object peg;
    try {
      Object info = invoke(client, clientType.getMethod("getInfoFromWorkingCopy", File.class),
          new File(root, path));
      url = invoke(info, infoType.getMethod("getUrl"));
      peg = invoke(info, infoType.getMethod("getRevision"));
    } catch (CoreException | ReflectiveOperationException e) {
      url = null; // not in the working copy - read the repository by its path under the root instead
      peg = null;
    }
    try {
      // A file outside the working copy, or one with no usable revision, is addressed as the root
      // URL plus its path, pegged at the root revision.
      if (url == null || peg == null || numberOf(peg) < 0) {
        url = urlType.getMethod("appendPath", String.class).invoke(rootUrl, path);
        peg = rootRevision;
      }
      String after = cat(url, revision, peg, charset);
      // Revision 1 has no earlier revision, so its before side is null.
      String before = revision > 1 ? cat(url, revision - 1, peg, charset) : null;
      return new String[] {before, after};
    } catch (ReflectiveOperationException e) {
      throw error("Subclipse cannot read " + path + ": " + e, e);
    }
  }

  private String cat(Object url, long revision, Object peg, Charset charset)
      throws CoreException, ReflectiveOperationException {
    Object in;
    try {
      in = invoke(client, clientType.getMethod("getContent", urlType, revisionType, revisionType),
          url, number(revision), peg);
    } catch (CoreException cause) {
      // Only an error whose message matches MISSING means the path is absent. Every other error
      // propagates.
      if (MISSING.matcher(cause.getStatus().getMessage()).find()) {
        return null; // the path does not exist at that revision
      }
      throw cause;
    }
    try (InputStream stream = (InputStream) in) {
      String text = new String(stream.readAllBytes(), charset);
      // The byte order mark is checked after decoding, where it appears as U+FEFF.
      return text.startsWith("\ufeff") ? text.substring(1) : text; // drops a byte order mark
    } catch (IOException e) {
      throw error("Subclipse cannot read " + url + "@" + revision + ": " + e.getMessage(), e);
    }
  }

  /** the changed path relative to the project root, or {@code null} outside of it */
  private String relative(String repoPath) {
    // An empty prefix means the project sits at the repository root, so every log path belongs to
    // it and only its leading "/" is dropped.
    if (prefix.isEmpty() || prefix.equals("/")) {
      return repoPath.startsWith("/") ? repoPath.substring(1) : repoPath;
    }
    // The prefix starts with "/", as log paths do. For prefix "/trunk/p", "/trunk/p/src/A.java"
    // gives "src/A.java". Requiring the "/" after the prefix keeps out a sibling such as
    // "/trunk/p2/A.java".
    return repoPath.startsWith(prefix + "/") ? repoPath.substring(prefix.length() + 1) : null;
  }

  private Object number(long n) throws ReflectiveOperationException {
    return numberType.getConstructor(long.class).newInstance(n);
  }

  private long numberOf(Object number) throws ReflectiveOperationException {
    // A null number gives -1, the "unknown" value checked throughout.
    return number == null ? -1 : (Long) numberType.getMethod("getNumber").invoke(number);
  }

  /** A no-argument method by name, looked up first on the interfaces of the type and its superclasses,
      then on the type itself. */
  private static Method method(Class<?> type, String name) throws NoSuchMethodException {
    // Interfaces are searched first because a Method taken from a public interface can be invoked
    // even where the implementing class is not public.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Class<?> iface : c.getInterfaces()) {
        try {
          return iface.getMethod(name);
        } catch (NoSuchMethodException ignored) { // seek further
        }
      }
    }
    return type.getMethod(name);
  }

  private static Object invoke(Object target, Method m, Object... args)
      throws CoreException, IllegalAccessException {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      // The target's own exception is unwrapped so that the CoreException carries the adapter's
      // message, not the reflection wrapper's.
      Throwable cause = e.getCause() == null ? e : e.getCause();
      String message = cause.getMessage() == null ? cause.toString() : cause.getMessage().strip();
      throw error(message, cause);
    }
  }

  private static CoreException error(String message, Throwable cause) {
    return new CoreException(new Status(IStatus.ERROR, "io.lorlato.eclipse", message, cause));
  }

  @Override
  public void close() {
    // plugin or client can be null when getPlugin or getSVNClient returned null.
    if (client == null || plugin == null) {
      return;
    }
    try {
      Object manager = plugin.getClass().getMethod("getSVNClientManager").invoke(plugin);
      manager.getClass().getMethod("returnSVNClient", clientType).invoke(manager, client);
    } catch (ReflectiveOperationException | RuntimeException e) {
      // best-effort
    }
  }

}
