/*
 * Sends a GetSketchesRequestBuilder built with false, where the unlinked-sketches action passes
 * true. It is enabled only while the project's websocket manager reports a connection.
 */
package plg.actions.quicktesting;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import plg.websocket.commands.builder.GetSketchesRequestBuilder;
import plg.websocket.slWebsocketManager;

public class ShowAllSketchesFromServer extends AnAction {

    @Override
    public void update(AnActionEvent e) {

        // Force-enable/disable menu options, based upon the socket connection
        Project project = e.getProject();
        // With no project the enabled state is left unchanged.
        if (project == null) {
            return;
        }
        boolean visible = slWebsocketManager.getInstance(project).isConnected();
        e.getPresentation().setEnabled(visible);

    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // The second argument to send is null, as in the unlinked-sketches request.
        new GetSketchesRequestBuilder(false).send(project, null);
    }
}
