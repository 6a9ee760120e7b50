package plg;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ConcurrentHashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the guarded blocks made by slFoldingBuilder so they can be taken out of their documents
 * later.
 */
public class slCodeBlockGuard {
    private final Set<RangeMarker> protectedAreas;
    private final Project project;

    public slCodeBlockGuard(@NotNull Project project) {
        protectedAreas = new ConcurrentHashSet<RangeMarker>(30);
        this.project = project;
    }

    /**
     * Null markers are ignored.
     */
    public void addGuardedBlock(@Nullable RangeMarker guardedBlock) {
        if(guardedBlock == null) {
            return;
        }
        protectedAreas.add(guardedBlock);
    }

    /**
     * Markers of the given document, or of all documents when it is null, are removed from their
     * documents and from the set. Markers that are no longer valid are only dropped from the set.
     */
    public void removeGuardedBlocks(@Nullable final Document inDocument) {
        if(protectedAreas.isEmpty())
            return;
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                for(RangeMarker protectedArea : protectedAreas) {
                    Document document = protectedArea.getDocument();
                    if(inDocument != null && document != inDocument) {
                        continue;
                    }
                    protectedAreas.remove(protectedArea);
                    if(!protectedArea.isValid()) {
                        continue;
                    }
                    document.removeGuardedBlock(protectedArea);
                }
            }
        });
    }
}
