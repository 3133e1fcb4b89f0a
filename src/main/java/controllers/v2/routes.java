/*
 * Holds, as static fields, one reverse-router object for each of the seven controllers in this
 * package. Each is built with the prefix from RoutesPrefix.byNamePrefix(), and code reaches
 * controller action paths through these fields. The nested javascript class holds matching objects
 * for the same seven controllers for use from JavaScript.
 */
package controllers.v2;

import router.RoutesPrefix;

public class routes {
  
  /**
   * Each field is created once, when the class is initialised, and every field receives the same
   * prefix call.
   */
  public static final controllers.v2.ReverseUserSettingsController UserSettingsController = new controllers.v2.ReverseUserSettingsController(RoutesPrefix.byNamePrefix());
  public static final controllers.v2.ReverseScheduledReportsController ScheduledReportsController = new controllers.v2.ReverseScheduledReportsController(RoutesPrefix.byNamePrefix());
  public static final controllers.v2.ReverseTrustedCertificatesController TrustedCertificatesController = new controllers.v2.ReverseTrustedCertificatesController(RoutesPrefix.byNamePrefix());
  public static final controllers.v2.ReverseUsageReportsController UsageReportsController = new controllers.v2.ReverseUsageReportsController(RoutesPrefix.byNamePrefix());
  public static final controllers.v2.ReverseLIDeploymentController LIDeploymentController = new controllers.v2.ReverseLIDeploymentController(RoutesPrefix.byNamePrefix());
  public static final controllers.v2.ReverseAlertsController AlertsController = new controllers.v2.ReverseAlertsController(RoutesPrefix.byNamePrefix());
  public static final controllers.v2.ReverseSystemAlertsController SystemAlertsController = new controllers.v2.ReverseSystemAlertsController(RoutesPrefix.byNamePrefix());

  /**
   * Mirrors the outer fields one for one, using the javascript Reverse classes and the same prefix
   * call.
   */
  public static class javascript {
    
    public static final controllers.v2.javascript.ReverseUserSettingsController UserSettingsController = new controllers.v2.javascript.ReverseUserSettingsController(RoutesPrefix.byNamePrefix());
    public static final controllers.v2.javascript.ReverseScheduledReportsController ScheduledReportsController = new controllers.v2.javascript.ReverseScheduledReportsController(RoutesPrefix.byNamePrefix());
    public static final controllers.v2.javascript.ReverseTrustedCertificatesController TrustedCertificatesController = new controllers.v2.javascript.ReverseTrustedCertificatesController(RoutesPrefix.byNamePrefix());
    public static final controllers.v2.javascript.ReverseUsageReportsController UsageReportsController = new controllers.v2.javascript.ReverseUsageReportsController(RoutesPrefix.byNamePrefix());
    public static final controllers.v2.javascript.ReverseLIDeploymentController LIDeploymentController = new controllers.v2.javascript.ReverseLIDeploymentController(RoutesPrefix.byNamePrefix());
    public static final controllers.v2.javascript.ReverseAlertsController AlertsController = new controllers.v2.javascript.ReverseAlertsController(RoutesPrefix.byNamePrefix());
    public static final controllers.v2.javascript.ReverseSystemAlertsController SystemAlertsController = new controllers.v2.javascript.ReverseSystemAlertsController(RoutesPrefix.byNamePrefix());
  }

}
