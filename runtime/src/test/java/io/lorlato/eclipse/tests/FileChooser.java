package io.lorlato.eclipse.tests;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;

/**
 * Answers the GTK file chooser behind SWT's FileDialog and DirectoryDialog, which has no SWT widgets to
 * press: it points the chooser at the path and activates its default button, as Enter does. SWT keeps
 * running syncExec runnables while the chooser is up, so this is called on the UI thread.
 */
final class FileChooser {

    private FileChooser() {
    }

    /**
     * @param name true to type the file name (a save chooser); false to select the file or folder
     * @return whether a chooser was found and answered
     */
    static boolean answer(Path path, boolean name) {
        long list = GTK.gtk_window_list_toplevels();
        try {
            for (long l = list; l != 0; l = OS.g_list_next(l)) {
                long w = OS.g_list_data(l);
                if (!"GtkFileChooserDialog".equals(string(OS.G_OBJECT_TYPE_NAME(w))) || !GTK.gtk_widget_get_visible(w)) {
                    continue;
                }
                if (name) {
                    GTK3.gtk_file_chooser_set_current_folder_uri(w, bytes("file://" + path.getParent()));
                    GTK.gtk_file_chooser_set_current_name(w, bytes(path.getFileName().toString()));
                } else {
                    GTK3.gtk_file_chooser_set_uri(w, bytes("file://" + path));
                    // The chooser selects the file once it has read the folder; until then Enter does nothing.
                    long uri = GTK3.gtk_file_chooser_get_uri(w);
                    if (uri == 0) {
                        return false;
                    }
                    OS.g_free(uri);
                }
                return GTK3.gtk_window_activate_default(w);
            }
            return false;
        } finally {
            OS.g_list_free(list);
        }
    }

    private static byte[] bytes(String s) {
        return (s + "\0").getBytes(StandardCharsets.UTF_8);
    }

    private static String string(long p) {
        byte[] b = new byte[C.strlen(p)];
        C.memmove(b, p, b.length);
        return new String(b, StandardCharsets.UTF_8);
    }
}
