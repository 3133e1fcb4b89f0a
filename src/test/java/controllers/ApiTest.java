package controllers;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import play.Application;
import play.http.HttpErrorHandler;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Runs requests through the application's router, filters and actions. Each test class runs in a
 * JVM of its own (see the pom), so it starts from a server that has not been deployed.
 */
public abstract class ApiTest {
    protected static final String ADMIN = "admin";
    protected static final String PASSWORD = "Secret123!";
    protected static Application app;

    @BeforeClass
    public static void startApp() {
        app = new GuiceApplicationBuilder().build();
        Helpers.start(app);
    }

    @AfterClass
    public static void stopApp() {
        Helpers.stop(app);
    }

    /** Sends the request, with the session as a Bearer token when one is given. */
    protected static Result call(String method, String uri, String body, String session) {
        Http.RequestBuilder request = Helpers.fakeRequest(method, uri);
        if (body != null) {
            request.bodyText(body);
        }
        if (session != null) {
            request.header("Authorization", "Bearer " + session);
        }
        return route(request);
    }

    /** What the server answers: a failed action goes to the application's error handler, as the server sends it. */
    protected static Result route(Http.RequestBuilder request) {
        try {
            return Helpers.route(app, request);
        } catch (RuntimeException e) {
            return app.injector().instanceOf(HttpErrorHandler.class).onServerError(request.build(), e)
                .toCompletableFuture().join();
        }
    }

    protected static JsonNode json(Result result) {
        return Json.parse(Helpers.contentAsString(result));
    }

    /** Deploys a standalone node with the admin user. */
    protected static void deploy() {
        call("POST", "/api/v2/deployment/new",
            "{\"user\":{\"userName\":\"" + ADMIN + "\",\"password\":\"" + PASSWORD + "\",\"email\":\"admin@example.com\"}}", null);
    }

    /** Signs in a new user whose one role gives the capability at the access, and gives its session id. */
    protected static String signInWith(String adminSession, String capability, String access) {
        String name = (capability + access).toLowerCase();
        String role = json(call("POST", "/api/v1/roles", "{\"name\":\"" + name + "\",\"capabilities\":[{\"id\":\"" + capability
            + "\",\"access\":\"" + access + "\"}]}", adminSession)).get("id").asText();
        call("POST", "/api/v1/users", "{\"username\":\"" + name + "\",\"password\":\"Pw1!\",\"email\":\"" + name
            + "@x.y\",\"roleIds\":[\"" + role + "\"]}", adminSession);
        return signIn(name, "Pw1!");
    }

    /** Signs in and gives the session id. */
    protected static String signIn(String user, String password) {
        return json(call("POST", "/api/v1/sessions",
            "{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"provider\":\"Local\"}", null))
            .get("sessionId").asText();
    }
}
