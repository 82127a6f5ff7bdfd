/*
 * Builds a row of bordered cards, one for each ReviewLevel value and a last one for Custom, in a
 * grid with one equal-width column per card. Each card shows a radio title, a tagline, a number
 * with a caption, a divider line and a details line, all filled from a settings map by show.
 * Clicking the radio or any other part of a card runs that card's callback; select then marks the
 * matching card and refills the Custom card from the store. All colors and fonts come from one
 * Palette that is created with the row and disposed with it.
 */
package io.lorlato.eclipse.ui;

import io.lorlato.eclipse.Preferences;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Selectable cards on the main page, one per review level plus a Custom card.
 * Each card is a composite painted with its own colors around a radio button.
 */
final class LevelCards {
    /**
     * Widget data keys that paint reads to pick a muted foreground or an accent background; the
     * class-name prefix keeps them apart from other data keys set on the same control.
     */
    private static final String MUTED = LevelCards.class.getName() + ".muted";
    private static final String ACCENT = LevelCards.class.getName() + ".accent";

    /**
     * EnumMap iterates in enum declaration order; the Custom card has no level, so it is kept
     * apart in custom.
     */
    private final Map<ReviewLevel, Card> cards = new EnumMap<>(ReviewLevel.class);
    private final Card custom;
    private final IPreferenceStore store;
    private final Palette palette;

    /**
     * Widgets of one card; box is the parent of all the others, so the recursive helpers applied
     * to box reach every part of the card.
     */
    private static final class Card {
        Composite box;
        Button choice;
        Label tagline;
        Label number;
        Label caption;
        Label details;
    }

    LevelCards(Composite parent, IPreferenceStore store, Consumer<ReviewLevel> onLevel,
            Runnable onCustom) {
        this.store = store;
        var row = new Composite(parent, SWT.NONE);
        // One column for each level plus one for Custom, all of equal width; with three levels
        // this makes four columns.
        var layout = new GridLayout(ReviewLevel.values().length + 1, true);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 10;
        row.setLayout(layout);
        row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Created on the row so that its dispose listener frees the colors and fonts together with
        // the cards.
        palette = new Palette(row);

        for (ReviewLevel level : ReviewLevel.values()) {
            String title = Texts.get("level." + level.key());
            if (level == ReviewLevel.STANDARD) {
                title += "  ·  " + Texts.get("level.recommended");
            }
            // The lambda captures this iteration's level, so each card reports its own level.
            var card = card(row, title, Texts.get("level." + level.key() + ".tagline"),
                    () -> onLevel.accept(level));
            // Level cards are filled once here from their fixed settings; select refills only the
            // Custom card.
            show(card, level.settings());
            cards.put(level, card);
        }
        // Built last, so it sits in the last column; its number and details stay empty until
        // select calls show on it.
        custom = card(row, Texts.get("level.custom"), Texts.get("level.custom.tagline"), onCustom);
    }

    /** Mark the matching card, drawing the customized switches as the "Custom" card. */
    void select(ReviewLevel current) {
        // A null current marks no level card, and the Custom card is marked below instead.
        cards.forEach((level, card) -> mark(card, level == current));
        // With no matching level the Custom card shows the store's present values; otherwise it
        // shows what ReviewLevel.custom returns for the store.
        Map<String, String> values = current == null ? ReviewLevel.snapshot(store)
                : ReviewLevel.custom(store);
        show(custom, values);
        mark(custom, current == null);
        // Relayouts the whole row and its descendants, because the new texts may wrap onto a
        // different number of lines.
        custom.box.getParent().layout(true, true);
    }

    /**
     * Children are created in display order in a one-column grid; fonts, click handling and colors
     * are applied only after all children exist, because those helpers walk the existing children.
     */
    private Card card(Composite row, String title, String tagline, Runnable click) {
        var c = new Card();
        c.box = new Composite(row, SWT.BORDER);
        var data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 150;
        c.box.setLayoutData(data);
        var layout = new GridLayout(1, false);
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        layout.verticalSpacing = 5;
        c.box.setLayout(layout);

        c.choice = new Button(c.box, SWT.RADIO);
        c.choice.setText(title);
        c.choice.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Selection fires both when a radio is selected and when it is deselected; only the newly
        // selected card runs its callback.
        c.choice.addListener(SWT.Selection, e -> {
            if (c.choice.getSelection()) {
                click.run();
            }
        });

        c.tagline = wrapping(c.box);
        c.tagline.setText(tagline);
        c.tagline.setData(MUTED, Boolean.TRUE);

        c.number = new Label(c.box, SWT.NONE);
        c.caption = wrapping(c.box);
        c.caption.setData(MUTED, Boolean.TRUE);
        // An empty label one pixel high, flagged ACCENT so paint gives it the accent background
        // and it shows as a line.
        var divider = new Label(c.box, SWT.NONE);
        var d = new GridData(SWT.FILL, SWT.TOP, true, false);
        d.heightHint = 1;
        divider.setLayoutData(d);
        divider.setData(ACCENT, Boolean.TRUE);
        c.details = wrapping(c.box);

        // Body font goes to every part first, then the title and number get their own fonts on
        // top.
        font(c.box, palette.body);
        c.choice.setFont(palette.bold);
        c.number.setFont(palette.metric);

        clickable(c.box, click);
        // Paints the initial unselected colors.
        mark(c, false);
        return c;
    }

    private static Label wrapping(Composite parent) {
        var label = new Label(parent, SWT.WRAP);
        var d = new GridData(SWT.FILL, SWT.TOP, true, false);
        // SWT.WRAP labels need a width hint to compute a wrapped height; 130 is the card's 150
        // hint minus the 2 × 10 margins.
        d.widthHint = 130;
        label.setLayoutData(d);
        return label;
    }

    /**
     * A null map shows dashes for every value; otherwise a missing or non-"true" reviewOnSave
     * reads as false and shows "—" with the off caption. With general and security on, details
     * lists those two group names joined by the separator; with none on it uses the no-rules text.
     */
    private static void show(Card c, Map<String, String> values) {
        if (values == null) {
            c.number.setText("—");
            c.caption.setText(Texts.get("level.saveMax"));
            c.details.setText(Texts.format("level.details", "—", "—"));
        } else {
            boolean onSave = Boolean.parseBoolean(values.get("reviewOnSave"));
            c.number.setText(onSave ? values.get("saveMaxFiles") : "—");
            c.caption.setText(Texts.get(onSave ? "level.saveMax" : "level.saveOff"));

            var groups = new ArrayList<String>();
            for (String key : List.of("ruleGroupGeneral", "ruleGroupPerformance",
                    "ruleGroupSecurity")) {
                if (Boolean.parseBoolean(values.get(key))) {
                    // Preferences.GROUPS maps the preference key to the name used in the text key.
                    groups.add(Texts.get("group." + Preferences.GROUPS.get(key)));
                }
            }
            c.details.setText(Texts.format("level.details",
                    groups.isEmpty() ? Texts.get("level.noRules")
                            : String.join(Texts.get("level.separator"), groups),
                    Texts.get(Boolean.parseBoolean(values
                            .get("includeUnsavedBuffers")) ? "level.unsaved"
                            : "level.savedOnly")));
        }
        // Every part of the card carries the full card summary as its tooltip.
        String tip = c.choice.getText() + "\n" + c.tagline.getText() + "\n"
                + c.number.getText() + " " + c.caption.getText() + "\n" + c.details.getText();
        // The tooltip is rebuilt on each show so it always matches the texts just set.
        tip(c.box, tip);
    }

    private void mark(Card c, boolean selected) {
        // Returns for a disposed card so a late callback does not touch disposed widgets.
        if (c.choice.isDisposed()) {
            return;
        }
        c.choice.setSelection(selected);
        paint(c.box, selected);
    }

    /**
     * The accent flag decides the background and the muted flag the foreground: a selected divider
     * gets selectedAccent, a selected tagline gets selectedBackground with selectedMuted text.
     */
    private void paint(Control control, boolean selected) {
        boolean accent = Boolean.TRUE.equals(control.getData(ACCENT));
        boolean muted = Boolean.TRUE.equals(control.getData(MUTED));
        control.setBackground(accent ? (selected ? palette.selectedAccent : palette.accent)
                : selected ? palette.selectedBackground : palette.background);
        control.setForeground(muted ? (selected ? palette.selectedMuted : palette.muted)
                : selected ? palette.selectedText : palette.text);
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                paint(child, selected);
            }
        }
    }

    private static void font(Control control, Font font) {
        control.setFont(font);
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                font(child, font);
            }
        }
    }

    /**
     * Buttons are skipped because the radio already runs the callback through its selection
     * listener; every other part gets a hand cursor and runs the callback on mouse up, even when
     * the card is already selected.
     */
    private static void clickable(Control control, Runnable click) {
        if (!(control instanceof Button)) {
            control.setCursor(control.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            control.addListener(SWT.MouseUp, e -> click.run());
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                clickable(child, click);
            }
        }
    }

    private static void tip(Control control, String tip) {
        control.setToolTipText(tip);
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                tip(child, tip);
            }
        }
    }

    /**
     * Colors and fonts created here are owned by this palette and must be disposed explicitly.
     */
    private static final class Palette {
        final Color background;
        final Color selectedBackground;
        final Color text;
        final Color muted;
        final Color selectedText;
        final Color selectedMuted;
        final Color accent;
        final Color selectedAccent;
        final Font body;
        final Font bold;
        final Font metric;

        Palette(Composite owner) {
            Display display = owner.getDisplay();
            background = new Color(display, new RGB(28, 34, 42));
            selectedBackground = new Color(display, new RGB(22, 61, 86));
            text = new Color(display, new RGB(234, 240, 246));
            muted = new Color(display, new RGB(166, 180, 194));
            selectedText = new Color(display, new RGB(246, 251, 255));
            selectedMuted = new Color(display, new RGB(187, 219, 237));
            accent = new Color(display, new RGB(69, 82, 96));
            selectedAccent = new Color(display, new RGB(72, 169, 218));
            // Starts from the dialog font's first FontData and swaps in a CJK font name when one
            // is installed.
            FontData data = JFaceResources.getDialogFont().getFontData()[0];
            String cjk = cjkFont(display, Texts.lang());
            if (cjk != null) {
                data.setName(cjk);
            }
            body = FontDescriptor.createFrom(data).createFont(display);
            bold = FontDescriptor.createFrom(data).setStyle(SWT.BOLD).createFont(display);
            // Same face as body, bold and 5 points taller, for the card's number.
            metric = FontDescriptor.createFrom(data).increaseHeight(5).setStyle(SWT.BOLD)
                    .createFont(display);
            // Runs when the row is disposed, freeing every color and font created above.
            owner.addDisposeListener(e -> {
                for (Color color : List.of(background, selectedBackground, text, muted,
                        selectedText, selectedMuted, accent, selectedAccent)) {
                    color.dispose();
                }
                body.dispose();
                bold.dispose();
                metric.dispose();
            });
        }

        /**
         * Returns the first installed scalable candidate; other languages get an empty list and
         * thus null, which keeps the dialog font's name.
         */
        private static String cjkFont(Display display, String lang) {
            String[] candidates = "zh".equals(lang)
                    ? new String[] { "Microsoft YaHei UI", "Microsoft YaHei",
                        "PingFang SC", "Noto Sans CJK SC" }
                    : "ja".equals(lang)
                    ? new String[] { "Yu Gothic UI", "Meiryo UI", "Meiryo",
                        "Hiragino Sans", "Noto Sans CJK JP" }
                    : new String[0];
            for (String name : candidates) {
                if (display.getFontList(name, true).length > 0) {
                    return name;
                }
            }
            return null;
        }
    }
}
