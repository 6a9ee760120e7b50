package plg.tools;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.slProjectComp;
import plg.ui.preview.svgwrapper.SVGDiagram2XML;
import plg.ui.preview.svgwrapper.SVGDiagramEx;

/**
 * HTTP calls to the sketch server: uploading a new sketch and replacing the SVG of a sketch.
 */
public class SketchlinkServerRESTUtil {

    // A server that does not answer ends a call in a SocketTimeoutException instead of a wait
    // without end.
    private static final RequestConfig TIMEOUTS = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000).build();

    /**
     * Uploads an image as a new sketch; the image bytes are the body, the metadata travels as query
     * parameters.
     *
     * @param artifactId id of an artifact to link the new sketch with, "" for none
     * @return the id of the new sketch, or null when the server did not answer with 200
     */
    @Nullable
    public static String uploadSketchAndGetResponseBody(@NotNull String serverUrl, @NotNull File imageFile, @NotNull String title, @NotNull String authors,
                                                        @NotNull String annotation, @NotNull String artifactId) throws IOException {
        URI uri;
        try {
            uri = new URIBuilder(getBaseURL(serverUrl) + "sketches")
                    .addParameter("title", title)
                    .addParameter("authors", authors)
                    .addParameter("annotation", annotation)
                    .addParameter("artifactID", artifactId)
                    .build();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        HttpPost post = new HttpPost(uri);
        post.setEntity(new FileEntity(imageFile, imageFile.getName().toLowerCase().endsWith(".png") ? ContentType.IMAGE_PNG : ContentType.IMAGE_JPEG));
        String[] response = execute(post);
        return "200".equals(response[2]) ? response[0] : null;
    }

    /**
     * Replaces the stored SVG of a sketch.
     *
     * @param unused passed as null by every caller
     * @return {body, reasonPhrase, statusCode}; status "200" means success
     */
    @NotNull
    public static String[] updateSVG(@NotNull String serverURL, @NotNull String sketchID, @NotNull String svg, @Nullable String unused) throws IOException {
        HttpPut put = new HttpPut(getBaseURL(serverURL) + "sketches/svg/" + sketchID);
        put.setEntity(new StringEntity(svg, ContentType.create("image/svg+xml", StandardCharsets.UTF_8)));
        return execute(put);
    }

    /**
     * Uploads the diagram to the server of its project's settings.
     */
    @Nullable
    public static String[] updateSVG(@NotNull SVGDiagramEx diagram, @Nullable String unused) throws IOException {
        return updateSVG(slProjectComp.getInstance(diagram.getProject()).getServerURL(), diagram, unused);
    }

    /**
     * @return null when the diagram has nothing to export
     */
    @Nullable
    public static String[] updateSVG(@NotNull String serverURL, @NotNull SVGDiagramEx diagram, @Nullable String unused) throws IOException {
        String svg = SVGDiagram2XML.export(diagram);
        if (svg == null) {
            return null;
        }
        return updateSVG(serverURL, diagram.getSketchID(), svg, unused);
    }

    @NotNull
    private static String[] execute(@NotNull HttpUriRequest request) throws IOException {
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(TIMEOUTS).build();
             CloseableHttpResponse response = client.execute(request)) {
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            return new String[]{body, response.getStatusLine().getReasonPhrase(), String.valueOf(response.getStatusLine().getStatusCode())};
        }
    }

    /**
     * The settings keep the URL without its scheme: "http://" and a trailing "/" are added, as
     * PreviewManager.openAnchorInLocalTab does.
     */
    @NotNull
    private static String getBaseURL(@NotNull String serverURL) {
        StringBuilder sb = new StringBuilder(serverURL.replaceFirst("ws://", "http://"));
        if (sb.charAt(sb.length() - 1) != '/') sb.append('/');
        if (!sb.substring(0, 7).toLowerCase().equals("http://")) sb.insert(0, "http://");
        return sb.toString();
    }
}
