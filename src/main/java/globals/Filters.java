/*
 * Registers both filters; headersFilter runs outermost, so it also decorates responses the banned
 * filter rejects.
 */
package globals;

import javax.inject.Inject;

import play.http.DefaultHttpFilters;

public class Filters extends DefaultHttpFilters {

  @Inject
  public Filters(DefaultHeadersFilter headersFilter, BannedRequestFilter bannedRequestFilter) {
    super(headersFilter, bannedRequestFilter);
  }
}
