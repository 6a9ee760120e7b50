package plg.tools;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ui.UIUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers for notifications shown to the user.
 */
public class slGuiTools {

    /**
     * Shows an information balloon at the project's status bar.
     *
     * @param htmlText the message, may hold HTML such as &lt;br&gt;
     */
    public static void ShowNotificationAtBottom(@NotNull String htmlText, @NotNull Project project) {
        ShowNotificationAtBottom(htmlText, project, MessageType.INFO);
    }

    /**
     * Shows a balloon of the given type at the project's status bar. Without a status bar nothing
     * is shown.
     */
    public static void ShowNotificationAtBottom(@NotNull final String htmlText, @NotNull Project project, @NotNull final MessageType type) {
        final StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
        if (statusBar == null) {
            return;
        }
        //PopUp is a swing operation, thats why we invoke it later
        UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
                JBPopupFactory.getInstance()
                        .createHtmlTextBalloonBuilder(htmlText, type, null)
                        .setFadeoutTime(3500)
                        .createBalloon().show(RelativePoint.getCenterOf(statusBar.getComponent()),
                        Balloon.Position.atRight);
            }
        });
    }
}
