package plg.sketchlinks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.psi.util.PsiUtil;
import com.intellij.ui.awt.RelativePoint;

import io.netty.channel.Channel;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.overlay.SketchlinkOverlayManager;
import plg.slApplicationState;
import plg.slProjectComp;
import plg.tools.SketchIDRepair;
import plg.tools.slGuiTools;
import plg.tools.slSearch;
import plg.tools.slToolBox;
import plg.ui.preview.LocalNavigationPopup;
import plg.websocket.commands.builder.ChangeArtifactMetaDataRequestBuilder;
import plg.websocket.commands.builder.GetArtifactMetaDataRequestBuilder;
import plg.websocket.commands.builder.GetLinkedArtifactsRequestBuilder;
import plg.websocket.commands.builder.LinkRequestBuilder;
import plg.websocket.slWebsocketManager;

/**
 * This class stores all Sketchlinks referenced inside the open Sourcefiles.
 *
 * It manages all artifacts that are currently known.
 */
public class SketchlinkManager {

    @NotNull
    public final static SketchlinkTools TOOLS = new SketchlinkTools();
    private final static Logger LOG = Logger.getInstance(SketchlinkManager.class);
    /**
     * This index stores which IDs link to which IDs. They are sorted in a preferred order for faster lookups.
     * The Boolean stands for Deprecated.
     */
    @NotNull
    private final Map<Pair<LinkAnchor, LinkAnchor>, Boolean> myKnownSketchlinks;
    /**
     * this index stores all artifacts inside the current project
     */
    @NotNull
    private final Map<String, LocalLinkAnchor> myLocalSketchAnchors;
    /**
     * this index stores all the artifacts that aren't inside the project
     */
    @NotNull
    private final Map<String, RemoteLinkAnchor> myRemoteSketchAnchors;
    @NotNull
    private final Project project;

    /**
     * create an instance of the SketchlinkManager
     *
     * @param project the project which shall be bound to this manager
     */
    public SketchlinkManager(@NotNull Project project) {
        // The three indexes are concurrent maps. Multi-step work on the link index additionally
        // synchronizes on that map.
        myKnownSketchlinks = new ConcurrentHashMap<>();
        myLocalSketchAnchors = new ConcurrentHashMap<>();
        myRemoteSketchAnchors = new ConcurrentHashMap<>();
        this.project = project;
    }


    /**
     * Access the {@link SketchlinkManager} for a given {@link Project}
     *
     * @param project a project to find the SketchlinkManager
     * @return a SketchlinkManager if found
     */
    @NotNull
    public static SketchlinkManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, SketchlinkManager.class);
    }

    @NotNull
    private static Pair<LinkAnchor, LinkAnchor> getLinkIndexPair(@NotNull LinkAnchor sideA, @NotNull LinkAnchor sideB) {
        LinkAnchor first;
        LinkAnchor second;

        // Orders the two ends by anchor ID so that (A, B) and (B, A) give the same key. For
        // example, IDs "s-2" and "c-9" always become ("c-9", "s-2").
        if (sideA.getAnchorId().compareTo(sideB.getAnchorId()) <= 0) {
            first = sideA;
            second = sideB;
        } else {
            first = sideB;
            second = sideA;
        }

        return Pair.create(first, second);
    }

    /**
     * Get the {@link LocalLinkAnchor} for a {@link PsiDocTag}
     *
     * @param docTag a sketchlink docTag to get a {@link LocalLinkAnchor} from
     * @return {@link LocalLinkAnchor} contained in the docTag
     * null if this is not an anchor containing docTag
     */
    @Nullable
    public static LocalLinkAnchor getAnchorOf(@NotNull PsiDocTag docTag) {
        // Goes through addLocal, so asking for the anchor of a tag also registers it and may send
        // requests.
        return getInstance(docTag.getProject()).addLocal(docTag);
    }

    /**
     * Get all {@link LocalLinkAnchor}s for a given {@link PsiFile}
     *
     * @param file a file to get all anchors from
     * @return a List of all anchors found in a file
     * If no local Anchors are found an empty List is returned
     */
    @NotNull
    public List<LocalLinkAnchor> getLocalAnchors(@NotNull PsiFile file) {
        List<LocalLinkAnchor> result = new ArrayList<>();

        for (LocalLinkAnchor local : myLocalSketchAnchors.values()) {
            PsiDocTag docTag = local.getAnchorTag();

            if (docTag != null) {
                // Files are compared by identity, not by equals.
                if (file == docTag.getContainingFile()) {
                    result.add(local);
                    // Each anchor found also sends a fire-and-forget lookup. Calling this is
                    // therefore not free of network traffic when connected.
                    requestAnchorList(local, docTag.getProject(), null);
                }
            }


        }

        return result;
    }

    /**
     * Get a list of all connected Anchors from the server
     *
     * @param anchor  the anchors to lookup
     * @param project the project for this lookup
     * @param channel optional. A channel to use for this lookup
     *                If null, any channel is used.
     */
    private void requestAnchorList(@NotNull LinkAnchor anchor, @NotNull Project project, @Nullable Channel channel) {
        // Requests made while disconnected are dropped, not queued.
        if (slWebsocketManager.getInstance(project).isConnected()) {
            //fire and forget request
            GetLinkedArtifactsRequestBuilder requestBuilder = new GetLinkedArtifactsRequestBuilder(anchor);
            requestBuilder.send(project, channel);
        }
    }

    /**
     * Get a list of all connected anchors from the server.
     *
     * @param anchor  the anchor to lookup
     * @param channel optional. The channel to use for this request.
     *                If null, any channel is used.
     */
    public void lookupAnchor(@NotNull final LinkAnchor anchor, @Nullable final Channel channel) {
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                requestAnchorList(anchor, anchor.getProject(), channel);
            }
        });
    }

    /**
     * requests all Anchors that are available to be looked up
     *
     * @param includeRemote should the lookup of Anchors be preformed
     *                      for all Anchors currently inside SLPlugin?
     *                      Including remote anchors
     * @param project       The project to use for this lookup
     * @param preferred     a preferred Channel to use for this search.
     *                      If null, any channel is used.
     */
    public void lookupAnchors(final boolean includeRemote,
                              @NotNull final Project project,
                              @Nullable final Channel preferred) {
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                for (LocalLinkAnchor localSketchAnchor : myLocalSketchAnchors.values()) {
                    if (!localSketchAnchor.isValid()) {
                        // Anchors whose tag is no longer valid are not looked up. Remote anchors
                        // are only included on request.
                        continue;
                    }

                    SketchlinkManager.this.requestAnchorList(localSketchAnchor, project, preferred);
                }

                if (includeRemote) {
                    for (RemoteLinkAnchor anchor : myRemoteSketchAnchors.values()) {
                        SketchlinkManager.this.requestAnchorList(anchor, project, preferred);
                    }
                }
            }
        });


    }

    private void addAnchorToOverlay(@NotNull LocalLinkAnchor anchor) {
        SketchlinkOverlayManager instance = SketchlinkOverlayManager.getInstance(anchor.getProject());
        instance.addItem(anchor.getOverlayElement());
    }

    /**
     * retrieve an anchor from a docTag.
     * If no {@link LocalLinkAnchor} is found, a new one will be created
     *
     * @param docTag the docTag to create a {@link LocalLinkAnchor} from
     * @return a LocalLinkAnchor
     * null if the docTag is not a valid Anchor
     */
    @Nullable
    public LocalLinkAnchor addLocal(@NotNull PsiDocTag docTag) {
        if (!TOOLS.isSketchlink(docTag)) {
            return null;
        }

        String id = TOOLS.getSketchlinkTagID(docTag);
        if (id == null) {
            return null;
        }

        boolean isUpdate = false;

        /*
            In certain cases an anchor might be both an remote and a local one.
            However this is usually not permitted and if we're sure that the anchor is a local one
            we remove it as a remote anchor
         */
        if (myRemoteSketchAnchors.containsKey(id)) {
            myRemoteSketchAnchors.remove(id);
            isUpdate = true;
        }

        // An ID present as a remote anchor was just dropped above, so one ID is never kept in both
        // indexes through this path.
        if (!myLocalSketchAnchors.containsKey(id)) {
            //register the anchor
            LocalLinkAnchor anchor = new LocalLinkAnchorImpl(docTag, TOOLS.getReferencedPsiElement(docTag));
            myLocalSketchAnchors.put(id, anchor);
            requestAnchorList(anchor, docTag.getProject(), null);
            addAnchorToOverlay(anchor);
            new GetArtifactMetaDataRequestBuilder(anchor).send(project, null);
            return anchor;
        } else {
            LocalLinkAnchor knownAnchor = myLocalSketchAnchors.get(id);
            // An anchor whose tag became invalid is rebound to the new tag and keeps its ID.
            // Metadata is pushed only if getCurrentMetaDataIfUpdated reports a change.
            if (!knownAnchor.isValid()) {
                //just update the TAG, nothing else changed
                knownAnchor.updateAnchorTag(docTag);
                addAnchorToOverlay(knownAnchor);
                SketchMetadataTypeC changedMetaData = knownAnchor.getCurrentMetaDataIfUpdated();
                if (null != changedMetaData) {
                    ChangeArtifactMetaDataRequestBuilder builder = new ChangeArtifactMetaDataRequestBuilder(knownAnchor);
                    builder.queue(docTag.getProject(), null, true);
                }

                return knownAnchor;
            } else if (knownAnchor.isAnchorEqualTo(docTag)) {
                addAnchorToOverlay(knownAnchor);
                return knownAnchor;//nothing to do here
            } else {
                //register additional anchor
                LocalLinkAnchor duplicate = new LocalLinkAnchorImpl(docTag, TOOLS.getReferencedPsiElement(docTag));
                // The same ID found on a different tag is treated as a duplicate. A range absorbs
                // any number of such tags.
                if (knownAnchor instanceof LocalLinkAnchorRange) {
                    //additional dupe
                    ((LocalLinkAnchorRange) knownAnchor).addAnchor(duplicate);
                } else {
                    Document document = knownAnchor.getDocument();
                    // A range is only built when both tags are in the same document. A duplicate
                    // from another document is created but never stored, and the known anchor
                    // stays as it was.
                    if (document != null && document.equals(duplicate.getDocument())) {
                        //first element is replaced
                        SketchlinkOverlayManager.getInstance(knownAnchor.getProject())
                                .removeItem(knownAnchor.getOverlayElement(), docTag.getContainingFile());

                        // The old single anchor's overlay item was removed above, so only the
                        // range's item is shown after the add below.
                        knownAnchor = new LocalLinkAnchorRange(knownAnchor, duplicate);
                        myLocalSketchAnchors.put(id, knownAnchor);
                    }
                }
                addAnchorToOverlay(knownAnchor);
                return knownAnchor;
            }
        }
    }

    /**
     * Add a new bidirectional link between two anchors
     *
     * @param sideA        ID of first end point
     * @param sideB        ID of second end point
     * @param isDeprecated is the new link already deprecated
     * @param updateServer should we push the change to the server too?
     */
    public void addLink(@NotNull LinkAnchor sideA,
                        @NotNull LinkAnchor sideB,
                        boolean isDeprecated,
                        boolean updateServer) {

        // This runs before the self-link check, so even a rejected link switches the project to
        // the connected state.
        if (!slProjectComp.getInstance(project).isConnectedToServer()) {
            //as long as we set a link other parts of SLPlugin should
            // change to the connected state!
            slProjectComp.getInstance(project).setConnectedToServer(true);
        }
        // A link from an anchor to itself is never stored or sent.
        if (sideA.getAnchorId().equals(sideB.getAnchorId())) {
            return;
        }
        Pair<LinkAnchor, LinkAnchor> link = getLinkIndexPair(sideA, sideB);
        // This must be read before the put below, or it would always be true. Because deprecated
        // links are not ignored here, an existing deprecated link counts as not existing.
        boolean exists = isLinked(sideA, sideB, false);

        // Entries are only put here, so every key in the link index is ordered by
        // getLinkIndexPair. Setting an existing link again only replaces its deprecated flag.
        synchronized (myKnownSketchlinks) {
            myKnownSketchlinks.put(link, isDeprecated);
        }

        LinkRequestBuilder builder = new LinkRequestBuilder(sideA, sideB, isDeprecated, exists);

        if (updateServer) {
            builder.queue(sideA.getProject(), null);
        }
    }

    /**
     * get a list of all not deprecated links by anchor ID
     *
     * @param anchor ID to look up
     * @return a List of non deprecated Links of the given key
     * If there are no non-deprecated Links an empty list will be returned
     */
    @NotNull
    public List<LinkAnchor> getLinksNotDeprecated(@NotNull LinkAnchor anchor) {
        List<LinkAnchor> result = new ArrayList<>();

        synchronized (myKnownSketchlinks) {
            for (Pair<LinkAnchor, LinkAnchor> anchorPair : myKnownSketchlinks.keySet()) {
                Boolean deprecated = myKnownSketchlinks.get(anchorPair);
                if (deprecated != null && !deprecated) {
                    if (anchorPair.first.equals(anchor)) {
                        result.add(anchorPair.second);
                    } else if (anchorPair.second.equals(anchor)) {
                        result.add(anchorPair.first);
                    }
                }
            }
        }

        return result;

    }

    /**
     * Navigate to all Local Anchors linked to a given set of Remote Anchors.
     *
     * @param anchors         the anchors to search the local Anchors for
     * @param pointForPopup   optional. if there are multiple Local anchors a Popup is opened
     * @param remoteSketchAnchor the anchor which call this navigation
     * @return a Set of all local Anchors linked to remoteLinkAnchor
     */
    @NotNull
    public Set<LocalLinkAnchor> browseToLocalAnchorsLinkedTo(@NotNull Collection<LinkAnchor> anchors,
                                                             @Nullable RelativePoint pointForPopup,
                                                             @Nullable RemoteLinkAnchorS remoteSketchAnchor) {

        Set<PsiElement> anchorTargets = new HashSet<>();
        Set<LocalLinkAnchor> localAnchors = new HashSet<>();
        for (LinkAnchor remoteLinkAnchor : anchors) {
            List<LinkAnchor> anchorList = getLinksNotDeprecated(remoteLinkAnchor);
            for (LinkAnchor linkAnchor : anchorList) {
                // Remote anchors and local anchors without a target element are skipped. The
                // HashSets drop repeats when several given anchors link to the same local one.
                if (linkAnchor instanceof LocalLinkAnchor) {
                    PsiElement targetElement = ((LocalLinkAnchor) linkAnchor).getTargetElement();
                    if (targetElement != null) {
                        anchorTargets.add(targetElement);
                        localAnchors.add((LocalLinkAnchor) linkAnchor);
                    }
                }
            }
        }


        // Nothing was found, so the user is notified and the empty set is returned.
        if (anchorTargets.isEmpty()) {
            slGuiTools.ShowNotificationAtBottom(
                    slApplicationState.RESOURCE_BUNDLE.getString("no.locally.linked.artifacts.found"), project);
            return localAnchors;
        } else if (localAnchors.size() > 1 && pointForPopup != null && remoteSketchAnchor != null) {
            //Multiple local anchors some with links. Lets open a popup and offer the user to play around!
            new LocalNavigationPopup(project, pointForPopup, remoteSketchAnchor, localAnchors, anchors);
            // The popup takes over navigation, so an empty set is returned. The popup opens only
            // with more than one local anchor, a point and a calling anchor. Otherwise the code
            // navigates to all targets at once.
            return new HashSet<>();
        } else {
            //no popup possible. Navigate directly
            slSearch.browseToLocal(anchorTargets);
            return localAnchors;
        }
    }

    /**
     * return all {@link LinkAnchor}s linked to a given {@link LinkAnchor}
     *
     * @param anchor the source anchor to find all links to
     * @return all Anchors linked to anchor
     */
    @NotNull
    public List<Pair<LinkAnchor, Boolean>> getLinksFor(@NotNull LinkAnchor anchor) {
        List<Pair<LinkAnchor, Boolean>> result = new ArrayList<>();
        synchronized (myKnownSketchlinks) {
            for (Pair<LinkAnchor, LinkAnchor> anchorPair : myKnownSketchlinks.keySet()) {
                Boolean deprecated = myKnownSketchlinks.get(anchorPair);
                LinkAnchor otherSide = null;
                if (anchorPair.first.equals(anchor)) {
                    otherSide = anchorPair.second;
                } else if (anchorPair.second.equals(anchor)) {
                    otherSide = anchorPair.first;
                }
                if (deprecated == null) {
                    LOG.warn("Invalid Entry in myKnownSketchlinks: " + "IDs are linked but state is null"
                            + anchor.getAnchorId() + " & " + (otherSide == null ? "null" : otherSide.getAnchorId()));
                } else if (null != otherSide) {

                    result.add(Pair.create(otherSide, deprecated));
                }

            }
        }

        return result;
    }

    /**
     * get a already know Anchor.
     *
     * @param id the ID to look up
     * @return an Anchor if found
     * null otherwise
     */
    @Nullable
    public synchronized LinkAnchor getKnownAnchor(@NotNull String id) {

        // Local anchors take precedence when an ID is in both indexes.
        if (myLocalSketchAnchors.containsKey(id)) {
            return myLocalSketchAnchors.get(id);
        } else if (myRemoteSketchAnchors.containsKey(id)) {
            return myRemoteSketchAnchors.get(id);
        }
        return null;
    }

    /**
     * Get a Remote Anchor from a Anchor-ID
     *
     * @param id          the Anchor ID to create/get the Anchor for
     * @param sParentID   the sparentID if the anchor is a MAnchor
     * @param project     the project where the anchor is linked
     * @return {@link RemoteLinkAnchor} if a requested anchor is known
     * otherwise a new {@link RemoteLinkAnchor} will be created
     * @throws InvalidParameterException when the ID format is not (yet?) known
     */
    @NotNull
    public synchronized LinkAnchor addRemote(@NotNull String id, @Nullable String sParentID, @NotNull Project project) {
        RemoteLinkAnchor anchor;

        // An ID already known, local or remote, is returned as it is. That is why the return type
        // is LinkAnchor and not RemoteLinkAnchor.
        LinkAnchor knownAnchor = getKnownAnchor(id);
        if (knownAnchor != null) {
            return knownAnchor;
        }

        // The prefix is matched case-insensitively, so "C-..." and "c-..." both become c-anchors.
        // An empty ID fails here with StringIndexOutOfBoundsException, not
        // InvalidParameterException.
        switch (id.toLowerCase().charAt(0)) {
            case 'c': {
                anchor = new RemoteLinkAnchorC(id,project);
                break;
            }
            case 's': {
                anchor = new RemoteLinkAnchorS(id,project);
                break;
            }
            case 'm': {
                if (sParentID != null) {
                    // The parent is resolved without its own parent ID, so a parent starting with
                    // 'm' throws. A parent registered here stays registered even if the check
                    // below throws.
                    LinkAnchor parentAnchor = addRemote(sParentID, null, project);
                    // A parent already known as a local anchor fails this check.
                    if (parentAnchor instanceof RemoteLinkAnchorS) {
                        anchor = new RemoteLinkAnchorM(id, (RemoteLinkAnchorS) parentAnchor,project);
                    } else {
                        throw new InvalidParameterException("unknown artifactID starts with 'm', but parentID is not an sAnchor "
                                + id + " " + sParentID);
                    }
                } else {
                    throw new InvalidParameterException("unknown artifactID starts with 'm', but no parentID is supplied " + id);
                }
                break;
            }
            default: {
                throw new InvalidParameterException("unknown artifactID format. Only s-,m- and c-Anchors supported");
            }
        }

        myRemoteSketchAnchors.put(id, anchor);
        return anchor;
    }

    /**
     * remove old remoteAnchor information to free memory
     * @param forceClean should the data be cleared ASAP?
     * @return the number of cleaned artifacts
     */
    public int cleanOldPreviews(boolean forceClean) {
        int cleaned = 0;
        for (RemoteLinkAnchor remoteAnchor : myRemoteSketchAnchors.values()) {
            if (remoteAnchor instanceof PreviewableAnchor) {
                cleaned += ((PreviewableAnchor) remoteAnchor).clearPreviewDataIfOld(forceClean) ? 1 : 0;
            }
        }
        return cleaned;
    }

    /**
     * deletes all information known.
     * Use with care.
     */
    public void clearAllData() {
        // Previews must be cleared before the remote index is emptied. Afterwards those anchors
        // are no longer reachable from here.
        cleanOldPreviews(true);
        myRemoteSketchAnchors.clear();
        myKnownSketchlinks.clear();
        myLocalSketchAnchors.clear();
    }

    /**
     * create a sketchlink from the given PSIElement.
     *
     * @param targetElement the element to create a Sketchlink for
     * @return the sketchlink id if one was created.
     * null if nothing happens.
     */
    @Nullable
    public String createSketchlink(@NotNull PsiElement targetElement) {
        int insertOffset = TOOLS.getDocCommentOffset(targetElement);
        PsiElement element = PsiUtil.getElementAtOffset(targetElement.getContainingFile(), insertOffset);

        // Only an existing doc comment gets a tag added. Any other topmost element gets a new
        // comment at insertOffset.
        element = TOOLS.getTopmostLinkableElement(element);
        if (element instanceof PsiDocComment) {
            if (TOOLS.checkCommentContainsSketchlink((PsiDocComment) element)) {
                LOG.info("Location already contains a sketchlink. "
                        + "Target: " + targetElement + " SketchlinkId: "
                        + TOOLS.getFirstSketchlinkTag((PsiDocComment) element));
                return null;
            }
            return insertSketchlinkDocTag((PsiDocComment) element);
        } else {
            return insertSketchlinkDocComment(element, insertOffset);
        }
    }

    /**
     * calculate a new sketchlink ID for a given element.
     *
     * @param element the element to calculate a sketchlink for
     * @return the ID for a sketchlink and the sketchlink value for it.
     * null if no ID could be created
     */
    @Nullable
    private Pair<String, String> calculateSketchlinkID(@NotNull PsiElement element) {
        String md5 = slToolBox.calculateMD5(slToolBox.getRelativePath(element));
        // Both null and "0" count as failure. Without a usable hash no ID is issued, and nothing
        // is inserted by the callers.
        if (md5 == null || md5.equals("0")) {
            //if we were not able to create a proper md5 hash, we will not be able the sync the sparent
            LOG.debug("Couldn't create Sketchlink, "
                    + "the MD5 or relative Path for the referenced Element couldn't be calculated.\n"
                    + "Supplied Element: " + element + " Result of MD5: " + md5);
            return null;
        }
        UUID uuid = UUID.randomUUID();

        // The first value is the new anchor ID, "c-" followed by a random 36-character UUID. The
        // second is written after it in the tag.
        return Pair.create("c-" + uuid.toString(), md5);
    }

    /**
     * insert a new sketchlink as docComment.
     * If the element is a DocComment a sketchlink is added as DocTag
     * otherwise a new {@link PsiDocComment} is added
     *
     * @param referencedElement the element to insert the first sketchlink
     * @param insertOffset      the offset where the comment gets added.
     *                          Used if the element is not a {@link PsiDocComment}
     * @return the ID of the first created Sketchlink.
     * null if no sketchlink could be created
     */
    @Nullable
    private String insertSketchlinkDocComment(@NotNull PsiElement referencedElement, int insertOffset) {

        if (referencedElement instanceof PsiDocComment) {
            if (TOOLS.checkCommentContainsSketchlink((PsiDocComment) referencedElement)) {
                //Do nothing since there exists at least one anchor.
                return null;
            }
            return insertSketchlinkDocTag((PsiDocComment) referencedElement);
        }

        Pair<String, String> sketchlinkID = calculateSketchlinkID(referencedElement);
        if (sketchlinkID == null) {
            //no ID for a new Sketchlink available
            return null;
        }

        // Classes, methods and fields get a multi-line Javadoc. Any other element gets a one-line
        // comment.
        boolean asMultiLine = (referencedElement instanceof PsiClass || referencedElement instanceof PsiMethod ||
                               referencedElement instanceof PsiField);
        final Document document = PsiDocumentManager.getInstance(referencedElement.getProject())
                .getDocument(referencedElement.getContainingFile());

        StringBuilder whitespace = new StringBuilder("");

        if (document == null) {
            return null;
        }

        // Adds one space per character between the line start and the element, tabs included. An
        // element at column 4 gives four spaces.
        for (int i = document.getLineStartOffset(
                document.getLineNumber(referencedElement.getTextRange().getStartOffset()));
             i < referencedElement.getTextRange().getStartOffset();
             i++) {

            whitespace.append(" ");
        }


        final StringBuilder sb = new StringBuilder("/**");

        if (asMultiLine) {
            sb.append("\n");
            sb.append(whitespace);
            sb.append(" * ");
        } else {
            sb.insert(0, "  ");
            sb.append(" ");
        }

        sb.append("@");
        sb.append("sketchlink");
        sb.append(" ");
        sb.append(sketchlinkID.first);
        sb.append(" ");
        sb.append(sketchlinkID.second);
        sb.append(" ");

        if (asMultiLine) {
            sb.append("\n");
            sb.append(whitespace);
            sb.append(" ");
        } else {
            sb.append(" ");
        }
        sb.append("*/");

        if (asMultiLine) {
            sb.append("\n");
            sb.append(whitespace);
        }

        // Wrapped in a named command so the insertion is one undoable step. The document may only
        // be changed inside a write action.
        CommandProcessor.getInstance().executeCommand(referencedElement.getProject(), new Runnable() {
            @Override
            public void run() {
                WriteCommandAction.runWriteCommandAction(null, new Runnable() {
                    @Override
                    public void run() {
                        document.insertString(insertOffset, sb.toString());
                    }
                });
            }
        }, slApplicationState.RESOURCE_BUNDLE.getString("create.sketchlink.comment"),null);

        return sketchlinkID.first;
    }

    /**
     * Insert a sketchlink to a given DocComment as DocTag.
     *
     * @param comment the DocComment to insert the new sketchlink inside
     * @return the ID of the first created Sketchlink.
     * null if no docTag could be created
     */
    @Nullable
    private String insertSketchlinkDocTag(@NotNull PsiDocComment comment) {
        if (TOOLS.checkCommentContainsSketchlink(comment)) {
            return null;
        }

        final Pair<String, String> sketchlinkID = calculateSketchlinkID(comment);
        if (sketchlinkID == null) {
            //no ID for a new Sketchlink available
            return null;
        }

        final StringBuilder sb = new StringBuilder("");
        final StringBuilder whitespace = new StringBuilder(" ");


        sb.append("@");
        sb.append("sketchlink");
        sb.append(" ");
        sb.append(sketchlinkID.first);
        sb.append(" ");
        sb.append(sketchlinkID.second);
        sb.append(" ");

        final Document document = PsiDocumentManager.getInstance(comment.getProject())
                .getDocument(comment.getContainingFile());

        if (null == document) {
            return null;
        }

        for (int i = document.getLineStartOffset(
                document.getLineNumber(comment.getTextRange().getStartOffset()));
             i < comment.getTextRange().getStartOffset();
             i++) {

            whitespace.append(" ");
        }

        PsiElement checkWhiteSpace = comment.getLastChild();
        while (checkWhiteSpace.getPrevSibling() instanceof PsiWhiteSpace) {
            checkWhiteSpace = checkWhiteSpace.getPrevSibling();
        }

        final PsiElement beforeHere = checkWhiteSpace;
        sb.append(whitespace);

        // With the comment at column 4, the else branch inserts "\n     * @sketchlink ID MD5
        // " before that whitespace.
        if (beforeHere.getNextSibling() instanceof PsiDocTag) {
            sb.append("* ");
        } else {
            //no docTag follows, start the tag on a new line
            sb.insert(0, "\n* ");
            sb.insert(1, whitespace);
        }

        CommandProcessor.getInstance().executeCommand(beforeHere.getProject(), new Runnable() {
            @Override
            public void run() {
                WriteCommandAction.runWriteCommandAction(null, new Runnable() {
                    @Override
                    public void run() {
                        document.insertString(beforeHere.getTextRange().getStartOffset(), sb.toString());
                    }
                });
            }
        }, slApplicationState.RESOURCE_BUNDLE.getString("insert.sketchlink.anchor"),null);

        return sketchlinkID.first;
    }

    /**
     * ran when all sketchlinks indizes should get rechecked.
     * Only inside Intellij. Will not update Servers...
     */
    public void recheckLocalIndizes() {
        // Reads PSI for every local anchor, so the whole pass runs in one read action.
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                Iterator<String> iterator = myLocalSketchAnchors.keySet().iterator();
                List<LocalLinkAnchor> askUserAboutList = new ArrayList<>();
                Map<String, LocalLinkAnchor> fixed = new HashMap<>();
                // Re-keyed anchors are collected in "fixed" and merged after the loop. This way
                // the iterator never revisits an entry under its new key.
                while (iterator.hasNext()) {
                    String currentIndexID = iterator.next();

                    LocalLinkAnchor localSketchAnchor = myLocalSketchAnchors.get(currentIndexID);
                    PsiDocTag docTag = localSketchAnchor.getAnchorTag();
                    if (null != docTag && docTag.isValid()) {
                        String currentDogTagID = TOOLS.getSketchlinkTagID(docTag);
                        if (currentDogTagID != null && TOOLS.isValidID(docTag)) {
                            if (currentIndexID.equals(currentDogTagID)) {
                                continue;
                            }

                            //The ID has changed somehow. Lets update
                            iterator.remove();
                            // The old key is already gone from the index at this point. The anchor
                            // comes back only through "fixed", or it stays out when the equality
                            // check below continues.
                            localSketchAnchor.setAnchorId(currentDogTagID);
                            if (myLocalSketchAnchors.containsKey(currentDogTagID)) {
                                //the id we're about to set was already in use. Lets keep it save!
                                LocalLinkAnchor possibleDuplicate = myLocalSketchAnchors.get(currentDogTagID);

                                // On an equal anchor the entry already stored under the new ID
                                // stays, and this one is not re-added.
                                if (possibleDuplicate.equals(localSketchAnchor)) {
                                    //if those are equal the ID is atleast in this case fine.
                                    continue;
                                }

                                // An invalid holder of the ID loses it to the current anchor. The
                                // put below uses the ID after fixDuplicate has run, which may
                                // differ.
                                if (!possibleDuplicate.isValid()) {
                                    fixed.put(currentDogTagID, localSketchAnchor);
                                }

                                //It's a duplicate! Lets correct that issue
                                Pair<LocalLinkAnchor, LocalLinkAnchor> duplicate
                                        = Pair.create(localSketchAnchor, possibleDuplicate);
                                // Both anchors leave the index before fixDuplicate can change
                                // their IDs, and both are re-added under whatever IDs they end up
                                // with.
                                myLocalSketchAnchors.remove(currentDogTagID);

                                TOOLS.fixDuplicate(duplicate);

                                String possibleDuplicateID = duplicate.second.getAnchorId();
                                currentDogTagID = duplicate.first.getAnchorId();
                                //save both
                                fixed.put(possibleDuplicateID, possibleDuplicate);
                            }
                            fixed.put(currentDogTagID, localSketchAnchor);
                        } else {
                            //there is something wrong with the ID of this sketchlink
                            askUserAboutList.add(localSketchAnchor);
                        }

                    } else {
                        // Anchors whose tag is missing or no longer valid are dropped from the
                        // index without informing the server.
                        iterator.remove();
                    }
                }
                myLocalSketchAnchors.putAll(fixed);

                SketchIDRepair.RepairSketchAnchors(askUserAboutList);

            }
        });
    }

    /**
     * Broadcast the deletion of an anchor to all client
     *
     * @param anchorID the Anchor to delete or deprecate
     * @param keepIDs true: all links referencing anchorID get deprecated.
     *                false: all links referencing anchorID get removed.
     */
    public void deleteAnchor(@NotNull String anchorID, boolean keepIDs) {
        LinkAnchor knownAnchor = getKnownAnchor(anchorID);

        if (knownAnchor == null) {
            //nothing to do here
            return;
        }

        // The ID may sit in either index, so both are cleared.
        myLocalSketchAnchors.remove(anchorID);
        myRemoteSketchAnchors.remove(anchorID);

        synchronized (myKnownSketchlinks) {
            Iterator<Pair<LinkAnchor, LinkAnchor>> iterator = myKnownSketchlinks.keySet().iterator();
            while (iterator.hasNext()) {
                Pair<LinkAnchor, LinkAnchor> pair = iterator.next();
                if (anchorID.equals(pair.first.getAnchorId()) || anchorID.equals(pair.second.getAnchorId())) {
                    if (keepIDs) {
                        // Putting a new value under a key that already exists is allowed while
                        // iterating a ConcurrentHashMap key set. addLink takes the same monitor
                        // again, which works because Java monitors are reentrant. The pair is
                        // already ordered, so addLink replaces this entry instead of adding a
                        // second one, and it queues the deprecation for the server.
                        addLink(pair.first, pair.second, true, true);
                    } else {
                        //completely delete the entry
                        new LinkRequestBuilder(pair.first, pair.second, true, true, true).queue(pair.first.getProject(), null);
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void updateServerMetaDataOnLocalData() {
        for (LocalLinkAnchor localSketchAnchor : myLocalSketchAnchors.values()) {
            // Only single anchors are checked. Ranges are skipped here.
            if (localSketchAnchor instanceof LocalLinkAnchorImpl) {
                SketchMetadataTypeC changedMetaData = localSketchAnchor.getCurrentMetaDataIfUpdated();
                if (null != changedMetaData) {

                    ChangeArtifactMetaDataRequestBuilder builder =
                            new ChangeArtifactMetaDataRequestBuilder(localSketchAnchor);
                    builder.queue(localSketchAnchor.getProject(), null, true);
                }
            }
        }
    }

    /**
     * check if to anchors are linked to each other
     *
     * @param sideA     first side of the link
     * @param sideB     second side of the link
     * @param ignoreDep ignore deprecated links?
     * @return true when sideA and sideB are linked into the linkindex marked as true.
     * otherwise false
     */
    public boolean isLinked(@NotNull LinkAnchor sideA, @NotNull LinkAnchor sideB, boolean ignoreDep) {
        Pair<LinkAnchor, LinkAnchor> indexPair = getLinkIndexPair(sideA, sideB);
        Boolean isDeprecated = myKnownSketchlinks.get(indexPair);
        // Returns false when no entry exists. A deprecated entry counts only when ignoreDep is
        // true: with ignoreDep false, deprecated gives false and non-deprecated gives true.
        return isDeprecated != null && (!isDeprecated || ignoreDep);
    }

    /**
     * create a new marker for a s-Anchor
     * @param id the mAnchorID to create
     * @param parentSketch the sparent for this anchorID
     * @param data the data to initialize this metadataType with
     * @param sendUpdateToServer should the server get noticed about this change
     * @return a RemoteLinkAnchor of Type M.
     */
    @NotNull
    public RemoteLinkAnchorM createMarker(@NotNull String id,
                                          @NotNull RemoteLinkAnchorS parentSketch,
                                          @NotNull SketchMetadataTypeM data, boolean sendUpdateToServer) {

        RemoteLinkAnchorM result = new RemoteLinkAnchorM(id,parentSketch,parentSketch.getProject());
        result.setMetadata(data);

        // Unlike addRemote, this always creates a new marker and replaces any anchor already
        // stored under the ID.
        myRemoteSketchAnchors.put(id,result);

        if (sendUpdateToServer) {
            ChangeArtifactMetaDataRequestBuilder builder
                    = new ChangeArtifactMetaDataRequestBuilder(result);
            builder.queue(result.getProject(), null, false);
        }

        return result;
    }

    @NotNull
    public <T extends LinkAnchor> Collection<T> getAllAnchors(Class<T> specialType) {
        Collection<T> result = new HashSet<>();
        for (RemoteLinkAnchor linkAnchor : myRemoteSketchAnchors.values()) {
            if (specialType.isInstance(linkAnchor)) {
                // isInstance guards the unchecked cast. Remote anchors are collected before local
                // ones into a set, so an anchor held in both appears once.
                result.add((T) linkAnchor);
            }
        }

        for (LocalLinkAnchor linkAnchor : myLocalSketchAnchors.values()) {
            if (specialType.isInstance(linkAnchor)) {
                result.add((T) linkAnchor);
            }
        }

        return result;
    }

    public void removeAnchorFromCache(@NotNull LocalLinkAnchor localAnchor) {
        // Removes by the anchor's current ID. After setAnchorId this may differ from the key it
        // was first stored under.
        myLocalSketchAnchors.remove(localAnchor.getAnchorId());
        if (localAnchor instanceof LocalLinkAnchorRange) {
            ((LocalLinkAnchorRange) localAnchor).removeRightOverlay();
        }
    }
}
