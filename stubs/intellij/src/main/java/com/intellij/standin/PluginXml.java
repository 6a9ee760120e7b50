// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.mock.MockComponentManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.extensions.DefaultPluginDescriptor;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.extensions.PluginAware;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.IconLoader;
import com.intellij.psi.javadoc.JavadocTagInfo;
import com.intellij.standin.ui.HostActionGroup;
import com.intellij.standin.ui.HostActionManager;
import com.intellij.util.xmlb.annotations.Attribute;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads every META-INF/plugin.xml on the class path with the JDK's XML parser (the core's own
 * loader needs a JDOM build that is not served, HOST.md A.2 row 6) and registers what it declares.
 */
final class PluginXml {
    @NotNull
    private final ClassLoader loader;
    private final List<Element> plugins = new ArrayList<>();

    PluginXml(@NotNull ClassLoader loader) throws Exception {
        this.loader = loader;
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        for (URL url : Collections.list(loader.getResources("META-INF/plugin.xml"))) {
            try (InputStream in = url.openStream()) {
                plugins.add(builder.parse(in).getDocumentElement());
            }
        }
    }

    /**
     * Extension points with their extensions, folding builders, application services, actions and
     * groups.
     */
    void registerApplicationParts(@NotNull MockComponentManager application, @NotNull StateStore states,
                                  @NotNull List<FoldingBuilder> foldingBuilders, @NotNull Disposable parent) throws Exception {
        for (Element plugin : plugins) {
            for (Element extensionPoints : children(plugin, "extensionPoints")) {
                for (Element extensionPoint : children(extensionPoints, "extensionPoint")) {
                    registerExtensionPoint(plugin, extensionPoint);
                }
            }
        }
        for (Element builder : extensions("com.intellij.lang.foldingBuilder")) {
            foldingBuilders.add((FoldingBuilder) create(builder.getAttribute("implementationClass"), null));
        }
        registerServices(application, "com.intellij.applicationService", null, states);
        registerActions(parent);
    }

    /**
     * Javadoc tags, project services and components, constructed with the project where they
     * take one. Each component is also registered as a service under its class, since the plugin
     * looks components up as services.
     *
     * @return the project components, in declaration order
     */
    @SuppressWarnings("unchecked")
    @NotNull
    List<Object> registerProjectParts(@NotNull MockComponentManager project, @NotNull StateStore states) throws Exception {
        // A project-area extension point, as in the platform, which JavadocManager reads.
        CoreApplicationEnvironment.registerExtensionPoint(Extensions.getArea((Project) project), JavadocTagInfo.EP_NAME, JavadocTagInfo.class);
        for (Element tagInfo : extensions("com.intellij.javadocTagInfo")) {
            Extensions.getArea((Project) project).getExtensionPoint(JavadocTagInfo.EP_NAME)
                    .registerExtension((JavadocTagInfo) create(tagInfo.getAttribute("implementation"), null));
        }
        registerServices(project, "com.intellij.projectService", (Project) project, states);
        List<Object> components = new ArrayList<>();
        for (Element plugin : plugins) {
            for (Element group : children(plugin, "project-components")) {
                for (Element component : children(group, "component")) {
                    Object instance = create(text(component, "implementation-class"), (Project) project);
                    project.registerService((Class<Object>) instance.getClass(), instance);
                    components.add(instance);
                }
            }
        }
        return components;
    }

    /**
     * An extension point of beans in the root area, named after the plugin id, with the beans of
     * its extensions. Each bean gets a plugin descriptor with the class loader (for findClass) and
     * its attributes in the @Attribute fields.
     */
    private void registerExtensionPoint(@NotNull Element plugin, @NotNull Element extensionPoint) throws Exception {
        String name = text(plugin, "id") + "." + extensionPoint.getAttribute("name");
        PluginDescriptor descriptor = new DefaultPluginDescriptor(PluginId.getId(text(plugin, "id")), loader);
        Class<?> beanClass = loader.loadClass(extensionPoint.getAttribute("beanClass"));
        Extensions.getRootArea().registerExtensionPoint(name, beanClass.getName(), descriptor);
        for (Element extension : extensions(name)) {
            Object bean = create(beanClass.getName(), null);
            ((PluginAware) bean).setPluginDescriptor(descriptor);
            for (Field field : beanClass.getFields()) {
                Attribute attribute = field.getAnnotation(Attribute.class);
                if (attribute != null && extension.hasAttribute(attribute.value())) {
                    field.set(bean, extension.getAttribute(attribute.value()));
                }
            }
            Extensions.getRootArea().getExtensionPoint(name).registerExtension(bean);
        }
    }

    /**
     * A service that keeps @State is created at once and gets its saved state; the others are
     * created by the container on first use.
     */
    @SuppressWarnings("unchecked")
    private void registerServices(@NotNull MockComponentManager manager, @NotNull String extensionName,
                                  @Nullable Project project, @NotNull StateStore states) throws Exception {
        for (Element service : extensions(extensionName)) {
            String implementation = service.getAttribute("serviceImplementation");
            Class<Object> key = (Class<Object>) loader.loadClass(service.hasAttribute("serviceInterface")
                    ? service.getAttribute("serviceInterface") : implementation);
            Class<?> implementationClass = loader.loadClass(implementation);
            if (implementationClass.isAnnotationPresent(com.intellij.openapi.components.State.class)) {
                Object instance = create(implementation, project);
                states.load(instance);
                manager.registerService(key, instance);
            }
            else {
                manager.getPicoContainer().registerComponentImplementation(key.getName(), implementationClass);
            }
        }
    }

    /**
     * Actions and groups of every &lt;actions&gt; element into the host's ActionManager. The
     * &lt;add-to-group&gt; entries are handled last, so a group may be declared after its members.
     */
    private void registerActions(@NotNull Disposable parent) throws Exception {
        HostActionManager actionManager = (HostActionManager) ActionManager.getInstance();
        Map<Element, AnAction> created = new LinkedHashMap<>();
        for (Element plugin : plugins) {
            for (Element actions : children(plugin, "actions")) {
                registerActions(actions, null, actionManager, created, parent);
            }
        }
        for (Map.Entry<Element, AnAction> entry : created.entrySet()) {
            for (Element addToGroup : children(entry.getKey(), "add-to-group")) {
                ((HostActionGroup) actionManager.getAction(addToGroup.getAttribute("group-id"))).add(entry.getValue());
            }
        }
    }

    private void registerActions(@NotNull Element parent, @Nullable HostActionGroup group,
                                 @NotNull HostActionManager actionManager, @NotNull Map<Element, AnAction> created,
                                 @NotNull Disposable disposable) throws Exception {
        for (Element element : children(parent, null)) {
            // A reference adds an action declared before; there is no separator in the host.
            if (element.getTagName().equals("reference")) {
                group.add(actionManager.getAction(element.getAttribute("ref")));
                continue;
            }
            AnAction action;
            if (element.getTagName().equals("action")) {
                action = (AnAction) create(element.getAttribute("class"), null);
            }
            else if (element.getTagName().equals("group")) {
                action = new HostActionGroup();
            }
            else {
                continue;
            }
            Presentation presentation = action.getTemplatePresentation();
            presentation.setText(element.getAttribute("text"));
            if (element.hasAttribute("icon")) {
                presentation.setIcon(IconLoader.getIcon(element.getAttribute("icon"), action.getClass()));
            }
            actionManager.registerAction(element.getAttribute("id"), action);
            if (action instanceof Disposable) {
                Disposer.register(disposable, (Disposable) action);
            }
            if (group != null) {
                group.add(action);
            }
            created.put(element, action);
            if (action instanceof HostActionGroup) {
                registerActions(element, (HostActionGroup) action, actionManager, created, disposable);
            }
        }
    }

    /**
     * The elements of every plugin's &lt;extensions&gt; whose defaultExtensionNs and tag make the
     * qualified name.
     */
    @NotNull
    private List<Element> extensions(@NotNull String qualifiedName) {
        List<Element> result = new ArrayList<>();
        for (Element plugin : plugins) {
            for (Element extensions : children(plugin, "extensions")) {
                for (Element extension : children(extensions, null)) {
                    if ((extensions.getAttribute("defaultExtensionNs") + "." + extension.getTagName()).equals(qualifiedName)) {
                        result.add(extension);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The child elements with the tag, or all child elements for a null tag.
     */
    @NotNull
    private static List<Element> children(@NotNull Element parent, @Nullable String tag) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tag == null || ((Element) node).getTagName().equals(tag))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    @NotNull
    private static String text(@NotNull Element parent, @NotNull String tag) {
        return children(parent, tag).get(0).getTextContent().trim();
    }

    /**
     * With the constructor taking the project if there is one and a project is given, else with
     * the no-argument constructor.
     */
    @NotNull
    private Object create(@NotNull String className, @Nullable Project project) throws Exception {
        Class<?> type = loader.loadClass(className);
        if (project != null) {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == Project.class) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(project);
                }
            }
        }
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
