/* Stand-in for the Sametime proxy configuration: the JWT settings the token helper sets before asking JwtService. */
package com.hcl.sametime.proxy;

public class STConfiguration {
  public String jwtSecret;
  public int jwtAccessDurationMinutes;
  public int jwtRefreshDurationDays;
  public int jwtRefreshDurationOffsetMinutes;
  public boolean enableStandaloneJwt;
  public boolean refreshJwtEnabled;
  public String refreshJwtSeed;
}
