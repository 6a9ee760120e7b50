/*
 * Represents a sketch anchor whose image is served remotely, delegating id, type, icon and
 * fallback description to a local LinkAnchorImpl. Construction starts a pooled-thread task that
 * sends an artifact metadata request if none is set yet, then prepares the preview. The preview
 * URL is built lazily from the first websocket channel's HTTP endpoint and cached. The preview
 * item is created on demand and released by clearPreviewDataIfOld once stale and not showing.
 * setMetadata notifies listeners under SketchMetadata.METADATA_Property.
 */
package plg.sketchlinks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.ui.preview.PreviewItem;
import plg.ui.preview.PreviewManager;
import plg.websocket.SketchlinkChannel;
import plg.websocket.commands.builder.GetArtifactMetaDataRequestBuilder;
import plg.websocket.slWebsocketManager;

/**
 * RemoteLink Representation
 *
 */
public class RemoteLinkAnchorS implements RemoteLinkAnchor<SketchMetadataTypeS>, PreviewableAnchor {

	@NotNull
	private final LinkAnchor myLinkAnchor;
	@NotNull
	private final Project project;
	private URL myURL;
	@Nullable
	private PreviewItem myPreviewItem;
	private SketchMetadataTypeS myMetadata;
	@NotNull
	private PropertyChangeSupport propertyChangeSupport;

	public RemoteLinkAnchorS(@NotNull final String anchorId, @NotNull final Project project) {
		propertyChangeSupport = new PropertyChangeSupport(this);
		myLinkAnchor = new LinkAnchorImpl(anchorId, project);
		this.project = project;
		// The request and preview preparation run on a pooled thread so the constructor returns
		// without waiting on the network; the null check inside skips the request if metadata was
		// set in the meantime.
		ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
			@Override
			public void run() {
				if (getMetadata() == null){
					GetArtifactMetaDataRequestBuilder requestBuilder = new GetArtifactMetaDataRequestBuilder(RemoteLinkAnchorS.this);
					requestBuilder.send(getProject(), null);
				}
				preparePreview();
			}
		});
	}

	@NotNull
	@Override
	public Project getProject() {
		return project;
	}

	@NotNull
	@Override
	public String getAnchorId() {
		return myLinkAnchor.getAnchorId();
	}

	@Override
	public void setAnchorId(@NotNull final String id) {
		myLinkAnchor.setAnchorId(id);
	}

	@NotNull
	@Override
	public String getDescription() {
		// Once metadata is set its annotation wins over the local anchor's description.
		if (myMetadata != null) {
			return myMetadata.getAnnotation();
		} else {
			return myLinkAnchor.getDescription();

		}
	}

	@NotNull
	@Override
	public LinkAnchor.AnchorTypes getAnchorType() {
		return myLinkAnchor.getAnchorType();
	}

	@NotNull
	@Override
	public ImageIcon getImageIcon() {
		return myLinkAnchor.getImageIcon();
	}

	@Override
	public void navigateTo() {
		PreviewManager.getInstance(project).showAnchorInWebView(getAnchorId(), true);
	}

	@Nullable
	@Override
	public URL getPreviewLocation() {
		// A cached URL, whether computed here or given through setPreviewLocation, is returned
		// without rebuilding.
		if (myURL != null) {
			return myURL;
		}

		// Returns null while disconnected or without an endpoint, so a later call can build the
		// URL.
		if (!slWebsocketManager.getInstance(project).isConnected()) {
			return myURL;
		}
		SketchlinkChannel sketchlinkChannel = slWebsocketManager.getInstance(project).getChannelManager().getAllChannels().get(0);
		URL serverUrl = sketchlinkChannel.getEndpointAsHTTP();

		if (serverUrl == null) {
			return myURL;
		}
		try {
			myURL = new URL(serverUrl.getProtocol(), serverUrl.getHost(), serverUrl.getPort(), serverUrl.getFile() + "/sketches/svg/" + myLinkAnchor.getAnchorId());
		} catch (MalformedURLException e) {
			// After this dialog myURL stays null, so the next call tries again.
			JOptionPane.showMessageDialog(null, "Malformed url exception\n" + e.getMessage());
			e.printStackTrace();
		}
		return myURL;
	}

	@Override
	public void setPreviewLocation(@NotNull final URL previewURL) {
		myURL = previewURL;
	}

	@Nullable
	@Override
	public SketchMetadataTypeS getMetadata() {
		return myMetadata;
	}

	@Override
	public void setMetadata(@NotNull SketchMetadataTypeS metadata) {
		// Equal metadata returns early so listeners get no event; the first real value is fired
		// with a null old value.
		if (metadata.equals(myMetadata)) return;
		SketchMetadataTypeS oldValue = myMetadata;
		myMetadata = metadata;
		propertyChangeSupport.firePropertyChange(SketchMetadata.METADATA_Property, oldValue, myMetadata);
	}

	@NotNull
	@Override
	public JPanel getPreview() {
		// preparePreview guarantees myPreviewItem is non-null before its panel is read.
		preparePreview();
		return myPreviewItem.getPanel();
	}

	@NotNull
	@Override
	public PreviewItem getPreviewItem() {
		preparePreview();
		return myPreviewItem;
	}

	@Override
	public boolean clearPreviewDataIfOld(boolean forceUnload) {
		long curTime = System.currentTimeMillis();

		// Returns true when nothing is left loaded, false when the preview is kept. The limit is
		// 100 minutes: a preview last accessed 50 minutes ago survives unless forceUnload is set.
		if (myPreviewItem == null) {
			return true;
		}

		// keep previews accessed within the last 6,000,000 ms
		if (!forceUnload && curTime - myPreviewItem.getTimeOfLastAccess() <= 6000000L) {
			return false;
		}

		// A panel currently on screen is kept even when unloading is forced.
		if (myPreviewItem.getPanel().isShowing()) {
			return false;
		}

		myPreviewItem.clear();
		myPreviewItem = null;
		return true;
	}

	@Override
	public synchronized void preparePreview() {
		if (getMetadata() == null) {
			ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
				@Override
				public void run() {
					if (getMetadata() == null){
						GetArtifactMetaDataRequestBuilder requestBuilder = new GetArtifactMetaDataRequestBuilder(RemoteLinkAnchorS.this);
						requestBuilder.send(getProject(), null);
					}
				}
			});
		}

		// Later calls push the remote location into the existing item, since the URL may only
		// become available after a connection is made.
		if (myPreviewItem == null) {
			myPreviewItem = PreviewManager.getInstance(getProject()).createSVGPreview(this, null);
		}
		else {
			if (getPreviewLocation() != null)
				myPreviewItem.setRemoteLocation(getPreviewLocation());
		}
	}

	@Override
	public void addPropertyChangeListener(@NotNull final PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	@NotNull
	@Override
	public List<PropertyChangeListener> getPropertyChangeListeners() {
		// A fresh list is returned, so callers changing it do not alter the registered listeners.
		return new ArrayList<PropertyChangeListener>(Arrays.asList(propertyChangeSupport.getPropertyChangeListeners()));
	}

}
