/*
 * Shows and toggles the project's link to the sketchlink server as one action. update() reads the
 * live channel state from the websocket manager to pick icon and text, while actionPerformed()
 * flips the connected-to-server flag held by the project component.
 */
package plg.websocket;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

import plg.slApplicationState;
import plg.slProjectComp;

public class WebSocketConnectAction extends AnAction {
    private static final Icon offlineIcon = IconLoader.getIcon("/plg/ui/icons/sketchlink_offline.png", WebSocketConnectAction.class);
    private static final Icon onlineIcon = IconLoader.getIcon("/plg/ui/icons/sketchlink_online.png", WebSocketConnectAction.class);
    /**
     * Shown while connected but with the send queue not sending updates directly, so changes are
     * not pushed to the server as they happen.
     */
    private static final Icon limitedIcon = IconLoader.getIcon("/plg/ui/icons/sketchlink_createMode.png", WebSocketConnectAction.class);

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // Without a project there is no manager to ask, so the presentation is left as it was.
        if (null == project) {
            return;
        }

        if (slWebsocketManager.getInstance(project).isConnected()) {
            e.getPresentation().setIcon(slWebsocketManager.getInstance(project).isUpdateServerOnCreate() ? onlineIcon : limitedIcon);
            e.getPresentation().setText(slApplicationState.RESOURCE_BUNDLE.getString("disconnect.from.sketchlink.server"));
        } else {
            e.getPresentation().setIcon(offlineIcon);
            e.getPresentation().setText(slApplicationState.RESOURCE_BUNDLE.getString("connect.to.sketchlink.server"));
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (null == project) {
            return;
        }
        slProjectComp projectComp = slProjectComp.getInstance(project);
        // The toggle reads the component's stored flag, not the open-channel state that update()
        // displays.
        projectComp.setConnectedToServer(!projectComp.isConnectedToServer());
    }

}
