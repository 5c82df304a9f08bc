/*
 * An idle state used while the parent's process manager prepares jobs. Preprocessing is handed to
 * that manager. Jobs pushed while processing is still running take the normal IdleState path. Once
 * processing has finished, each job goes through a new plain IdleState built from this state.
 */
package unlimited.fc.client.api.multiclient;

import java.io.IOException;

import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.com.FCException;

public class ProcessingState extends IdleState
{

    @Override
    public String getHumanReadableName()
    {
        return "ProcessingState";
    }

    protected ProcessingState(ReadyState readyState)
    {
        super(readyState);
    }

    /* (non-Javadoc)
     * @see unlimited.fc.client.api.multiclient.IdleState#preProcess(unlimited.fc.client.api.multiclient.transferJob.TransferJob)
     */
    @Override
    protected void preProcess(TransferJob job) throws FCException, IOException
    {
        // Runs the manager's processing on the job instead of IdleState's own preprocessing.
        this.parent.processManager.preProcess(job);
    }

    @Override
    public void getHandledBy(StateHandler handler)
    {
        handler.handleProcessingState(this);
    }

    /* (non-Javadoc)
     * @see unlimited.fc.client.api.multiclient.IdleState#pushJobNoProcessing(unlimited.fc.client.api.multiclient.transferJob.TransferJob)
     */
    @Override
    protected MultiClientTransferHook pushJobNoProcessing(TransferJob job) throws FCException, IOException
    {
        // Processing may already be finished, in which case the job is pushed through a plain IdleState instead.
        if (this.parent.processManager.isProcessing())
        {
            return super.pushJobNoProcessing(job);
        }
        // A new IdleState is built for every such push and is not kept; this state itself stays
        // unchanged.
        return new IdleState(this).pushJobNoProcessing(job);
    }

}
