/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** The validations of an operation that found errors (live list). */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public boolean isSuccess() {
        return validateErrors.stream().allMatch(r -> r.getAllErrorInfo().isEmpty());
    }
}
