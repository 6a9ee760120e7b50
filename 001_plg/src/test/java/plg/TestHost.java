package plg;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.standin.CoreHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/**
 * Opens a throw-away project in the stand-in host, with the plugin loaded from its plugin.xml.
 */
public class TestHost {

    /**
     * @param javaText the text of the project's only file, src/p/A.java
     */
    @NotNull
    public static Project openProject(@NotNull String javaText) throws IOException {
        CoreHost host = CoreHost.start(Files.createTempDirectory("sketchlink-config").toFile());
        File folder = Files.createTempDirectory("sketchlink-project").toFile();
        File source = new File(folder, "src/p/A.java");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), javaText.getBytes(StandardCharsets.UTF_8));
        return host.openProject(folder);
    }

    @NotNull
    public static PsiFile getJavaFile(@NotNull Project project) {
        CoreHost host = CoreHost.getInstance();
        return host.getPsiFile(project, host.getJavaFiles(project).get(0));
    }
}
