package plg.tools;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ui.UIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.SketchlinkManager;

/**
 * This is the class implementing the GUI dialog of the
 * ID repair feature
 */
public class SketchIDRepair {

    /**
     * Shows the dialog that asks, if Sketch ID errors should be fixed
     * or aborted
     *
     * @param parameter all parameter for the Dialog
     *                  message: the actual message
     *                  myDoNotAskOption: If shown or not
     * @return The parameter holding the clicked button's exit code, or
     *          the default exit code if the dialog is not shown
     */
    public static @NotNull FixMessageParameter showFixMessage(@NotNull FixMessageParameter parameter) {
        // After "Apply to all" has been ticked, the option reports it should not be shown. The
        // remembered default answer is then returned at once, with no dialog.
        if(!parameter.getMyDoNotAskOption().isToBeShown()) {
            parameter.setExitCode(parameter.getDefaultExitCode());
            return parameter;
        }

        // The dialog is wrapped in a RunnableFuture so it can run on the event dispatch thread.
        // invokeAndWaitIfNeeded has finished run() before get() is called, so get() just hands
        // back the filled result object.
        RunnableFuture<FixMessageParameter> fixFuture = new RunnableFuture<FixMessageParameter>() {
            private boolean done = false;
            private MessageDialogBuilder.YesNoCancel yesNoCancel;
            // returnValue shares the caller's DoNotAskOption instance, so ticking the checkbox in
            // this dialog also changes the option the caller keeps using.
            private @NotNull FixMessageParameter returnValue = new FixMessageParameter(parameter.getMessage(),
                    parameter.getMyDoNotAskOption(),
                    parameter.defaultExitCode);

            @Override
            public void run() {
                int result = 0;
                yesNoCancel = MessageDialogBuilder.yesNoCancel("Fixing Sketch IDs", parameter.getMessage());
                // doNotAsk adds the "Apply to all" checkbox to the dialog. Ticking it changes the
                // shared option through setToBeShown.
                yesNoCancel.doNotAsk(returnValue.getMyDoNotAskOption());
                result = yesNoCancel.show();

                returnValue.setExitCode(result);
                // If the box was ticked, the clicked answer becomes the default that the early
                // return above reuses. For example, ticking the box and clicking Yes makes every
                // later call return YES without showing a dialog.
                if(!returnValue.getMyDoNotAskOption().isToBeShown()) {
                    returnValue.setDefaultExitCode(result);
                }

                done = true;
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Cancelling is not supported; the dialog always runs to completion once started.
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return done;
            }

            @Override
            public @NotNull FixMessageParameter get() throws InterruptedException, ExecutionException {
                return returnValue;
            }

            @Override
            public @NotNull FixMessageParameter get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return returnValue;
            }
        };

        // Runs the dialog on the event dispatch thread and waits until the user has answered.
        UIUtil.invokeAndWaitIfNeeded(fixFuture);

        try {
            return fixFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            // On failure, execution falls through to a fresh parameter.
            e.printStackTrace();
        }
        // A new parameter starts with exit code CANCEL, which makes the caller's loop stop.
        return new FixMessageParameter(parameter.getMessage(),
                parameter.getMyDoNotAskOption(),
                parameter.defaultExitCode);
    }

    /**
     * Wrapper to Repair a whole List of SketchAnchors
     *
     * @param localSketchAnchors The 'original' repair list
     */
    public static void RepairSketchAnchors(@NotNull List<LocalLinkAnchor> localSketchAnchors) {
        // Tags that are null or no longer valid in the PSI tree are dropped before checking.
        Collection<PsiDocTag> result = new ArrayList<>(localSketchAnchors.size());
        for(LocalLinkAnchor localSketchAnchor : localSketchAnchors) {
            PsiDocTag docTag = localSketchAnchor.getAnchorTag();
            if(docTag == null || !docTag.isValid()) continue;
            result.add(docTag);
        }
        RepairSketchAnchors(result);
    }

    /**
     * Wrapper to repair the entire anchor list of one PsiFile
     *
     * @param file The file to check for Sketch ID errors
     */
    public static void RepairSketchAnchors(@NotNull PsiFile file) {
        // Every doc tag in the file is passed on, and CheckAnchors keeps only the ones named
        // sketchlink.
        RepairSketchAnchors(PsiTreeUtil.findChildrenOfType(file, PsiDocTag.class));
    }

    /**
     * Repairs the actual ID errors, reporting the error to the
     * user
     *
     * @param docTags All anchors that need to be checked
     */
    public static void RepairSketchAnchors(@NotNull Collection<PsiDocTag> docTags) {
        // The project comes from the first tag and is used only for the "nothing found"
        // notification. An empty collection leaves it null, so no notification is shown.
        Project project = null;
        Iterator<PsiDocTag> iterator = docTags.iterator();

        if(iterator.hasNext())
            project = iterator.next().getProject();

        // The value -1 is neither Messages.YES nor Messages.CANCEL. It only matters once the
        // option stops being shown, and by then a ticked answer has replaced it.
        int exitCode = -1;
        // Holds the do-not-ask state for one repair run. show starts true, and setToBeShown is the
        // only place that changes it.
        DialogWrapper.DoNotAskOption myDoNotAskOption = new DialogWrapper.DoNotAskOption() {
            boolean show = true;
            int exitCode;
            @Override
            public boolean isToBeShown() {
                return show;
            }

            @Override
            public void setToBeShown(boolean value, int exitCode) {
                show = value;
                this.exitCode = exitCode;
            }

            @Override
            public boolean canBeHidden() {
                // Returning true lets the dialog offer the checkbox at all.
                return true;
            }

            @Override
            public boolean shouldSaveOptionsOnCancel() {
                // The answer is not kept as the default when the dialog is cancelled.
                return false;
            }

            @Override
            public @NotNull String getDoNotShowMessage() {
                return "Apply to all";
            }
        };

        CheckAnchors checkAnchors = new CheckAnchors(docTags);
        // Duplicate-ID anchors stay recorded in CheckAnchors but are left out of this map, so they
        // are never offered in the dialog loop.
        Map<PsiDocTag, CheckAnchors.ErrorType> faults = checkAnchors.getNormalFaults();
        // The count comes from all faulty anchors, duplicates included, and is shown as the total
        // in "Error n of total".
        int faultSize = checkAnchors.getBadAnchors().size();

        // With no faults, only a notification is shown, and nothing is changed.
        if(faultSize == 0) {
            if(project != null)
                slGuiTools.ShowNotificationAtBottom("No problematic IDs detected.", project);
            return;
        }

        int errorNo = 1;
        // The same parameter object is passed to every dialog, which carries the do-not-ask state
        // and default from one fault to the next.
        FixMessageParameter param = new FixMessageParameter("", myDoNotAskOption, exitCode);
        String baseText1 = "Error ";
        String baseText2 = " of "+faultSize;
        StringBuilder sb = new StringBuilder(baseText1);
        StringBuilder idText = new StringBuilder("");

        for(PsiDocTag docTag : faults.keySet()) {
            // Both builders are reset rather than recreated. sb is trimmed back to "Error ", then
            // becomes, for example, "Error 2 of 5".
            sb.setLength(baseText1.length());
            idText.setLength(0);
            sb.append(errorNo++); sb.append(baseText2); sb.append("\nPrevious ID: ");
            // Data elements are joined until one contains a space, and only that element's first
            // token is kept. For example, elements "c-1" and "ab cd" give "c-1ab".
            for(PsiElement element : docTag.getDataElements()) {
                String[] split = element.getText().split(" |\n|\t");
                if(element.getText().contains(" ") && split.length > 0) {
                    idText.append(split[0]);
                    break;
                } else {
                    idText.append(element.getText());
                }
            }

            sb.append(idText);
            sb.append("\nPrevious MD5: ");
            // The tag text is split on single spaces, newlines and tabs, and the token two places
            // after "@sketchlink" is shown. For example, "@sketchlink A B" shows "B". Nothing is
            // appended if "@sketchlink" is not found there.
            String[] split = docTag.getText().split(" |\n|\t");
            for(int i = 2; i<split.length; i++) {
                if(split[i-2].equals("@sketchlink")) {
                    sb.append(split[i]);
                    break;
                }
            }
            sb.append("\n\nDetected Problem:\n\t");
            sb.append(faults.get(docTag).getDescription());



            param.setMessage(sb.toString());
            // showFixMessage may return a new object, so the reference is replaced to keep the
            // latest exit code.
            param = showFixMessage(param);
            if(param.getExitCode() == Messages.YES) {
                // Yes only queues the new ID; the document is edited later, in runFix.
                checkAnchors.fixId(docTag);
            } else if(param.getExitCode() == Messages.CANCEL) {
                // Cancel returns before runFix, so IDs queued for earlier faults are never
                // written.
                return;
            }
        }
        // All queued repairs are written in a single pass once every fault has been answered.
        checkAnchors.runFix();
    }

    /**
     * Holds the message, the do-not-ask option and the exit codes
     * of the fix dialog
     */
    public static class FixMessageParameter {
        /**
         * Text shown in the dialog body; the repair loop rebuilds it for each fault.
         */
        private String message;
        private DialogWrapper.DoNotAskOption myDoNotAskOption;
        /**
         * Answer reused when the dialog is skipped; it is set to the clicked button when the user
         * ticks the checkbox.
         */
        private int defaultExitCode;
        private int exitCode;

        public FixMessageParameter(@NotNull String message, @NotNull DialogWrapper.DoNotAskOption doNotAskOption, int defaultExitCode) {
            this.message = message;
            this.myDoNotAskOption = doNotAskOption;
            this.defaultExitCode = defaultExitCode;
            // A parameter that was never answered reads as CANCEL.
            this.exitCode = Messages.CANCEL;
        }

        public @NotNull String getMessage() {
            return message;
        }

        public void setMessage(@NotNull String message) {
            this.message = message;
        }

        public @NotNull DialogWrapper.DoNotAskOption getMyDoNotAskOption() {
            return myDoNotAskOption;
        }

        public void setMyDoNotAskOption(@NotNull DialogWrapper.DoNotAskOption myDoNotAskOption) {
            this.myDoNotAskOption = myDoNotAskOption;
        }

        public int getExitCode() {
            return exitCode;
        }

        public void setExitCode(int exitCode) {
            this.exitCode = exitCode;
        }

        public int getDefaultExitCode() {
            return defaultExitCode;
        }

        public void setDefaultExitCode(int defaultExitCode) {
            this.defaultExitCode = defaultExitCode;
        }
    }

    /**
     * Helper class, to have a browser-less approach of the anchor and syntax checking
     */
    private static class CheckAnchors {
        /**
         * Anchors that passed all checks, mapped by their ID
         */
        private final Map<String, PsiDocTag> good;
        /**
         * All faulty docTags and why they are faulty will be saved here
         */
        private final Map<PsiDocTag, ErrorType> faulty;
        /**
         * When the repair is running, the actual changes will be stored in here
         */
        private final Map<PsiDocTag, String> repair;

        /**
         * Checks the given docTags for errors
         *
         * @param docTags All Tags to check
         */
        public CheckAnchors(@NotNull Collection<PsiDocTag> docTags) {
            // good maps ID to tag, faulty maps tag to its single fault, and repair maps tag to its
            // queued new ID.
            this.good = new HashMap<>();
            this.faulty = new HashMap<>();
            this.repair = new HashMap<>();

            String anchorId = null;
            for(PsiDocTag docTag : docTags) {
                // Only tags named sketchlink are checked. Others are neither good nor faulty.
                if(!docTag.getName().equals("sketchlink")) continue;
                checkAnchor(docTag);
            }

            // A duplicated ID may still be in good from its first tag, so it is removed here. This
            // leaves good holding only IDs that occur once.
            for(PsiDocTag docTag : faulty.keySet()) {
                if(faulty.get(docTag).equals(ErrorType.DOUBLE)) {
                    anchorId = SketchlinkManager.TOOLS.getSketchlinkTagID(docTag);
                    good.remove(anchorId);
                }
            }
        }

        /**
         * Checks anchor and returns if anchor is a good anchor.
         *
         * @param docTag The tag to check
         * @return If the anchor has no faults detected
         */
        private boolean checkAnchor(@NotNull PsiDocTag docTag) {
            // The checks use parts[0] as the type, parts[1] as the UUID and parts[2] as the MD5
            // value.
            String anchorId = SketchlinkManager.TOOLS.getSketchlinkTagID(docTag);
            String[] parts = SketchlinkManager.TOOLS.getIdParts(docTag);

            // Checks run in a fixed order, and a tag records only the first fault found: UUID
            // format, duplicate, structure, MD5, then type.
            try {
                UUID.fromString(parts[1]);
            } catch( IllegalArgumentException ignore ) {
                faulty.put(docTag, ErrorType.UUID);
                return false;
            }

            // When a second tag has an ID already in good, both it and the earlier tag are marked
            // DOUBLE. A third copy marks the first tag again and adds itself.
            if(good.containsKey(anchorId)) {
                faulty.put(docTag, ErrorType.DOUBLE);
                faulty.put(good.get(anchorId), ErrorType.DOUBLE);
                return false;
            } else if(!SketchlinkManager.TOOLS.isValidID(docTag)) {
                faulty.put(docTag, ErrorType.STRUCTURE);
                return false;
            } else if(!parts[2].equals(slToolBox.calculateMD5(slToolBox.getRelativePath(docTag)))) {
                faulty.put(docTag, ErrorType.MD5);
                return false;
            } else if(!parts[0].equals("c")) {
                faulty.put(docTag, ErrorType.TYPE);
                return false;
            }

            good.put(anchorId, docTag);
            return true;
        }

        /**
         * @return Got faults?
         */
        public boolean hasFaults() {
            // True as soon as any tag, duplicates included, has a recorded fault.
            return !faulty.isEmpty();
        }

        /**
         * @return A collection with all anchors without detected faults
         */
        public @NotNull Collection<PsiDocTag> getGoodAnchors() {
            return good.values();
        }

        /**
         * @return All faulty anchors to fix
         */
        public @NotNull Collection<PsiDocTag> getBadAnchors() {
            return faulty.keySet();
        }

        /**
         * @return Return a map of all faults detected, except doublettes
         */
        public  @NotNull Map<PsiDocTag, CheckAnchors.ErrorType> getNormalFaults() {
            // This is a new map, so changing it leaves faulty untouched.
            Map<PsiDocTag, ErrorType> result = new HashMap<>(faulty.size());
            for(PsiDocTag docTag : faulty.keySet()) {
                if(faulty.get(docTag).equals(ErrorType.DOUBLE)) continue;
                result.put(docTag, faulty.get(docTag));
            }
            return result;
        }

        /**
         * @return Returns a map of all anchors having the same ID as another anchor
         */
        public @NotNull Map<PsiDocTag, ErrorType> getDoublettes() {
            // Contains only the DOUBLE entries of faulty, one per tag, not grouped by ID.
            Map<PsiDocTag, ErrorType> result = new HashMap<>(faulty.size());
            for(PsiDocTag docTag : faulty.keySet()) {
                if(!faulty.get(docTag).equals(ErrorType.DOUBLE)) continue;
                result.put(docTag, faulty.get(docTag));
            }
            return result;
        }

        /**
         * @return Returns all Anchors hidden at one ID
         */
        public @NotNull Map<String,Set<PsiDocTag>> getDoublettes2() {
            // Groups duplicate tags by their shared ID. For example, two tags sharing ID X give X
            // mapped to a set of both.
            Map<String,Set<PsiDocTag>> result = new HashMap<>(faulty.size());
            String id;

            for(PsiDocTag docTag : faulty.keySet()) {
                if(!faulty.get(docTag).equals(ErrorType.DOUBLE)) continue;
                id = SketchlinkManager.TOOLS.getSketchlinkTagID(docTag);
                // A duplicate whose ID cannot be read is logged and left out of the groups.
                if(id == null) {
                    Logger.getInstance(SketchIDRepair.class).warn("Found a duplette with invalid id, please fix checking algorithm");
                    continue;
                }
                if(!result.containsKey(id)) {
                    result.put(id, new HashSet<>(3));
                }
                result.get(id).add(docTag);
            }

            return result;
        }

        /**
         * Updates the ID of the specified Sketchlink
         *
         * @param docTag The anchor which needs a fix
         * @return The new anchor ID
         */
        public @NotNull String fixId(@NotNull PsiDocTag docTag) {
            // New IDs always start with "c-", the only type that checkAnchor accepts.
            StringBuilder sb = new StringBuilder("c-");
            String parts[] = SketchlinkManager.TOOLS.getIdParts(docTag);
            ErrorType myFault = faulty.get(docTag);

            // A tag with no recorded fault is treated as STRUCTURE, so it gets a random UUID.
            if(myFault == null) myFault = ErrorType.STRUCTURE;

            // MD5 and TYPE faults already passed the UUID check, so their UUID part is kept. All
            // other faults get a freshly generated UUID.
            if(myFault == ErrorType.MD5 || myFault == ErrorType.TYPE) {
                sb.append(parts[1]);
            } else {
                sb.append(UUID.randomUUID());
            }
            // The new ID is queued for runFix and registered in good as an ID now in use.
            repair.put(docTag, sb.toString());
            good.put(sb.toString(), docTag);
            return sb.toString();
        }

        /**
         * Fixes all ID's from tail to head (so the offsets will work)
         */
        public void runFix( ) {
            // With nothing queued, no sorting or writing happens.
            if(!repair.keySet().iterator().hasNext()) return;
            List<Pair<PsiDocTag, String>> reversedOffsets = new ArrayList<>(repair.size());

            for(PsiDocTag docTag : repair.keySet()) {
                reversedOffsets.add(new Pair(docTag, repair.get(docTag)));
            }

            // Tags are sorted by start offset in descending order, so rewriting a later tag does
            // not shift the offsets of earlier ones. For example, tags at 120 and 40 are written
            // in that order.
            Collections.sort(reversedOffsets, new Comparator<Pair<PsiDocTag, String>>() {
                @Override
                public int compare(@NotNull Pair<PsiDocTag, String> o1, @NotNull Pair<PsiDocTag, String> o2) {
                    // Equal pairs compare as 0; otherwise the result is the difference of the two
                    // start offsets.
                    if(o1.equals(o2)) return 0;
                    return o2.first.getTextRange().getStartOffset() - o1.first.getTextRange().getStartOffset();
                }
            });

            for(Pair<PsiDocTag, String> reversedOffset : reversedOffsets) {
                // Replaces the tag's ID text with the queued ID.
                SketchlinkManager.TOOLS.setDocTagText(reversedOffset.second, reversedOffset.first);
            }
        }

        /**
         * General error messages to describe the ID error
         */
        protected enum ErrorType {
            /**
             * Each constant supplies the text shown under "Detected Problem" in the fix dialog.
             */
            MD5 {
                @Override
                @NotNull String getDescription() {
                    return "The md5 hash of the saved path doesn't match the actual file path";
                }
            },
            TYPE {
                @Override
                @NotNull String getDescription() {
                    return "The type of this anchor is not a code anchor" ;
                }
            },
            UUID {
                @Override
                @NotNull String getDescription() {
                    return "The UUID part has wrong formatting";
                }
            },
            /**
             * Only listed through getDoublettes and getDoublettes2, never in the dialog loop.
             */
            DOUBLE {
                @Override
                @NotNull String getDescription() {
                    return "An Anchor with this id already exists";
                }
            },
            EMPTY {
                @Override
                @NotNull String getDescription() {
                    return "The Anchor has no detectable id";
                }
            },
            STRUCTURE {
                @Override
                @NotNull String getDescription() {
                    return "The Structure of this anchor is invalid";
                }
            };

            /**
             * Every constant must override this to give its own message.
             */
            abstract @NotNull String getDescription();
        }
    }
}
