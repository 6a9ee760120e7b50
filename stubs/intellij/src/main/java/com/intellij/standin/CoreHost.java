// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin;

import com.intellij.codeInsight.ContainerProvider;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.core.CoreJavaDirectoryService;
import com.intellij.core.CoreJavaFileManager;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.javadoc.JavadocGenerationManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.MetaLanguage;
import com.intellij.lang.folding.CustomFoldingProvider;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockComponentManager;
import com.intellij.mock.MockFileDocumentManagerImpl;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.TransactionGuardImpl;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.DefaultLogger;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.pom.PomModel;
import com.intellij.pom.core.impl.PomModelImpl;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementFinder;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.impl.PsiDocumentManagerBase;
import com.intellij.psi.impl.PsiElementFinderImpl;
import com.intellij.psi.impl.PsiTreeChangePreprocessor;
import com.intellij.psi.impl.file.PsiPackageImpl;
import com.intellij.psi.impl.file.impl.JavaFileManager;
import com.intellij.psi.impl.smartPointers.SmartPointerAnchorProvider;
import com.intellij.psi.impl.source.codeStyle.IndentHelper;
import com.intellij.psi.impl.source.javadoc.JavadocManagerImpl;
import com.intellij.psi.impl.source.text.BlockSupportImpl;
import com.intellij.psi.javadoc.CustomJavadocTagProvider;
import com.intellij.psi.javadoc.JavadocManager;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.text.BlockSupport;
import com.intellij.standin.ui.UiServices;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.picocontainer.PicoContainer;

/**
 * The core of the stand-in host: the IntelliJ core environment with what the plugin needs
 * (HOST.md A.2), the plugin's plugin.xml, open projects, documents on disk and the @State files.
 * One host runs per JVM.
 */
public final class CoreHost {
    private static CoreHost ourInstance;

    @NotNull
    private final File configDir;
    private final Disposable rootDisposable = Disposer.newDisposable();
    @NotNull
    private final JavaCoreApplicationEnvironment environment;
    @NotNull
    private final StateStore applicationStates;
    @NotNull
    private final PluginXml plugin;
    private final List<FoldingBuilder> foldingBuilders = new ArrayList<>();
    private final Map<Project, OpenProject> projects = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * What the host keeps of an open project.
     */
    private static final class OpenProject {
        @NotNull
        final Disposable disposable;
        @NotNull
        final VirtualFile sourceRoot;
        @NotNull
        final StateStore states;
        @NotNull
        List<Object> components = Collections.emptyList();

        OpenProject(@NotNull Disposable disposable, @NotNull VirtualFile sourceRoot, @NotNull StateStore states) {
            this.disposable = disposable;
            this.sourceRoot = sourceRoot;
            this.states = states;
        }
    }

    /**
     * Starts the host with its settings in the folder, or returns the running host.
     */
    @NotNull
    public static synchronized CoreHost start(@NotNull File configDir) {
        if (ourInstance == null) {
            try {
                new CoreHost(configDir);
            }
            catch (Exception e) {
                ourInstance = null;
                throw new IllegalStateException("The host could not start", e);
            }
        }
        return ourInstance;
    }

    public static CoreHost getInstance() {
        return ourInstance;
    }

    private CoreHost(@NotNull File configDir) throws Exception {
        ourInstance = this;
        this.configDir = configDir;
        Logger.setFactory(PrintingLoggerFactory.class);
        // A fresh root area, so a host can start again after shutdown.
        Extensions.cleanRootArea(rootDisposable);
        CoreApplicationEnvironment.registerExtensionPoint(Extensions.getRootArea(), ContainerProvider.EP_NAME, ContainerProvider.class);
        CoreApplicationEnvironment.registerExtensionPoint(Extensions.getRootArea(), MetaLanguage.EP_NAME, MetaLanguage.class);
        environment = new JavaCoreApplicationEnvironment(rootDisposable) {
            @NotNull
            @Override
            protected MockApplication createApplication(@NotNull Disposable parentDisposable) {
                return new MockApplication(parentDisposable) {
                    // Not a unit test: in one, the core's CachedValueLeakChecker reflects into JDK
                    // classes, which JDK 17 refuses (PsiClass.getMethods throws).
                    @Override
                    public boolean isUnitTestMode() {
                        return false;
                    }

                    @Override
                    public void invokeLater(@NotNull Runnable runnable) {
                        SwingUtilities.invokeLater(runnable);
                    }

                    @Override
                    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
                        SwingUtilities.invokeLater(runnable);
                    }
                };
            }

            @NotNull
            @Override
            protected CoreLocalFileSystem createLocalFileSystem() {
                return new HostFileSystem();
            }

            // The core names the package of a source root "." (the relative path of a folder to
            // itself); the platform's is the default package "".
            @NotNull
            @Override
            protected CoreJavaDirectoryService createJavaDirectoryService() {
                return new CoreJavaDirectoryService() {
                    @Override
                    public PsiPackage getPackage(@NotNull PsiDirectory dir) {
                        PsiPackage result = super.getPackage(dir);
                        return result != null && ".".equals(result.getQualifiedName()) ? new PsiPackageImpl(dir.getManager(), "") : result;
                    }
                };
            }
        };
        registerApplicationServices();
        UiServices.registerApplicationServices(environment);
        applicationStates = new StateStore(configDir);
        plugin = new PluginXml(CoreHost.class.getClassLoader());
        plugin.registerApplicationParts(environment.getApplication(), applicationStates, foldingBuilders, rootDisposable);
    }

    /**
     * HOST.md A.2 rows 1-4 and 10-11, and the host's own application services.
     */
    @SuppressWarnings("unchecked")
    private void registerApplicationServices() throws ClassNotFoundException {
        MockApplication application = environment.getApplication();
        environment.registerApplicationService(TransactionGuard.class, new TransactionGuardImpl());
        // The host has no IDE event queue that runs user actions as write-safe transactions.
        Registry.get("ide.require.transaction.for.model.changes").setValue(false);
        // Every element reports an indent of 0 here, with or without includeNonSpace, whereas the
        // platform's IndentHelper measures the whitespace before the element using the indent
        // options of the file type.
        environment.registerApplicationService(IndentHelper.class, new IndentHelper() {
            @Override
            public int getIndent(Project project, FileType fileType, ASTNode element) {
                return 0;
            }

            @Override
            public int getIndent(Project project, FileType fileType, ASTNode element, boolean includeNonSpace) {
                return 0;
            }
        });
        // Every write check passes without looking at the files, whereas the platform's service
        // asks for read-only files to be made writable and returns false when that fails, so
        // callers here go on to edit even read-only files.
        environment.registerApplicationService(FileModificationService.class, new FileModificationService() {
            @Override
            public boolean preparePsiElementsForWrite(@NotNull Collection<? extends com.intellij.psi.PsiElement> elements) {
                return true;
            }

            @Override
            public boolean prepareFileForWrite(@Nullable PsiFile psiFile) {
                return true;
            }

            @Override
            public boolean prepareVirtualFilesForWrite(@NotNull Project project, @NotNull Collection<VirtualFile> files) {
                return true;
            }
        });
        // The core's document manager has no cache key, so every lookup would build a new document.
        Class.forName(MockFileDocumentManagerImpl.class.getName());
        CoreApplicationEnvironment.registerComponentInstance(application.getPicoContainer(), FileDocumentManager.class,
                new MockFileDocumentManagerImpl(this::createDocument, (Key<Document>) Key.findKeyByName("MOCK_DOC_KEY")));
        application.getPicoContainer().unregisterComponent(ApplicationInfo.class.getName());
        environment.registerApplicationService(ApplicationInfo.class, new HostApplicationInfo());
        CoreApplicationEnvironment.registerApplicationExtensionPoint(SmartPointerAnchorProvider.EP_NAME, SmartPointerAnchorProvider.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(CustomFoldingProvider.EP_NAME, CustomFoldingProvider.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(CustomJavadocTagProvider.EP_NAME, CustomJavadocTagProvider.class);
        // PsiClass.getMethods and the like ask the augment providers.
        CoreApplicationEnvironment.registerApplicationExtensionPoint(PsiAugmentProvider.EP_NAME, PsiAugmentProvider.class);
        environment.registerApplicationService(WebBrowserManager.class, new WebBrowserManager());
        environment.registerApplicationService(BrowserLauncher.class, new BrowserLauncher() {
            // No browser runs here: the request is only reported.
            @Override
            public void browse(@NotNull String url, @Nullable WebBrowser browser) {
                System.out.println("Browser " + browser + " opens " + url);
            }
        });
        environment.registerApplicationService(ProjectManager.class, new ProjectManager() {
            @NotNull
            @Override
            public Project[] getOpenProjects() {
                synchronized (projects) {
                    return projects.keySet().toArray(new Project[0]);
                }
            }
        });
    }

    /**
     * A document whose changes reach the PsiDocumentManager of every open project, which takes
     * those of its files (in the platform, the editor event multicaster does this; the core has
     * none), so that commitAllDocuments brings document edits into the PSI.
     */
    @NotNull
    private Document createDocument(@NotNull CharSequence text) {
        DocumentImpl document = new DocumentImpl(text);
        document.addDocumentListener(new DocumentListener() {
            @Override
            public void beforeDocumentChange(DocumentEvent event) {
                for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                    ((DocumentListener) PsiDocumentManager.getInstance(project)).beforeDocumentChange(event);
                }
            }

            @Override
            public void documentChanged(DocumentEvent event) {
                for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                    ((DocumentListener) PsiDocumentManager.getInstance(project)).documentChanged(event);
                }
            }
        });
        return document;
    }

    @NotNull
    public File getConfigDir() {
        return configDir;
    }

    /**
     * Opens the folder as a project: its source root is the folder's src folder if there is one,
     * else the folder. The project's state lives in configDir/projects/&lt;folder name&gt;.
     */
    @NotNull
    public Project openProject(@NotNull File projectFolder) {
        File folder = projectFolder.toPath().toAbsolutePath().normalize().toFile();
        Disposable disposable = Disposer.newDisposable();
        Disposer.register(rootDisposable, disposable);
        JavaCoreProjectEnvironment projectEnvironment = new JavaCoreProjectEnvironment(disposable, environment) {
            @NotNull
            @Override
            protected MockProject createProject(@NotNull PicoContainer parent, @NotNull Disposable parentDisposable) {
                return new MockProject(parent, parentDisposable) {
                    @NotNull
                    @Override
                    public String getName() {
                        return folder.getName();
                    }

                    @Override
                    public String getBasePath() {
                        return folder.getPath();
                    }
                };
            }
        };
        MockProject project = projectEnvironment.getProject();
        VirtualFile baseDir = environment.getLocalFileSystem().findFileByIoFile(folder);
        project.setBaseDir(baseDir);
        VirtualFile src = baseDir.findChild("src");
        VirtualFile sourceRoot = src != null && src.isDirectory() ? src : baseDir;
        projectEnvironment.addSourcesToClasspath(sourceRoot);

        // Document edits reach the PSI on commit: the core's PsiDocumentManager commits nothing.
        PsiDocumentManagerBase coreDocumentManager = (PsiDocumentManagerBase) PsiDocumentManager.getInstance(project);
        PsiManager.getInstance(project).removePsiTreeChangeListener(coreDocumentManager.getSynchronizer());
        projectEnvironment.registerProjectComponent(PsiDocumentManager.class, new HostDocumentManager(project));
        project.registerService(BlockSupport.class, new BlockSupportImpl(project));
        // HOST.md A.2 rows 2c, 2d, 2f: PSI edits reach the document.
        PomModelImpl pomModel = new PomModelImpl(project);
        new PsiEventAspect(pomModel, new TreeAspect(pomModel), project);
        project.registerService(PomModel.class, pomModel);
        projectEnvironment.registerProjectExtensionPoint(PsiTreeChangePreprocessor.EP_NAME, PsiTreeChangePreprocessor.class);
        // Rows 7 and 8: class lookup, and packages of directories.
        JavaFileManager javaFileManager = ServiceManager.getService(project, JavaFileManager.class);
        projectEnvironment.registerProjectExtensionPoint(PsiElementFinder.EP_NAME, PsiElementFinder.class);
        projectEnvironment.addProjectExtension(PsiElementFinder.EP_NAME, new PsiElementFinderImpl(project, javaFileManager));
        project.registerService(CoreJavaFileManager.class, (CoreJavaFileManager) javaFileManager);

        OpenProject openProject = new OpenProject(disposable, sourceRoot,
                new StateStore(new File(new File(configDir, "projects"), folder.getName())));
        projects.put(project, openProject);
        try {
            registerProjectServices(project, folder, sourceRoot, openProject.states);
            UiServices.registerProjectServices(project);
            openProject.components = plugin.registerProjectParts(project, openProject.states);
        }
        catch (Exception e) {
            throw new IllegalStateException("The project could not open: " + folder, e);
        }
        for (Object component : openProject.components) {
            if (component instanceof BaseComponent) {
                ((BaseComponent) component).initComponent();
            }
        }
        for (Object component : openProject.components) {
            if (component instanceof ProjectComponent) {
                ((ProjectComponent) component).projectOpened();
            }
        }
        return project;
    }

    /**
     * The module, search helper, Javadoc settings and tags, and git-based VCS of a project.
     */
    private static void registerProjectServices(@NotNull MockProject project, @NotNull File folder,
                                                @NotNull VirtualFile sourceRoot, @NotNull StateStore states)
            throws ReflectiveOperationException {
        project.registerService(Module.class, createModule(project, sourceRoot));
        project.registerService(PsiSearchHelper.class, new HostSearchHelper(project));
        JavadocGenerationManager javadoc = new JavadocGenerationManager();
        states.load(javadoc);
        project.registerService(JavadocGenerationManager.class, javadoc);
        // Created on first use, after the plugin's Javadoc tags are registered.
        project.registerService(JavadocManager.class, JavadocManagerImpl.class);
        ChangeListManagerImpl changeLists = new ChangeListManagerImpl(project);
        project.registerService(ChangeListManager.class, changeLists);
        project.registerService(FileStatusManager.class, new FileStatusManager() {
            @NotNull
            @Override
            public FileStatus getStatus(@NotNull VirtualFile file) {
                return changeLists.getStatus(file);
            }
        });
        project.registerService(ProjectLevelVcsManager.class, new ProjectLevelVcsManager() {
            @Nullable
            @Override
            public AbstractVcs getVcsFor(@NotNull VirtualFile file) {
                // The file argument is ignored: every file, even one outside the project folder,
                // gets the VCS of the project folder. Each call starts git again to check the
                // folder. The platform instead looks up the file in the project's VCS mappings.
                return GitVcs.forFolder(folder);
            }
        });
    }

    /**
     * The project's one module. The core has no Module implementation, so this is a proxy: it
     * hands the component manager methods to a MockComponentManager, disposed with the project,
     * that holds its ModuleRootManager.
     */
    @NotNull
    private static Module createModule(@NotNull MockProject project, @NotNull VirtualFile sourceRoot) {
        MockComponentManager components = new MockComponentManager(project.getPicoContainer(), project);
        components.registerService(ModuleRootManager.class, new ModuleRootManager() {
            @NotNull
            @Override
            public VirtualFile[] getSourceRoots(boolean includingTests) {
                // One root is returned whatever includingTests says, while the platform's
                // ModuleRootManager lists all of the module's source roots and adds test roots
                // only when includingTests is true.
                return new VirtualFile[]{sourceRoot};
            }
        });
        return (Module) Proxy.newProxyInstance(Module.class.getClassLoader(), new Class<?>[]{Module.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "dispose":
                            // The component manager is disposed with the project.
                            return null;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            // Methods that Module inherits from the component manager interfaces
                            // work through MockComponentManager. Methods that Module declares
                            // itself, such as getName, make Method.invoke throw
                            // IllegalArgumentException, because MockComponentManager is not a
                            // Module.
                            return method.invoke(components, args);
                    }
                });
    }

    /**
     * Closes the project: projectClosed and disposeComponent of its components, then its documents
     * and @State are written.
     */
    public void closeProject(@NotNull Project project) {
        OpenProject openProject = projects.get(project);
        for (Object component : openProject.components) {
            if (component instanceof ProjectComponent) {
                ((ProjectComponent) component).projectClosed();
            }
        }
        for (Object component : openProject.components) {
            if (component instanceof BaseComponent) {
                ((BaseComponent) component).disposeComponent();
            }
        }
        saveDocuments(project);
        openProject.states.saveAll();
        projects.remove(project);
        Disposer.dispose(openProject.disposable);
    }

    /**
     * Closes every project, writes the application's @State and disposes everything; a new host
     * may start afterwards.
     */
    public void shutdown() {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            closeProject(project);
        }
        applicationStates.saveAll();
        Disposer.dispose(rootDisposable);
        synchronized (CoreHost.class) {
            ourInstance = null;
        }
    }

    /**
     * The Java files under the project's source root, sorted by path.
     */
    @NotNull
    public List<VirtualFile> getJavaFiles(@NotNull Project project) {
        List<VirtualFile> files = new ArrayList<>();
        VfsUtilCore.iterateChildrenRecursively(getSourceRoot(project), null, file -> {
            if (!file.isDirectory() && "java".equals(file.getExtension())) {
                files.add(file);
            }
            return true;
        });
        files.sort(Comparator.comparing(VirtualFile::getPath));
        return files;
    }

    @Nullable
    public PsiFile getPsiFile(@NotNull Project project, @NotNull VirtualFile file) {
        return PsiManager.getInstance(project).findFile(file);
    }

    @Nullable
    public Document getDocument(@NotNull VirtualFile file) {
        return FileDocumentManager.getInstance().getDocument(file);
    }

    @NotNull
    public VirtualFile getSourceRoot(@NotNull Project project) {
        return projects.get(project).sourceRoot;
    }

    /**
     * The plugin's lang.foldingBuilder extensions.
     */
    @NotNull
    public List<FoldingBuilder> getFoldingBuilders() {
        return foldingBuilders;
    }

    /**
     * The project components that are settings pages.
     */
    @NotNull
    public List<Configurable> getConfigurables(@NotNull Project project) {
        List<Configurable> configurables = new ArrayList<>();
        for (Object component : projects.get(project).components) {
            if (component instanceof Configurable) {
                configurables.add((Configurable) component);
            }
        }
        return configurables;
    }

    /**
     * Writes the document's text to its file if it differs (the core's FileDocumentManager does
     * not save).
     */
    public void saveDocument(@NotNull Document document) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        if (file == null || document.getText().equals(LoadTextUtil.loadText(file).toString())) {
            return;
        }
        try {
            file.setBinaryContent(document.getText().getBytes(file.getCharset()));
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAllDocuments() {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            saveDocuments(project);
        }
    }

    private void saveDocuments(@NotNull Project project) {
        for (VirtualFile file : getJavaFiles(project)) {
            Document document = FileDocumentManager.getInstance().getCachedDocument(file);
            if (document != null) {
                saveDocument(document);
            }
        }
    }

    /**
     * Loggers whose error only prints: the core's DefaultLogger.error throws (HOST.md A.2 row 15).
     */
    public static final class PrintingLoggerFactory implements Logger.Factory {
        @NotNull
        @Override
        public Logger getLoggerInstance(@NotNull String category) {
            return new DefaultLogger(category) {
                @Override
                public void error(String message, @Nullable Throwable t, @NotNull String... details) {
                    System.err.println("ERROR [" + category + "] " + message + (details.length > 0 ? " " + String.join(", ", details) : ""));
                    if (t != null) {
                        t.printStackTrace();
                    }
                }
            };
        }
    }
}
