package com.vmware.loginsight.api;

import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.lib.CustomLogger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

import play.libs.typedmap.TypedKey;
import play.mvc.Action;
import play.mvc.Http.HeaderNames;
import play.mvc.Http.Request;
import play.mvc.Http.RequestHeader;
import play.mvc.Result;
import play.mvc.With;

/**
 * A collection of utilities for use when publishing externally visible APIs. Marks endpoints as
 * having a lifecycle of {@code Internal}, {@code Tech Preview} and {@code Deprecated}.
 */
public class LifeCycle {
    /* Entity-header field used for returning the lifecycle stage of a resource. */
    public static final String LIFE_STAGE_HEADER = "VMware-LI-API-Status";
    /* Valid lifecycle stages, which may be returned on the LIFE_STAGE_HEADER field. */
    public static final String INTERNAL_STAGE = "Internal";
    public static final String TECH_PREVIEW_STAGE = "Tech Preview";
    public static final String DEPRECATED_STAGE = "Deprecated";

    /* Warnings issuable due to the presence of the appropriate markers. */
    public static final String INTERNAL_WARNING =
            "This is an internal API. It is subject to change or removal without notice. " +
                    "Use at your own risk.";
    public static final String TECH_PREVIEW_WARNING =
            "This API is a tech-preview. It is subject to change or removal as the product " +
                    "evolves.";
    public static final String DEPRECATED_WARNING =
            "This API is deprecated, and will be removed in a future release.";

    /*
     * Stores whether the response to this request will be annotated and logged. We need this
     * mechanism so that we can only do it once per request.
     */
    private static final TypedKey<Boolean> LIFE_STAGE_PLANNED_ARG = TypedKey.create("lifeStagePlanned");
    private static final TypedKey<Boolean> LIFE_STAGE_PRESENT_ARG = TypedKey.create("lifeStagePresent");

    private static final Logger logger = CustomLogger.getLogger(LifeCycle.class);
    /**
     * The suppressor is given a 60-minute window (3,600,000 ms) for repeated messages with the
     * same key.
     */
    private static final LogWarningSuppressor suppressedLogger =
            new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(60));

    /* HTTP dates are RFC-1123 compliant. */
    private static final SimpleDateFormat httpDateFormat =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", DateTimeUtils.DEFAULT_API_DATE_LOCALE);

    static {
        // HTTP dates must be in GMT. With this zone the "z" pattern letter prints "GMT".
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Abstract parent class to define common behavior across all lifecycle actions. Namely, this
     * primarily handles request interception and prevents headers from being recorded multiple
     * times across pre-processing and post-processing phases.
     */
    public static abstract class LifeCycleAction<T> extends Action<T> {

        /*
         * Configuration for whether they will be added from the annotation if on the class. Note
         * that fields in an abstract class default to false. This field intentionally has a lower
         * priority than annotation values on action that this class applies to if they are
         * present.
         */
        public boolean addHeaders;

        /*
         * Configuration for whether they will be logged from the annotation if on the class. Note
         * that fields in an abstract class default to false. This field intentionally has a lower
         * priority than annotation values on action that this class applies to if they are
         * present.
         */
        public boolean log;

        /* Abstract methods that are strictly implemented by the abstract children. */
        public abstract String getStage();
        public abstract String getWarning();
        public abstract boolean getAnnotationShouldAddHeaders();
        public abstract boolean getAnnotationShouldLog();

        @Override
        public CompletionStage<Result> call(Request req) {
            // This is read from the incoming request, before planTrackingRequest marks it, so only
            // the first lifecycle action on a request tracks it.
            final boolean shouldTrackRequest =
                    !req.attrs().getOptional(LIFE_STAGE_PLANNED_ARG).orElse(false);
            // Play requests are immutable, so the marked copy must be the one passed to the
            // delegate and to addHeaders.
            final Request newReq = planTrackingRequest(req);  // Mutate request if needed.

            // Attach the lifecycle headers to the result once the delegate has completed.
            return delegate.call(newReq).thenApply(res -> shouldTrackRequest ?
                    this.addHeaders(newReq, res) : res);
        }

        /**
         * Lets code outside the action chain attach the same lifecycle headers to a result it
         * already holds.
         */
        public Result apply(Request req, Result res) {
            return this.addHeaders(req, res);
        }

        /**
         * This runs after the delegate has produced its result, so both the log line and the
         * headers reflect a completed call.
         */
        private Result addHeaders(Request req, Result res) {
            // If we've already tracked this request, do no further actions; requests should
            // never be tracked more than once, otherwise headers would be attached twice.
            if (didTrackRequest(req)) {
                return res;
            }

            // Track this so headers do not get attached again.
            trackRequest(req);

            final String stage = this.getStage();
            // Logging comes first and is independent of the header decision, so a call can be
            // logged without headers or the other way round.
            if (this.shouldLog()) {
                logApiCall(req, stage);
            }

            if (this.shouldAddHeaders()) {
                // The Warning value uses code 299, the persistent-warning code, and "-" as the
                // agent. The stage prefixes the quoted text, followed by the quoted date, e.g. 299
                // - "Deprecated: This API is deprecated, ..." "<HTTP date>".
                return res
                        .withHeader(LIFE_STAGE_HEADER, stage)
                        .withHeader(HeaderNames.WARNING,
                                String.format("299 - \"%s: %s\" \"%s\"",
                                        stage, this.getWarning(), getHttpTime()));
            }
            // Make sure we return the result whether we want headers attached or not.
            else {
                return res;
            }
        }

        public static String getHttpTime() {
            // SimpleDateFormat is not thread-safe, and requests run concurrently.
            synchronized (httpDateFormat) {
                return httpDateFormat.format(Calendar.getInstance().getTime());
            }
        }

        /*
         * Returns whether the headers should be added (per the implementers of this class); if
         * annotation-specific implementations should not be provided, this class will set an
         * annotation to `null`; default values of these configuration fields can be set on
         * implementations of this class.
         */
        private boolean shouldAddHeaders() {
            // A non-null configuration means the action was attached through its annotation, and
            // the annotation's values win over the fields.
            return this.configuration != null ? this.getAnnotationShouldAddHeaders() : this.addHeaders;
        }

        /*
         * Returns whether the headers should be logged (per the implementers of this class); if
         * annotation-specific implementations should not be provided, this class will set an
         * annotation to `null`; default values of these configuration fields can be set on
         * implementations of this class.
         */
        private boolean shouldLog() {
            return this.configuration != null ? this.getAnnotationShouldLog() : this.log;
        }

    }

    /**
     * Aids in the marking of an action handler or controller as having an `Internal` lifecycle,
     * when documenting external REST APIs are not a good fit.
     */
    @With(InternalAction.class)
    @Target({ElementType.TYPE, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Internal {
        // Annotated endpoints both add headers and log unless the annotation turns either off.
        boolean addHeaders() default true;
        boolean log() default true;
    }

    /**
     * Defines how headers should be attached to a request marked with {@code @Internal}.
     */
    public static class InternalAction extends LifeCycleAction<Internal> {
        @Override
        public String getStage() {
            return INTERNAL_STAGE;
        }
        @Override
        public String getWarning() {
            return INTERNAL_WARNING;
        }
        @Override
        public boolean getAnnotationShouldAddHeaders() {
            // This is only reached when configuration is non-null, as checked by shouldAddHeaders
            // and shouldLog.
            return this.configuration.addHeaders();
        }
        @Override
        public boolean getAnnotationShouldLog() {
            return this.configuration.log();
        }
    }

    /**
     * Aids in the marking of an action handler or controller as having a `Tech Preview`
     * lifecycle. As these are often in situations where external documentation would be desired,
     * attaching headers notifying developers of consumption would be sensible.
     */
    @With(TechPreviewAction.class)
    @Target({ElementType.TYPE, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface TechPreview {
        boolean addHeaders() default true;
        boolean log() default true;
    }

    /**
     * Defines how headers should be attached to a request marked with {@code @TechPreview}.
     */
    public static class TechPreviewAction extends LifeCycleAction<TechPreview> {
        @Override
        public String getStage() {
            return TECH_PREVIEW_STAGE;
        }
        @Override
        public String getWarning() {
            return TECH_PREVIEW_WARNING;
        }
        @Override
        public boolean getAnnotationShouldAddHeaders() {
            return this.configuration.addHeaders();
        }
        @Override
        public boolean getAnnotationShouldLog() {
            return this.configuration.log();
        }
    }

    /**
     * Aids in the marking of an action handler or controller as having a `Supported` lifecycle. As
     * this represents the default state of the product, it may not be documented (or attaching
     * headers or logs to this) so this annotation is currently no-op'd.
     */
    @With(SupportedAction.class)
    @Target({ElementType.TYPE, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Supported {
    }

    /**
     * Passes a request marked with {@code @Supported} through unchanged.
     */
    public static class SupportedAction extends Action<Supported> {
        /**
         * No lifecycle attributes are set, so willTrackRequest stays false and no lifecycle
         * headers are added.
         */
        @Override
        public CompletionStage<Result> call(Request req) {
            return delegate.call(req);
        }
    }

    /**
     * Aids in the marking of an action handler or controller as having a `Deprecated` lifecycle.
     * These are slated for removal, so adding headers saying as much would be sensible.
     */
    @With(DeprecatedAction.class)
    @Target({ElementType.TYPE, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Deprecated {
        boolean addHeaders() default true;
        boolean log() default true;
    }

    /**
     * Defines how headers should be attached to a request marked with {@code @Deprecated}.
     */
    public static class DeprecatedAction extends LifeCycleAction<Deprecated> {
        @Override
        public String getStage() {
            return DEPRECATED_STAGE;
        }
        @Override
        public String getWarning() {
            return DEPRECATED_WARNING;
        }
        @Override
        public boolean getAnnotationShouldAddHeaders() {
            return this.configuration.addHeaders();
        }
        @Override
        public boolean getAnnotationShouldLog() {
            return this.configuration.log();
        }
    }

    /**
     * Logs the API call at info level.
     *
     * @param stage If not null, this is prepended to the log message before "API called".
     */
    public static void logApiCall(RequestHeader req, String stage) {
        // The suppression key hashes method, path and stage but not the user agent, so calls to
        // one endpoint share a key whichever client sends them. For example, a deprecated GET on
        // "/api/x" uses the key text "GET /api/x Deprecated".
        final String method = req.method();
        final String path = req.path();
        // A missing User-Agent is logged as "unnamed user agent".
        final String userAgent = req.header("User-Agent").orElse(null);
        suppressedLogger.info(String.format("%s %s %s", method, path, stage != null ? stage : "").hashCode(),
            String.format("%sAPI called: %s %s from %s", StringUtils.notEmpty(stage) ? stage + " " : "", method, path,
                StringUtils.notEmpty(userAgent) ? userAgent : "unnamed user agent"));
    }

    /**
     * Returns whether a particular request is hooked and planned to be tracked by
     * {@code LifeCycle}. If the tracking is started later in the request's lifetime, this
     * function will not reflect this; for determining whether a request has been tracked, use
     * {@code didTrackRequest}.
     *
     * @return True if the request with the given attributes will have headers attached.
     */
    public static boolean willTrackRequest(RequestHeader req) {
        // This defaults to false. It is only true once a lifecycle action's call has marked the
        // request.
        return req.attrs().getOptional(LIFE_STAGE_PLANNED_ARG).orElse(false);
    }

    /**
     * Returns whether a particular request has been tracked by {@code LifeCycle}, in which case
     * calling {@code trackRequest} again would not do anything.
     *
     * @return True if a request with the given attributes had/will have headers attached.
     */
    public static boolean didTrackRequest(RequestHeader req) {
        return req.attrs().getOptional(LIFE_STAGE_PRESENT_ARG).orElse(false);
    }

    /**
     * Returns a copy of the request marked as tracked, so that headers are not attached to it
     * again.
     *
     * NOTE: Do not call this outside of LifeCycle actions.
     */
    public static RequestHeader trackRequest(RequestHeader req) {
        // The caller's request is left unchanged; only the returned copy carries the mark.
        return req.addAttr(LIFE_STAGE_PRESENT_ARG, true);
    }

    /**
     * An existing mark is kept as is, so only the first lifecycle action on a request sets it.
     */
    private static Request planTrackingRequest(Request req) {
        if (!req.attrs().containsKey(LIFE_STAGE_PLANNED_ARG)) {
            return req.addAttr(LIFE_STAGE_PLANNED_ARG, true);
        } else {
            return req;
        }
    }

}
