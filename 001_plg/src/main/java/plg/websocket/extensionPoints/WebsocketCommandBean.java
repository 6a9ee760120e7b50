package plg.websocket.extensionPoints;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.AbstractExtensionPointBean;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.Nullable;

import plg.websocket.RunCmd;

/**
 * Each registration maps a command name to the handler class that runs it.
 */
public class WebsocketCommandBean extends AbstractExtensionPointBean {
  public static final ExtensionPointName<WebsocketCommandBean> EP_NAME =
      ExtensionPointName.create("com.sketchlink.idea.websocket.message");
  @Attribute("command")
  public String command;
  @Attribute("implementationClass")
  public String implementationClass;
  private Class<? extends RunCmd> myClassType;

  public String getCommand() {
    return command;
  }

  public String getImplementationClass() {
    return implementationClass;
  }

  /**
   * Creates a new handler on each call, so every project's commands manager holds its own: a
   * command finds its project by its instance (CommandsManager.getProjectForCommand). On failure
   * it prints the trace and returns null.
   */
  @Nullable
  public RunCmd getCommandHandler() {
    try {
      return instantiate(getClassType(), ApplicationManager.getApplication().getPicoContainer());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Caches the class after the first successful lookup. A failed lookup returns null and is
   * retried on the next call.
   */
  @Nullable
  public Class<? extends RunCmd> getClassType() {
    if (myClassType == null) {
      try {
        myClassType = findClass(implementationClass);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    return myClassType;
  }
}
