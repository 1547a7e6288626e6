package dat.session;

import com.valsaro.datsdk.kiss.ResultStatus;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Operations form a chain: nextOnSuccess and nextOnFailure are the operations run after this one
 * succeeds or fails; name defaults to the concrete class's simple name.
 */
public abstract class BaseOperation {

    public String name;
    public BaseOperation nextOnSuccess = null;
    public BaseOperation nextOnFailure = null;
    public EventTypeCallback handler;

    public BaseOperation() {
        this.name = this.getClass().getSimpleName();
    }

    /**
     * The default does nothing and reports success; subclasses override it to use opData.
     */
    public ResultStatus execute(HashMap<String, Object> opData) throws ASDKException, IOException {
        return ResultStatus.Success;
    }
}
