/*
 * Checks whether the running project holds a valid license, using the NetLicensing REST service
 * with API-key identification and the project id as licensee number. Development mode skips the
 * check entirely. A successful result is cached and reused until its time-to-live passes. A
 * missing or false "valid" property in the "Subscription" module, like any NetLicensing error,
 * surfaces as an IllegalArgumentException.
 */
package nl.talrivel.log.audit;

import com.labs64.netlicensing.domain.vo.Composition;
import com.labs64.netlicensing.domain.vo.Context;
import com.labs64.netlicensing.domain.vo.SecurityMode;
import com.labs64.netlicensing.domain.vo.ValidationParameters;
import com.labs64.netlicensing.domain.vo.ValidationResult;
import com.labs64.netlicensing.exception.NetLicensingException;
import com.labs64.netlicensing.service.LicenseeService;
import com.mendix.core.Core;

import java.util.Calendar;

public class LicenseChecker {

  private static LicenseChecker instance;
  private ValidationResult validationResult;

  /**
   * Creation is synchronized on the class, so concurrent first calls share one instance and its
   * cached result.
   */
  public static LicenseChecker getInstance() {
    synchronized (LicenseChecker.class) {
      if (instance == null) {
        instance = new LicenseChecker();
      }
    }
    return instance;
  }

  protected LicenseChecker() {
  }

  public final void validateLicense() {

    try {
      if (Core.isInDevelopment()) {
        return;
      }

      Context context = new Context()
        .setBaseUrl("https://go.netlicensing.io/core/v2/rest")
        .setSecurityMode(SecurityMode.APIKEY_IDENTIFICATION)
        .setApiKey("YOUR_NETLICENSING_API_KEY");

      if (validationResult != null && validationResult.getTtl().getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
        // use cached value
      } else {
        ValidationParameters params = new ValidationParameters();
        validationResult = LicenseeService.validate(context, Core.getProjectId().toString(), params);
      }

      Composition composition = validationResult.getProductModuleValidation("Subscription");
      Composition valid = composition.getProperties().get("valid");
      // Boolean.valueOf accepts "true" in any letter case; any other text, including null, counts
      // as invalid.
      if (valid == null || !Boolean.valueOf(valid.getValue())) {
        throw new IllegalArgumentException("Invalid license for project with id '" + Core.getProjectId().toString() +
          "'. Please contact info@company.example for support.");
      }

    } catch (NetLicensingException ex) {
      throw new IllegalArgumentException("Error when checking license for project with id '" + Core.getProjectId().toString() +
        "'. Please contact info@company.example for support.", ex);
    }

  }
}
