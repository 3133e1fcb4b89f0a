package controllers;

import com.typesafe.config.ConfigFactory;

import javax.inject.Inject;

import play.api.mvc.PlayBodyParsers;
import play.mvc.BodyParser;

/**
 * Custom raw parser to make sure we buffer whole entity if it fits into memory
 */
public class InMemoryRawParser extends BodyParser.Raw {

    static final long maxMemoryBuffer = ConfigFactory
            .load()
            .getBytes("play.http.parser.maxMemoryBuffer");

    @Inject
    public InMemoryRawParser(final PlayBodyParsers playBodyParsers) {
        // The same limit is used for the in-memory threshold and the maximum length, so an
        // accepted body is held wholly in memory.
        super(playBodyParsers, maxMemoryBuffer, maxMemoryBuffer);
    }
}
