/*
 * Starts and stops the plugin's services in dependency order: a result store, an engine client
 * bound to this bundle, a review service built on both, and a save trigger that feeds the review
 * service. The trigger listens for post-change workspace events, and the engine's rule-change
 * notifications rerun reviews. The static instance exposes these services and the image registry
 * to the rest of the plugin. Static helpers build marker and icon images and write to the platform
 * log without needing the instance.
 */
package io.lorlato.eclipse;

import io.lorlato.eclipse.engine.EngineClient;
import io.lorlato.eclipse.review.ResultStore;
import io.lorlato.eclipse.review.ReviewService;
import io.lorlato.eclipse.review.SaveTrigger;
import io.lorlato.eclipse.ui.Languages;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/** Eclipse bundle entry: owns the shared services and the resource listener that drives reviews. */
public final class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "io.lorlato.eclipse";

    private static Activator instance;

    private EngineClient engine;
    private ResultStore results;
    private ReviewService reviews;
    private SaveTrigger saveTrigger;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set before the services exist, so getDefault already returns this instance while the
        // accessors below still return null until start finishes.
        instance = this;
        results = new ResultStore();
        engine = new EngineClient(getBundle());
        // Each constructor takes the object built just before it, so these lines cannot be
        // reordered.
        reviews = new ReviewService(engine, results);
        saveTrigger = new SaveTrigger(reviews);
        // Saves are picked up once the workspace change has settled.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(
                saveTrigger, IResourceChangeEvent.POST_CHANGE);
        // Re-run the reviews when the engine reports a changed rule list.
        engine.addRulesChangedListener(reviews::rulesChanged);
        Languages.install();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        try {
            Languages.uninstall();
            // The null checks cover a start that threw before the trigger or engine was created.
            if (saveTrigger != null) {
                ResourcesPlugin.getWorkspace().removeResourceChangeListener(saveTrigger);
                // Removed from the workspace first, so no new event can schedule work after the
                // cancel.
                saveTrigger.cancel();
            }
            if (engine != null) {
                engine.stop();
            }
        } finally {
            // Runs even when uninstalling or stopping the engine throws, so the instance is always
            // cleared and the superclass always stops.
            instance = null;
            super.stop(context);
        }
    }

    public static Activator getDefault() {
        return instance;
    }

    /** The running bundle's version, for UI that reports one. */
    public static String version() {
        Bundle bundle = FrameworkUtil.getBundle(Activator.class);
        // A class not loaded from a bundle yields an empty version.
        return bundle == null ? "" : bundle.getVersion().toString();
    }

    /** The marker icon for a severity; a null severity gets the info icon. */
    public static org.eclipse.swt.graphics.Image markerImage(
            io.lorlato.api.Severity severity) {
        // A constant named WARNING gives the key marker_warning and the file
        // icons/marker_warning.png; Locale.ROOT keeps the lowercasing the same under every default
        // locale.
        return icon("marker_" + (severity == null ? "info" : severity.name().toLowerCase(
                java.util.Locale.ROOT)));
    }

    /** A bundled PNG from icons/, cached in the image registry; a missing file gets the missing-image icon. */
    public static org.eclipse.swt.graphics.Image icon(String name) {
        // Needs a started bundle, since the registry is reached through getDefault.
        org.eclipse.jface.resource.ImageRegistry registry = getDefault().getImageRegistry();
        org.eclipse.swt.graphics.Image image = registry.get(name);
        if (image == null) {
            java.net.URL url = org.eclipse.core.runtime.FileLocator.find(
                    getDefault().getBundle(),
                    new org.eclipse.core.runtime.Path("icons/" + name + ".png"), null);
            // The missing-image descriptor is cached as well, so a missing file is looked up only
            // once.
            registry.put(name, url == null
                    ? org.eclipse.jface.resource.ImageDescriptor.getMissingImageDescriptor()
                    : org.eclipse.jface.resource.ImageDescriptor.createFromURL(url));
            // The registry creates the image from the descriptor and owns it; callers must not
            // dispose it.
            image = registry.get(name);
        }
        return image;
    }

    public EngineClient engine() {
        return engine;
    }

    public ResultStore results() {
        return results;
    }

    public ReviewService reviews() {
        return reviews;
    }

    /** Write to the Eclipse error log. */
    public static void log(int severity, String message, Throwable t) {
        // The log is resolved from the class's bundle on each call, so logging works before start
        // and after stop.
        ILog log = Platform.getLog(FrameworkUtil.getBundle(Activator.class));
        log.log(new Status(severity, PLUGIN_ID, message, t));
    }

    public static void info(String message) {
        log(IStatus.INFO, message, null);
    }

    public static void error(String message, Throwable t) {
        log(IStatus.ERROR, message, t);
    }
}
