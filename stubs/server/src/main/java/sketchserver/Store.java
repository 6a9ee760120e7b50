// Replacement for the sketch server (another program that cannot be had here): the in-memory store.
package sketchserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Artifacts (c-, s- and m- ids with their metadata), links (unordered pairs with a deprecated flag)
 * and the SVG documents of the sketches. All methods are synchronized: netty calls them from several threads.
 */
public class Store {
	private final Map<String, JsonObject> metaData = new LinkedHashMap<>();
	// key: the two ids in sorted order, value: deprecated
	private final Map<List<String>, Boolean> links = new LinkedHashMap<>();
	private final Map<String, String> svgs = new HashMap<>();

	private static List<String> pair(String id1, String id2) {
		String[] ids = {id1, id2};
		Arrays.sort(ids);
		return Arrays.asList(ids);
	}

	/** The stored metadata, or null for an unknown id. */
	public synchronized JsonObject getMetaData(String id) {
		return metaData.get(id);
	}

	/** Creates or replaces the metadata of an artifact. */
	public synchronized void putMetaData(String id, JsonObject data) {
		metaData.put(id, data);
	}

	/** Creates or updates a link; the order of the ids does not matter. */
	public synchronized void putLink(String id1, String id2, boolean deprecated) {
		links.put(pair(id1, id2), deprecated);
	}

	public synchronized void deleteLink(String id1, String id2) {
		links.remove(pair(id1, id2));
	}

	/** null when the pair is not linked, else its deprecated flag. */
	public synchronized Boolean getLink(String id1, String id2) {
		return links.get(pair(id1, id2));
	}

	/** Every link of the artifact as {artifactID: other end, parentID: the other end's parentID or null, deprecated}. */
	public synchronized List<JsonObject> getLinkedArtifacts(String id) {
		List<JsonObject> result = new ArrayList<>();
		for (Map.Entry<List<String>, Boolean> link : links.entrySet()) {
			int index = link.getKey().indexOf(id);
			if (index < 0) {
				continue;
			}
			String other = link.getKey().get(1 - index);
			JsonObject entry = new JsonObject();
			entry.addProperty("artifactID", other);
			entry.addProperty("parentID", getParentID(other));
			entry.addProperty("deprecated", link.getValue());
			result.add(entry);
		}
		return result;
	}

	private String getParentID(String id) {
		JsonObject data = metaData.get(id);
		JsonElement parent = data == null ? null : data.get("parentID");
		return parent == null || parent.isJsonNull() ? null : parent.getAsString();
	}

	/**
	 * All stored sketch ids (from metadata and SVGs), or only those that are in no live link,
	 * neither themselves nor through one of their markers.
	 */
	public synchronized List<String> getSketches(boolean onlyUnlinked) {
		List<String> result = new ArrayList<>();
		List<String> ids = new ArrayList<>(metaData.keySet());
		ids.addAll(svgs.keySet());
		for (String id : ids) {
			if (id.startsWith("s-") && !result.contains(id) && !(onlyUnlinked && isLinked(id))) {
				result.add(id);
			}
		}
		return result;
	}

	private boolean isLinked(String sketchID) {
		for (Map.Entry<List<String>, Boolean> link : links.entrySet()) {
			if (link.getValue()) {
				continue;
			}
			for (String id : link.getKey()) {
				if (id.equals(sketchID) || (id.startsWith("m-") && sketchID.equals(getParentID(id)))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The SVG document of a sketch, or null. */
	public synchronized String getSvg(String id) {
		return svgs.get(id);
	}

	public synchronized void putSvg(String id, String svg) {
		svgs.put(id, svg);
	}
}
