package plg.sketchlinks;

/**
 * Common interface for additional sketch metadata.
 */
public interface SketchMetadata {
	/**
	 * Property name fired when sketch metadata changes.
	 */
	String METADATA_Property = "sketchlink.sketchMetadata";
}
