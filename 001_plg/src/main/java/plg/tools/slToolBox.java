package plg.tools;

import com.google.common.base.Strings;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.MessageDigest;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.slCurrentProjectSettings;

/**
 * Static helpers for images, browsers, hashing, generic types and file paths.
 */
public class slToolBox {
    private static final Logger LOG = Logger.getInstance(slToolBox.class);

    /**
     * Converts an Icon to an Image
     * @param icon needs to be converted
     * @return non-NULL image
     */
    @NotNull
    public static Image iconToImage(@NotNull Icon icon) {
        // An ImageIcon hands back its own image, and nothing is repainted.
        if (icon instanceof ImageIcon) {
            return ((ImageIcon) icon).getImage();
        } else {
            // Other icons are painted onto a screen-compatible image of the icon's size. In a
            // headless environment, getDefaultScreenDevice throws HeadlessException.
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            BufferedImage image = gc.createCompatibleImage(w, h);
            Graphics2D g = image.createGraphics();
            //paint for no component
            icon.paintIcon(null, g, 0,0);
            // Releases the graphics context once painting is finished.
            g.dispose();
            return image;
        }
    }

    public static void OpenBrowserTab(@NotNull String url, @NotNull WebBrowser browser) {
        BrowserLauncher.getInstance().browse(url, browser);
    }

    /**
     * Uses the browser from the project settings. Without one, an error notification is shown and
     * nothing opens.
     */
    public static void OpenBrowserTab(@NotNull String url, @NotNull Project project) {
        final WebBrowser browser = slCurrentProjectSettings.getInstance(project).getBrowser();
        if(browser == null) {
            slGuiTools.ShowNotificationAtBottom("No valid default browser set.<br>Please change the browser in Sketchlink's configuration.",
                    project, MessageType.ERROR);
        } else {
            OpenBrowserTab(url, browser);
        }

    }

    /**
     * scales a image to the value given in maxWidth and maxHeight.
     * A smaller image is only upscaled if upscaleIfPossible is set
     *
     * @param base Image Source
     * @param maxWidth maximum allowed width
     * @param maxHeight maximum allowed height
     * @param upscaleIfPossible if set, this will scale to maximum to fill as much of the image as possible
     * @param keepAspectRatio scales the picture the same to both axes so that the aspect ratio is kept
     * @return a new image that satisfies this requirements
     */
    public static @NotNull ImageIcon scalePic(@NotNull ImageIcon base, int maxWidth, int maxHeight, boolean upscaleIfPossible, boolean keepAspectRatio) {
        final int h = base.getIconHeight();
        final int w = base.getIconWidth();

        // Factors are current size divided by maximum, so a value above 1.0 means that axis is too
        // large: 200 wide in 100 gives 2.0.
        double scaleX = 1.0*w/maxWidth;
        double scaleY = 1.0*h/maxHeight;

        // Returned unchanged at exact size, or when it is smaller on both axes and upscaling is
        // off.
        if(h == maxHeight && w == maxWidth
                || (!upscaleIfPossible && keepAspectRatio && scaleX < 1.0 && scaleY < 1.0)
                ) {
            return base;
        }

        // Without aspect ratio the result is always exactly maxWidth x maxHeight, and
        // upscaleIfPossible is ignored.
        if(!keepAspectRatio) {
            return new ImageIcon(base.getImage().getScaledInstance(maxWidth, maxHeight, Image.SCALE_SMOOTH));
        }

        //pic bigger or upscaling requested
        if(scaleX > 1.0 || scaleY > 1.0 || upscaleIfPossible) {
            // The axis with the larger factor is fitted, and -1 lets the other side follow the
            // ratio. 200x100 into 100x100 (2.0 vs 1.0) gives 100x50. 50x25 with upscaling (0.5 vs
            // 0.25) gives 100x50.
            if(scaleX > scaleY) {
                //scale to width
                return new ImageIcon(base.getImage().getScaledInstance(maxWidth, -1, Image.SCALE_SMOOTH));
            } else {
                //scale to height
                return new ImageIcon(base.getImage().getScaledInstance(-1, maxHeight, Image.SCALE_SMOOTH));
            }
        }

        // Reached when neither axis exceeds its maximum, at least one equals it, and upscaling is
        // off.
        return base;
    }

    /**
     * scales a image to the value given in maxWidth and maxHeight
     * If upscaleIfPossible is set it will scale to maximum to fill as much of the image as possible
     * Keeps aspect ratio and autoscales if to big
     *
     * @param base Image Source
     * @param maxWidth maximum allowed width
     * @param maxHeight maximum allowed height
     * @param upscaleIfPossible scale to max possible
     * @return a new image that satisfies this requirements
     */
    public static @NotNull ImageIcon scalePic(@NotNull ImageIcon base, int maxWidth, int maxHeight, boolean upscaleIfPossible) {
        // Always keeps the aspect ratio.
        return scalePic(base, maxWidth, maxHeight, upscaleIfPossible, true);
    }

    /**
     * Reads the type arguments of the direct superclass. They survive erasure only for subclasses
     * such as anonymous `new X<Y>(){}`. pos is zero-based, and a negative pos fails with an index
     * exception.
     */
    public static Type getType(@NotNull final Class<?> extendedClass, int pos) {
        Type superclass = extendedClass.getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new RuntimeException("This instance should belong to an anonymous class.");
        }

        final Type[] types = ((ParameterizedType) superclass).getActualTypeArguments();
        if(pos > types.length-1) {
            throw new RuntimeException(String.format("Could not find generic parameter %d because only %d parameters were passed", pos, types.length));
        }

        return types[pos];
    }

    /**
     * Fits prefSize into the box, scaling up or down and keeping the ratio. 400x200 into 100x100
     * gives scaleX 0.25 and scaleY 0.5, so 100x50. A tie fits the height.
     */
    @NotNull
    public static Dimension calculatePictureSize(@NotNull final Dimension prefSize, final int maxWidth, final int maxHeight) {
        float scaleX = 1.0f * maxWidth / prefSize.width;
        float scaleY = 1.0f * maxHeight / prefSize.height;

        if(scaleX < scaleY) {
            return new Dimension(maxWidth, Math.round(prefSize.height*scaleX));
        } else {
            return new Dimension(Math.round(prefSize.width*scaleY), maxHeight);
        }
    }

    /**
     * Returns 32 lowercase hex characters.
     */
    @Contract("null -> null")
    @Nullable
    public static String calculateMD5(@Nullable final String base) {
        if(base==null) {
            return null;
        }

        final MessageDigest digest = DigestUtils.getMd5Digest();
        byte[] md5;
        digest.reset();
        try {
            md5 = digest.digest(base.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.error(e);
            return "0";
        }

        return new String(Hex.encodeHex(md5));
    }

    /**
     * Path of the element's file below its best-matching source root, prefixed with that root's
     * package path. Null when there is no module.
     */
    @Nullable
    public static String getRelativePath(@NotNull final PsiElement psiElement) {
        final Computable<String> result = new Computable<String>() {
            @Override @Nullable
            public String compute() {
                final Project project = psiElement.getProject();
                /*
                 * Search through ModuleSourceDirectories and cut the longest root path we can find. This will strip away
                 * filedirectories outside of the module and the relevant path inside
                 * the module source root
                 */

                final Module module = ModuleUtil.findModuleForPsiElement(psiElement.getContainingFile());
                StringBuilder path = new StringBuilder("");

                path.append(psiElement.getContainingFile().getVirtualFile().getPresentableUrl());
                // StringBuilder appends a null URL as the text "null", so this check catches a
                // missing URL.
                if(module == null || path.toString().equals("null")) {
                    return null;
                }

                //prevent extra String constructions by replacing the chars without array copy
                for (int i = 0; i < path.length(); i++) {
                    if(path.charAt(i) == '\\') {
                        path.setCharAt(i, '/');
                    }
                }

                final ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
                // Includes test source roots.
                final VirtualFile[] sourceRoots = rootManager.getSourceRoots(true);

                // Starts at -1 so the first usable root is taken even with an empty common prefix.
                int length = -1;
                String usedPrefixPath = "";

                for (VirtualFile sourceRoot : sourceRoots) {
                    PsiDirectory directory = PsiManager.getInstance(project).findDirectory(sourceRoot);
                    if(directory == null) {
                        LOG.debug("A PsiDirectory for a found Module Source root is empty.\nPlease notify the Developer with your Module configuration");
                        continue;
                    }

                    PsiPackage psiPackage = JavaDirectoryService.getInstance().getPackage(directory);

                    //path -> e:/temp/home/mods/src /plg/tools/slPsiClassUtile.java
                    //sourceRoot.getPresentableUrl() -> e:/temp/home/mods/src

                    StringBuilder directoryPackageNameToPath = new StringBuilder("");
                    if(psiPackage != null) {
                        directoryPackageNameToPath.append("/");
                        directoryPackageNameToPath.append(psiPackage.getQualifiedName().replace('.', '/'));
                    }

                    //prevent extra String constructions by replacing the chars without array copy
                    StringBuilder rootPath = new StringBuilder(sourceRoot.getPresentableUrl());
                    // Same "null" check as for the file path.
                    if(rootPath.toString().equals("null")) {
                        continue;
                    }

                    for (int i = 0; i < rootPath.length(); i++) {
                        if(rootPath.charAt(i) == '\\') {
                            rootPath.setCharAt(i, '/');
                        }
                    }

                    rootPath.append(directoryPackageNameToPath);

                    // The prefix is compared character by character, not by path segment, so
                    // ".../src" also matches ".../src2". The longest match wins.
                    int differentPosition = Strings.commonPrefix(path.toString(), rootPath.toString()).length();
                    if(differentPosition > length) {
                        length = differentPosition;
                        //longer common prefix found, remember its package path
                        usedPrefixPath = directoryPackageNameToPath.toString();
                    }
                }

                // With no common prefix, the full normalised path is returned.
                if(length > 0) {
                    //cut the common prefix and put the package path of the matching source root in front
                    path.replace(0, length, "");
                    // A separator is added only for a real package path, not for a lone "/". With
                    // root e:/temp/home/mods/src and package path "/", 22 characters are cut,
                    // leaving "/plg/tools/slPsiClassUtile.java".
                    path.insert(0, usedPrefixPath.length()>1?"/":"");
                    path.insert(0, usedPrefixPath);
                }

                return path.toString();
            }
        };

        // Runs under a read action, so it can be called from any thread.
        return ApplicationManager.getApplication().runReadAction(result);
    }
}
