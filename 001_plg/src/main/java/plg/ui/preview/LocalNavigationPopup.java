/*
 * Builds and immediately shows a list popup at a given screen point that lists local link anchors
 * in sorted order, plus one pseudo entry that opens the find view for the source anchors. Choosing
 * a real anchor navigates to it and refills the project's preview handler from that anchor,
 * pinning the remote sketch anchor's preview item at the top. Choosing the pseudo entry runs its
 * own navigation through SketchlinkManager and clears the preview highlighting. A project setting
 * decides whether the pseudo entry is the first row or the last. The pseudo anchor implements
 * LocalLinkAnchor so it fits in the same typed list, and many of its members return fixed empty
 * values.
 */
package plg.ui.preview;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.ui.awt.RelativePoint;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.overlay.OverlayElement;
import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchMetadataTypeC;
import plg.sketchlinks.SketchlinkManager;
import plg.slCurrentProjectSettings;
import plg.tools.slToolBox;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * A popup that allows selecting a local link
 */
public class LocalNavigationPopup {
    private final Project project;
    private final RelativePoint location;
    /**
     * Its preview item is passed as the pinned item whenever a real anchor is chosen from the
     * list.
     */
    private final RemoteLinkAnchorS sketchAnchor;

    /**
     * The popup is shown by the constructor itself, so creating an instance is enough to display
     * it.
     */
    public LocalNavigationPopup(@NotNull Project project, @NotNull RelativePoint location, @NotNull RemoteLinkAnchorS sketchAnchor, @NotNull Collection<LocalLinkAnchor> targets, @NotNull Collection<LinkAnchor> sourceOfTargets) {
        this.project = project;
        this.location = location;
        this.sketchAnchor = sketchAnchor;

        // Copying into a new list means sorting and inserting the pseudo entry never reorder the
        // caller's collection.
        List<LocalLinkAnchor> showList = new ArrayList<>(targets);
        // Sorting uses the anchors' natural order; the pseudo entry is added afterwards, so its
        // compareTo plays no part in this sort.
        Collections.sort(showList);
        // For example, with the setting on, the pseudo entry goes to index 0 and becomes the first
        // row; otherwise it is appended as the last row.
        if (slCurrentProjectSettings.getInstance(project).isShowFindForNavigationAtTop()) {
            showList.add(0, new MyFakeLocalLinkAnchor(project, sourceOfTargets));
        } else {
            showList.add(new MyFakeLocalLinkAnchor(project, sourceOfTargets));
        }
        // A null title gives a popup with no header.
        MyListPopupStep myListPopupStep = new MyListPopupStep(null, showList);
        ListPopup popup = JBPopupFactory.getInstance().createListPopup(myListPopupStep);
        // Focus is requested so the list takes keyboard focus as soon as it appears.
        popup.setRequestFocus(true);
        popup.show(location);
    }

    /**
     * Turns each anchor into a row with text and icon, and handles the user's choice; only the
     * list constructor is used in this file.
     */
    private class MyListPopupStep extends BaseListPopupStep<LocalLinkAnchor> {
        private MyListPopupStep(@Nullable String aTitle, LocalLinkAnchor[] aValues) {
            super(aTitle, aValues);
        }

        private MyListPopupStep(@Nullable String aTitle, List<? extends LocalLinkAnchor> aValues) {
            super(aTitle, aValues);
        }

        private MyListPopupStep(@Nullable String aTitle, LocalLinkAnchor[] aValues, Icon[] aIcons) {
            super(aTitle, aValues, aIcons);
        }

        private MyListPopupStep(@Nullable String aTitle, @NotNull List<? extends LocalLinkAnchor> aValues, Icon aSameIcon) {
            super(aTitle, aValues, aSameIcon);
        }

        private MyListPopupStep(@Nullable String aTitle, @NotNull List<? extends LocalLinkAnchor> aValues, List<Icon> aIcons) {
            super(aTitle, aValues, aIcons);
        }

        private MyListPopupStep() {
        }

        @Override
        public PopupStep onChosen(LocalLinkAnchor selectedValue, boolean finalChoice) {
            // Navigation runs first for both kinds of entry; for the pseudo entry this is the find
            // view browse.
            selectedValue.navigateTo();
            if (selectedValue instanceof MyFakeLocalLinkAnchor) {
                // An empty set removes all highlighting, while content and title stay as they
                // were.
                PreviewManager.getInstance(project).getPreviewHandler().setHighlighting(new HashSet<>());
            } else {
                // Rebuilds the preview's content, highlighting and title from the chosen anchor's
                // links.
                PreviewManager.getInstance(project).getPreviewHandler().SetContentFromAnchor(selectedValue, sketchAnchor.getPreviewItem());
            }
            // Returning the final choice closes the popup without opening a sub-step.
            return FINAL_CHOICE;
        }

        @Override
        public Icon getIconFor(LocalLinkAnchor aValue) {
            return aValue.getImageIcon();
        }

        @NotNull
        @Override
        public String getTextFor(LocalLinkAnchor value) {
            // For example, an anchor whose tag lies in Foo.java yields "description in Foo.java".
            String fileText = " in ";
            PsiDocTag anchorTag = value.getAnchorTag();
            if (anchorTag != null) {
                fileText = fileText + anchorTag.getContainingFile().getName();
            } else {
                // Without a tag, the pseudo entry being one case, the row shows only the
                // description.
                fileText = "";
            }
            return value.getDescription() + fileText;
        }

    }

    /**
     * Pseudo anchor that shows the anchors linked to the selected markers in the find view
     */
    private class MyFakeLocalLinkAnchor implements LocalLinkAnchor {

        private final Project project;
        /**
         * The IntelliJ icon is converted to an image so it can be wrapped as the ImageIcon that
         * getImageIcon must return.
         */
        private ImageIcon icon = new ImageIcon(slToolBox.iconToImage(IconLoader.getIcon("/plg/ui/icons/icon_overlayhide.png")));
        /**
         * Markers passed to browseToLocalAnchorsLinkedTo when this entry is chosen.
         */
        private Collection<LinkAnchor> selectedMarkers;


        public MyFakeLocalLinkAnchor(@NotNull Project project, @NotNull Collection<LinkAnchor> selectedMarkers) {
            this.project = project;
            this.selectedMarkers = selectedMarkers;
        }

        @Override
        public PsiDocTag getAnchorTag() {
            // A null tag makes the row text omit the " in file" suffix.
            return null;
        }

        @NotNull
        @Override
        public TextRange getAnchorRange() {
            // An empty range at offset 0, since there is no document behind this entry.
            return new TextRange(0, 0);
        }

        @NotNull
        @Override
        public TextRange getTargetRange() {
            return new TextRange(0, 0);
        }

        @Override
        public Document getDocument() {
            return null;
        }

        @NotNull
        @Override
        public String getSavedMD5() {
            return "";
        }

        @Override
        public void updateMD5() {
        }

        @Override
        public void updateAnchorTag(@NotNull PsiDocTag newAnchor) {
        }

        @Override
        public PsiElement getTargetElement() {
            return null;
        }

        @Override
        public boolean isTargetUnchanged(boolean update) {
            return true;
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public void invalidate() {

        }

        @Override
        public boolean isAnchorEqualTo(@NotNull PsiDocTag docTag) {
            return false;
        }

        @Override
        public SketchMetadataTypeC getCurrentMetaData() {
            return null;
        }

        @NotNull
        @Override
        public OverlayElement getOverlayElement() {
            throw new NotImplementedException();
        }

        @Override
        public SketchMetadataTypeC getCurrentMetaDataIfUpdated() {
            return null;
        }

        @NotNull
        @Override
        public Project getProject() {
            return project;
        }

        @NotNull
        @Override
        public String getAnchorId() {
            throw new NotImplementedException();
        }

        @Override
        public void setAnchorId(@NotNull String id) {
            throw new NotImplementedException();
        }

        @NotNull
        @Override
        public String getDescription() {
            return "Show in Find View";
        }

        @NotNull
        @Override
        public AnchorTypes getAnchorType() {
            throw new NotImplementedException();
        }

        @NotNull
        @Override
        public ImageIcon getImageIcon() {
            return icon;
        }

        @Override
        public void navigateTo() {
            // Opens the find view with the anchors linked to the stored markers; the two trailing
            // arguments are passed as null.
            SketchlinkManager.getInstance(project).browseToLocalAnchorsLinkedTo(selectedMarkers, null, null);
        }

        @Override
        public LinkAnchor getParent() {
            return null;
        }

        @Override
        public SketchMetadataTypeC getMetadata() {
            return null;
        }

        @Override
        public void setMetadata(@NotNull SketchMetadataTypeC metadata) {
        }

        @Override
        public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
        }

        @NotNull
        @Override
        public List<PropertyChangeListener> getPropertyChangeListeners() {
            throw new NotImplementedException();
        }

        @Override
        public int compareTo(LocalLinkAnchor o) {
            return -1;
        }
    }


}
