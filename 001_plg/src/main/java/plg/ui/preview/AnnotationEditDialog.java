package plg.ui.preview;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.RemoteLinkAnchorM;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchMetadataTypeM;
import plg.sketchlinks.SketchMetadataTypeS;
import plg.websocket.commands.builder.ChangeArtifactMetaDataRequestBuilder;

/**
 * Modal dialog for editing the annotation of a sketch or a marker. On OK the anchor gets new
 * metadata, which updates the previews, and the change is queued for the server.
 */
public class AnnotationEditDialog {

    public static void createAndShow(@NotNull RemoteLinkAnchorS anchor) {
        SketchMetadataTypeS old = anchor.getMetadata();
        String annotation = showDialog(old != null ? old.getAnnotation() : "");
        if (annotation == null || (old != null && annotation.equals(old.getAnnotation()))) {
            return;
        }
        // A new object: setMetadata ignores metadata equal to the current one.
        SketchMetadataTypeS metadata = new SketchMetadataTypeS();
        if (old != null) {
            metadata.setTitle(old.getTitle());
            metadata.setAuthors(old.getAuthors());
            metadata.setTimestamp(old.getTimestamp());
        }
        metadata.setAnnotation(annotation);
        anchor.setMetadata(metadata);
        new ChangeArtifactMetaDataRequestBuilder(anchor).queue(anchor.getProject(), null, true);
    }

    public static void createAndShow(@NotNull RemoteLinkAnchorM anchor) {
        SketchMetadataTypeM old = anchor.getMetadata();
        String annotation = showDialog(old != null && old.getAnnotation() != null ? old.getAnnotation() : "");
        if (annotation == null || (old != null && annotation.equals(old.getAnnotation()))) {
            return;
        }
        SketchMetadataTypeM metadata = new SketchMetadataTypeM();
        metadata.setParentID(anchor.getParent().getAnchorId());
        metadata.setAnnotation(annotation);
        anchor.setMetadata(metadata);
        new ChangeArtifactMetaDataRequestBuilder(anchor).queue(anchor.getProject(), null, true);
    }

    /**
     * @return the edited text, or null on Cancel
     */
    @Nullable
    private static String showDialog(@NotNull String annotation) {
        JTextArea textArea = new JTextArea(annotation, 6, 40);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        int result = JOptionPane.showConfirmDialog(null, new JScrollPane(textArea), "Edit Annotation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return result == JOptionPane.OK_OPTION ? textArea.getText() : null;
    }
}
