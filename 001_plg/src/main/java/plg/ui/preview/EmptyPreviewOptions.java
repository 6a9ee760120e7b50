/*
 * Builds a vertically laid-out panel with a label and three buttons, each handing its work to the
 * PreviewManager passed in; getRootPanel gives the panel to the tool window. The first two buttons
 * call manager display methods directly. The import button opens the upload window, prepares the
 * preview of the returned sketch anchor and only then shows the session's uploaded sketches.
 */
package plg.ui.preview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.RemoteLinkAnchorS;

/**
 * Shown in the tool window when there is nothing to preview; offers ways to fill it.
 */
public class EmptyPreviewOptions {
    /**
     * Final, so the import listener can pass it to the upload window as a parent component.
     */
    @NotNull
    private final JPanel rootPanel;

    public EmptyPreviewOptions(@NotNull final PreviewManager manager) {
        rootPanel = new JPanel(new VerticalLayout(5, VerticalLayout.CENTER, VerticalLayout.TOP));
        rootPanel.add(new JLabel("No sketches to show."));
        rootPanel.add(createButton("Show sketches uploaded in this session", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                manager.showUploadedSketches();
            }
        }));
        rootPanel.add(createButton("Show all known sketches", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                manager.showAllKnownSketches();
            }
        }));
        rootPanel.add(createButton("Import sketch from file", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    RemoteLinkAnchorS anchor = manager.showUploadSketchWindow(rootPanel, null);
                    // null: the user cancelled
                    if (anchor == null) {
                        return;
                    }
                    // Runs before showUploadedSketches so that the preview of the new sketch is
                    // ready before the list is shown.
                    anchor.preparePreview();
                } catch (ExecutionException | InterruptedException ex) {
                    // When the upload or the preparation fails, the trace is printed and the
                    // action ends without showing the uploaded sketches.
                    ex.printStackTrace();
                    return;
                }
                // Reached only when the user did not cancel and preparePreview returned normally.
                manager.showUploadedSketches();
            }
        }));
    }

    @NotNull
    private static JButton createButton(@NotNull String text, @NotNull ActionListener listener) {
        JButton button = new JButton(text);
        button.addActionListener(listener);
        return button;
    }

    @NotNull
    public JComponent getRootPanel() {
        return rootPanel;
    }
}
