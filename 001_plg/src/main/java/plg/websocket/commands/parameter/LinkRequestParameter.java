/*
 * Request payload linking two artifact IDs, with a deprecation flag.
 */
package plg.websocket.commands.parameter;

import plg.websocket.Payload;

public class LinkRequestParameter implements Payload {
    public String artifactID1;
    public String artifactID2;
    public boolean isDeprecated;

}
