/*
 * Finds @sketchlink Javadoc tags in comments and turns them into LocalLinkAnchor entries,
 * optionally taking the user to their targets. runSearchForIDs does a text search through
 * findIdentifierInComment and keeps only PsiDocTag hits. Inside a read action it asks
 * SketchlinkManager for each tag's anchor and filters by ID. If asked, it passes the targets to
 * browseToLocal, which schedules navigation on the UI thread. The static lastLookup timestamp is
 * shared by every instance and set at the start of each search.
 */
package plg.tools;

import com.intellij.find.FindUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.TextOccurenceProcessor;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ArrayListSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.slApplicationState;

public class slSearch {
    /**
     * Static, so one value covers all projects and instances; it is written when a search starts,
     * not when it finishes.
     */
    private static long lastLookup = 0;
    private static long lastCompleteLookup = 0;
    private static boolean runCompleteLookupSoon = false;

    /**
     * Reads the same static field as getTimeOfLastSearch, so all instances report the same time.
     */
    public long getLastLookup() {
        return lastLookup;
    }

    @NotNull
    private final Project myProject;

    public slSearch(@NotNull Project myProject) {
        this.myProject = myProject;
    }

    public static long getTimeOfLastSearch() {
        return lastLookup;
    }

    /**
     * Wraps a single element in a one-element set so both overloads share one navigation path.
     */
    public static void browseToLocal(@NotNull final PsiElement myPsiElement) {
        final Set<PsiElement> mySet = new ArrayListSet<PsiElement>();
        mySet.add(myPsiElement);

        browseToLocal(mySet);
    }

    /**
     * An empty set returns at once; otherwise the project is taken from whichever element the
     * iterator yields first.
     */
    public static void browseToLocal(@NotNull final Set<PsiElement> resultTargets) {
        if(resultTargets.isEmpty())
            return;

        final Project myProject = resultTargets.iterator().next().getProject();
        // The work is queued with invokeLater because editors and the usage view must be opened on
        // the event dispatch thread, even when the caller is inside a read action.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
                if(resultTargets.size() > 1) {
                    List<PsiElement> sortList = new ArrayList<PsiElement>(resultTargets);
                    //retrieve proper sorting of targetList
                    Collections.sort(sortList, new Comparator<PsiElement>() {
                        @Override
                        public int compare(@NotNull PsiElement o1, @NotNull PsiElement o2) {
                            // Sorts ascending by offset within the file; for offsets 120 and 40
                            // the result is 80, so the element at 40 comes first. Elements from
                            // different files are ordered by offset only.
                            return o1.getTextOffset() - o2.getTextOffset();
                        }
                    });

                    PsiElement[] psiElements = sortList.toArray(new PsiElement[sortList.size()]);
                    FindUtil.showInUsageView(null,
                            psiElements,
                            slApplicationState.RESOURCE_BUNDLE.getString("search.usageview.sketchlink.has.found.multiple.linked.source.code.artifacts"),
                            resultTargets.iterator().next().getProject());

                } else {
                    // Navigation uses the element's navigation element; if that is not
                    // navigatable, an editor opens at its text offset in the containing file.
                    PsiElement target = resultTargets.iterator().next().getNavigationElement();
                    if(target instanceof NavigatablePsiElement) {
                        ((NavigatablePsiElement)target).navigate(true);
                    }else {
                        OpenFileDescriptor fileDescriptor = new OpenFileDescriptor(myProject, target.getContainingFile().getVirtualFile(), target.getTextOffset());
                        FileEditorManager.getInstance(myProject).openTextEditor(fileDescriptor, true);
                    }
                }
            }
        });
    }

    /**
     * Returns every PSI element whose comment text contains the word, in the order the helper
     * reports them; no filtering by element type happens here.
     */
    @NotNull
    PsiElement[] findIdentifierInComment(@NotNull String identifier, @NotNull SearchScope searchScope) {

        final List<PsiElement> results = new ArrayList<PsiElement>();

        PsiSearchHelper helper = PsiSearchHelper.SERVICE.getInstance(myProject);
        TextOccurenceProcessor processor = new TextOccurenceProcessor() {

            @Override
            public boolean execute(PsiElement element, int offsetInElement) {
                // Both the add and the final copy lock the list, so it stays consistent if the
                // helper calls the processor from several threads.
                synchronized(results) {
                    results.add(element);
                }

                // Returning true keeps the search going; false would stop after the first hit.
                return true;
            }
        };

        helper.processElementsWithWord(processor,
                searchScope,
                identifier,
                UsageSearchContext.IN_COMMENTS,
                true,
                false);

        PsiElement[] elements;
        synchronized(results) {
            elements = PsiUtilCore.toPsiElementArray(results);
        }

        return elements;
    }

    @NotNull
    public Set<LocalLinkAnchor> runSearchForIDs(@Nullable final String[] artifactIDs, boolean includeLibraries, final boolean showResultToUser) {
        final ProgressIndicator progressIndicator = new ProgressIndicatorBase();

        // Recorded before any searching, so it marks when this lookup began.
        lastLookup = System.currentTimeMillis();

        // Project files only, unless includeLibraries widens the scope to all files.
        GlobalSearchScope searchScope = GlobalSearchScope.projectScope(myProject);
        if(includeLibraries) {
            searchScope = GlobalSearchScope.allScope(myProject);
        }

        //search for all Identifiers we found to exist in Code
        progressIndicator.setFraction(0.1);
        progressIndicator.setText("Looking for Anchor in Files"); //TODO language

        PsiElement[] psiElements = findIdentifierInComment("@sketchlink", searchScope);

        final List<PsiDocTag> hitList = new ArrayList<PsiDocTag>();
        // Progress moves from 0.3 to 0.6 across the hits; with 10 hits each step is 0.03. With no
        // hits the division gives Infinity, but the loop never runs, so it is never used.
        final double step = 0.3/psiElements.length;
        double fraction = 0.3;
        progressIndicator.setText("Filtering Locations"); //TODO language
        for (PsiElement psiElement : psiElements) {
            if (psiElement instanceof PsiDocTag) {
                hitList.add((PsiDocTag) psiElement);
            }

            fraction += step;
            progressIndicator.setFraction(fraction);
        }

        // Anchor lookup and target resolution touch PSI, so they run inside a read action whose
        // result is returned directly.
        return ApplicationManager.getApplication().runReadAction(
                new Computable<Set<LocalLinkAnchor>>() {
                    @Override @NotNull
                    public Set<LocalLinkAnchor> compute() {
                        final Set<String> anchorSet;
                        // Given IDs filter the result. Without them every anchor found is
                        // returned.
                        if(artifactIDs != null) {
                            // A null array means no filter, so every anchor is kept; an empty
                            // array builds an empty set, which matches no tag.
                            anchorSet = new HashSet<String>(artifactIDs.length);
                            Collections.addAll(anchorSet, artifactIDs);
                        } else {
                            anchorSet = null;
                        }

                        final Set<LocalLinkAnchor> resultEntries = new HashSet<LocalLinkAnchor>(hitList.size());

                        progressIndicator.setText("Checking Objects");
                        progressIndicator.setFraction(0.7);

                        final Set<PsiElement> resultTargets = new HashSet<PsiElement>(hitList.size());
                        for (PsiDocTag docTag : hitList) {
                            LocalLinkAnchor entry = SketchlinkManager.getAnchorOf(docTag);
                            // A hit counts only if the tag yields an anchor and, when filtering,
                            // its sketchlink tag ID is one of the requested IDs.
                            if ((entry != null)
                                    && (anchorSet == null || anchorSet.contains(SketchlinkManager.TOOLS.getSketchlinkTagID(docTag)))) {
                                resultEntries.add(entry);
                                PsiElement target = entry.getTargetElement();
                                // A missing target triggers isTargetUnchanged(true), and the
                                // target is read again afterwards.
                                if (target == null) {
                                    entry.isTargetUnchanged(true);
                                    target = entry.getTargetElement();
                                }

                                resultTargets.add(target);
                            }
                        }

                        progressIndicator.setText("Done!");

                        if(showResultToUser) {
                            // Only schedules navigation, so the read action ends before any editor
                            // opens.
                            browseToLocal(resultTargets);
                        }

                        // The anchors are returned whether or not navigation was requested;
                        // duplicates collapse by equality because the result is a HashSet.
                        return resultEntries;
                    }
                }
        );
    }
}
