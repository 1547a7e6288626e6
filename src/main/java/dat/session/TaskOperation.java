/*
 * Runs a linked chain of BaseOperation steps, starting from currentTask, with one opData map
 * shared by all of them. run gives each step the listener as its handler and sends StatusEvents
 * for Running, then Finished or Crashed, then the elapsed time. It moves to nextOnSuccess or
 * nextOnFailure until a null link ends the loop.
 */
package dat.session;

import app.util.text.TextBuilders;
import com.valsaro.datsdk.kiss.ResultStatus;
import com.valsaro.datsdk.kiss.RunState;

import java.util.HashMap;

/**
 * Runs a chain of tasks, following each task's success or failure link until none is left.
 */
public class TaskOperation implements Comparable {
    public final String name;

    public EventTypeCallback listener;
    public BaseOperation currentTask;
    /**
     * One map is shared by every step, so a step can read values an earlier step put; nothing in
     * run clears it.
     */
    public final HashMap<String, Object> opData = new HashMap<>();

    @Override
    public int compareTo(Object other) {
        return 0;
    }

    public void run() {
        long startTime = System.currentTimeMillis();
        while (this.currentTask != null) {
            BaseOperation task = this.currentTask;
            // The handler is assigned before execute, so a step such as
            // NetworkConnectivityOperation can send events while it runs.
            task.handler = this.listener;
            if (this.listener != null) {

                this.listener.send(new StatusEvent(task.name, RunState.Running.name()));
            }
            long commandStartTime = System.currentTimeMillis();

            ResultStatus runResult;
            try {
                runResult = task.execute(opData);
                switch (runResult) {
                    case Failed:
                        if (this.listener != null) {
                            this.listener.send(new StatusEvent(task.name, RunState.Finished.name()));
                        }
                        this.currentTask = task.nextOnFailure;
                        break;
                    case Success:
                        if (this.listener != null) {
                            this.listener.send(new StatusEvent(task.name, RunState.Finished.name()));
                        }
                        this.currentTask = task.nextOnSuccess;
                        break;
                }

            } catch (Exception e) {
                // A thrown exception counts as a failure: it is stored under this key where later
                // steps can read it, and the chain follows nextOnFailure.
                opData.put("task uncaught exception", e);
                if (this.listener != null) {
                    this.listener.send(new StatusEvent(task.name, TextBuilders.concatThreeStrings(RunState.Crashed.name(), " - ", e.getMessage())));
                }

                this.currentTask = task.nextOnFailure;
            }

            if (this.listener != null) {
                // Sent after every step, including crashed ones, with that step's wall-clock
                // duration in milliseconds.
                this.listener.send(new StatusEvent(task.name, TextBuilders.concatLongSuffix("Ran in ", System.currentTimeMillis() - commandStartTime, "ms")));
            }
        }
        System.currentTimeMillis();
    }

    public void reset() {
    }

    public TaskOperation(String name) {
        this.name = name;
        RunState status = RunState.Undefined;
    }

    public TaskOperation() {
        this.name = "Operation";
        RunState status = RunState.Undefined;
    }
}
