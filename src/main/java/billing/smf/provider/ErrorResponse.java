/*
 * Error payload of an SmfErrorException; handlers read its first SmfError to choose their branch.
 */
package billing.smf.provider;

import com.velledex.common.billing.provider.smf.SmfError;

import java.util.ArrayList;
import java.util.List;

public class ErrorResponse {
    public List<SmfError> errors;
    public ErrorResponse() {
        errors = new ArrayList<>();
    }

    public ErrorResponse(List<SmfError> errors) {
        this.errors = errors;
    }
}
