package plg.actions.quicktesting;

import com.intellij.javadoc.JavadocConfiguration;
import com.intellij.javadoc.JavadocGenerationManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.PathManager;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RegisterJavaDocTaglet extends AnAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {

        // ensure that this tag will be registered in the javadoc taglet options for this project

        new SketchlinkTaglet();
        if (e.getProject() == null)
            return;
        JavadocGenerationManager jdgm = JavadocGenerationManager.getInstance(e.getProject());
        if (jdgm == null)
            return;
        JavadocConfiguration jdc = jdgm.getConfiguration();

        // add the taglet unless it is already registered

        if (jdc.OTHER_OPTIONS == null)
            jdc.OTHER_OPTIONS = "-taglet " + SketchlinkTaglet.class.getName();
        else {
            // The class name is matched anywhere in the options, so an existing registration also
            // keeps the tagletpath from being appended a second time.
            if (jdc.OTHER_OPTIONS.contains(SketchlinkTaglet.class.getName()))
                return;
            jdc.OTHER_OPTIONS += " -taglet " + SketchlinkTaglet.class.getName();
        }
        // Reached from both branches above, so the path always follows a freshly added -taglet
        // entry.
        jdc.OTHER_OPTIONS += " -tagletpath " + PathManager.getJarPathForClass(SketchlinkTaglet.class);
    }

    /**
     * Method exists if you wish to remove the sketchlink taglet from the javadoc options
     * @param Options single JavadocConfiguration.OTHER_OPTIONS instance
     * @return String options without the sketchlink setup included
     */
    @Nullable
    @Contract("null -> null")
    public String removeMySetup(@Nullable String Options) {
        if (Options == null)
            return null;
        if (!Options.contains(SketchlinkTaglet.class.getName()))
            return Options;
        // enabled, parse this OTHER_OPTIONS string, remove all usages of our custom taglet and return that
        return Options.replaceAll("-taglet[ ]+" + SketchlinkTaglet.class.getName(), "");
    }

    /**
     * Uses the same containment test as actionPerformed before it adds the taglet.
     */
    public boolean alreadySetup(@NotNull String Options) {
        return Options.contains(SketchlinkTaglet.class.getName());
    }
}
