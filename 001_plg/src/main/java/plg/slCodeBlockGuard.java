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
     * Markers are removed from their documents but stay in the set, so later calls visit them
     * again. Markers that are no longer valid are skipped.
     */
    public void removeGuardedBlocks() {
        if(protectedAreas.isEmpty())
            return;
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                for(RangeMarker protectedArea : protectedAreas) {
                    if(!protectedArea.isValid()) {
                        continue;
                    }
                    Document document = protectedArea.getDocument();
                    document.removeGuardedBlock(protectedArea);
                }
            }
        });
    }
}
