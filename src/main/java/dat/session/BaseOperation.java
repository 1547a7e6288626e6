package dat.session;

import com.valsaro.datsdk.kiss.ResultStatus;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Operations form a doubly linked chain through prev and next; name defaults to the concrete
 * class's simple name.
 */
public abstract class BaseOperation {

    public String name;
    public BaseOperation prev = null;
    public BaseOperation next = null;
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
