/*
 * Holds shared reverse-routing instances for the events controller, one for server-side URL
 * building and one for JavaScript, both built with the by-name route prefix.
 */
package controllers.events;

import router.RoutesPrefix;

public class routes {
    
    public static final ReverseEventsController EventsController = new ReverseEventsController(RoutesPrefix.byNamePrefix());

    public static class javascript {
        
        public static final controllers.events.javascript.ReverseEventsController EventsController = new controllers.events.javascript.ReverseEventsController(RoutesPrefix.byNamePrefix());
    }
}
