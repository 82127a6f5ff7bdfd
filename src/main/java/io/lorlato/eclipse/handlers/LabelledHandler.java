package io.lorlato.eclipse.handlers;

import io.lorlato.eclipse.ui.Texts;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/**
 * Base for handlers whose menu element takes its label and tooltip from a
 * {@link Texts} key.
 */
abstract class LabelledHandler extends AbstractHandler implements IElementUpdater {
    private final String key;

    LabelledHandler(String key) {
        this.key = key;
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
        String label = Texts.get(key);
        element.setText(label);
        // The tooltip is the label without its ellipsis: "Review..." becomes "Review".
        element.setTooltip(label.replace("...", ""));
    }
}
