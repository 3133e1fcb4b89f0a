package globals;

import com.google.inject.AbstractModule;

import controllers.InventoryController;

import javax.inject.Inject;

/**
 * What the program sets up itself when it starts, before the first request (enabled in
 * application.conf).
 */
public class StartupModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(Startup.class).asEagerSingleton();
    }

    static class Startup {
        /** Builds the inventory once, which creates its tables in the database. */
        @Inject
        Startup() {
            InventoryController.setupInventory().cleanup();
        }
    }
}
