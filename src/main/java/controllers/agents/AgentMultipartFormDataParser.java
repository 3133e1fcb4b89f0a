/*
 * Multipart body parser for agent package uploads.
 */
package controllers.agents;

import javax.inject.Inject;

import play.api.mvc.PlayBodyParsers;
import play.mvc.BodyParser;

public class AgentMultipartFormDataParser extends BodyParser.MultipartFormData {
    @Inject
    public AgentMultipartFormDataParser(final PlayBodyParsers playBodyParsers) {
        // Caps the body at 20971520 bytes, which is 20 × 1024 × 1024, or 20 MiB.
        super(playBodyParsers, 20971520L);
    }
}
