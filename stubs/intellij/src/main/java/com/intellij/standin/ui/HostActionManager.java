// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.util.ActionCallback;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the actions and groups by id. The host groups "MainMenu", "MainToolBar" and
 * "EditorPopupMenu" exist from the start; the window shows them.
 */
public class HostActionManager extends ActionManager {
    private final Map<String, AnAction> myActions = new ConcurrentHashMap<>();

    public HostActionManager() {
        for (String id : new String[]{"MainMenu", "MainToolBar", "EditorPopupMenu"}) {
            registerAction(id, new HostActionGroup());
        }
    }

    public void registerAction(@NotNull String id, @NotNull AnAction action) {
        myActions.put(id, action);
    }

    @Nullable
    @Override
    public AnAction getAction(@NotNull String id) {
        return myActions.get(id);
    }

    @Override
    public boolean isGroup(@NotNull String id) {
        return getAction(id) instanceof ActionGroup;
    }

    /**
     * The menu is filled each time it opens, in the data context of its invoker.
     */
    @NotNull
    @Override
    public ActionPopupMenu createActionPopupMenu(@NotNull String place, @NotNull ActionGroup group) {
        JPopupMenu menu = new JPopupMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                menu.removeAll();
                fillMenu(menu, group, place, DataManager.getInstance().getDataContext(menu.getInvoker()));
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        return () -> menu;
    }

    @NotNull
    @Override
    public ActionCallback tryToExecute(@NotNull AnAction action, @Nullable InputEvent inputEvent, @Nullable Component contextComponent,
                                       @Nullable String place, boolean now) {
        Component component = contextComponent != null || inputEvent == null ? contextComponent : inputEvent.getComponent();
        AnActionEvent event = new AnActionEvent(inputEvent, DataManager.getInstance().getDataContext(component),
                place == null ? "unknown" : place, action.getTemplatePresentation().clone(), this,
                inputEvent == null ? 0 : inputEvent.getModifiers());
        action.update(event);
        if (event.getPresentation().isEnabled()) {
            action.actionPerformed(event);
        }
        return ActionCallback.DONE;
    }

    /**
     * Adds a menu item for each action of the group: each gets a copy of its template
     * presentation, which update may change; invisible ones are left out, and a click runs the
     * action with the same event.
     */
    public static void fillMenu(@NotNull JComponent menu, @NotNull ActionGroup group, @NotNull String place,
                                @NotNull DataContext dataContext) {
        for (AnAction action : group.getChildren(null)) {
            AnActionEvent event = new AnActionEvent(null, dataContext, place, action.getTemplatePresentation().clone(),
                    getInstance(), 0);
            action.update(event);
            Presentation presentation = event.getPresentation();
            if (presentation.isVisible()) {
                JMenuItem item = new JMenuItem(presentation.getText(), presentation.getIcon());
                item.setEnabled(presentation.isEnabled());
                item.addActionListener(e -> action.actionPerformed(event));
                menu.add(item);
            }
        }
    }
}
