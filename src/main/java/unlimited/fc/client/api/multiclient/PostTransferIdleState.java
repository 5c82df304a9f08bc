/*
 * An idle state entered after a transfer. On the first job pushed in this state it sets the
 * transfer mode, then passes every job to IdleState's normal push.
 */
package unlimited.fc.client.api.multiclient;

import java.io.IOException;

import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.com.FCException;

public class PostTransferIdleState extends IdleState
{

    /**
     * Per instance, so setTransferMode runs once for each PostTransferIdleState, not once per job.
     */
    boolean transferModeSet = false;

    protected PostTransferIdleState(ReadyState readyState)
    {
        super(readyState);
    }

    @Override
    public String getHumanReadableName()
    {
        return "IdleState.PostTransferIdleState";
    }

    @Override
    public void getHandledBy(StateHandler handler)
    {
        handler.handlePostTransferIdleState(this);
    }

    @Override
    protected MultiClientTransferHook pushJobNoProcessing
            (TransferJob job) throws FCException, IOException
    {
        if (!this.transferModeSet)
        {
            this.setTransferMode();
            this.transferModeSet = true;
        }

        return super.pushJobNoProcessing(job);
    }
}
